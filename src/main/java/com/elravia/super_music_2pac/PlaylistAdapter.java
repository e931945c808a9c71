/*
 * Binds a Playlist's tracks to RecyclerView rows and passes taps and long presses on to the
 * section's listeners. Every bind and every menu reads the track from the playlist and its record
 * from the shared cache map at that moment, so the icon and the menu items always match the
 * current cache state. setPlaylist can swap the playlist at any time and redraws every row. A null
 * playlist shows as an empty list.
 */
package com.elravia.super_music_2pac;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a section's playlist: each track's title, description and state icon (the cache
 * state, which the section's CacheSyncTask keeps in step with the player). A tap plays the row. A
 * long press opens the row's context menu: the section adds its items, then the adapter adds the
 * download and playback items that apply to the row (groups 11 to 19, item id = position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /** The cache file that every section selects in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount treat a null playlist as an empty one.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new playlist may differ in size and order from the old
        // one.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached to the parent, because RecyclerView attaches rows itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // The cache state's ordinal picks the drawable level, so reordering CacheState changes
        // which image each state shows.
        holder.stateIcon.setImageLevel(cacheItem(item).state.ordinal());
        // Bind runs only for positions below getItemCount, which is 0 without a playlist, so
        // playlist is non-null here.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // Falls back to CacheItem.empty() when no cache map is loaded for CACHE_FILE, the row has
        // no item, or the item has no URI.
        return cacheMap != null && item != null && item.uri != null ? cacheMap.getItem(item.uri) : CacheItem.empty();
    }

    /** Adds the download and playback items that apply to the row. */
    private void addRowItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = cacheItem(item);
        // Queued and active downloads both count as downloading.
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        // Download is offered only for a downloadable, non-live track that is neither cached nor
        // already downloading, so Download and Cancel never appear together.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cacheItem.cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Only the current row takes the player's state; every other row counts as Stopped. For
        // example, a non-current row with progress 40 gets Play and Restart but no Stop.
        AudioService.PlayerState state = playlist.isCurrentIndex(position)
                ? playlist.playerState : AudioService.PlayerState.Stopped;
        if (state == AudioService.PlayerState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (state != AudioService.PlayerState.Playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlayerState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart applies to a row that is playing or paused, or that has saved progress in the
        // cache.
        if (state != AudioService.PlayerState.Stopped || cacheItem.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (cacheItem.cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView stateIcon;

        RowHolder(View view) {
            super(view);
            // The row layout must hold title, description and state_icon views; they are looked up
            // once here, not at every bind.
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            stateIcon = (ImageView) view.findViewById(R.id.state_icon);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not stored at bind time, so it stays correct after
            // rows move.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The section adds its items first, so they come before the adapter's own items in the
            // menu.
            contextMenuListener.onCreateContextMenu(menu, position);
            addRowItems(menu, position);
        }
    }
}
