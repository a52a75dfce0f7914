/*
 * Lets the user confirm a phone number by entering a six-digit code, typed by hand or read from
 * the incoming SMS. onCreate ties six display slots to one hidden EditText, registers an SMS
 * receiver and starts the SMS retriever, and the retriever's result, success or failure, triggers
 * requestSmsCode. The text watcher copies the hidden field into the slots, and once the field is
 * full, checkForApi joins the slots and calls verifySmsCode, which the apiExecuted flag lets run
 * one request at a time. A successful sign-in stores the token and user in UserSingleton, records
 * the sign-up step in shared preferences, and opens either the home screen or profile setup.
 */
package com.ralvaza.kamapp.registration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.SignInDataModel;
import com.ralvaza.kamapp.models.post_models.SendCodePostModel;
import com.ralvaza.kamapp.models.post_models.SendSmsPostModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Activity where the user enters the 6-digit code received by SMS
 */
public class InsertSMSCodeActivity extends BaseActivity {

    /**
     * The only real input; the slot TextViews just mirror its text, and its watcher is where
     * verification starts.
     */
    private EditText etFakeActivationCode;

    /**
     * One TextView per code position, ordered first to sixth; the watcher uses size() as the code
     * length and checkForApi reads indexes 0 to 5.
     */
    private List<TextView> digitsValue = new ArrayList<>();

    /**
     * Underline views parallel to digitsValue by index: visible while a slot is empty, invisible
     * once it holds a character.
     */
    private List<View> digitsUnderscores = new ArrayList<>();

    /**
     * Number passed in by the starting activity
     */
    private String formattedPhoneNumber;

    /**
     * Since we are checking every change in EditText we will have several calls of verifySmsCode method,
     * so this makes sure that we are doing one api call at the time
     */
    private boolean apiExecuted;

    /**
     * Only PHONE_NUMBER is read back in onCreate, where it becomes the toolbar title and the
     * number sent to the backend; the country extras are only packed here.
     */
    public static void startActivity(Activity baseActivity, String formattedPhoneNumber, String selectedCountryCode, String selectedCountryShortName) {
        Intent intent = new Intent(baseActivity, InsertSMSCodeActivity.class);
        intent.putExtra("PHONE_NUMBER", formattedPhoneNumber);
        intent.putExtra("SELECTED_COUNTRY_CODE", selectedCountryCode);
        intent.putExtra("SELECTED_COUNTRY_SHORT_NAME", selectedCountryShortName);
        if (baseActivity instanceof BaseActivity)
            baseActivity.startActivity(intent);
        else
            baseActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_sms_code);
        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The keyboard starts hidden; a tap on the digit row opens it for the hidden field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Consumes every touch on the second title label, so the label does not react to taps.
        findViewById(R.id.labelTitleSecond).setOnTouchListener((v, event) -> true);

        RelativeLayout rlFirstDigit = findViewById(R.id.rlFirstDigit);
        RelativeLayout rlSecondDigit = findViewById(R.id.rlSecondDigit);
        RelativeLayout rlThirdDigit = findViewById(R.id.rlThirdDigit);
        RelativeLayout rlFourthDigit = findViewById(R.id.rlFourthDigit);
        RelativeLayout rlFifthDigit = findViewById(R.id.rlFifthDigit);
        RelativeLayout rlSixthDigit = findViewById(R.id.rlSixthDigit);

        etFakeActivationCode = findViewById(R.id.etFakeActivationCode);
        // Focus goes to the hidden field so keystrokes land in it and reach the watcher below.
        etFakeActivationCode.requestFocus();

        RelativeLayout rlForNumbers = findViewById(R.id.rlForDigits);

        formattedPhoneNumber = getIntent().getStringExtra("PHONE_NUMBER");

        getSupportActionBar().setTitle(formattedPhoneNumber);

