package com.rennono.PigeonSounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: its text fields, its URI (an asset name or an http(s) URL) and its type.
 */
public class AudioItem implements Parcelable {

    /** Track type, parsed from the track-types array ("file" or "live"). */
    public enum TrackType {
        FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        static TrackType parse(String value) {
            // Anything other than "live" in any case, null included, parses as FILE.
            return "live".equalsIgnoreCase(value) ? LIVE : FILE;
        }
    }

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String uri;
    public final String description;
    public final TrackType type;

    public AudioItem(String title, String artist, String album, String year, String uri, String description,
            TrackType type) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", "", "", "", TrackType.FILE);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A sound shipped in assets: a URI without a scheme. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":");
    }

    public boolean hasShareableUri() {
        return isRemote();
    }

    /** The last path segment of a URI, without query; "" for null. */
    public static String fileNameOf(String uri) {
        if (uri == null) {
            return "";
        }
        int query = uri.indexOf('?');
        String path = query >= 0 ? uri.substring(0, query) : uri;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Only the URIs are compared, so items with different titles can still be the same track.
        // A null item or a null uri never matches, not even another null uri.
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return NullSafeEquals.areEqual(title, other.title) && NullSafeEquals.areEqual(artist, other.artist)
                && NullSafeEquals.areEqual(album, other.album) && NullSafeEquals.areEqual(year, other.year)
                && NullSafeEquals.areEqual(uri, other.uri) && NullSafeEquals.areEqual(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        // type is written by name and must not be null.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads the strings in the order writeToParcel wrote them; the last is turned back
            // into the enum through valueOf.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
