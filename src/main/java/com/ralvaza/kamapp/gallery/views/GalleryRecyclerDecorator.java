package com.ralvaza.kamapp.gallery.views;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing for the gallery grids: spacingDp between cells and on the outer edges, shared so
 * that every one of columnCount columns keeps the same width.
 */
public class GalleryRecyclerDecorator extends RecyclerView.ItemDecoration {

    private final int spacingDp;
    private final int columnCount;

    public GalleryRecyclerDecorator(int spacingDp, int columnCount) {
        this.spacingDp = spacingDp;
        this.columnCount = columnCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
                view.getResources().getDisplayMetrics());
        int column = position % columnCount;
        outRect.left = spacing - column * spacing / columnCount;
        outRect.right = (column + 1) * spacing / columnCount;
        if (position < columnCount) {
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
    }
}