        // Each slot layout must hold its digit TextView as child 0 and its underline as child 1;
        // another child order would break these casts and the visibility toggles.
        digitsValue.add((TextView) rlFirstDigit.getChildAt(0));
        digitsValue.add((TextView) rlSecondDigit.getChildAt(0));
        digitsValue.add((TextView) rlThirdDigit.getChildAt(0));
        digitsValue.add((TextView) rlFourthDigit.getChildAt(0));
        digitsValue.add((TextView) rlFifthDigit.getChildAt(0));
        digitsValue.add((TextView) rlSixthDigit.getChildAt(0));

        digitsUnderscores.add(rlFirstDigit.getChildAt(1));
        digitsUnderscores.add(rlSecondDigit.getChildAt(1));
        digitsUnderscores.add(rlThirdDigit.getChildAt(1));
        digitsUnderscores.add(rlFourthDigit.getChildAt(1));
        digitsUnderscores.add(rlFifthDigit.getChildAt(1));
        digitsUnderscores.add(rlSixthDigit.getChildAt(1));

        // The slots are not editable themselves; a tap anywhere on the row opens the keyboard for
        // the hidden field.
        rlForNumbers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showKeyboard(etFakeActivationCode, getActivity());
            }
        });

        etFakeActivationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int sizeOfDigits = digitsValue.size();
                int sizeOfNewStr = s.toString().length();
                // A full-length text rewrites every slot, so a pasted code fills them all. A text
                // longer than the slot count falls through both branches and changes no slot.
                if (sizeOfNewStr == sizeOfDigits) {
                    for (int i = 0; i < sizeOfDigits; i++) {
                        digitsValue.get(i).setText(String.valueOf(s.charAt(i)));
                        digitsUnderscores.get(i).setVisibility(View.INVISIBLE);
                    }
                    checkForApi();
                } else if (sizeOfNewStr < sizeOfDigits) {
                    // Shorter text clears every slot from the text length to the end, e.g.
                    // deleting from "1234" to "123" empties slots 3 to 5 and shows their
                    // underlines.
                    for (long i = sizeOfNewStr; i < sizeOfDigits; i++) {
                        digitsValue.get((int) i).setText("");
                        digitsUnderscores.get((int) i).setVisibility(View.VISIBLE);
                    }

                    // Only the last character is then written into its slot, and earlier slots
                    // keep their text, so going from "12" to "123" sets slot 2 to "3" and leaves
                    // slots 0 and 1 as they were.
                    if (sizeOfNewStr > 0) {
                        digitsValue.get(sizeOfNewStr - 1).setText(s.toString().substring(s.toString().length() - 1));
                        digitsUnderscores.get(sizeOfNewStr - 1).setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Registers the receiver and starts the retriever here; the SMS itself is requested only
        // after the retriever task reports back.
        initSmsRetriever();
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
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Balances the registerReceiver call made once from onCreate through initSmsRetriever.
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    /**
     * Returns early unless the hidden field holds six characters; then joins the slot texts in
     * order, e.g. "4","0","2","9","1","7" gives "402917", and shows progress before verifying.
     */
    private void checkForApi() {
        if (etFakeActivationCode.getText().length() < digitsValue.size())
            return;

        String firsDigit = digitsValue.get(0).getText().toString();
        String secondDigit = digitsValue.get(1).getText().toString();
        String thirdDigit = digitsValue.get(2).getText().toString();
        String fourthDigit = digitsValue.get(3).getText().toString();
        String fifthDigit = digitsValue.get(4).getText().toString();
        String sixthDigit = digitsValue.get(5).getText().toString();

        showProgress();
        verifySmsCode(firsDigit + secondDigit + thirdDigit + fourthDigit + fifthDigit + sixthDigit);
    }

    /**
     * The demo number signs up directly without an SMS request
     */
    private void requestSmsCode() {
        // The demo number skips the SMS request and goes straight to demoSignUp.
        if (formattedPhoneNumber.equals("+15005550006")) {
            demoSignUp();
        } else {
            showProgress();
            SendSmsPostModel sendSmsPostModel = new SendSmsPostModel(formattedPhoneNumber);
            RetrofitClient.registration().sendSms(sendSmsPostModel, "YOUR_AUTH_KEY").enqueue(new CustomResponseNoNewToken<BaseModel>(getActivity(), true, true) {
                @Override
                public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                    super.onCustomSuccess(call, response);
                    hideProgress();
                    // Records sign-up step 2 once the backend accepts the SMS request;
                    // verifySmsCode later moves it to 3 or 99.
                    KamappApplication.getEnterpriseSharedPreferences().setCustomInt("SIGN_UP_FLOW", 2);
                }

                @Override
                public void onTryAgain(Call<BaseModel> call, Response<BaseModel> response) {
                    super.onTryAgain(call, response);
                    // Repeats the whole request, through the same demo-number check.
                    requestSmsCode();
                }
            });
        }
    }

    private void demoSignUp() {
        showProgress();
        RetrofitClient.registration().demoSignUp().enqueue(new CustomResponseNoNewToken<SignInDataModel>(getActivity(), true, true) {
            @Override
            public void onCustomSuccess(Call<SignInDataModel> call, Response<SignInDataModel> response) {
                super.onCustomSuccess(call, response);
                hideProgress();

                // The demo flow marks sign-up as finished (99) before the user data is checked.
                KamappApplication.getEnterpriseSharedPreferences().setCustomInt("SIGN_UP_FLOW", 99);

                SignInDataModel signInDataModel = response.body();

                if (signInDataModel.data.newToken != null) {
                    UserSingleton.getInstance().updateToken(signInDataModel.data.newToken);
                }

                if (signInDataModel.data.user != null) {
                    UserSingleton.getInstance().updateUser(signInDataModel.data.user);
                }

                // Stores the phone number as the login name whether or not the user already has a
                // name.
                KamappApplication.getEnterpriseSharedPreferences().setCustomString("USERNAME_LOGIN", formattedPhoneNumber);

                // A returned user with a non-empty name is done: the FINISH_ACTIVITY broadcast
                // lets listening activities close, then home opens; otherwise profile setup
                // follows.
                if (signInDataModel.data.user != null && !TextUtils.isEmpty(signInDataModel.data.user.name)) {

                    KamappApplication.getEnterpriseSharedPreferences().setCustomInt("SIGN_UP_FLOW", 99);

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("FINISH_ACTIVITY"));

                    HomeActivity.startActivity(getActivity());
                } else {
                    SetProfileNameAndImageActivity.startActivity(getActivity());
                }
            }

            @Override
            public void onTryAgain(Call<SignInDataModel> call, Response<SignInDataModel> response) {
                super.onTryAgain(call, response);
                // Goes through requestSmsCode, which for the demo number calls demoSignUp again.
                requestSmsCode();
            }
        });
    }

    private void verifySmsCode(final String verificationCode) {

        // apiExecuted is set before the request goes out, and only onTryAgain clears it; after a
        // success it stays true, so later edits of the field start no new request while this
        // activity lives.
        if (apiExecuted)
            return;
        else
            apiExecuted = true;

        // Sends the code together with the push token kept in shared preferences.
        SendCodePostModel sendCodePostModel = new SendCodePostModel(verificationCode, KamappApplication.getEnterpriseSharedPreferences().getPushToken());

        RetrofitClient.registration().verifyCode(sendCodePostModel, "YOUR_AUTH_KEY").enqueue(new CustomResponseNoNewToken<SignInDataModel>(getActivity(), true, true) {
            @Override
            public void onCustomSuccess(Call<SignInDataModel> call, Response<SignInDataModel> response) {
                super.onCustomSuccess(call, response);

                hideProgress();

                SignInDataModel signInDataModel = response.body();

                // Token and user are updated only when present in the response, so a missing field
                // keeps what UserSingleton already held.
                if (signInDataModel.data.newToken != null) {
                    UserSingleton.getInstance().updateToken(signInDataModel.data.newToken);
                }

                if (signInDataModel.data.user != null) {
                    UserSingleton.getInstance().updateUser(signInDataModel.data.user);
                }

                // Step 3 is recorded first and overwritten with 99 below when the user already has
                // a name.
                KamappApplication.getEnterpriseSharedPreferences().setCustomInt("SIGN_UP_FLOW", 3);

                KamappApplication.getEnterpriseSharedPreferences().setCustomString("USERNAME_LOGIN", formattedPhoneNumber);

                String[] statusContactList = getResources().getStringArray(R.array.statusList);

                // The TreeSet sorts the statusList resource entries and drops duplicates before
                // they are saved under STATUS_CONTACT_LIST.
                TreeSet<String> statusList = new TreeSet<>(Arrays.asList(statusContactList));
                KamappApplication.getEnterpriseSharedPreferences().setCustomStringSet("STATUS_CONTACT_LIST", statusList);

                // Same routing as the demo flow: a named user finishes sign-up and goes home,
                // anyone else sets up a profile.
                if (signInDataModel.data.user != null && !TextUtils.isEmpty(signInDataModel.data.user.name)) {

                    KamappApplication.getEnterpriseSharedPreferences().setCustomInt("SIGN_UP_FLOW", 99);

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("FINISH_ACTIVITY"));

                    HomeActivity.startActivity(getActivity());
                } else {
                    SetProfileNameAndImageActivity.startActivity(getActivity());
                }
            }

            @Override
            public void onTryAgain(Call<SignInDataModel> call, Response<SignInDataModel> response) {
                super.onTryAgain(call, response);
                showProgress();
                // The guard has to be cleared first, or the retry below would return at once
                // without sending anything; the same code is sent again.
                apiExecuted = false;
                verifySmsCode(verificationCode);
            }
        });
    }

    /**
     * This will fill 6 digits figured in SMS
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        // Acts only on SMS_RETRIEVED_ACTION with a SUCCESS status; any other status code falls out
        // of the switch and changes nothing.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);

                        // Takes the first run of six consecutive digits anywhere in the message,
                        // e.g. "Your code is 402917." gives "402917"; a message without such a run
                        // returns here and leaves the slots as they are.
                        String pattern = "([0-9]{6})";
                        Pattern p = Pattern.compile(pattern);
                        Matcher m = p.matcher(message);
                        String code = null;
                        if (m.find()) {
                            code = m.group(0);
                        }

                        if (TextUtils.isEmpty(code) || code.length() != 6)
                            return;

                        // The slots are set directly, but the setText on the hidden field below is
                        // what starts verification: it fires the watcher's full-length branch,
                        // which rewrites the slots and calls checkForApi.
                        digitsValue.get(0).setText(String.valueOf(code.charAt(0)));
                        digitsValue.get(1).setText(String.valueOf(code.charAt(1)));
                        digitsValue.get(2).setText(String.valueOf(code.charAt(2)));
                        digitsValue.get(3).setText(String.valueOf(code.charAt(3)));
                        digitsValue.get(4).setText(String.valueOf(code.charAt(4)));
                        digitsValue.get(5).setText(String.valueOf(code.charAt(5)));

                        etFakeActivationCode.setText(code);
                        break;
                }
            }
        }
    };

    private void initSmsRetriever() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        // SEND_PERMISSION limits delivery to broadcasters holding that permission; the receiver
        // must be registered before the retriever starts so no result is missed.
        registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);

        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void nVoid) {
                Timber.w("SMS RETRIEVER STARTED");
                // Requesting the SMS only after the retriever has started lets the retriever see
                // the message when it arrives.
                requestSmsCode();
            }
        });

        task.addOnFailureListener(e -> {
            Timber.w("SMS RETRIEVER FAILED");
            e.printStackTrace();
            // A failed retriever still requests the SMS, so the user can type the received code by
            // hand.
            requestSmsCode();
        });
    }
}
