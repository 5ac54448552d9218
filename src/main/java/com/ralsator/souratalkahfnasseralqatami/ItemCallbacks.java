/*
 * Shows a Playlist in a RecyclerView, one inflated row per track. The adapter holds a reference to
 * the playlist and reads titles, descriptions and the current index only when a row is bound, so
 * changes made to the playlist show once setPlaylist or a notify call redraws the rows. With no
 * playlist the count is 0 and nothing is bound. Each ViewHolder registers itself as click and
 * context-menu listener on its row and forwards the row's adapter position to the listeners given
 * to the constructor, either of which may be null.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

//*****************************************************************************
//
// List adapter of the audio playlist: one row per track (title and
// description), the current track marked.  A tap on a row is handed to the
// OnItemClickListener, a long press builds the row's context menu through
// the OnContextMenuListener.
//
//*****************************************************************************

public class ItemCallbacks extends RecyclerView.Adapter<ItemCallbacks.ViewHolder> {
    public interface OnItemClickListener {
        default void onItemClick(int index) {
        }
    }

    public interface OnContextMenuListener {
        default void onCreateItemContextMenu(ContextMenu menu, int index) {
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;
    private Playlist playlist;

    public ItemCallbacks(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every row, since the new list may differ in size, content and
     * current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the index is out of range, which Playlist.getItem checks.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Missing items get empty text so a recycled row does not keep the previous track's title.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // GONE collapses the description line when it is null or empty, while the current marker
        // below uses INVISIBLE so it keeps its space and the rows stay aligned.
        holder.description.setVisibility(item != null && item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Binding happens only for positions below getItemCount, which is 0 without a playlist, so
        // the playlist is non-null here.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    //*************************************************************************
    // One row.
    //*************************************************************************

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View current;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            current = view.findViewById(R.id.item_current);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a row is being
            // removed; the listener receives that value as is.
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is built with the same position the click would use, so it can be -1 in the
            // same case.
            if (menuListener != null)
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
