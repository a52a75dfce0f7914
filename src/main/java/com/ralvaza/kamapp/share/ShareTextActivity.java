/*
 * Forwards shared text to ShareExternalActivity as a text share and finishes when a local
 * destroyShare broadcast arrives; the receiver is removed in onDestroy.
 */
package com.ralvaza.kamapp.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvaza.kamapp.base.BaseActivity;

public class ShareTextActivity extends BaseActivity {

    private BroadcastReceiver destroy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object sharedText = getIntent().getExtras().get(Intent.EXTRA_TEXT);
        // The extra is read as Object and converted with toString, so styled CharSequence text is
        // passed as plain text; a missing extra passes null.
        ShareExternalActivity.start(this, sharedText != null ? sharedText.toString() : null, ShareExternalActivity.TYPE_TEXT);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(destroy, new IntentFilter("destroyShare"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(destroy);
        super.onDestroy();
    }
}
