/*
 * Builds the rows of a RecyclerView from a Playlist. The row count and each row's AudioItem come
 * from the playlist, while the status and resume position are looked up by the item's uri in the
 * ListDataSource. The playlist and the data source can both be swapped after construction, and
 * each setter redraws every row. Each ViewHolder wires its click and context-menu callbacks once
 * and passes its current adapter position to the two listeners the adapter holds.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

//*****************************************************************************
//
// Rows of the episode list: title, date, and the download state and resume
// position that the list data source (AudioCacheService) holds for the
// episode. A tap and the context menu are handed to the two listeners.
//
//*****************************************************************************

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    /**
     * With only a default method and no abstract one, an implementation overrides just what it
     * needs, but this cannot be written as a lambda.
     */
    public interface OnEpisodeEventListener {
        default void onEpisodeSelected(int itemPosition) {
        }
    }

    public interface OnEpisodeMenuListener {
        default void populateContextMenu(ContextMenu menu, int itemPosition) {
        }
    }

    /**
     * A non-static inner class, so every holder reaches the enclosing adapter's two listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView dateView;
        final TextView statusView;
        final TextView positionView;

        ViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.episode_title);
            dateView = (TextView) view.findViewById(R.id.episode_date);
            statusView = (TextView) view.findViewById(R.id.episode_status);
            positionView = (TextView) view.findViewById(R.id.episode_position);
            // These are set once per holder rather than on each bind, because the position is read
            // only when the event fires.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is taken at tap time, so it follows the row's current place after items
            // shift.
            eventListener.onEpisodeSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }

    private final Context context;
    private final OnEpisodeEventListener eventListener;
    private final OnEpisodeMenuListener menuListener;
    private Playlist playlist;
    private ListDataSource dataSource;

    public EpisodeAdapter(Context context, OnEpisodeEventListener eventListener,
                          OnEpisodeMenuListener menuListener, Playlist playlist, ListDataSource dataSource) {
        this.context = context;
        this.eventListener = eventListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.dataSource = dataSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The adapter knows nothing finer about what changed, so all rows are rebound.
        notifyDataSetChanged();
    }

    public void setDataSource(ListDataSource dataSource) {
        this.dataSource = dataSource;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // This returns null without a playlist, but then getItemCount gives 0 and no row is ever
        // bound.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView add the view itself, while the parent
        // still supplies the layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.episode_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item.title);

        // A parseable date reads relative to now, as on the episode screen; any other text as stored.
        String date = item.date != null ? item.date : "";
        Date pubDate = date.length() > 0 ? DateParser.parse(date) : null;
        if (pubDate != null) {
            // With minute resolution, a time less than a minute ago reads as zero minutes rather
            // than as seconds.
            date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        }
        holder.dateView.setText(date);

        // Without a data source the row shows no download state and no resume position.
        String status = "";
        String resume = "";
        if (dataSource != null) {
            status = dataSource.getItemStatus(item.uri).describe(context);
            int resumePosition = dataSource.getCacheIndex(item.uri);
            // A position of 0 means play from the start, so the field is left blank.
            if (resumePosition > 0) {
                resume = TimeFormatter.formatTime(resumePosition);
            }
        }
        // Every field is set on each bind, even to "", so a recycled holder never keeps the
        // previous row's text.
        holder.statusView.setText(status);
        holder.positionView.setText(resume);
    }
}
