package com.ralsator.souratalkahfnasseralqatami;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

//*****************************************************************************
//
// Reads the tags of a remote audio file; the result is an AudioMetadata, or
// null when the file cannot be read.
//
//*****************************************************************************

public class UrlMetadataTask extends InfoFetchTask<String> {
    public UrlMetadataTask(ExtraFetchCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Setting the data source is handed to AudioMetadata.read as a lambda instead of being
        // called here; the empty map adds no request headers.
        return AudioMetadata.read(retriever, () -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }
}
