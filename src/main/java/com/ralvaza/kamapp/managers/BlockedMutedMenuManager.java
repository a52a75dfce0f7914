/*
 * Controls a two-tab menu inside a container layout, with blocked at index 0 and muted at index 1.
 * A click on either tab first notifies the listener, then calls setActive to highlight that tab
 * and dim the other. The highlighted tab and its first child are activated and their text turns
 * white, while the other tab is deactivated and its text gets default_color. The blocked container
 * starts activated.
 */
package com.ralvaza.kamapp.managers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvaza.kamapp.R;

public class BlockedMutedMenuManager {

    public interface OnBlockedMutedMenuButtonClicked {
        void onBlocked();

        void onMuted();
    }

    private RelativeLayout rlContainer;
    private RelativeLayout rlBlocked, rlMuted;
    private OnBlockedMutedMenuButtonClicked listenerOnMenuClicked;
    private Context context;

    public BlockedMutedMenuManager(Context context, RelativeLayout rlContainer, OnBlockedMutedMenuButtonClicked listenerOnMenuClicked) {
        this.rlContainer = rlContainer;
        this.listenerOnMenuClicked = listenerOnMenuClicked;
        this.context = context;

        rlBlocked = (RelativeLayout) rlContainer.findViewById(R.id.rlBlocked);
        rlMuted = (RelativeLayout) rlContainer.findViewById(R.id.rlMuted);

        // Only the blocked container is activated at first; its text child keeps its layout state
        // until setActive runs.
        rlBlocked.setActivated(true);

        rlBlocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenerOnMenuClicked != null) {
                    listenerOnMenuClicked.onBlocked();
                }
                // The listener runs before the highlight changes, so it still sees the old tab
                // marked active.
                setActive(0);
            }
        });

        rlMuted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenerOnMenuClicked != null) {
                    listenerOnMenuClicked.onMuted();
                }
                setActive(1);
            }
        });
    }

    /**
     * Position 0 highlights blocked and 1 highlights muted; any other value dims both. Each tab's
     * child at index 0 must be a TextView, or the casts throw ClassCastException.
     */
    public void setActive(int position) {
        if (position == 0) {
            rlBlocked.setActivated(true);
            rlBlocked.getChildAt(0).setActivated(true);
            ((TextView) rlBlocked.getChildAt(0)).setTextColor(Color.WHITE);
        } else {
            rlBlocked.setActivated(false);
            rlBlocked.getChildAt(0).setActivated(false);
            ((TextView) rlBlocked.getChildAt(0)).setTextColor(ContextCompat.getColor(context, R.color.default_color));
        }

        if (position == 1) {
            rlMuted.setActivated(true);
            rlMuted.getChildAt(0).setActivated(true);
            ((TextView) rlMuted.getChildAt(0)).setTextColor(Color.WHITE);
        } else {
            rlMuted.setActivated(false);
            rlMuted.getChildAt(0).setActivated(false);
            ((TextView) rlMuted.getChildAt(0)).setTextColor(ContextCompat.getColor(context, R.color.default_color));
        }
    }

    /**
     * Turns click handling on or off for both tabs without changing which one is highlighted.
     */
    public void enableDisableAllButton(boolean enabled) {
        rlBlocked.setEnabled(enabled);
        rlMuted.setEnabled(enabled);
    }

    public RelativeLayout getRlContainer() {
        return rlContainer;
    }
}
