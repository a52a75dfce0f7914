/*
 * Forwards a shared stream Uri to ShareExternalActivity as a file share, then stays open until a
 * local destroyShare broadcast finishes it.
 */
package com.ralvaza.kamapp.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.base.BaseActivity;

public class ShareFileActivity extends BaseActivity {

    /**
     * Finishes this activity whenever a local broadcast with the destroyShare action arrives.
     */
    private BroadcastReceiver destroy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareExternalActivity.start(this, (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM), ShareExternalActivity.TYPE_FILE);
        // Registered after the start call; onDestroy unregisters it so the receiver does not
        // outlive the activity.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(destroy, new IntentFilter("destroyShare"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(destroy);
        super.onDestroy();
    }
}
