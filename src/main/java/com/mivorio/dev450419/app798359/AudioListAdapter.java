/*
 * Binds a Playlist to a RecyclerView, one row per track, and shows the playlist's current index as
 * the activated row. Rows are inflated from the layout passed in. Each row's click and
 * context-menu listeners are set once, when its holder is made, and they read the holder's
 * position at the time of the event, so a recycled row reports where it is now. A null playlist
 * shows no rows, and setPlaylist swaps the list and rebinds everything.
 */
package com.mivorio.dev450419.app798359;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track of the playlist, the current one activated. A tap reports the row's position,
 * and a long press builds the row's context menu through the screen, so the choice comes back in
 * the screen's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // Both views are looked up in the given row layout. A layout without row_description
            // leaves description null, which onBindViewHolder allows for.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the new list may differ in size and in
        // current index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is negative (NO_POSITION) while the row is being removed or
                // the data is changing, so such events are dropped rather than reporting a stale
                // index; the same check guards the context menu below.
                int position = holder.getAdapterPosition();
                if (position >= 0) {
                    clickListener.onItemClick(position);
                }
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position >= 0) {
                    contextMenuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText((item != null) ? item.title : null);
        if (holder.description != null) {
            holder.description.setText((item != null) ? item.description : null);
        }
        // Activation follows the current index at bind time, so a change of current track shows
        // only after the affected rows are rebound.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
