package com.elravia.super_music_2pac;

import android.os.AsyncTask;

/**
 * A loader behind the track-info progress dialog (dialog 3). The section keeps the running one so
 * that cancelling the dialog, or leaving, can stop it; a cancelled loader calls nothing back.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /** Sent with each request: a Shoutcast v1 server answers /7.html to browsers only. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
}
