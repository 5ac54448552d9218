package com.ralsator.souratalkahfnasseralqatami;

import android.os.AsyncTask;

//*****************************************************************************
//
// Base of the tasks that fetch information about a track in the background
// and hand the result to an ExtraFetchCallback on the main thread.
//
//*****************************************************************************

public abstract class InfoFetchTask<P> extends AsyncTask<P, Void, Object> {
    private final ExtraFetchCallback callback;

    protected InfoFetchTask(ExtraFetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground starts.
        callback.onFetchStart();
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once cancelled, so the callback sees only
        // one of the two.
        callback.onFetchCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result may be null; each subclass decides its type.
        callback.onFetchComplete(result);
    }
}
