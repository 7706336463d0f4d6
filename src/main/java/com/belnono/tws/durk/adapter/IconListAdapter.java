/*
 * Shows one item_icon cell per drawable id in an int array; setDatas swaps the whole array and
 * redraws every cell. The click listener is attached once per holder when the holder is created.
 * It reads the holder's current adapter position at click time, so a recycled cell reports the
 * item it shows now, not the one it was created for.
 */
package com.belnono.tws.durk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnono.tws.durk.R;

/**
 * The icon grid of the custom text screen, one drawable id per item; entry 0 stands for "no icon"
 * and shows its own drawable. A tap reports the item's position.
 */
public class IconListAdapter extends RecyclerView.Adapter<IconListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onAdapterViewClick(int position);
    }

    /**
     * Starts empty and is only ever replaced through setDatas, which turns null into an empty
     * array, so binding and counting never see null.
     */
    private int[] drawableIds = new int[0];
    private OnItemClickListener onItemClickListener;

    public void setDatas(int[] drawableIds) {
        // The caller's array is kept, not copied. Later writes to it show up at the next bind
        // without any notify call.
        this.drawableIds = drawableIds == null ? new int[0] : drawableIds;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_icon, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            // NO_POSITION appears while a data change is still pending layout; such clicks are
            // dropped. With no listener set, clicks are ignored.
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onAdapterViewClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.iv_icon.setImageResource(drawableIds[position]);
    }

    @Override
    public int getItemCount() {
        return drawableIds.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView iv_icon;

        ViewHolder(View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
        }
    }
}
