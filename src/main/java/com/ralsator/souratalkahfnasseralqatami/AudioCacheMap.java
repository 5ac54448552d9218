/*
 * Keeps a CacheItem for each item uri, holding the download path, cache state, pinned flag and an
 * int index, in an access-ordered LinkedHashMap capped at maxSize entries. Every read or write of
 * the map takes the object's lock. The removed callback runs from inside a put, so it runs while
 * that lock is held. The status listener is called only after the lock is released. writeTo and
 * readFrom turn the whole map into a stream, and back, as a version int, a count and one record
 * per item.
 */
package com.ralsator.souratalkahfnasseralqatami;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

//*****************************************************************************
//
// Thread-safe map from an item's uri to its CacheItem. It holds at most
// maxSize items: the least recently used one is evicted past the limit, and
// its downloaded file deleted. The stream form (writeTo/readFrom) is the
// cache file format that AudioCacheSaver, AudioCacheLoader and
// AudioCacheUpdater share.
//
//*****************************************************************************

public class AudioCacheMap {
    /**
     * Told of each evicted item whose file existed: its uri, its path, and whether deleting the
     * file succeeded.
     */
    public interface MapRemovedCallback {
        void onMapRemoved(String uri, String path, boolean success);
    }

    /**
     * Its capacity is 0, so any put into it evicts that entry at once and the map stays empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    // The folder downloads are written to; AudioCacheService sets it.
    static String cacheDirectory = "";

    /**
     * Written first in every cache file; readFrom rejects a file whose first int differs.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Both callbacks are volatile and are copied to a local before the null check, so a concurrent
     * reset to null cannot fail between the check and the call.
     */
    public volatile CacheStatusListener statusListener;
    public volatile MapRemovedCallback mapRemovedCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, MapRemovedCallback callback) {
        mapRemovedCallback = callback;
        // The third argument, true, selects access order: get and put move an entry to the end, so
        // the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after every insertion. For example, with maxSize 2, putting a third uri
                // makes size 3, which is over 2, so the least recently used entry is evicted and
                // removed.
                if (size() <= maxSize) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String uri, CacheItem item) {
        File file = new File(item.path);
        // An empty path means nothing was downloaded. The callback fires only when a file existed,
        // whether or not the delete worked.
        if (item.path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            MapRemovedCallback callback = mapRemovedCallback;
            if (callback != null) {
                callback.onMapRemoved(uri, item.path, success);
            }
        }
    }

    // The item for uri, created when missing. Callers hold the lock.
    private CacheItem item(String uri) {
        // The get counts as an access, and creating a missing item is a put that may evict another
        // item.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem.CacheState status) {
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isItemCached(String uri) {
        // Cached means pinned, not merely present in the map.
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    public synchronized CacheItem.CacheState getItemStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    // A copy, so that it can be read on any thread.
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri yields a fresh empty item rather than null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    // Names the item's file: the hex MD5 digest of its uri.
    public String getItemHash(String uri) {
        try {
            StringBuilder hash = new StringBuilder();
            // Each of the 16 digest bytes becomes two lowercase hex digits, so the name is 32
            // characters long.
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException e) {
            // Falls back to the hex form of the uri's String hashCode.
            return Integer.toHexString(uri.hashCode());
        }
    }

    // -1 for an unknown uri.
    public synchronized int getCacheIndex(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.index : -1;
    }

    public synchronized void setItemFlag(String uri, boolean flag) {
        item(uri).pinned = flag;
    }

    public synchronized void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void setCacheIndex(String uri, int index) {
        item(uri).index = index;
    }

    public void setItemStatus(String uri, CacheItem.CacheState status) {
        // A null index leaves the stored index unchanged.
        setCacheIndexStatus(uri, null, status);
    }

    public void setCacheIndexStatus(String uri, int index, CacheItem.CacheState status) {
        setCacheIndexStatus(uri, Integer.valueOf(index), status);
    }

    /**
     * The entry is created if it is absent, which may evict another. The listener is called
     * outside the lock, and only when the stored state actually differed.
     */
    private void setCacheIndexStatus(String uri, Integer index, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            changed = item.state != status;
            item.state = status;
            if (index != null) {
                item.index = index;
            }
        }
        if (changed) {
            statusChanged(uri, status);
        }
    }

    // A file in the cache folder named from the uri, that does not exist yet.
    public String generateTempPath(String uri) {
        String name = uri;
        int end = name.length();
        if (name.indexOf('?') >= 0) end = name.indexOf('?');
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        String hash = getItemHash(uri);
        File file = new File(getCacheDirectory(), hash + extension);
        // Names already taken get numbered suffixes: hash.mp3, then hash-1.mp3, hash-2.mp3, until
        // a free name is found.
        for (int n = 1; file.exists(); n++) {
            file = new File(getCacheDirectory(), hash + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Copies each item under this map's lock, so mergeFrom and writeTo never hold two maps' locks
     * at once.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    // Adds the items of other; where both hold a uri, the item of other wins.
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy = other.snapshot();
        synchronized (this) {
            // putAll inserts through put, so the size cap still applies and may evict entries.
            items.putAll(copy);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        Map<String, CacheItem> copy = snapshot();
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(FILE_VERSION);
        data.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.path);
            // A download that the end of the process cuts off is queued again.
            data.writeUTF((item.state == CacheItem.CacheState.DOWNLOADING ? CacheItem.CacheState.QUEUED : item.state).name());
            data.writeBoolean(item.pinned);
            data.writeInt(item.index);
        }
        data.flush();
    }

    public void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // Any other version aborts the read before any items are read.
        if (data.readInt() != FILE_VERSION) {
            throw new IOException("unknown cache file version");
        }
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            item.path = data.readUTF();
            // valueOf throws IllegalArgumentException on an unknown state name; AudioCacheLoader
            // and AudioCacheUpdater catch it together with IOException.
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.pinned = data.readBoolean();
            item.index = data.readInt();
            // Locks each put separately. Items read before a failure stay in the map, and each put
            // may evict under the cap.
            synchronized (this) {
                items.put(uri, item);
            }
        }
    }
}
