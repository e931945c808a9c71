/*
 * Copies a media source's tags from a MediaMetadataRetriever into named fields and into an
 * insertion-ordered map that holds only the tags that were present. read fills both through tag,
 * which records each non-null value under its name. Genre goes into the map alone and has no field
 * of its own.
 */
package com.elravia.super_music_2pac;

import android.media.MediaMetadataRetriever;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tags of an asset or file: title, artist, album and year, and its MIME type with the tags by
 * name (Audio572671 lists those).
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String mimeType;
    /**
     * LinkedHashMap keeps the tags in the order title, artist, album, year, genre for whatever
     * lists them.
     */
    public Map<String, String> metadata = new LinkedHashMap<String, String>();

    /** Reads the tags of the retriever's data source, or gives null when it has neither tags nor a MIME type. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(info, retriever, "title", MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(info, retriever, "artist", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(info, retriever, "album", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(info, retriever, "year", MediaMetadataRetriever.METADATA_KEY_YEAR);
        tag(info, retriever, "genre", MediaMetadataRetriever.METADATA_KEY_GENRE);
        info.mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        // A MIME type alone is enough for an object to be returned, with every tag field null.
        if (info.metadata.isEmpty() && info.mimeType == null) {
            return null;
        }
        return info;
    }

    private static String tag(TrackInfo info, MediaMetadataRetriever retriever, String name, int key) {
        String value = retriever.extractMetadata(key);
        if (value != null) {
            info.metadata.put(name, value);
        }
        return value;
    }
}
