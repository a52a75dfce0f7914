/*
 * Sync adapter whose only work is logging, once when it is built and once for each sync request;
 * the account, extras, provider and syncResult are left untouched.
 */
package com.ralvaza.kamapp.contacts;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import timber.log.Timber;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	public SyncAdapter(Context context, boolean autoInitialize) {
		// autoInitialize is passed straight to the framework base class.
		super(context, autoInitialize);
		Timber.i("Sync Adapter created.");
	}

	/**
	 * Only logs the sync request; no data is synchronized here.
	 */
	@Override
	public void onPerformSync(
		Account account,
		Bundle extras,
		String authority,
		ContentProviderClient provider,
		SyncResult syncResult) {
		Timber.i("Sync Adapter called.");
	}
}
