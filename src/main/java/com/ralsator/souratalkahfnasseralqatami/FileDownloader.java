/*
 * Downloads one file per request over HTTP on the IntentService worker thread, one request at a
 * time, and reports each stage as a local broadcast that carries all of the request's extras. A
 * cancel intent is recorded twice: at once in onStartCommand on the main thread, and again when
 * the queue reaches it. The static cancelTimes map keeps the latest cancel time per source uri.
 * download() consults that map before connecting and before every read, so a request stamped at or
 * before a cancel is dropped whether it is still queued or already transferring. PROGRESS
 * broadcasts are throttled to at most one per PROGRESS_INTERVAL_MS.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//*****************************************************************************
//
// Service that downloads FROM_URI to exactly TO_PATH over HTTP, one request
// after the other, and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
// or ERROR as local broadcasts that echo the request's extras. A CANCEL
// request is taken at once, so it also drops a request still queued.
//
//*****************************************************************************

public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.ralsator.souratalkahfnasseralqatami.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_BASE = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";

    /**
     * Applies to both connecting and each single read, so a stalled transfer ends with an
     * IOException after 30 seconds without data.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * Minimum gap between two PROGRESS broadcasts, measured on the elapsed-realtime clock.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    // The time each uri was last cancelled: a request made up to then is dropped.
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The cancel is recorded before super queues the intent; otherwise it would wait behind the
     * running download and every queued one and could not stop them. The intent still goes to
     * super, so onHandleIntent records it a second time, which merge with max makes harmless.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here, not behind the downloads queued before it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent);
        } else {
            download(intent);
        }
    }

    /**
     * Math::max keeps the latest cancel time, so an older cancel handled later cannot shrink the
     * window. Without a TIMESTAMP extra the current time is used, which drops every request for
     * that uri made up to now. Example: requests stamped 1000 and 3000 and a cancel stamped 2000
     * drop the first and let the second run.
     */
    private static void cancel(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri != null) {
            cancelTimes.merge(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()), Math::max);
        }
    }

    /**
     * A request without a TIMESTAMP counts as stamped 0, so any recorded cancel for its uri drops
     * it; equal times also count as cancelled.
     */
    private static boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void download(Intent request) {
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED");
            return;
        }
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status other than 200, for example 206 or
            // 404, ends as ERROR naming the code and its message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(request, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && refused != null) {
                // Parameters and case are dropped before the exact list lookup, so "Audio/MPEG;
                // charset=x" is checked as "audio/mpeg"; entries in the refused list must be lower
                // case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (refused.contains(mimeType)) {
                    error(request, getString(R.string.download_error_mime, mimeType));
                    return;
                }
            }
            // A length of -1 (unknown) becomes 0, so a PROGRESS broadcast with a total of 0 means
            // the size is unknown.
            long total = Math.max(connection.getContentLengthLong(), 0);
            // Sent only after the status and content type have passed, so a refused response never
            // produces DOWNLOADING.
            broadcast(request, "DOWNLOADING");
            file.getParentFile().mkdirs();
            long progress = 0;
            // Starting one interval in the past makes the first chunk always report, since
            // elapsedRealtime is never negative.
            long lastReport = -PROGRESS_INTERVAL_MS;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before each read of up to 8192 bytes, so a cancel takes
                // effect after the current read returns.
                while (!isCancelled(request) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, "PROGRESS")
                                .putExtra(EXTRA_PROGRESS_BYTES, progress)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // The partial file is deleted on cancel; a cancel recorded after the last read but
            // before this check still deletes the complete file and reports CANCELLED.
            if (isCancelled(request)) {
                file.delete();
                broadcast(request, "CANCELLED");
            } else {
                broadcast(request, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Whatever was written is removed; the class name stands in for the message when the
            // exception carries none.
            file.delete();
            error(request, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        } finally {
            // Runs on every path, including the early returns after an HTTP or MIME error.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A result broadcast that echoes the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME...).
    private static Intent result(Intent request, String what) {
        // The action is BROADCAST_BASE followed by the stage, for example the base plus
        // "PROGRESS", and every request extra is copied in so receivers can tell which request the
        // broadcast belongs to.
        Intent result = new Intent(BROADCAST_BASE + what);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }

    private void broadcast(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, what));
    }

    /**
     * Only ERROR broadcasts carry EXTRA_ERROR_MESSAGE.
     */
    private void error(Intent request, String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, "ERROR")
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
