/*
 * Feeds a RecyclerView from its own copy of a sticker list, which addData appends to and
 * removeData empties, each followed by a full refresh. Every cell is an ImageView built in code,
 * so the holder only keeps that view. Binding loads the sticker picture with Glide and attaches a
 * click handler that reports to the listener, which may stay unset.
 */
package com.ralvaza.kamapp.chat.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.chat.stickers.StickersViewPagerAdapter;
import com.ralvaza.kamapp.models.Sticker;
import com.ralvaza.kamapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid cells of one sticker category: an 80dp square image per sticker. A tap hands the sticker
 * to the listener.
 */
public class RecyclerStickersAdapter extends RecyclerView.Adapter<RecyclerStickersAdapter.StickerViewHolder> {

    /**
     * Filled only by copying, so later changes to a caller's list never reach the adapter unless
     * passed through addData.
     */
    private List<Sticker> data = new ArrayList<>();
    private Context context;
    private StickersViewPagerAdapter.OnStickerSelectedListener listener;

    /**
     * A null list leaves the adapter empty instead of failing.
     */
    public RecyclerStickersAdapter(List<Sticker> data, Context context) {
        if (data != null) {
            this.data.addAll(data);
        }
        this.context = context;
    }

    public void setListener(StickersViewPagerAdapter.OnStickerSelectedListener listener) {
        this.listener = listener;
    }

    public void addData(List<Sticker> stickers) {
        if (stickers == null) return;
        data.addAll(stickers);
        // This rebinds every cell, not only the appended ones.
        notifyDataSetChanged();
    }

    public void removeData() {
        data.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 80dp converted to pixels for this screen; at density 2.0 that is 160px, giving 16px
        // padding on each side.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, context.getResources().getDisplayMetrics());
        int padding = size / 10;
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new StickerViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {
        Sticker sticker = data.get(position);
        // As for sticker messages: a full address is loaded as is, anything else is a name on the
        // server.
        String url = sticker.url != null && sticker.url.startsWith("http") ? sticker.url : Utils.getUrlForStickers(sticker.url);
        Glide.with(context).load(url).into(holder.image);
        // The listener is read at tap time, so one set after binding still receives the tap; with
        // none set the tap does nothing.
        holder.image.setOnClickListener(v -> {
            if (listener != null) {
                listener.onStickerSelected(sticker);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        StickerViewHolder(ImageView itemView) {
            super(itemView);
            image = itemView;
        }
    }
}
