/*
 * Shows one item_picture cell per drawable id from a list fixed at construction. Clicks are wired
 * once per holder in onCreateViewHolder and report the holder's position at click time, so
 * recycled cells stay correct.
 */
package com.belnono.tws.durk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnono.tws.durk.R;

import java.util.List;

/**
 * The main screen's row of preset pictures, one drawable id per item. A tap reports the item's
 * position.
 */
public class PictureListAdapter extends RecyclerView.Adapter<PictureListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The same list object the caller passed in; if the caller changes it, it must notify this
     * adapter itself.
     */
    private final List<Integer> drawableIds;
    private OnItemClickListener onItemClickListener;

    public PictureListAdapter(List<Integer> drawableIds) {
        this.drawableIds = drawableIds;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picture, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            // Clicks arriving while the position is unknown (NO_POSITION), or with no listener
            // set, are ignored.
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each element is unboxed to an int resource id, so elements must be non-null.
        holder.iv_picture.setImageResource(drawableIds.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list shows zero items, so onBindViewHolder is never reached with it.
        return drawableIds == null ? 0 : drawableIds.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView iv_picture;

        ViewHolder(View itemView) {
            super(itemView);
            iv_picture = itemView.findViewById(R.id.iv_picture);
        }
    }
}
