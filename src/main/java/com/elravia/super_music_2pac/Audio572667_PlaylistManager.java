/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once on the main thread in onStartCommand. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences. That lets the static status
 * helpers report progress to other components without a reference to the service. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND reads as its source and
 * SAVE writes out, so a LOAD or setCurrentPlaylist must supply it first. Results go out as local
 * broadcasts whose actions start with getActionPrefix().
 */
package com.elravia.super_music_2pac;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio572667_PlaylistManager extends IntentService {
   /**
    * A new loader is created for each load and each save. The field is volatile because
    * onStartCommand and onDestroy, on the main thread, mark it cancelled while the worker thread
    * may still be using it.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   /**
    * Set by a CANCEL intent and never reset. Every later LOAD or EXPAND handled by this instance
    * therefore ends as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Shared by all instances. LOAD and EXPAND replace it, EXPAND reads it as its source, and SAVE
    * writes it out.
    */
   private static Playlist currentPlaylist = null;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private LocalBroadcastManager broadcastManager;
   /**
    * In-memory copy of the last status written to preferences. broadcastError and the not-loaded
    * broadcast read it for their STATUS extra.
    */
   private volatile PlaylistStatus status;

   public Audio572667_PlaylistManager() {
      super("Audio572667_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns the staleness check off, so this load never ends as STALE. An intent
    * without that extra gets one day instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.elravia.super_music_2pac.Audio572667.PlaylistManager.action.LOAD", null, context, Audio572667_PlaylistManager.class);
      intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the load is cancelled, fails, or finds the playlist stale. On cancel the
    * status is left as the caller set it; a failed load ends as ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistLoader = new Playlist.PlaylistLoader();
      if (this.playlistLoader == null) {
         return playlist;
      } else {
         PlaylistStatus errorStatus;
         try {
            // The age is measured from before the read starts, so time spent reading the file does
            // not count toward it.
            long startMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if (this.playlistLoader.isFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
               return playlist;
            }

            // A non-positive maximum age accepts a playlist of any age
            long age = startMillis - this.playlistLoader.timestamp;
            // A timestamp later than the start gives a negative age, which also counts as stale.
            // Example: with a one-day limit of 86,400,000 ms, a file written 30 hours before the
            // load has an age of 108,000,000 ms and is STALE.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            // Only a playlist that passes the age check is built and handed to AudioService.
            // currentPlaylist is set later, by onHandleIntent, after its cancel check.
            playlist = this.playlistLoader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
         return playlist;
      }
   }

   /**
    * Reads the status from preferences rather than from a service field, so any component with a
    * Context can call it whether or not the service is running. setStatus stores name(), so
    * valueOf maps it back to the same constant. The result is UNKNOWN when nothing has been
    * stored.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.elravia.super_music_2pac.Audio572667.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Action and broadcast names begin with this string. Extras use a different prefix that lacks
    * the Audio572667 segment.
    */
   public static String getActionPrefix() {
      return "com.elravia.super_music_2pac.Audio572667.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist, or a null or empty filename, skips the save and goes straight to
      // ERROR_SAVING with an ERROR broadcast.
      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The new loader wraps the playlist to save and replaces any loader left from a load, so
         // onDestroy and CANCEL act on this one.
         this.playlistLoader = new Playlist.PlaylistLoader(playlist);

         try {
            this.playlistLoader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            // The return keeps success away from the error reporting below, which an IOException
            // falls through to.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Both stores are needed: the field feeds this instance's broadcasts and the preferences feed
    * the static queries. commit() writes synchronously, so a query made after this returns sees
    * the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.elravia.super_music_2pac.Audio572667.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra comes from the status field, so callers set the error status first. FILENAME
    * and PLAYLIST_ID are added only when they are not null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null) {
         intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While the status is SAVING the loader is left alone. Otherwise a loader that is still
      // loading or saving is marked cancelled.
      if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
         this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         // LOADING is stored first, so isLoadingOrExpanding reports true while the file is read.
         if ("com.elravia.super_music_2pac.Audio572667.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty filename skips loading and ends as ERROR_LOADING with an ERROR
            // broadcast.
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // A cancel takes precedence over the outcome. A cancel during the load reports
               // CANCELLED_LOADING even if a playlist was built, and currentPlaylist keeps its old
               // value.
               if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if (playlist != null) {
                  if (playlist != null) {
                     Intent loaded = new Intent();
                     loaded.setAction("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loaded.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is set before the broadcast is sent, so a receiver that
                     // calls getCurrentPlaylist sees the new playlist.
                     currentPlaylist = playlist;
                     loaded.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", filename);
                     loaded.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(loaded);
                  }
                  return;
               }

               // The receiver reads the reason (STALE, NOT_FOUND or ERROR_LOADING) from the STATUS
               // extra.
               Intent notLoaded = new Intent();
               notLoaded.setAction("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
               notLoaded.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.STATUS", this.status.name());
               notLoaded.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(notLoaded);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if ("com.elravia.super_music_2pac.Audio572667.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever the last LOAD, EXPAND or setCurrentPlaylist left behind.
            // With none, it ends as ERROR_EXPANDING.
            Playlist source = currentPlaylist;
            if (source != null) {
               // The id is kept so the cancel and error broadcasts below can still name the source
               // playlist.
               String playlistId = source.id;
               boolean saveAfterExpanding = false;
               // Each missing extra defaults to resource id 0. The four arrays are read together
               // and passed to addTracks.
               int filesResId = intent.getIntExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.elravia.super_music_2pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME");
               // Saving after expansion needs the flag and a filename that is not empty. A null
               // filename passes this test, and savePlaylist then rejects it as ERROR_SAVING.
               if (!"".equals(filename) && intent.getBooleanExtra("com.elravia.super_music_2pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               }

               Playlist expanded;
               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  expanded = null;
                  return;
               } else if (source != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     // The expander starts from the source's id and title, then gets the source's
                     // folder as its key and its shuffle and repeat modes.
                     this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                     if (this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        expander.key = source.folder;
                        expander.shuffleMode = source.shuffleMode;
                        expander.repeatMode = source.repeatMode;
                        expander.context = this;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // A CANCEL that arrives while addTracks or build runs is seen only here, after they
               // return. The result is then dropped and currentPlaylist is left as it was.
               if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if (expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is passed the source playlist, not the expanded one.
                  AudioService.onPlaylistExpanded(source);
                  if (expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before the broadcast and the optional save, so a SAVE intent queued
                     // later writes the expanded playlist.
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  if (saveAfterExpanding) {
                     // The save writes the expanded playlist and ends as SAVED or ERROR_SAVING,
                     // which replaces EXPANDED as the stored status.
                     this.savePlaylist(expanded, filename);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if ("com.elravia.super_music_2pac.Audio572667.PlaylistManager.action.SAVE".equals(action)) {
            // Set here as well so isSavingOrExpanding reports true before the filename is checked.
            this.setStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or filename ends as ERROR_SAVING inside savePlaylist.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME"));
            return;
         }

         // CANCEL needs nothing here: onStartCommand has handled it.
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Any intent other than CANCEL, including a null one, is queued as usual for onHandleIntent.
      if (intent == null || !"com.elravia.super_music_2pac.Audio572667.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         return super.onStartCommand(intent, flags, startId);
      } else {
         // Cancel requests are handled here, before they are queued for onHandleIntent
         this.cancelled = true;
         if (this.playlistLoader != null) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if (this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         // stopSelf() asks the service to stop; onDestroy then applies its own cancel checks.
         this.stopSelf();
         // Passing the intent on lets IntentService still queue it and track its start id.
         return super.onStartCommand(intent, flags, startId);
      }
   }
}
