package com.ralsator.souratalkahfnasseralqatami;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

//*****************************************************************************
//
// The tags of an audio file: title, artist, album and year.
//
//*****************************************************************************

public class AudioMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;

    // Reads the tags once the data source is set on the retriever; null when
    // the source cannot be read.
    static AudioMetadata read(MediaMetadataRetriever retriever, Runnable setDataSource) {
        // Setting the source inside the try turns its RuntimeExceptions into a null result. Each
        // field is null when the file lacks that tag.
        try {
            setDataSource.run();
            AudioMetadata metadata = new AudioMetadata();
            metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path; the retriever cannot be used after this.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to read.
            }
        }
    }
}
