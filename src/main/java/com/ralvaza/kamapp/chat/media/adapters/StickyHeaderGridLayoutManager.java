/*
 * Wraps GridLayoutManager for a StickyHeaderGridAdapter: the span lookup widens header positions
 * to the full row, and an item decoration draws a pinned copy of the current section's header over
 * the list. The decoration is added on attach and removed on detach. The adapter is taken from the
 * RecyclerView on attach and on every adapter change; any other adapter type leaves it null, which
 * turns off both the full-width headers and the pinned drawing. The pinned header is one holder
 * made lazily from the adapter and rebound only when the top section or the list width changes;
 * the change, add, remove and move notifications reset stickySection to -1, so the next draw
 * rebinds it.
 */
package com.ralvaza.kamapp.chat.media.adapters;

import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid of spanCount columns for a StickyHeaderGridAdapter: each section header takes a whole row,
 * and the header of the section at the top stays drawn over the list until the next header pushes
 * it away.
 */
public class StickyHeaderGridLayoutManager extends GridLayoutManager {

    private StickyHeaderGridAdapter adapter;
    private RecyclerView.ViewHolder stickyHolder;
    /**
     * Section the pinned holder is bound to, or -1 to force a rebind on the next draw.
     */
    private int stickySection = -1;

    public StickyHeaderGridLayoutManager(int spanCount) {
        super(null, spanCount);
        // The lookup reads the adapter field on each call, so it follows setAdapter without being
        // replaced; e.g. with spanCount 3 a header position takes 3 spans and an item 1, and with
        // no adapter every position takes 1.
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter != null && adapter.isHeaderPosition(position) ? getSpanCount() : 1;
            }
        });
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        setAdapter(view.getAdapter());
        // Pairs with the removal in onDetachedFromWindow, so each attach registers the decoration
        // once.
        view.addItemDecoration(stickyHeaderDecoration);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        view.removeItemDecoration(stickyHeaderDecoration);
        super.onDetachedFromWindow(view, recycler);
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        setAdapter(newAdapter);
    }

    @Override
    public void onItemsChanged(@NonNull RecyclerView recyclerView) {
        super.onItemsChanged(recyclerView);
        // Positions may have shifted, so the bound section no longer tells which header the holder
        // shows.
        stickySection = -1;
    }

    @Override
    public void onItemsAdded(@NonNull RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsAdded(recyclerView, positionStart, itemCount);
        stickySection = -1;
    }

    @Override
    public void onItemsRemoved(@NonNull RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsRemoved(recyclerView, positionStart, itemCount);
        stickySection = -1;
    }

    @Override
    public void onItemsMoved(@NonNull RecyclerView recyclerView, int from, int to, int itemCount) {
        super.onItemsMoved(recyclerView, from, to, itemCount);
        stickySection = -1;
    }

    private void setAdapter(RecyclerView.Adapter newAdapter) {
        // The holder is dropped so the next draw creates one from the new adapter before the cast
        // to HeaderViewHolder in onDrawOver.
        adapter = newAdapter instanceof StickyHeaderGridAdapter ? (StickyHeaderGridAdapter) newAdapter : null;
        stickyHolder = null;
        stickySection = -1;
    }

    private final RecyclerView.ItemDecoration stickyHeaderDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (adapter == null || parent.getChildCount() == 0) return;
            View first = parent.getChildAt(0);
            // The first child is the topmost row, and its section is the one whose header is
            // pinned; a child with NO_POSITION gives -1, and nothing is drawn.
            int position = parent.getChildAdapterPosition(first);
            int section = position == RecyclerView.NO_POSITION ? -1 : adapter.getAdapterPositionSection(position);
            // The header is in its own place when it is the first child and fully shown.
            if (section < 0 || (adapter.isHeaderPosition(position) && first.getTop() >= 0)) return;

            if (stickyHolder == null) {
                // This holder is never added to the RecyclerView, so it is measured and laid out
                // by hand below.
                stickyHolder = adapter.onCreateHeaderViewHolder(parent, 0);
            }
            View header = stickyHolder.itemView;
            // Rebinding happens only on a section change or a width mismatch, which also covers a
            // list that was resized since the last bind.
            if (section != stickySection || header.getWidth() != parent.getWidth()) {
                adapter.onBindHeaderViewHolder((StickyHeaderGridAdapter.HeaderViewHolder) stickyHolder, section);
                // Exact list width and unbounded height let the header take its natural height;
                // laying it out at 0,0 makes draw paint it at the list's top-left.
                header.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
                stickySection = section;
            }

            // The next section's header pushes the sticky one up as it arrives.
            int offset = 0;
            // Finds the first header below the top row; e.g. header height 40 and next header top
            // 25 give offset -15, sliding the pinned header up 15 px, while a top of 60 leaves the
            // offset at 0.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int childPosition = parent.getChildAdapterPosition(child);
                if (childPosition != RecyclerView.NO_POSITION && childPosition > position && adapter.isHeaderPosition(childPosition)) {
                    offset = Math.min(0, child.getTop() - header.getHeight());
                    break;
                }
            }
            // Save and restore keep the translation from affecting anything drawn on the canvas
            // afterwards.
            canvas.save();
            canvas.translate(0, offset);
            header.draw(canvas);
            canvas.restore();
        }
    };
}
