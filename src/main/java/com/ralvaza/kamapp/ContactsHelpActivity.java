/*
 * Shows a fixed help text from the activity_contacts_help layout under a toolbar, with an up arrow
 * that leaves the screen; start opens it on top of the calling activity.
 */
package com.ralvaza.kamapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.ralvaza.kamapp.base.BaseActivity;

/**
 * Explains why a phone-book contact may be missing from the app's lists and how to find it.
 */
public class ContactsHelpActivity extends BaseActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ContactsHelpActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_help);
        Toolbar toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        // The toolbar has to be set as the action bar first, or getSupportActionBar has nothing to
        // configure here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.contacts_help_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back button, so the screen closes and returns to whichever
        // screen opened it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
