package com.mivorio.dev442089.app508799;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Immutable; text fields are never null ("" when not given).
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is reached. The names are the playlist data's track types (case-insensitive)
     * and are stored in playlist files and parcels.
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, PLAYLIST;

        /** A live SHOUTcast stream: never downloaded, its info comes from the status page. */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Maps a track type of the playlist data to its constant. An empty or unknown value
         * gives URL for an http(s) uri, else ASSET.
         */
        public static TrackType fromString(String value, String uri) {
            if (value != null) {
                try {
                    // Trimming and upper-casing with Locale.US makes " url " and "Url" both give
                    // URL, whatever the device language is.
                    return valueOf(value.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // unknown type: guessed from the uri below
                }
            }
            return isWebUri(uri) ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, "", "", "");

    public final String title;
    public final String description;
    public final String uri;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType,
                     String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.uri = uri != null ? uri : "";
        // trackType is stored as given. writeToParcel and hashCode call methods on it, so it must
        // not be null.
        this.trackType = trackType;
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * The item that stands for "no track"; its empty uri matches no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote file that the cache can download. */
    public boolean isDownloadable() {
        return trackType == TrackType.URL;
    }

    /** Anything on the web can be shared by its uri. */
    public boolean isShareable() {
        return isWebUri(uri);
    }

    public boolean isSameAs(AudioItem other) {
        // Items match by uri alone; title and type are ignored. Two items with empty uris match
        // only when they are the same object.
        return other != null && (other == this || (!uri.isEmpty() && uri.equals(other.uri)));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    private static boolean isWebUri(String uri) {
        if (uri == null)
            return false;
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // Only uri, title and trackType count. hashCode uses the same three fields and must stay
        // in step with this.
        return uri.equals(other.uri) && title.equals(other.title) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return (uri.hashCode() * 31 + title.hashCode()) * 31 + trackType.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        // The write order here must match the read order in createFromParcel.
        dest.writeString(trackType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            // An unknown type name falls back to the guess from the uri.
            TrackType trackType = TrackType.fromString(in.readString(), uri);
            // Java evaluates arguments left to right, so the three reads fill artist, album and
            // year in the order they were written.
            return new AudioItem(title, description, uri, trackType, in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
