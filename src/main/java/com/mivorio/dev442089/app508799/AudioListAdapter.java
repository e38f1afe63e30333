/*
 * Binds rows to a Playlist and reads shared state directly. The playlist's current index and
 * playbackState pick the play or pause icon, and the cache map registered under "audio_cache.dat"
 * gives the pin and download status. The screen's menu listener runs first and
 * addPlayerAndCacheItems appends after it, so groups 11 to 19 belong to player and cache actions.
 * A divider decoration is added on attach and removed on detach, and each holder turns it off
 * under the last row.
 */
package com.mivorio.dev442089.app508799;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description and a state icon (play or pause on
 * the current track, else the track's state in the download cache). A tap goes to the screen's
 * ItemClickListener; a long press builds the context menu from the screen's items, then the player
 * and cache items. Each menu item's group is its action and its id the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Swapped by setPlaylist; while it is null the list has no rows.
     */
    private Playlist playlist;
    /**
     * Read only when a context menu is built, so changing it needs no rebind.
     */
    private boolean showCacheItems = true;
    private SelectiveDividerItemDecoration divider;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the new list can differ in size and order.
        notifyDataSetChanged();
    }

    /**
     * Returns the track at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        // A position of -1 (NO_POSITION, from a row being removed) also yields null here.
        if (playlist == null || position < 0 || position >= playlist.size())
            return null;
        return playlist.getItem(position);
    }

    /**
     * Whether the context menu offers the download cache's items for downloadable tracks.
     */
    public void setShowCacheItems(boolean show) {
        showCacheItems = show;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // An untitled track shows its uri instead; for example, title "" with uri "song.mp3" shows
        // "song.mp3".
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);

        // 0 means no icon; the state view is then made invisible rather than gone, so the row
        // keeps its layout.
        int icon = 0;
        AudioService.PlaybackState state = playlist.playbackState;
        // A current track that is Stopped falls through to the cache branch and shows its cache
        // state like any other row.
        if (playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped) {
            icon = state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_black_24dp
                    : R.drawable.ic_play_arrow_black_24dp;
        } else {
            // A null map, like a uri the map lacks, leaves the icon at 0.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cacheMap != null && cacheMap.containsItem(item.uri)) {
                CacheItem cacheItem = cacheMap.getItem(item.uri);
                // A pinned item shows the offline pin whatever its state; only unpinned items that
                // are queued or downloading show the download arrow, and other states show
                // nothing.
                if (cacheItem.pinned)
                    icon = R.drawable.ic_offline_pin_black_24dp;
                else if (cacheItem.state == CacheItem.CacheItemState.QUEUED
                        || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING)
                    icon = R.drawable.ic_file_download_black_24dp;
            }
        }
        if (icon != 0) {
            holder.state.setImageResource(icon);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // A new decoration is made on each attach, and the field keeps it so that detach removes
        // the same object.
        divider = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Removed before super so that the decoration does not outlive this adapter's attachment.
        recyclerView.removeItemDecoration(divider);
        divider = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Adds the items the screens handle but don't add themselves: play (15); pause (16) and stop
     * (17) on the current track while it plays or is paused; for downloadable files, download and
     * play (11), download (12), cancel download (13), play from start (18), delete download (19).
     */
    private void addPlayerAndCacheItems(ContextMenu menu, int position) {
        // Null for a stale or -1 position, and then nothing is added after the screen's items.
        AudioItem item = getItem(position);
        if (item == null)
            return;
        menu.add(15, position, 0, R.string.audio_context_menu_play);
        // Pause appears only while playing, and stop while playing or paused; a current track that
        // is Preparing or Stopped gets neither.
        if (playlist.isCurrentIndex(position)) {
            AudioService.PlaybackState state = playlist.playbackState;
            if (state == AudioService.PlaybackState.Playing)
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // All five cache items are offered together whatever the track's cache state is, so the
        // screen's handler must cope with, for example, cancelling a download that is not running.
        if (showCacheItems && item.isDownloadable() && !item.trackType.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.DividerAware {
        final ImageView state;
        final TextView title;
        final TextView description;
        private final AudioListAdapter adapter;

        ViewHolder(View itemView, AudioListAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            state = (ImageView) itemView.findViewById(R.id.row_state);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            adapter.clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's items go first, so they appear above the player and cache items in the
            // menu.
            adapter.menuListener.onItemContextMenu(menu, position);
            adapter.addPlayerAndCacheItems(menu, position);
        }

        @Override
        public boolean isDividerEnabled() {
            // Every row but the last draws a divider; for example, with 5 items, positions 0 to 3
            // get one and position 4 does not.
            return getAdapterPosition() < adapter.getItemCount() - 1;
        }
    }
}
