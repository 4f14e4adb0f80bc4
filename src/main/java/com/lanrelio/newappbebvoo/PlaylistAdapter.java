/*
 * Binds each index of a Playlist to a row view that holds the title and description, and tints the
 * row whose index is the playlist's current one. The ViewHolder forwards taps and context-menu
 * creation to the two listeners with the holder's adapter position, leaving the screen to decide
 * what to do. Replacing the playlist through setPlaylist redraws every row; assigning the public
 * field directly does not.
 */
package com.lanrelio.newappbebvoo;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description, the current track
 * marked. A tap and a long-press menu go to the screen by the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    public Playlist playlist;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    /**
     * Resolved once in the constructor from the colour resource.
     */
    private final int currentColor;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener, Playlist playlist) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.currentColor = ContextCompat.getColor(context, R.color.playlist_current_row);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist may differ in length and in its
        // current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder is only reached while a playlist is
        // set.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Every bind sets the background, so a recycled row that used to be current loses its
        // highlight.
        holder.itemView.setBackgroundColor(playlist.isCurrent(position) ? currentColor : Color.TRANSPARENT);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while a layout is pending; the
            // listener receives that value as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu for the row at this position.
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
