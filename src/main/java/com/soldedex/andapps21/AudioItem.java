package com.soldedex.andapps21;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is the remote url, the asset name inside the playlist's folder, or a local
 * file path; it is also the download cache's key.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, as the playlist's track-type resource array names it. */
    public enum TrackType {
        /** A live stream: played as it comes, never downloaded or cached. */
        LIVE,
        /** A file bundled in the app's assets. */
        ASSET,
        /** A file on a server, streamed or downloaded. */
        REMOTE;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** The publication date as the feed gives it (see DateParser). */
    public String date;
    /** The length in seconds, 0 when unknown. */
    public int duration;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        date = in.readString();
        duration = in.readInt();
        String type = in.readString();
        trackType = type != null ? TrackType.valueOf(type) : null;
    }

    /** The item that stands for "no track": it has no uri and matches no other item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.REMOTE);
    }

    /** Whether both are the same track; two nulls count as the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && a.isSameItem(b);
    }

    /** The same track: both have the same uri. */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLiveStream() {
        return trackType == TrackType.LIVE;
    }

    /** A file on this device, given by its path or a file: uri. */
    public boolean isLocalFile() {
        return !isAsset() && uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** A track fetched over the network (a download or a stream). */
    public boolean isRemote() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(trackType != null ? trackType.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
