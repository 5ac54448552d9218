package com.ralsator.souratalkahfnasseralqatami;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

//*****************************************************************************
//
// Reads the tags of an audio file bundled as an asset; the result is an
// AudioMetadata, or null when the file cannot be read.
//
//*****************************************************************************

public class AssetMetadataTask extends InfoFetchTask<AssetFileDescriptor> {
    public AssetMetadataTask(ExtraFetchCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; a call with none throws
        // ArrayIndexOutOfBoundsException.
        final AssetFileDescriptor fd = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The data source is set inside read(), so an unreadable descriptor yields null rather
        // than an exception here.
        AudioMetadata metadata = AudioMetadata.read(retriever, () -> retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        try {
            // Closed whether or not the tags could be read.
            fd.close();
        } catch (IOException e) {
            // The descriptor is no longer needed.
        }
        return metadata;
    }
}
