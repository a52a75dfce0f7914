/*
 * Routes the user at launch from the stored sign-up step and remember-me flag: a finished sign-up
 * goes home, and a pending SMS code or profile step resumes that screen. A remembered user also
 * goes home. Otherwise the card is revealed after a short delay and the login button chooses
 * between home and sign-up. Each path that starts another screen finishes this one.
 */
package com.ralvaza.kamapp;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.cardview.widget.CardView;

import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.registration.InsertSMSCodeActivity;
import com.ralvaza.kamapp.registration.SetProfileNameAndImageActivity;
import com.ralvaza.kamapp.registration.SignUpActivity;
import com.ralvaza.kamapp.utils.AnimationUtils;

public class SplashActivity extends BaseActivity {

    private CardView cardView;
    private Button buttonLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        cardView = findViewById(R.id.cvMainLayout);
        buttonLogin = findViewById(R.id.buttonLogin);

        // Both branches call checkSingUpFlow, which reads the flag again itself.
        boolean rememberMeUSER = KamappApplication.getEnterpriseSharedPreferences().getCustomBoolean("rememberMeUSER");
        if (rememberMeUSER) {
            checkSingUpFlow();
        } else {
            checkSingUpFlow();
        }
    }

    private void checkSingUpFlow() {
        int signUpFlowStep = KamappApplication.getEnterpriseSharedPreferences().getCustomInt("SIGN_UP_FLOW");

        // 99: sign-up complete, 2: number awaiting SMS confirmation, 3: profile name pending
        if (signUpFlowStep == 99) {
            HomeActivity.startActivity(getActivity());
            finish();
        } else if (signUpFlowStep == 2) {
            String signUpTempFormattedNumber = KamappApplication.getEnterpriseSharedPreferences().getCustomString("SIGN_UP_TEMP_FORMATTED_NUMBER");
            String countryCode = KamappApplication.getEnterpriseSharedPreferences().getCustomString("COUNTRY_CODE_SELECTED");
            String countryShortName = KamappApplication.getEnterpriseSharedPreferences().getCustomString("COUNTRY_SHORT_NAME");
            // With no stored number there is nothing to confirm, so the flow restarts at sign-up.
            if (TextUtils.isEmpty(signUpTempFormattedNumber)) {
                SignUpActivity.startActivity(getActivity());
                finish();
            } else {
                // Sign-up is started beneath the SMS screen, so back from code entry lands on
                // sign-up rather than leaving the app.
                SignUpActivity.startActivity(getActivity());
                InsertSMSCodeActivity.startActivity(getActivity(), signUpTempFormattedNumber, countryCode, countryShortName);

                finish();
            }
        } else if (signUpFlowStep == 3) {
            SetProfileNameAndImageActivity.startActivity(getActivity());
            finish();
        } else {
            boolean rememberMeUSER = KamappApplication.getEnterpriseSharedPreferences().getCustomBoolean("rememberMeUSER");
            if (rememberMeUSER) {
                HomeActivity.startActivity(getActivity());
                finish();
            } else {
                // Animate Card View.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateCardView();
                    }
                }, 500);

                buttonLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLogin();
                    }
                });
            }

        }

    }

    private void onLogin() {
        // The flag is read again at click time rather than reusing the value read in onCreate.
        boolean rememberMeUSER = KamappApplication.getEnterpriseSharedPreferences().getCustomBoolean("rememberMeUSER");
        if (rememberMeUSER) {
            HomeActivity.startActivity(getActivity());
        } else {
            SignUpActivity.startActivity(getActivity());
        }

        finish();
    }

    private void animateCardView() {
        cardView.setVisibility(View.VISIBLE);
        AnimationUtils.scale(cardView, 0, 1, 300, null);
    }

}
