/*
 * Builds one page of the sticker pager: a grid of one category's stickers whose column count fits
 * the screen width, with taps passed on to a selection listener. It can later swap that grid's
 * items for a new list in place.
 */
package com.ralvaza.kamapp.chat.stickers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.chat.adapters.RecyclerStickersAdapter;
import com.ralvaza.kamapp.models.StickerCategory;

public class CategoryStickersView {

    public static View init (Context context , StickerCategory category , StickersViewPagerAdapter.OnStickerSelectedListener listener){
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.fragment_category_stickers, null, false);

        int widthScreen = context.getResources().getDisplayMetrics().widthPixels;
        int sizeSticker = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, context.getResources().getDisplayMetrics());
        // The column count is the screen width minus 20dp of side space, divided by an 80dp cell
        // and truncated. For example, at density 2.0 on a 1080px-wide screen this gives (1080 -
        // 40) / 160 = 6 columns.
        int columns = (int)(widthScreen - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics())) / sizeSticker;

        RecyclerView rvStickers = view.findViewById(R.id.rvStickers);
        rvStickers.setLayoutManager(new GridLayoutManager(context , columns));
        RecyclerStickersAdapter adapter = new RecyclerStickersAdapter(category.list , context);
        rvStickers.setAdapter(adapter);
        // The adapter's callback is wrapped so that a null listener simply drops the tap.
        adapter.setListener(sticker -> {
            if(listener!=null){
                listener.onStickerSelected(sticker);
            }
        });

        return view;
    }

    /**
     * Replaces the grid's items by clearing the existing adapter and re-adding the category's
     * list. Any failure, such as a null view, a view without the grid or a grid with another
     * adapter type, is printed and ignored.
     */
    public static void refreshRecent (StickerCategory category , View view){
        try {
            RecyclerView rvStickers = view.findViewById(R.id.rvStickers);
            RecyclerStickersAdapter adapter = (RecyclerStickersAdapter) rvStickers.getAdapter();
            adapter.removeData();
            adapter.addData(category.list);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
