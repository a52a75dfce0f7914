/*
 * Collects and validates the user's phone number for sign-up, then hands it to the SMS code
 * screen. onCreate wires the views, asks for contacts and storage permissions through an
 * explanatory dialog (or a settings redirect if they were refused before), slides the title and
 * input up while the keyboard is shown, and prefills the country from the mobile network. Each
 * edit of the number and each country picked in the dialog runs isNumberCorrect, which enables the
 * send button and stores the normalized number in formattedNumber. The confirm dialog reads that
 * field and, on approval, saves it with the country to shared preferences before starting
 * InsertSMSCodeActivity.
 */
package com.ralvaza.kamapp.registration;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.contacts.ContactsService;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.dialogs.ChooseCountryDialog;
import com.ralvaza.kamapp.dialogs.PermissionRequestDialog;
import com.ralvaza.kamapp.utils.PermissionUtils;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.keyboard.KeyboardListener;
import com.ralvaza.kamapp.utils.keyboard.KeyboardManager;

import java.util.Locale;

public class SignUpActivity extends BaseActivity {

    /**
     * Request code passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult; results with any other code are ignored there.
     */
    private static final int PERMISSION_REQUEST_CODE = 9;

    private Button chooseCountryButton;
    private TextView tvSendButton;
    private EditText etPhoneNumberValue;
    private Button countryCodeValue;
    /**
     * libphonenumber singleton used to parse and validate numbers and to map regions to dialing
     * codes and back.
     */
    private PhoneNumberUtil phoneUtil;

    private String myPhoneNumber;
    /**
     * Normalized "+<country code><national number>" from the last isNumberCorrect call, or null
     * when that call failed; showConfirmDialog displays and saves this value.
     */
    private String formattedNumber;
    /**
     * Region code of the selected country, set by setCountryCode or the country picker, and passed
     * on to InsertSMSCodeActivity.
     */
    private String selectedShortCountryName;

    private TextView labelTitle;
    private RelativeLayout enterPhoneNumberRL;

