/*
 * Binds a Playlist held in a field to a RecyclerView, taking both the row count and each row's
 * title from it; setPlaylist swaps that field and rebinds every row. Each row is one TextView
 * whose holder passes taps and context-menu creation to the two listeners given at construction.
 * Both carry the holder's position at that moment, which the screen can turn back into a sound
 * with getItem. The row at the playlist's currentIndex is drawn activated and bold only when rows
 * are bound, so the highlight moves only after the adapter is notified.
 */
package com.rennono.PigeonSounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of sound titles. A tap plays the row's sound, a long-press opens the
 * screen's context menu for it, and the playlist's current row stands out.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every row, since the new playlist may differ in both size and
     * current row; passing null leaves an empty list through getItemCount.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The sound at position; null without a playlist or outside it.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Returning 0 without a playlist means onBindViewHolder, which reads the playlist with no
        // null check, is never called in that case.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast holds only while the root of playlist_row is a TextView; attachToRoot is false
        // because RecyclerView adds the row to the list itself.
        return new RowHolder((TextView) inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Activation and typeface are set on every bind, not only for the current row, because a
        // recycled holder keeps the look of the row it showed before.
        boolean current = position == playlist.currentIndex();
        holder.title.setText(playlist.getItem(position).title);
        holder.title.setActivated(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        RowHolder(TextView row) {
            super(row);
            title = row;
            row.setOnClickListener(this);
            // a long-press shows the activity's context menu, filled here
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than saved at bind, so a row that has moved
            // since it was bound reports where it is now.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
