package com.ralvaza.kamapp.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Fragment fed by the app's "UPDATE_TIMER" broadcast (KamappApplication, every 10 seconds), with the
 * same interval rule as BaseActivity. Ticks arrive only while the fragment is resumed.
 */
public abstract class TimerAwareBaseFragment extends BaseFragment {

    private long timerInterval = 10000;

    private BroadcastReceiver onUpdateTimer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long ms = intent.getLongExtra("TIMER_STATE", 0);
            if (ms % timerInterval == 0) {
                onTimerTick();
            }
        }
    };

    protected void onTimerTick() {

    }

    //Interval is at least 10 seconds and rounded down to a multiple of 10 seconds
    protected void setTimerInterval(long intervalInMilliseconds) {
        if (intervalInMilliseconds < 10000) timerInterval = 10000;
        else timerInterval = intervalInMilliseconds - (intervalInMilliseconds % 10000);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(onUpdateTimer, new IntentFilter("UPDATE_TIMER"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(onUpdateTimer);
        super.onPause();
    }
}
