/*
 * Shows the blocked list at start and swaps between the blocked and the muted fragment when the
 * tab manager reports a click. Each switch builds a new fragment and replaces whatever is in
 * flBlockedMuted, so neither list keeps its state across switches.
 */
package com.ralvaza.kamapp.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.managers.BlockedMutedMenuManager;
import com.ralvaza.kamapp.settings.fragments.BlockedFragment;
import com.ralvaza.kamapp.settings.fragments.MutedFragment;

/**
 * The blocked and the muted lists, one at a time under a two-tab selector.
 */
public class BlockedMutedActivity extends BaseActivity implements BlockedMutedMenuManager.OnBlockedMutedMenuButtonClicked {

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, BlockedMutedActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_muted);

        Toolbar toolbar = findViewById(R.id.tToolbar);
        toolbar.setTitle(getString(R.string.blocked_and_muted));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tab 0 is made active to match the blocked list shown next; the manager calls onBlocked
        // and onMuted back on this activity.
        new BlockedMutedMenuManager(this, findViewById(R.id.rlBlockedMutedMenu), this).setActive(0);
        // Runs on every create, including after recreation, so the blocked list and tab 0 come
        // back even if the muted list was open.
        showList(BlockedFragment.newInstance());
    }

    @Override
    public void onBlocked() {
        showList(BlockedFragment.newInstance());
    }

    @Override
    public void onMuted() {
        showList(MutedFragment.newInstance());
    }

    private void showList(Fragment fragment) {
        // commit is asynchronous; the new fragment appears once the transaction runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.flBlockedMuted, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
