/*
 * Static switches consulted by the cache code; only the storage check reads live state, and the
 * other two are constants.
 */
package com.elravia.super_music_2pac;

import android.os.Environment;

/**
 * Whether the audio cache may be used. The cache folder is on external storage, so it can be
 * written only while that is mounted. The app has no settings screen: caching and the automatic
 * start of queued downloads are always on.
 */
public final class NetworkPrefs {

    private NetworkPrefs() {
    }

    public static boolean isCacheWritable() {
        // Any state other than MEDIA_MOUNTED, including a read-only mount, makes the cache
        // unwritable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** When false, every cached file counts as missing. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether queued downloads are started again. */
    public static boolean isAutoDownload() {
        return true;
    }
}
