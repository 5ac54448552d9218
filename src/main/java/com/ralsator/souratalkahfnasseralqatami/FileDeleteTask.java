package com.ralsator.souratalkahfnasseralqatami;

import android.os.AsyncTask;

import java.io.File;

//*****************************************************************************
//
// Deletes files in the background and reports on the main thread whether
// every one of them was deleted.
//
//*****************************************************************************

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= rather than && so every path is still tried after one fails. With no paths the
            // result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; success is false if any single delete failed.
        callback.onDeleted(success);
    }
}
