/*
 * Lets the user choose which media kinds are downloaded automatically on mobile data, on Wi-Fi and
 * while roaming. Each setting is an AutoDownloadConfiguration stored as JSON in the enterprise
 * shared preferences under one of three keys. setConfiguration reads all three, writing defaults
 * for any that are missing, and shows their summaries. Tapping a row opens a checkbox dialog that
 * edits a copy; OK saves the copy and runs setConfiguration again so the fields and texts match
 * what was stored.
 */
package com.ralvaza.kamapp.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.utils.AutoDownloadConfiguration;
import com.ralvaza.kamapp.utils.keyboard.KeyboardUtils;

public class DataUsageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Preference keys under which each network type's configuration is saved; onClick pairs each
     * row with its key.
     */
    public static final String MOBILE_DATA = "AD_MOBILE_DATA";
    public static final String WIFI = "AD_WIFI";
    public static final String ROAMING = "AD_ROAMING";

    private RelativeLayout rlMobileData, rlWifi, rlRoaming;
    private TextView tvMobileData, tvWifi, tvRoaming;

    AutoDownloadConfiguration mobileDataConfiguration;
    AutoDownloadConfiguration wifiConfiguration;
    AutoDownloadConfiguration roamingConfiguration;
    /**
     * Working copy edited by the open dialog; it is saved only when OK is pressed.
     */
    AutoDownloadConfiguration tempConfiguration;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, DataUsageActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_usage);

        Toolbar toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.data_usage);

        rlMobileData = findViewById(R.id.rlMobileData);
        rlMobileData.setOnClickListener(this);
        rlWifi = findViewById(R.id.rlWifi);
        rlWifi.setOnClickListener(this);
        rlRoaming = findViewById(R.id.rlRoaming);
        rlRoaming.setOnClickListener(this);

        tvMobileData = findViewById(R.id.tvMobileDataText);
        tvWifi = findViewById(R.id.tvWifiText);
        tvRoaming = findViewById(R.id.tvRoamingText);

        setConfiguration();

    }

    /**
     * Must run after the text views are found, since it writes all three summaries.
     */
    private void setConfiguration() {
        getCurrentConfiguration();

        tvMobileData.setText(mobileDataConfiguration.getEnabledMediaString(this));
        tvWifi.setText(wifiConfiguration.getEnabledMediaString(this));
        tvRoaming.setText(roamingConfiguration.getEnabledMediaString(this));
    }

    private void getCurrentConfiguration() {
        Gson gson = new Gson();
        // A missing value comes back from Gson as null, which the checks below replace with a
        // saved default.
        mobileDataConfiguration = gson.fromJson(KamappApplication.getEnterpriseSharedPreferences().getCustomString(MOBILE_DATA), AutoDownloadConfiguration.class);
        wifiConfiguration = gson.fromJson(KamappApplication.getEnterpriseSharedPreferences().getCustomString(WIFI), AutoDownloadConfiguration.class);
        roamingConfiguration = gson.fromJson(KamappApplication.getEnterpriseSharedPreferences().getCustomString(ROAMING), AutoDownloadConfiguration.class);

        if (mobileDataConfiguration == null) {
            // Defaults: mobile data enables two of the four options, Wi-Fi all four and roaming
            // none. Each default is saved at once so later reads find it.
            mobileDataConfiguration = new AutoDownloadConfiguration(true, false, true, false);
            mobileDataConfiguration.save(MOBILE_DATA);
        }
        if (wifiConfiguration == null) {
            wifiConfiguration = new AutoDownloadConfiguration(true, true, true, true);
            wifiConfiguration.save(WIFI);
        }
        if (roamingConfiguration == null) {
            roamingConfiguration = new AutoDownloadConfiguration(false, false, false, false);
            roamingConfiguration.save(ROAMING);
        }
    }

    @Override
    public void onClick(View v) {
        // Each row opens the dialog with its own title, current configuration and preference key;
        // other ids are ignored.
        switch (v.getId()) {
            case R.id.rlMobileData:
                showMultiSelectAlertDialog(getString(R.string.when_using_mobile_data), mobileDataConfiguration, MOBILE_DATA);
                break;
            case R.id.rlWifi:
                showMultiSelectAlertDialog(getString(R.string.when_connected_on_wi_fi), wifiConfiguration, WIFI);
                break;
            case R.id.rlRoaming:
                showMultiSelectAlertDialog(getString(R.string.when_roaming), roamingConfiguration, ROAMING);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showMultiSelectAlertDialog(String whenVia, AutoDownloadConfiguration configuration, final String
            preferenceKey) {

        // Copying first means that Cancel, or closing the dialog, leaves the shown configuration
        // untouched.
        tempConfiguration = new AutoDownloadConfiguration(configuration);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView titleView = new TextView(this);
        titleView.setText(whenVia);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // Padding is 24 dp on the sides and 20 dp on top, converted to pixels for the current
        // screen.
        titleView.setPadding
                (
                        (int) KeyboardUtils.convertDpToPx(this, 24),
                        (int) KeyboardUtils.convertDpToPx(this, 20),
                        (int) KeyboardUtils.convertDpToPx(this, 24),
                        0
                );

        builder.setCustomTitle(titleView);

        // The initial checks come from the original configuration, while taps change only
        // tempConfiguration.
        builder.setMultiChoiceItems
                (
                        configuration.getOptionArray(this),
                        configuration.getCheckedOptionArray(),
                        new DialogInterface.OnMultiChoiceClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                // Positions 0 to 3 map to image, video, audio and document, so
                                // this order must match the option labels from getOptionArray. For
                                // example, ticking the second item sets video to true.
                                switch (which) {
                                    case 0:
                                        tempConfiguration.image = isChecked;
                                        break;
                                    case 1:
                                        tempConfiguration.video = isChecked;
                                        break;
                                    case 2:
                                        tempConfiguration.audio = isChecked;
                                        break;
                                    case 3:
                                        tempConfiguration.document = isChecked;
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                );

        // Cancel only closes the dialog; nothing is saved.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves under the key of the row that opened the dialog, then re-reads all three
                // configurations from preferences, replacing the fields rather than editing them.
                tempConfiguration.save(preferenceKey);
                setConfiguration();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
