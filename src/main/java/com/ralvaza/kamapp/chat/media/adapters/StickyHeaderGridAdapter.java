package com.ralvaza.kamapp.chat.media.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter of a list split into sections, each a header followed by its items. Subclasses give
 * the section and item counts and create and bind the two kinds of holders; adapter positions
 * are laid out as header 0, items of section 0, header 1, items of section 1, and so on.
 * StickyHeaderGridLayoutManager lays headers across the whole row and keeps the current one on
 * top.
 */
public abstract class StickyHeaderGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int TYPE_HEADER = 0;
    static final int TYPE_ITEM = 1;

    /**
     * Adapter position of each section's header; one extra entry holds the total count.
     */
    private int[] sectionStarts;

    public abstract int getSectionCount();

    public abstract int getSectionItemCount(int section);

    public abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType);

    public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType);

    public abstract void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int section);

    public abstract void onBindItemViewHolder(ItemViewHolder viewHolder, int section, int offset);

    /**
     * Recounts the sections, then refreshes the whole list.
     */
    public void notifyAllSectionsDataSetChanged() {
        sectionStarts = null;
        notifyDataSetChanged();
    }

    private int[] getSectionStarts() {
        if (sectionStarts == null) {
            int count = getSectionCount();
            sectionStarts = new int[count + 1];
            int position = 0;
            for (int section = 0; section < count; section++) {
                sectionStarts[section] = position;
                position += 1 + getSectionItemCount(section);
            }
            sectionStarts[count] = position;
        }
        return sectionStarts;
    }

    /**
     * Adapter position of the item at offset in section.
     */
    public int getSectionItemPosition(int section, int offset) {
        return getSectionStarts()[section] + 1 + offset;
    }

    /**
     * Section holding the adapter position, or -1 outside the list.
     */
    public int getAdapterPositionSection(int position) {
        int[] starts = getSectionStarts();
        for (int section = starts.length - 2; section >= 0; section--) {
            if (position >= starts[section]) {
                return position < starts[starts.length - 1] ? section : -1;
            }
        }
        return -1;
    }

    public int getSectionHeaderPosition(int section) {
        return getSectionStarts()[section];
    }

    public boolean isHeaderPosition(int position) {
        int section = getAdapterPositionSection(position);
        return section >= 0 && getSectionStarts()[section] == position;
    }

    @Override
    public int getItemCount() {
        int[] starts = getSectionStarts();
        return starts[starts.length - 1];
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return onCreateHeaderViewHolder(parent, 0);
        }
        return onCreateItemViewHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int section = getAdapterPositionSection(position);
        if (holder instanceof HeaderViewHolder) {
            onBindHeaderViewHolder((HeaderViewHolder) holder, section);
        } else {
            onBindItemViewHolder((ItemViewHolder) holder, section, position - getSectionStarts()[section] - 1);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
