/*
 * Binds a Playlist to a RecyclerView: the row count and titles come from the playlist. When a
 * row's listeners fire, they ask its holder for its current adapter position, so taps and menus
 * stay correct after rows move. The playlist is the adapter's only data state, and changePlaylist
 * swaps it whole.
 */
package com.obbevik.christiannodal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as one row per track: the track's title, with the playlist's current track
 * marked. A tap on a row reports its position to the OnItemClickListener; a long press opens a
 * context menu that the OnContextMenuListener fills for that position, and the activity receives
 * the chosen item in onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Receives row taps.
     */
    public interface OnItemClickListener {
        /**
         * @param index the row's position; RecyclerView.NO_POSITION (-1) if the row is no longer
         *              in the list
         */
        void onTrackSelected(int index);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface OnContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows; it is not final because changePlaylist
     * replaces it.
     */
    private Playlist playlist;

    /**
     * @param rowLayout a row layout holding a TextView R.id.row_title and a view R.id.row_current
     *                  that is shown on the current track's row
     */
    public TrackListAdapter(Context context, OnItemClickListener itemClickListener,
                            OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist (or the same one after a change) and redraws all rows.
     */
    public void changePlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged redraws every row, which also moves the current-track mark from its
        // old row to its new one.
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null when there is no playlist or no such track.
     */
    public AudioItem getItemAt(int position) {
        // Bounds are checked through isValidIndex, so a stale index or NO_POSITION returns null
        // instead of reaching getTrack.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getTrack(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so RecyclerView has no position to bind while playlist
        // is null.
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once per holder here rather than in onBindViewHolder, since holders
        // are reused for different positions.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time; it can be NO_POSITION (-1) while the
                // list is changing, and the listener receives that value as is.
                itemClickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu is filled with the row's position at the moment of the long press, not
                // the position the row was bound at.
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItemAt(position);
        // An empty or missing title shows the track_has_no_title string, so no row is left blank.
        String title = item != null ? item.title : null;
        if (title != null && title.length() > 0) {
            holder.titleView.setText(title);
        } else {
            holder.titleView.setText(R.string.track_has_no_title);
        }
        // playlist is non-null here, since getItemCount is 0 without one.
        holder.currentMark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final View currentMark;

        TrackViewHolder(View itemView) {
            super(itemView);
            // Finds the two views once per inflated row, so binding does not search the view tree
            // each time.
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            currentMark = itemView.findViewById(R.id.row_current);
        }
    }
}
