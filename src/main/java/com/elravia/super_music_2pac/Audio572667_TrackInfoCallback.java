/*
 * Receives the tags read for one item, possibly null, and copies them, together with the item's
 * own title and description, into the activity's track fields before showing dialog 2. The pending
 * task and item are cleared first, so the request counts as finished.
 */
package com.elravia.super_music_2pac;

/**
 * Fills the track fields and shows dialog 2 once track info arrives for item.
 */
final class Audio572667_TrackInfoCallback implements TrackInfoCallback {
   final Audio572667 activity;
   final AudioItem item;

   Audio572667_TrackInfoCallback(Audio572667 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.pendingTrackItem = null;
      // Title and description always come from the item, not from info.
      this.activity.trackTitle = this.item.title;
      // A null info, from a file that could not be read or had no tags, still shows the dialog,
      // with artist, album and year left empty.
      if (info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackYear = info.year;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
