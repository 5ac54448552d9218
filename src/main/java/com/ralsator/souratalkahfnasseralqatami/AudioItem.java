/*
 * Describes a playable track by its uri, display metadata and TrackType. From those it derives
 * where playback comes from: the uri's scheme decides remote or local, and the track type decides
 * asset or live stream. Two items are the same track when their uris match. It is Parcelable so
 * items can travel in intents, as AudioService's state broadcasts do.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

//*****************************************************************************
//
// One track of a playlist: where it plays from (uri and track type) and what
// the screens show of it.
//
//*****************************************************************************

public class AudioItem implements Parcelable {
    //*************************************************************************
    // The track types of the *_track_types arrays.
    //*************************************************************************

    public enum TrackType {
        ASSET,      // a file under the app's assets
        URL,        // a remote file, downloadable
        STREAM,     // a live stream
        FEED;       // an RSS podcast feed, expanded into its episodes

        /**
         * Only STREAM counts as live.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String date;
    public int durationSeconds;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        // Empty strings rather than null, so callers can read the uri without a null check; the
        // type is URL.
        return new AudioItem("", "", "", TrackType.URL);
    }

    //*************************************************************************
    // Where the track plays from.
    //*************************************************************************

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    // Packaged inside the app.
    public boolean isEmbedded() {
        return isAsset();
    }

    // A file on the device.
    public boolean isLocal() {
        // A plain absolute path counts as local, for example /data/a.mp3, as well as any file:
        // uri.
        return uri.startsWith("file:") || uri.startsWith("/");
    }

    public boolean isStreamable() {
        return isRemote();
    }

    public boolean isDownloadable() {
        // A remote STREAM can be played but is never downloadable.
        return isRemote() && !trackType.isLiveStream();
    }

    public boolean isStreamOnly() {
        return trackType.isLiveStream();
    }

    //*************************************************************************
    // Same track: same uri.
    //*************************************************************************

    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two null uris as equal.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and a non-null item are not.
        return a == null ? b == null : a.isSameAs(b);
    }

    //*************************************************************************
    // Parcelable.
    //*************************************************************************

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel field for field. trackType is written as its
        // enum name, so it must not be null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(durationSeconds);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type starts as null and is set last, from its name, once the other fields have
            // been read in order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.durationSeconds = in.readInt();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
