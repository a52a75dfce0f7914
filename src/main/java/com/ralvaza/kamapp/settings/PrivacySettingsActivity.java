/*
 * Shows the user's privacy choices (last seen, profile photo, about, read receipts, status
 * audience) and lets them be changed. Each resume re-reads the shared PrivacyConfiguration and
 * renders it into the rows. An edit first copies the configuration into
 * previousPrivacyConfiguration, then changes the field and the row at once, and then sends every
 * field in one request. On success the edited configuration is saved through
 * setPrivacyConfiguration. On failure the copy is put back, saved and re-rendered. Only one
 * request runs at a time, because starting another cancels the one in flight.
 */
package com.ralvaza.kamapp.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.configuration.PrivacyConfiguration;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.post_models.PrivacySettingsModel;
import com.ralvaza.kamapp.status.StatusPrivacyActivity;
import com.ralvaza.kamapp.utils.keyboard.KeyboardUtils;

import retrofit2.Call;
import retrofit2.Response;

public class PrivacySettingsActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "PrivacySettingsActivity";
    /**
     * Codes passed to showOptionDialog to choose which field, value text, title and progress bar
     * an option dialog works on.
     */
    private static final int PRIVACY_SETTING_LAST_SEEN = 1;
    private static final int PRIVACY_SETTING_PROFILE_PHOTO = 2;
    private static final int PRIVACY_SETTING_ABOUT = 3;
    private RelativeLayout rlLastSeen;
    private RelativeLayout rlProfilePhoto;
    private RelativeLayout rlAbout;
    private RelativeLayout rlStatus;
    private RelativeLayout rlReadReceipts;
    private RelativeLayout rlBlockedMuted;

    private TextView tvLastSeen;
    private TextView tvProfilePhoto;
    private TextView tvAbout;
    private TextView tvStatus;

    private ImageView ivReadReceipts;

    private TextView tvLastSeenTitle;
    private TextView tvProfilePhotoTitle;
    private TextView tvAboutTitle;
    private TextView tvReadReceiptsTitle;

    private ProgressBar pbLastSeen;
    private ProgressBar pbProfilePhoto;
    private ProgressBar pbAbout;
    private ProgressBar pbReadReceipts;

    /**
     * The update request in flight. It is cancelled when a newer update starts and set back to
     * null in both callbacks.
     */
    private Call<?> currentCall;
    /**
     * Copy of the configuration taken just before the latest edit. The failure callback restores
     * it.
     */
    private PrivacyConfiguration previousPrivacyConfiguration;
    private PrivacyConfiguration privacyConfiguration;

    /**
     * Posts to the main thread, so the delayed end of the loading state runs on the UI thread.
     */
    private Handler delayHandler;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PrivacySettingsActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_settings);
        Toolbar toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.privacy);

        delayHandler = new Handler(Looper.getMainLooper());
        privacyConfiguration = PrivacyConfiguration.getPrivacyConfiguration();

        rlLastSeen = findViewById(R.id.rlLastSeen);
        rlLastSeen.setOnClickListener(this);

        rlProfilePhoto = findViewById(R.id.rlProfilePhoto);
        rlProfilePhoto.setOnClickListener(this);

        rlAbout = findViewById(R.id.rlAbout);
        rlAbout.setOnClickListener(this);

        rlStatus = findViewById(R.id.rlMessageStatus);
        rlStatus.setOnClickListener(this);

        rlBlockedMuted = findViewById(R.id.rlBlockedMuted);
        rlBlockedMuted.setOnClickListener(this);

        rlReadReceipts = findViewById(R.id.rlReadReceipts);
        rlReadReceipts.setOnClickListener(this);

        tvLastSeen = findViewById(R.id.tvLastSeenText);
        tvProfilePhoto = findViewById(R.id.tvProfilePhotoText);
        tvAbout = findViewById(R.id.tvAboutText);
        tvStatus = findViewById(R.id.tvStatusText);

        ivReadReceipts = findViewById(R.id.ivReadReceiptsCheckBox);

        tvLastSeenTitle = findViewById(R.id.tvLastSeenTitle);
        tvProfilePhotoTitle = findViewById(R.id.tvProfilePhotoTitle);
        tvAboutTitle = findViewById(R.id.tvAboutTitle);
        tvReadReceiptsTitle = findViewById(R.id.tvReadReceiptsTitle);

        pbLastSeen = findViewById(R.id.pbLastSeen);
        pbProfilePhoto = findViewById(R.id.pbProfilePhoto);
        pbAbout = findViewById(R.id.pbAbout);
        pbReadReceipts = findViewById(R.id.pbReadReceipts);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, not only in onCreate, so values saved while another screen was
        // in front show up here.
        privacyConfiguration = PrivacyConfiguration.getPrivacyConfiguration();
        setConfiguration(privacyConfiguration);
    }

    /**
     * Stored values are 1-based option numbers, so the array index is value - 1. For example,
     * lastSeen 3 shows privacySettingOptions[2].
     */
    private void setConfiguration(PrivacyConfiguration privacyConfiguration) {
        setReadReceipts(privacyConfiguration.readReceipt);

        // An unset value (0) is shown as the second option
        int lastSeenIndex = privacyConfiguration.lastSeen == 0 ? 1 : privacyConfiguration.lastSeen - 1;
        tvLastSeen.setText(getResources().getStringArray(R.array.privacySettingOptions)[lastSeenIndex]);

        int photoIndex = privacyConfiguration.profilePhoto == 0 ? 1 : privacyConfiguration.profilePhoto - 1;
        tvProfilePhoto.setText(getResources().getStringArray(R.array.privacySettingOptions)[photoIndex]);

        int aboutIndex = privacyConfiguration.about == 0 ? 1 : privacyConfiguration.about - 1;
        tvAbout.setText(getResources().getStringArray(R.array.privacySettingOptions)[aboutIndex]);

        // Status values 1 to 3 are handled. Any other value leaves tvStatus as it was. For
        // example, status 2 with 4 users shows excluded_x formatted with 4.
        switch (privacyConfiguration.status) {
            case 1:
                tvStatus.setText(getString(R.string.my_contacts));
                break;
            case 2:
                tvStatus.setText(String.format(getString(R.string.excluded_x), privacyConfiguration.users.size()));
                break;
            case 3:
                tvStatus.setText(String.format(getString(R.string.selected_x), privacyConfiguration.users.size()));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlLastSeen:
                // The 1-based value becomes the checked index. An unset 0 gives -1, so the dialog
                // opens with no option checked.
                showOptionDialog(PRIVACY_SETTING_LAST_SEEN, privacyConfiguration.lastSeen - 1);
                break;

            case R.id.rlProfilePhoto:
                showOptionDialog(PRIVACY_SETTING_PROFILE_PHOTO, privacyConfiguration.profilePhoto - 1);
                break;

            case R.id.rlAbout:
                showOptionDialog(PRIVACY_SETTING_ABOUT, privacyConfiguration.about - 1);
                break;

            case R.id.rlBlockedMuted:
                BlockedMutedActivity.startActivity(getActivity());
                break;

            case R.id.rlMessageStatus:
                StatusPrivacyActivity.start(this);
                break;

            case R.id.rlReadReceipts:
                // The copy must be taken before the toggle, so a failed request can restore the
                // old read-receipt value.
                previousPrivacyConfiguration = new PrivacyConfiguration(privacyConfiguration);

                // A positive timestamp means read receipts are on, -1 means off
                if (privacyConfiguration.readReceipt > 0L)
                    privacyConfiguration.readReceipt = -1L;
                else
                    privacyConfiguration.readReceipt = System.currentTimeMillis();

                // The icon switches at once, then is hidden until a callback makes it visible
                // again after the delay.
                setReadReceipts(privacyConfiguration.readReceipt);
                ivReadReceipts.setVisibility(View.GONE);

                // Only the title is dimmed here, because read receipts have no value text.
                updatePrivacySettings(pbReadReceipts, tvReadReceiptsTitle);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The type picks the title view. Any type other than last seen or profile photo uses the about
     * title. The selected index i is stored as i + 1; for example, the third option (i = 2) is
     * saved as 3.
     */
    private void showOptionDialog(int type, int checked) {
        TextView titleView = type == PRIVACY_SETTING_LAST_SEEN ? tvLastSeenTitle
                : type == PRIVACY_SETTING_PROFILE_PHOTO ? tvProfilePhotoTitle : tvAboutTitle;
        showRadioAlertDialog(titleView.getText().toString(), getResources().getStringArray(R.array.privacySettingOptions), checked, (dialog, i) -> {
            // The copy is taken only when an option is picked, so cancelling the dialog changes
            // nothing.
            previousPrivacyConfiguration = new PrivacyConfiguration(privacyConfiguration);

            switch (type) {
                case PRIVACY_SETTING_LAST_SEEN:
                    privacyConfiguration.lastSeen = i + 1;
                    tvLastSeen.setText(getResources().getStringArray(R.array.privacySettingOptions)[i]);
                    updatePrivacySettings(pbLastSeen, tvLastSeen, tvLastSeenTitle);
                    break;

                case PRIVACY_SETTING_PROFILE_PHOTO:
                    privacyConfiguration.profilePhoto = i + 1;
                    tvProfilePhoto.setText(getResources().getStringArray(R.array.privacySettingOptions)[i]);
                    updatePrivacySettings(pbProfilePhoto, tvProfilePhoto, tvProfilePhotoTitle);
                    break;

                case PRIVACY_SETTING_ABOUT:
                    privacyConfiguration.about = i + 1;
                    tvAbout.setText(getResources().getStringArray(R.array.privacySettingOptions)[i]);
                    updatePrivacySettings(pbAbout, tvAbout, tvAboutTitle);
                    break;
            }

            dialog.dismiss();
        });
    }

    /**
     * Builds a single-choice dialog with a bold 20dip custom title. The 24/20/24/0 dp padding is
     * converted to pixels before use.
     */
    private void showRadioAlertDialog(String title, String[] options, int checked, DialogInterface.OnClickListener optionHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView textView = new TextView(this);
        textView.setText(title);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(
                (int) KeyboardUtils.convertDpToPx(this, 24),
                (int) KeyboardUtils.convertDpToPx(this, 20),
                (int) KeyboardUtils.convertDpToPx(this, 24),
                0);
        builder.setCustomTitle(textView);

        builder.setSingleChoiceItems(options, checked, optionHandler);

        // Cancel only closes the dialog. No configuration field has changed at that point.
        builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());

        builder.create().show();
    }

    /**
     * 0 and -1 both show the default icon. Any other value, such as a positive timestamp, shows
     * the gray outline icon.
     */
    private void setReadReceipts(long value) {
        if (value == 0L ||
                value == -1L) {
            ivReadReceipts.setImageResource(R.drawable.ic_check_box_default_24);
        } else {
            ivReadReceipts.setImageResource(R.drawable.ic_check_box_outline_gray_24);
        }
    }

    /**
     * Disabled rows are dimmed to 60% alpha and enabled ones restored to full. A null or empty
     * argument list does nothing.
     */
    private void setTextViewsEnabled(boolean enabled, TextView... textViews) {
        if (textViews == null || textViews.length == 0)
            return;

        for (TextView tv : textViews) {
            if (enabled)
                tv.setAlpha(1.0f);
            else
                tv.setAlpha(0.6f);
        }
    }

    /**
     * Cancels any request in flight, shows the given progress bar and dims the given texts. It
     * then sends the full configuration, not just the changed field. progressView may be null;
     * both callbacks undo the loading state 250 ms later.
     */
    private void updatePrivacySettings(ProgressBar progressView, TextView... relatedTextViews) {
        if (currentCall != null)
            currentCall.cancel();

        if (progressView != null)
            progressView.setVisibility(View.VISIBLE);

        setTextViewsEnabled(false, relatedTextViews);

        // Status is not part of this model. Only last seen, profile photo, about and read receipt
        // are sent.
        PrivacySettingsModel settingsModel = new PrivacySettingsModel(
                privacyConfiguration.lastSeen,
                privacyConfiguration.profilePhoto,
                privacyConfiguration.about,
                privacyConfiguration.readReceipt
        );

        Call<BaseModel> updateCall = RetrofitClient.profile().updatePrivacySettings(settingsModel, NetworkUtils.getHeaders(getActivity()));
        // Kept so the next update can cancel this one.
        currentCall = updateCall;
        updateCall.enqueue(new CustomResponseNoNewToken<BaseModel>(getActivity(), false, false) {
            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomSuccess(call, response);
                currentCall = null;
                // The configuration is saved only once the server has accepted it.
                privacyConfiguration.setPrivacyConfiguration();

                // The loading state ends after 250 ms. The read-receipt icon is made visible
                // whichever row started the request.
                delayHandler.postDelayed(() -> {
                    if (progressView != null)
                        progressView.setVisibility(View.GONE);

                    setTextViewsEnabled(true, relatedTextViews);
                    ivReadReceipts.setVisibility(View.VISIBLE);
                }, 250);
            }

            @Override
            public void onCustomFailed(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomFailed(call, response);
                currentCall = null;
                // Puts back the pre-edit copy, saves it and re-renders every row, so the
                // optimistic change shown earlier is undone.
                privacyConfiguration = previousPrivacyConfiguration;
                privacyConfiguration.setPrivacyConfiguration();
                setConfiguration(privacyConfiguration);

                delayHandler.postDelayed(() -> {
                    if (progressView != null)
                        progressView.setVisibility(View.GONE);

                    setTextViewsEnabled(true, relatedTextViews);
                    ivReadReceipts.setVisibility(View.VISIBLE);
                }, 250);
            }
        });
    }
}
