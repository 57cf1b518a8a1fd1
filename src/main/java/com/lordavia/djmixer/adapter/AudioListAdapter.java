/*
 * Shows one single-line TextView per item of a mixed list of Audio and VideoInfo objects, labelled
 * with the last part of its path and coloured cyan at selectedPosition. A tap, accepted only while
 * panelOpen, first moves the selection and redraws, then tells the listener the position. setData
 * and setSelectedPosition redraw every row; setPanelOpen redraws nothing, since only tap handling
 * reads it.
 */
package com.lordavia.djmixer.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.djmixer.entiy.Audio;
import com.lordavia.djmixer.entiy.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of a deck's group: one row per Audio or VideoInfo, showing its file name. The row at
 * the selected position (the one the deck plays) is highlighted. Rows answer taps only while the
 * deck's panel is open.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    private static final int COLOR_SELECTED = 0xFF26C6DA;
    private static final int COLOR_NORMAL = 0xFFFFFFFF;

    private Context context;
    /**
     * Any item that is not an Audio is read as a VideoInfo when bound.
     */
    private List<Object> data = new ArrayList<Object>();
    private OnItemClickListener onItemClickListener;
    /**
     * -1 matches no row, so nothing is highlighted until a selection is set.
     */
    private int selectedPosition = -1;
    private boolean panelOpen = true;

    public AudioListAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Object> data) {
        // Null becomes an empty list, so getItemCount then gives 0. getData hands back this same
        // list, not a copy.
        this.data = data != null ? data : new ArrayList<Object>();
        notifyDataSetChanged();
    }

    public List<Object> getData() {
        return data;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Redraws all rows, because the previously highlighted row must turn white again.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * No redraw is needed: the flag is read only when a row is tapped.
     */
    public void setPanelOpen(boolean panelOpen) {
        this.panelOpen = panelOpen;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 8 dp is converted to pixels for the screen density; at density 2.0 this gives 16 px on
        // every side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        textView.setSingleLine(true);
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Object item = data.get(position);
        String path = item instanceof Audio ? ((Audio) item).getPath() : ((VideoInfo) item).getFilepath();
        // A null path shows an empty label.
        holder.name.setText(path != null ? new File(path).getName() : "");
        // The colour is set on every bind, because a recycled view keeps whatever colour it had
        // before.
        holder.name.setTextColor(position == selectedPosition ? COLOR_SELECTED : COLOR_NORMAL);
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than taken from the bind, since rows can
                // shift after binding; NO_POSITION means a pending layout update, and the tap is
                // ignored then.
                int pos = holder.getAdapterPosition();
                if (!panelOpen || pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // The selection changes before the listener runs, so getSelectedPosition already
                // returns the tapped row inside the callback.
                setSelectedPosition(pos);
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(TextView itemView) {
            super(itemView);
            name = itemView;
        }
    }
}