    /**
     * Launches this screen from the given activity with no extras.
     */
    public static void startActivity(Activity activity) {
        Intent nextIntent = new Intent(activity, SignUpActivity.class);
        if (activity instanceof BaseActivity) {
            activity.startActivity(nextIntent);
        } else {
            activity.startActivity(nextIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        // Enables the up arrow, whose android.R.id.home click is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.your_phone_number);

        // Keeps the keyboard hidden when the window opens; the delayed Runnable further down shows
        // it explicitly after 500 ms.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        chooseCountryButton = findViewById(R.id.chooseCountryButton);

        countryCodeValue = findViewById(R.id.countryCodeValue);

        etPhoneNumberValue = findViewById(R.id.tvPhoneNumberValue);

        tvSendButton = findViewById(R.id.tvSendButton);

        labelTitle = findViewById(R.id.labelTitle);

        enterPhoneNumberRL = findViewById(R.id.enterPhoneNumberRL);

        // The confirmation dialog relies on formattedNumber having been set by the latest
        // isNumberCorrect call.
        tvSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        });

        phoneUtil = PhoneNumberUtil.getInstance();

        // The country name button and the dial code button open the same picker.
        chooseCountryButton.setOnClickListener(chooseCountryListener);

        countryCodeValue.setOnClickListener(chooseCountryListener);

        // A group counts as available only when both its READ and WRITE permissions are granted.
        boolean canReadContacts = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(KamappApplication.getAppContext(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        boolean canReadExternalStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(KamappApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // True only if both permissions of a group were recorded as asked by
        // markPermissionsAsAsked in requestPermissions.
        boolean hasAskedForContacts = KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(Manifest.permission.READ_CONTACTS) && KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(Manifest.permission.WRITE_CONTACTS);
        boolean hasAskedForExternalStorage = KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);


        // Shows at most one dialog: a combined one when both groups are missing, otherwise one for
        // whichever group is missing; nothing is shown when both are granted.
        if (!canReadContacts && !canReadExternalStorage) {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a denial with "don't ask again"; the hasAsked flag separates the two, so true
            // here means only the app's settings page can grant the permission.
            boolean redirectToSettingsContacts = hasAskedForContacts && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS);
            // Storage counts as blocked only when neither READ nor WRITE would show a rationale,
            // while contacts checks READ alone.
            boolean redirectToSettingsExternal = hasAskedForExternalStorage && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // If either group is blocked, the whole combined dialog goes to settings and neither
            // group is requested.
            boolean redirectToSettings = redirectToSettingsContacts || redirectToSettingsExternal;
            int[] drawableRes = {R.drawable.ic_contacts_white_48, R.drawable.ic_folder_white_48};
            String descriptionText;
            // Stays null on the settings path; requestPermissions reads it only when not
            // redirecting.
            String[] permissions = null;
            if (redirectToSettings) {
                descriptionText = getString(R.string.permission_storage_contacts_description) + " " + getString(R.string.permission_storage_contacts_settings);
            } else {
                descriptionText = getString(R.string.permission_storage_contacts_description);
                permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
            requestPermissions(descriptionText, drawableRes, permissions, PERMISSION_REQUEST_CODE, redirectToSettings);
        } else if (!canReadContacts) {
            // Same blocked-permission rule as above, applied to contacts alone.
            boolean redirectToSettings = hasAskedForContacts && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS);
            int[] drawableRes = {R.drawable.ic_contacts_white_48};
            String descriptionText;
            String[] permissions = null;
            if (redirectToSettings) {
                descriptionText = getString(R.string.permission_contacts_description_connect) + " " + getString(R.string.permission_contacts_settings);
            } else {
                descriptionText = getString(R.string.permission_contacts_description_connect);
                permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
            }
            requestPermissions(descriptionText, drawableRes, permissions, PERMISSION_REQUEST_CODE, redirectToSettings);
        } else if (!canReadExternalStorage) {
            // Same rule for storage alone, again requiring both READ and WRITE to have no
            // rationale.
            boolean redirectToSettings = hasAskedForExternalStorage && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int[] drawableRes = {R.drawable.ic_folder_white_48};
            String descriptionText;
            String[] permissions = null;
            if (redirectToSettings) {
                descriptionText = getString(R.string.permission_storage_description_file_access) + " " + getString(R.string.permission_storage_settings);
            } else {
                descriptionText = getString(R.string.permission_storage_description_file_access);
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
            requestPermissions(descriptionText, drawableRes, permissions, PERMISSION_REQUEST_CODE, redirectToSettings);
        }

        etPhoneNumberValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validates on every edit so the send button and formattedNumber always follow the
                // current text.
                if (isNumberCorrect()) {
                    tvSendButton.setEnabled(true);
                } else {
                    tvSendButton.setEnabled(false);
                }
            }
        });


