/*
 * Keeps one ImageView per adapter page in a horizontal LinearLayout, in page order, so a tab's
 * page is its index among the children. setViewPager rebuilds all the tabs and hooks pageListener
 * into the pager; onPageSelected then updates currentPosition and the framing before passing the
 * call on to the delegate. Tab pictures and descriptions come through loadTab, which reads them
 * from the adapter only when it is an ImageTabProvider.
 */
package com.ralvaza.kamapp.gallery.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.gallery.models.GalleryFile;

/**
 * Row of thumbnail tabs, one per page of a ViewPager whose adapter is an ImageTabProvider. Tapping
 * a tab opens its page; the current page's tab is framed and scrolled into view. Page changes
 * are passed on to the listener of setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The pager's adapter must implement this; otherwise the tabs are created but stay empty.
     */
    public interface ImageTabProvider {
        /**
         * Local path or URL of the page's picture, or null while there is none.
         */
        String getPageImageUrl(int position);

        /**
         * Only VIDEO versus any other type matters here, for the tab's content description.
         */
        GalleryFile.Type getPageType(int position);
    }

    private final LinearLayout tabsContainer;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegateListener;
    /**
     * Index of the framed tab; it follows the pager's selection and is clamped when tabs are
     * removed.
     */
    private int currentPosition = 0;

    /**
     * Registered on the pager in setViewPager; only page selection changes the strip, and the
     * other callbacks are just passed on.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (delegateListener != null) delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            updateSelection();
            if (delegateListener != null) delegateListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegateListener != null) delegateListener.onPageScrollStateChanged(state);
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Removing it first keeps the listener from being added twice when the same pager is set
        // again.
        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);
        currentPosition = pager.getCurrentItem();
        // All the tabs are rebuilt, so calling this again after the adapter's count changes brings
        // the strip back in line.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(i);
        }
        updateSelection();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegateListener = listener;
    }

    /**
     * Reloads the picture of one tab, e.g. after its image was cropped.
     */
    public void notifyItemChanged(int position) {
        if (position >= 0 && position < tabsContainer.getChildCount()) {
            loadTab((ImageView) tabsContainer.getChildAt(position), position);
        }
    }

    /**
     * Drops the tab of a page about to be removed from the adapter; later tabs move up one place.
     */
    public void removeItemAtPosition(int position) {
        if (position < 0 || position >= tabsContainer.getChildCount()) return;
        tabsContainer.removeViewAt(position);
        // Moves the frame to the last tab when the removed tab was the last one; with no tabs left
        // it becomes -1 and no tab is framed.
        if (currentPosition >= tabsContainer.getChildCount()) currentPosition = tabsContainer.getChildCount() - 1;
        updateSelection();
    }

    private void addTab(int position) {
        // Tabs are 56 dp squares with 3 dp of padding and 3 dp of margin on each side.
        int size = dp(56);
        int pad = dp(3);
        ImageView tab = new ImageView(getContext());
        tab.setScaleType(ImageView.ScaleType.CENTER_CROP);
        tab.setPadding(pad, pad, pad, pad);
        tab.setOnClickListener(v -> {
            // The index is looked up at click time instead of using position, so the tab still
            // opens the right page after earlier tabs are removed.
            int index = tabsContainer.indexOfChild(v);
            if (pager != null && index >= 0) pager.setCurrentItem(index);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(pad, pad, pad, pad);
        tabsContainer.addView(tab, lp);
        loadTab(tab, position);
    }

    private void loadTab(ImageView tab, int position) {
        if (pager == null || !(pager.getAdapter() instanceof ImageTabProvider)) return;
        ImageTabProvider provider = (ImageTabProvider) pager.getAdapter();
        // Skips any tab whose index the adapter no longer has.
        if (position >= pager.getAdapter().getCount()) return;
        tab.setContentDescription(provider.getPageType(position) == GalleryFile.Type.VIDEO
                ? getContext().getString(R.string.video) : getContext().getString(R.string.photo));
        String url = provider.getPageImageUrl(position);
        // Clears the picture so a reloaded tab doesn't keep its old image.
        if (url == null) tab.setImageDrawable(null);
        else Glide.with(tab).load(url).into(tab);
    }

    private void updateSelection() {
        int selectedColor = ContextCompat.getColor(getContext(), R.color.default_color);
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            if (i == currentPosition) {
                tab.setBackgroundColor(selectedColor);
                // Centres the framed tab in the strip; for example, a tab at left 400 and 62 wide
                // in a 300 px strip scrolls to 281, and tabs near the start clamp to 0.
                smoothScrollTo(Math.max(0, tab.getLeft() - getWidth() / 2 + tab.getWidth() / 2), 0);
            } else {
                tab.setBackground(null);
            }
        }
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
