/*
 * Feeds the home screen's view pager from a fixed list of fragments and gives the first three
 * pages upper-cased titles. getTabView wraps those titles in a custom tab layout, so tab text and
 * page titles stay the same.
 */
package com.ralvaza.kamapp.home.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ralvaza.kamapp.R;

import java.util.List;

public class HomePagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> pagerFragments;
    private Activity activity;

    public HomePagerAdapter(Activity activity, FragmentManager fm, List<Fragment> pagerFragments) {
        super(fm);
        this.activity = activity;
        this.pagerFragments = pagerFragments;
    }

    @Override
    public Fragment getItem(int i) {
        return pagerFragments.get(i);
    }

    @Override
    public int getCount() {
        return pagerFragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 0, 1 and 2 map to the chats, status and calls strings. Any other position,
        // such as a fourth fragment, gets an empty title.
        if (position == 0)
            return activity.getString(R.string.chats).toUpperCase();
        else if (position == 1)
            return activity.getString(R.string.status).toUpperCase();
        else if (position == 2)
            return activity.getString(R.string.calls).toUpperCase();
        return "";
    }

    public View getTabView(int position) {
        // Inflated without a parent, so the root's layout params take effect only once the caller
        // attaches the view to a tab.
        View contactTabView = LayoutInflater.from(activity).inflate(R.layout.layout_home_tab, null);
        TextView tvName = contactTabView.findViewById(R.id.text);
        tvName.setText(getPageTitle(position));
        return contactTabView;
    }
}
