/*
 * Lets the user choose who sees their status: all contacts, all contacts except chosen ones, or
 * only chosen ones. The saved choice comes from PrivacyConfiguration.getPrivacyConfiguration() and
 * is shown on three radio buttons, which the code keeps mutually exclusive by checking and
 * unchecking each one by hand. Choosing all contacts clears the user list and sends the setting to
 * the server at once. If the server rejects it, the buttons roll back. The other two options pass
 * the current list to SelectStatusContactsActivity and close this screen when that returns
 * RESULT_OK.
 */
package com.ralvaza.kamapp.status;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.configuration.PrivacyConfiguration;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.post_models.PrivacySettingsModel;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class StatusPrivacyActivity extends BaseActivity {
    /**
     * Copy of the configuration taken before the all-contacts click changes the live one; it is
     * restored if the server rejects the update.
     */
    private PrivacyConfiguration previousPrivacyConfiguration;
    /**
     * Working configuration edited by the click listeners: status is 1, 2 or 3 as noted in
     * onCreate, and users holds the chosen contacts for 2 and 3.
     */
    private PrivacyConfiguration privacyConfiguration;
    private RadioButton rbStatusPrivacyOnlyWith;
    private RadioButton rbStatusPrivacyContactsExcept;
    private RadioButton rbStatusPrivacyContacts;

    public static void start(Activity context) {
        Intent intent = new Intent(context, StatusPrivacyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_privacy);
        setSupportActionBar((Toolbar) findViewById(R.id.tToolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.status_privacy);

        privacyConfiguration = PrivacyConfiguration.getPrivacyConfiguration();

        // Status privacy: 1 = all contacts, 2 = contacts except, 3 = only with
        rbStatusPrivacyContacts = findViewById(R.id.rbStatusPrivacyContacts);
        rbStatusPrivacyContacts.setOnClickListener((v) -> {
            // The snapshot must be taken before status and users change below, or the failure path
            // would restore the already-changed values.
            previousPrivacyConfiguration = new PrivacyConfiguration(privacyConfiguration);
            privacyConfiguration.status = 1;
            // All contacts has no per-user list, so earlier exclusions or inclusions are dropped
            // before the update is sent.
            privacyConfiguration.users.clear();
            rbStatusPrivacyContacts.setChecked(true);
            rbStatusPrivacyContactsExcept.setChecked(false);
            rbStatusPrivacyOnlyWith.setChecked(false);

            updatePrivacySettings();
        });

        rbStatusPrivacyContactsExcept = findViewById(R.id.rbStatusPrivacyContactsExcept);
        rbStatusPrivacyContactsExcept.setOnClickListener((v) -> {
            rbStatusPrivacyContacts.setChecked(false);
            rbStatusPrivacyContactsExcept.setChecked(true);
            rbStatusPrivacyOnlyWith.setChecked(false);

            // The saved list is passed only when the stored mode is already 2; coming from another
            // mode starts empty, so switching from mode 3 with five users opens the picker with
            // none selected. Request code 16 is matched in onActivityResult.
            SelectStatusContactsActivity.startExclude(this, (privacyConfiguration.status == 2 ? privacyConfiguration.users : new ArrayList<>()), 16);
        });

        rbStatusPrivacyOnlyWith = findViewById(R.id.rbStatusPrivacyOnlyWith);
        rbStatusPrivacyOnlyWith.setOnClickListener((v) -> {
            rbStatusPrivacyContacts.setChecked(false);
            rbStatusPrivacyContactsExcept.setChecked(false);
            rbStatusPrivacyOnlyWith.setChecked(true);

            // Same rule for mode 3: the saved users are reused only when the stored mode is
            // already "only with".
            SelectStatusContactsActivity.startInclude(this, (privacyConfiguration.status == 3 ? privacyConfiguration.users : new ArrayList<>()), 16);
        });

        setConfiguration(privacyConfiguration);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the stored configuration on every resume and replaces the object the listeners
        // edit; the buttons are not redrawn here.
        privacyConfiguration = PrivacyConfiguration.getPrivacyConfiguration();
    }

    /**
     * Checks exactly one button for status 1, 2 or 3; any other status leaves the buttons as they
     * are. Posting through runOnUiThread lets network callbacks call it.
     */
    private void setConfiguration(PrivacyConfiguration privacyConfiguration) {
        runOnUiThread(() -> {
            switch (privacyConfiguration.status) {
                case 1: {
                    rbStatusPrivacyContacts.setChecked(true);
                    rbStatusPrivacyContactsExcept.setChecked(false);
                    rbStatusPrivacyOnlyWith.setChecked(false);
                    break;
                }
                case 2: {
                    rbStatusPrivacyContacts.setChecked(false);
                    rbStatusPrivacyContactsExcept.setChecked(true);
                    rbStatusPrivacyOnlyWith.setChecked(false);
                    break;
                }
                case 3: {
                    rbStatusPrivacyContacts.setChecked(false);
                    rbStatusPrivacyContactsExcept.setChecked(false);
                    rbStatusPrivacyOnlyWith.setChecked(true);
                    break;
                }
            }
        });
    }

    private void updatePrivacySettings() {
        // Sends the whole working configuration. On success it is saved locally with
        // setPrivacyConfiguration() and the screen closes.
        PrivacySettingsModel privacySettingsModel = new PrivacySettingsModel(privacyConfiguration);
        Call<BaseModel> updatePrivacySettingsCall = RetrofitClient.profile().updatePrivacySettings(privacySettingsModel, NetworkUtils.getHeaders(getActivity()));
        updatePrivacySettingsCall.enqueue(new CustomResponseNoNewToken<BaseModel>(getActivity(), false, false) {
            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomSuccess(call, response);

                privacyConfiguration.setPrivacyConfiguration();

                finish();
            }

            @Override
            public void onCustomFailed(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomFailed(call, response);

                // Both the field and the buttons go back to the snapshot taken at the click, so
                // the next change starts from the last accepted state.
                privacyConfiguration = previousPrivacyConfiguration;

                setConfiguration(previousPrivacyConfiguration);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // On RESULT_OK from the contact picker, this screen just closes. Any other result
        // re-checks the button that matches the unchanged saved status, which undoes the manual
        // check made in the click listener.
        if (requestCode == 16) {
            if (resultCode == RESULT_OK) {
                finish();
            } else {
                setConfiguration(privacyConfiguration);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
