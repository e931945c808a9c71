/*
 * A plain mutable record that ShoutcastInfoLoader.parse fills field by field. The shared EMPTY
 * instance, with every number 0 and an empty title, stands for no information.
 */
package com.elravia.super_music_2pac;

/**
 * A live stream's Shoutcast status, as its v1 status page /7.html gives it.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** STREAMSTATUS: 0 when the stream is offline. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    /** The one "no info" instance; callers compare it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
