/*
 * Feeds a ViewPager one StatusPreviewOuterFragment per StatusContact, giving each the same top and
 * bottom margins. It also remembers which fragment is primary now and which was primary just
 * before, so the host can act on both after a swipe.
 */
package com.ralvaza.kamapp.status.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralvaza.kamapp.status.fragments.StatusPreviewOuterFragment;
import com.ralvaza.kamapp.status.models.StatusContact;

import java.util.List;

public class StatusPreviewOuterPagerAdapter extends FragmentPagerAdapter {

    private List<StatusContact> data;

    private int statusPreviewTopMargin;
    private int statusPreviewBottomMargin;

    public StatusPreviewOuterPagerAdapter(@NonNull FragmentManager fm, List<StatusContact> data,
                                          int statusPreviewTopMargin, int statusPreviewBottomMargin) {
        super(fm);
        this.data = data;
        this.statusPreviewTopMargin = statusPreviewTopMargin;
        this.statusPreviewBottomMargin = statusPreviewBottomMargin;
    }

    public List<StatusContact> getData() {
        return data;
    }

    @Override
    @NonNull
    public StatusPreviewOuterFragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
        return StatusPreviewOuterFragment.newInstance(this.data.get(position), statusPreviewTopMargin, statusPreviewBottomMargin);
    }

    @Override
    public int getCount() {
        // A null list yields no pages.
        return data != null ? data.size() : 0;
    }

    private StatusPreviewOuterFragment currentFragment;
    private StatusPreviewOuterFragment previousFragment;

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // setPrimaryItem is called again for the same page, so this identity check keeps
        // previousFragment from being overwritten with the current one. Example: A then B gives
        // previous A and current B, and another call with B keeps that. Both are null before the
        // first call.
        if (currentFragment != object) {
            previousFragment = currentFragment;
            currentFragment = (StatusPreviewOuterFragment) object;
        }
    }


    public StatusPreviewOuterFragment getCurrentFragment() {
        return currentFragment;
    }

    public StatusPreviewOuterFragment getPreviousFragment() {
        return previousFragment;
    }
}
