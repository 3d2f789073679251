package com.soldedex.andapps21;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast screen's episode list: each episode's title, date, the current-track mark
 * and its cache or player status. A click or long press on a row calls the screen back.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Told when a row is clicked. */
    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    /** Asked to fill the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, CacheSnapshot cacheSnapshot,
            int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSnapshot = cacheSnapshot;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Sets where the rows read their cache status; null stops showing it. */
    public void setCacheSnapshot(CacheSnapshot cacheSnapshot) {
        this.cacheSnapshot = cacheSnapshot;
        notifyDataSetChanged();
    }

    /** The playlist's item at the position, or null. */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);

        holder.title.setText(item.title);

        Date date = DateParser.parse(item.date);

        holder.date.setText((date != null) ? DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");
        holder.mark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.status.setText(getStatusText(item, current));
    }

    /** The player state of the current track while it plays, else the item's cache status. */
    private String getStatusText(AudioItem item, boolean current) {
        if (current) {
            switch (playlist.playbackState) {
                case Playing:
                    return context.getString(R.string.status_playing);
                case Paused:
                    return context.getString(R.string.status_paused);
                case Preparing:
                    return context.getString(R.string.buffering);
                default:
                    break;
            }
        }

        if ((cacheSnapshot != null) && (item.uri != null)) {
            return cacheSnapshot.getItemStatus(item.uri).getLabel(context);
        }

        return "";
    }

    /** One row's views; its clicks and long presses go to the screen. */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;
        final View mark;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            date = (TextView) row.findViewById(R.id.date_text);
            status = (TextView) row.findViewById(R.id.status_text);
            mark = row.findViewById(R.id.current_track_mark);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
