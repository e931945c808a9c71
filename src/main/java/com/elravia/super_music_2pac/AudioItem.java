/*
 * Holds one playlist track's URI, text fields and Type, and travels between components as a
 * Parcelable. Type decides where the service reads the track from. matches compares tracks by URI,
 * so copies of a list made elsewhere still point to the same track.
 */
package com.elravia.super_music_2pac;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file, a live stream, or an
 * entry that expands into the tracks it lists.
 */
public class AudioItem implements Parcelable {
    /** The kind of track, parsed from the word in the section's track_types array. */
    public enum Type {
        ASSET("asset"), FILE("file"), STREAM("stream"), PLAYLIST("playlist");

        public final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The word is trimmed and compared without regard to case; null, blank or unknown words
         * fall back to ASSET. Example: " Stream " gives STREAM, and "video" gives ASSET.
         */
        public static Type parse(String word) {
            for (Type type : values()) {
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * A shared placeholder returned by empty(); matches never counts it as equal to any item,
     * itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    /** The asset file name in the playlist's folder, or the URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file that can be downloaded to the audio cache. */
    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    /**
     * Files, streams and playlist entries all count as remote.
     */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /** True when both stand for the same track: the service may hold another copy of the list. */
    public boolean matches(AudioItem other) {
        // A null uri on either side gives false: this item's through the check, and the other's
        // through equals.
        return other != null && other != EMPTY && this != EMPTY && uri != null && uri.equals(other.uri);
    }

    /**
     * A null first argument gives false, so when no track is set there is never a match.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel; type is written by its name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor reads uri, title and description in the order they were written;
            // type is passed as null and set after the three later strings are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