        // Initial top margin, captured once so both animations return to it
        final int marginTop = ((RelativeLayout.LayoutParams) labelTitle.getLayoutParams()).topMargin;
        // On show, both views animate their top margin from marginTop to 20 px over 300 ms; on
        // hide they go back from 20 to marginTop.
        KeyboardManager.setEventListener(getActivity(), new KeyboardListener() {
            @Override
            public void onVisibilityChanged(boolean visible, int keyboardSize) {
                if (visible) {
                    Animation animation1 = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) labelTitle.getLayoutParams();
                            // Linear interpolation: with marginTop 100 and interpolatedTime 0.5
                            // the margin is 100 + 0.5 × (20 − 100) = 60, reaching 20 at 1.0; the
                            // int cast truncates.
                            params.topMargin = (int) (marginTop + interpolatedTime * (20 - marginTop));
                            labelTitle.setLayoutParams(params);

                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) enterPhoneNumberRL.getLayoutParams();
                            params2.topMargin = (int) (marginTop + interpolatedTime * (20 - marginTop));
                            enterPhoneNumberRL.setLayoutParams(params2);
                        }
                    };
                    animation1.setDuration(300);
                    // One Animation instance is started on both views, and its applyTransformation
                    // sets both views' margins itself, so each frame writes both layouts.
                    labelTitle.startAnimation(animation1);
                    enterPhoneNumberRL.startAnimation(animation1);
                } else {
                    Animation animation1 = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) labelTitle.getLayoutParams();
                            // Mirror of the show animation: with marginTop 100 at 0.5 the margin
                            // is 20 + 0.5 × 80 = 60, ending at marginTop.
                            params.topMargin = (int) (20 + interpolatedTime * (marginTop - 20));
                            labelTitle.setLayoutParams(params);

                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) enterPhoneNumberRL.getLayoutParams();
                            params2.topMargin = (int) (20 + interpolatedTime * (marginTop - 20));
                            enterPhoneNumberRL.setLayoutParams(params2);
                        }
                    };
                    animation1.setDuration(300);
                    labelTitle.startAnimation(animation1);
                    enterPhoneNumberRL.startAnimation(animation1);
                }
            }
        });

        // Shows the keyboard 500 ms after creation, overriding the hidden state set on the window
        // above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showKeyboard(etPhoneNumberValue, getActivity());
            }
        }, 500);

        // Only the country views and preferences change here, so no validation runs and the send
        // button keeps its current state.
        setCountryCode();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showConfirmDialog() {
        Utils.hideKeyboard(etPhoneNumberValue, getActivity());
        // Puts the number on its own line between blank lines above the question.
        String message = "\n" + formattedNumber + "\n\n" + getString(R.string.is_your_phone_number_above_correct_);
        BasicDialog dialog = BasicDialog.startTwoButtonDialog(getActivity(), getString(R.string.confirm_number), message);
        dialog.setTwoButtonListener(new BasicDialog.TwoButtonDialogListener() {
            @Override
            public void onOkClicked(BasicDialog basicDialog) {
                basicDialog.dismiss();
                // Number, dial code and region are saved under these keys and the same values are
                // passed to InsertSMSCodeActivity.startActivity.
                KamappApplication.getEnterpriseSharedPreferences().setCustomString("SIGN_UP_TEMP_FORMATTED_NUMBER", formattedNumber);
                KamappApplication.getEnterpriseSharedPreferences().setCustomString("COUNTRY_CODE_SELECTED", countryCodeValue.getText().toString());
                KamappApplication.getEnterpriseSharedPreferences().setCustomString("COUNTRY_SHORT_NAME", selectedShortCountryName);
                InsertSMSCodeActivity.startActivity(getActivity(), formattedNumber, countryCodeValue.getText().toString(), selectedShortCountryName);
            }

            @Override
            public void onCancelClicked(BasicDialog basicDialog) {
                basicDialog.dismiss();
            }
        });
        dialog.setButtonsText(getString(R.string.no), getString(R.string.yes));
    }

    /**
     * getNetworkCountryIso gives a lowercase ISO code, upper-cased for libphonenumber, mapped to a
     * dial code and back to a region code, e.g. "us" → "US" → 1 → "US".
     */
    private void setCountryCode() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String locale = tm.getNetworkCountryIso();
            int countryCode = phoneUtil.getCountryCodeForRegion(locale.toUpperCase());
            // Assigned before the zero check, so for an unrecognized region it becomes
            // libphonenumber's unknown-region code while the views keep their previous text.
            selectedShortCountryName = phoneUtil.getRegionCodeForCountryCode(countryCode);
            // 0 means the region was not recognized; the views and preferences are then left
            // unchanged.
            if (countryCode != 0) {
                // Builds a Locale carrying the network country so getDisplayCountry can give a
                // country name for the button.
                Locale loc = new Locale(Locale.getDefault().getDisplayLanguage(), locale);
                chooseCountryButton.setText(loc.getDisplayCountry());
                countryCodeValue.setText("+" + countryCode);
                // Saved here too, so preferences hold the prefilled country even if the user never
                // opens the picker.
                KamappApplication.getEnterpriseSharedPreferences().setCustomString("COUNTRY_CODE_SELECTED", countryCodeValue.getText().toString());
                KamappApplication.getEnterpriseSharedPreferences().setCustomString("COUNTRY_SHORT_NAME", selectedShortCountryName);
            }
        }
    }

    /**
     * Field initializer, so the listener exists before onCreate attaches it to the two buttons.
     */
    View.OnClickListener chooseCountryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChooseCountryDialog.startDialog(getActivity(), new ChooseCountryDialog.OnChooseCountryListener() {
                @Override
                public void onChoose(Dialog dialog, String countryCode, String countryName, String shortCountryName) {
                    selectedShortCountryName = shortCountryName;
                    chooseCountryButton.setText(countryName);
                    countryCodeValue.setText("+" + countryCode);
                    // A new country changes the number's prefix, and the TextWatcher only watches
                    // the number field, so validation is rerun here.
                    if (isNumberCorrect()) {
                        tvSendButton.setEnabled(true);
                    } else {
                        tvSendButton.setEnabled(false);
                    }
                    dialog.dismiss();
                }
            });
        }
    };

    /**
     * Fails on an empty code or fewer than two typed characters, drops one leading trunk 0, joins
     * code and number, then parses and validates; e.g. code "+44" and "07911123456" give
     * "+447911123456", which becomes formattedNumber if libphonenumber finds it valid.
     */
    private boolean isNumberCorrect() {
        String code = countryCodeValue.getText().toString();
        if (code.length() < 1) {
            formattedNumber = null;
            return false;
        }
        String phoneNumber = etPhoneNumberValue.getText().toString();
        if (phoneNumber.length() < 2) {
            formattedNumber = null;
            return false;
        }

        // Only one leading zero is removed, so "00..." becomes "0...".
        String numberFinalTemp = code + (phoneNumber.startsWith("0") ? phoneNumber.substring(1) : phoneNumber);
        // Rewrites a leading international "00" prefix to "+", e.g. "0044..." becomes "+44...".
        if (numberFinalTemp.startsWith("00")) {
            numberFinalTemp = "+" + numberFinalTemp.substring(2);
        }

        Phonenumber.PhoneNumber number;
        try {
            // With an empty default region, libphonenumber accepts only numbers starting with "+";
            // others throw NumberParseException and are treated as invalid below.
            number = phoneUtil.parse(numberFinalTemp, "");
            if (phoneUtil.isValidNumber(number)) {
                // Built from the parsed parts, so spaces the user typed are dropped: code "+34"
                // with "612 34 56 78" yields "+34612345678".
                formattedNumber = "+" + number.getCountryCode() + number.getNationalNumber();
                return true;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        // The invalid-number and parse-error paths both clear formattedNumber.
        formattedNumber = null;
        return false;
    }

    /**
     * The positive button either opens this app's system settings page or records the permissions
     * as asked and fires the system request, whose result reaches onRequestPermissionsResult with
     * requestCode; the negative button only dismisses, recording nothing.
     */
    private void requestPermissions(String descriptionText, int[] drawableRes, final String[] permissions, final int requestCode, final boolean redirectToSettings) {
        PermissionRequestDialog.with(getActivity())
                .setDescriptionText(descriptionText)
                .setDrawables(drawableRes)
                .setPositiveButtonText(redirectToSettings ? getActivity().getString(R.string.settings) : getActivity().getString(R.string.continue_string))
                .setButtonListener(new PermissionRequestDialog.PermissionDialogButtonListener() {
                    @Override
                    public void onPositiveClicked(PermissionRequestDialog dialog) {
                        if (redirectToSettings) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A "package:" URI with this app's package name targets its details
                            // page.
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            getActivity().startActivity(intent);
                        } else {
                            // Marked before the request so a later onCreate can tell an earlier
                            // denial from a first launch.
                            KamappApplication.getEnterpriseSharedPreferences().markPermissionsAsAsked(permissions);
                            ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClicked(PermissionRequestDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .showDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // Reads the current granted state rather than grantResults, so the outcome does
                // not depend on which subset was requested; storage results are not acted on.
                boolean permissionContacts = PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
                if (permissionContacts) {
                    // With contacts granted, loads contacts, starts ContactsService and records
                    // the flag in preferences.
                    ContactsSingleton.getInstance().getContacts(null);
                    ContactsService.startService(getActivity());
                    KamappApplication.getEnterpriseSharedPreferences().setContactsPermission(true);
                } else {
                    KamappApplication.getEnterpriseSharedPreferences().setContactsPermission(false);
                }
                break;
            }
            default:
                break;
        }
    }

}
