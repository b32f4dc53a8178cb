package com.mivorio.dev879000.app1042425;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The rows of a playlist: title, description, artwork and the play state of the current track.
 * A long press opens the row's context menu: the adapter adds the entries that the row's track and
 * its cache and play state allow (item id = row position), then the screen adds its own.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnContextMenuCreateListener {
        void onContextMenuCreate(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackSelectedListener trackSelectedListener;
    private final OnContextMenuCreateListener contextMenuCreateListener;
    private final int rowLayout;
    // The screen's cache index, named as the screens name it: "<screen class>_cache.dat"
    private final String cacheFileName;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                           OnContextMenuCreateListener contextMenuCreateListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuCreateListener = contextMenuCreateListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // From the concrete context class; for example, a context of class RadioActivity reads
        // "RadioActivity_cache.dat".
        this.cacheFileName = context.getClass().getSimpleName() + "_cache.dat";
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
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
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null)
            return;
        holder.title.setText(item.title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        // Cleared as well as hidden, so a recycled row does not keep another track's text.
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // 0 means no label. Only the current row in Preparing, Playing or Paused state shows one.
        int stateText = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Preparing:
                    stateText = R.string.row_state_preparing;
                    break;
                case Playing:
                    stateText = R.string.row_state_playing;
                    break;
                case Paused:
                    stateText = R.string.row_state_paused;
                    break;
            }
        }
        if (stateText != 0)
            holder.state.setText(stateText);
        holder.state.setVisibility(stateText != 0 ? View.VISIBLE : View.GONE);

        // The playlist's artwork, so every row shows the same image. An empty string hides it like
        // null.
        String artwork = playlist.defaultArtwork;
        if (artwork != null && artwork.length() > 0) {
            holder.artwork.setVisibility(View.VISIBLE);
            Glide.with(context).load(artwork).into(holder.artwork);
        } else {
            holder.artwork.setVisibility(View.GONE);
        }
    }

    private CacheItem getCacheItem(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
        // hasItem is checked first; a track with no cache entry gives null.
        if (cacheMap != null && uri != null && cacheMap.hasItem(uri))
            return cacheMap.getItem(uri);
        return null;
    }

    /** Adds the row's entries; the groups are those that the screens handle in onContextItemSelected. */
    private void addMenuEntries(ContextMenu menu, int position, AudioItem item) {
        // Rows other than the current one are treated as Stopped.
        AudioService.PlayerState playerState = playlist.isCurrentIndex(position)
                ? playlist.playerState : AudioService.PlayerState.Stopped;
        CacheItem cacheItem = null;
        // Only downloadable tracks that are not live streams get download entries or a cache
        // lookup.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            cacheItem = getCacheItem(item.uri);
            CacheItem.CacheState cacheState = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
            // While a download is queued or running, cancel is its only download entry.
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.menu_cancel_download);
            } else if (cacheItem != null && cacheItem.isCached) {
                menu.add(19, position, 0, R.string.menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.menu_download_and_play);
                menu.add(12, position, 0, R.string.menu_download);
            }
        }
        switch (playerState) {
            case Preparing:
            case Playing:
                menu.add(16, position, 0, R.string.menu_pause);
                menu.add(17, position, 0, R.string.menu_stop);
                break;
            case Paused:
                menu.add(15, position, 0, R.string.menu_resume);
                menu.add(17, position, 0, R.string.menu_stop);
                break;
            default:
                menu.add(14, position, 0, R.string.menu_play);
                break;
        }
        // A live stream has no start to go back to; another track only when a resume position is kept.
        if (!item.type.isLiveStream()
                && (playerState != AudioService.PlayerState.Stopped || (cacheItem != null && cacheItem.progress > 0)))
            menu.add(18, position, 0, R.string.menu_restart);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;
        final ImageView artwork;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            artwork = (ImageView) row.findViewById(R.id.row_artwork);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION is returned while the row is being removed or has not been laid out; a
            // click then does nothing.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && trackSelectedListener != null)
                trackSelectedListener.onTrackSelected(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            AudioItem item = getItem(position);
            if (item != null)
                addMenuEntries(menu, position, item);
            // Called after the adapter's entries, so the screen's own entries appear below them.
            // It is called even when the row has no item.
            if (contextMenuCreateListener != null)
                contextMenuCreateListener.onContextMenuCreate(menu, position);
        }
    }
}
