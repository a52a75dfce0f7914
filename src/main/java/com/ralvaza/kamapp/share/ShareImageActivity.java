/*
 * Forwards an image shared from another app to ShareExternalActivity as an image share, accepting
 * either a single Uri or a list of streams. It then waits for a local destroyShare broadcast to
 * finish itself, and unregisters that receiver in onDestroy.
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

import java.util.ArrayList;

public class ShareImageActivity extends BaseActivity {

    private BroadcastReceiver destroy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EXTRA_STREAM may hold one Uri or, for multi-item shares, an ArrayList; the type check
        // picks the branch.
        if (getIntent().getExtras().get(Intent.EXTRA_STREAM) instanceof Uri) {
            ShareExternalActivity.start(this, (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM), ShareExternalActivity.TYPE_IMAGE);
        } else if (getIntent().getExtras().get(Intent.EXTRA_STREAM) instanceof ArrayList) {
            ArrayList arrayList = (ArrayList) getIntent().getExtras().get(Intent.EXTRA_STREAM);
            // Only the first list item is forwarded, and only if it is a Uri. An empty list or a
            // non-Uri first item starts nothing, though the receiver below is still registered.
            if (arrayList != null && arrayList.size() > 0) {
                if (arrayList.get(0) instanceof Uri) {
                    ShareExternalActivity.start(this, (Uri) arrayList.get(0), ShareExternalActivity.TYPE_IMAGE);
                }
            }
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(destroy, new IntentFilter("destroyShare"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(destroy);
        super.onDestroy();
    }
}
