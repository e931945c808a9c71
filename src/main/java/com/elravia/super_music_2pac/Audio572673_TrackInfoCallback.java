/*
 * TrackInfoCallback for one item, captured at construction. onTrackInfo turns a lookup result, or
 * null when there is none, into the activity's info fields. Title and description always come from
 * the item, artist, album and year come from the result, and the shoutcast text is always cleared.
 */
package com.elravia.super_music_2pac;

/**
 * Shows the track-info dialog for the captured item once loading finishes.
 */
final class Audio572673_TrackInfoCallback
        implements TrackInfoCallback {
    final Audio572673 activity;
    final AudioItem item;

    Audio572673_TrackInfoCallback(Audio572673 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.infoTitle = item.title;
        if (result != null) {
            // Result values are copied as given, with no null check of their own.
            activity.infoArtist = result.artist;
            activity.infoAlbum = result.album;
            activity.infoYear = result.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        // The scroll is reset only after every field is set, and the item cleared before the dialog
        // is shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
