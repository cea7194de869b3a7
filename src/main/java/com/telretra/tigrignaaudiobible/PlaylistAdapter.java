package com.telretra.tigrignaaudiobible;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a playlist: the track title, and below it the description (audio lists) or the date
 * (podcast list, whose rows also show each episode's cache state). The playlist's current track
 * has a bold title. A tap and a long press go to the screen's listeners; the long-press menu's
 * items carry no listener, so the chosen one reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistItemMenuListener {
        void onCreatePlaylistItemMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        // Only in podcast rows
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            subtitle = row.findViewById(R.id.row_subtitle);
            status = row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemMenuListener menuListener;
    private final int rowLayout;
    // Podcast rows show the date and the cache state instead of the description.
    private final boolean podcastRows;
    private Playlist playlist;
    private CacheStatusSource cacheSource;

    // Audio list rows, with the given row layout.
    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
            PlaylistItemMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.podcastRows = false;
    }

    // Podcast rows, showing each episode's state in the given cache (may be null until bound).
    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
            PlaylistItemMenuListener menuListener, Playlist playlist, CacheStatusSource cacheSource) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
        this.rowLayout = R.layout.podcast_list_row;
        this.podcastRows = true;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheSource(CacheStatusSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreatePlaylistItemMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.subtitle.setText(podcastRows ? getDateText(item.date) : item.description);
        if (podcastRows) {
            holder.status.setText(getStatusText(item));
        }
    }

    // A feed's date as the podcast rows and the episode screen show it: relative to now, or as written
    // when it can't be parsed.
    static String getDateText(String date) {
        Date parsedDate = DateParser.parse(date);
        if (parsedDate == null) {
            return date;
        }
        return DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    }

    // The episode's cache state, and its saved play position when it has one; empty without a cache.
    private String getStatusText(AudioItem item) {
        if (cacheSource == null) {
            return "";
        }
        String text = cacheSource.getItemState(item.uri).getLabel(context);
        int position = cacheSource.getItemProgress(item.uri);
        if (position > 0) {
            text = (text + " " + TimeFormat.formatMillis(position)).trim();
        }
        return text;
    }
}
