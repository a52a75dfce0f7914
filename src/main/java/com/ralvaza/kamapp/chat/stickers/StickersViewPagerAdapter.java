/*
 * Supplies one sticker grid page per category to a ViewPager, building each page through
 * CategoryStickersView and passing sticker taps to a single listener. It keeps the last view built
 * for page 0 so the recent category can be refreshed in place without rebuilding the pager.
 */
package com.ralvaza.kamapp.chat.stickers;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.ralvaza.kamapp.models.Sticker;
import com.ralvaza.kamapp.models.StickerCategory;

import java.util.ArrayList;
import java.util.List;

public class StickersViewPagerAdapter extends PagerAdapter {

    private List<StickerCategory> data = new ArrayList<>();

    private OnStickerSelectedListener listener;
    /**
     * Holds the last view built for position 0. It is null until that page is instantiated and is
     * not cleared when the page is destroyed.
     */
    private View recentView;

    /**
     * Keeps a reference to the caller's list, not a copy.
     */
    public StickersViewPagerAdapter(List<StickerCategory> data, OnStickerSelectedListener listener) {
        this.data = data;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Each call inflates a fresh page, and the view itself is the page key compared in
        // isViewFromObject.
        View view = CategoryStickersView.init(container.getContext(), data.get(position), listener);
        if(position == 0)
            recentView = view;

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    /**
     * If page 0 has not been built yet, recentView is null, so CategoryStickersView.refreshRecent
     * fails inside its own catch and only prints the error.
     */
    public void refreshRecent (StickerCategory category){
        try {
           CategoryStickersView.refreshRecent(category , recentView);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public interface OnStickerSelectedListener {
        void onStickerSelected (Sticker sticker);
    }

}
