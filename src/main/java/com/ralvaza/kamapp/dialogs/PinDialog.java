/*
 * Shows a full-screen four-digit passcode keypad that either checks the stored passcode or walks
 * the user through setting a new one. Each digit tap appends to pinList and updates one of four
 * slots: the newest digit shows briefly, then turns into a filled dot. The fourth digit triggers
 * checkForCode. In check mode the code is compared with the stored passcode, and a match dismisses
 * the dialog. In set-new mode, stepForSetNewPasscode moves from verifying the current code (only
 * when a passcode is enabled) to entering a new code and then repeating it; a matching repeat
 * saves it to the enterprise shared preferences. A wrong code shakes the entry area and blocks
 * input until the animation clears the digits.
 */
package com.ralvaza.kamapp.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.utils.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

public class PinDialog extends Dialog {

    /**
     * A check-mode dialog never leaves VERIFY_CURRENT. Only set-new mode advances through
     * ENTER_NEW and REPEAT_NEW.
     */
    public enum StepForSetNew {
        VERIFY_CURRENT, ENTER_NEW, REPEAT_NEW
    }

    public enum PasscodeType {
        PASSCODE_SET_NEW,
        PASSCODE_CHECK
    }

    private PasscodeType type;

    private TextView firstPinTv, secondPinTv, thirdPinTv, fourthPinTv, backTV, tvEnterPasscodeLabel;

    private View firstPin, secondPin, thirdPin, fourthPin;

    private LinearLayout llEnterArea;

    /**
     * Holds the digits entered so far, from zero to four. Its size chooses which slot manageNumber
     * and deleteManage update.
     */
    private List<Integer> pinList = new ArrayList<>();

    /**
     * Set to true while the wrong-code shake runs, so digit, delete and back taps are ignored
     * until it ends.
     */
    private boolean stopTouch = false;

    /**
     * Starts at VERIFY_CURRENT, so both check mode and set-new mode with an enabled passcode first
     * compare input against the stored code.
     */
    private StepForSetNew stepForSetNewPasscode = StepForSetNew.VERIFY_CURRENT;

    private String currentPasscode, newPasscode;

    /**
     * The context must be an Activity, because the cast throws otherwise. The owner activity is
     * used later for strings and for the home-screen intent. The constructor calls show(), so
     * onCreate runs right away.
     */
    public PinDialog(Context context, PasscodeType type) {
        super(context, R.style.Theme_Dialog_no_dim);
        setOwnerActivity((Activity) context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        this.type = type;
        show();
    }

    public static PinDialog startDialog(Context context, PasscodeType type) {
        return new PinDialog(context, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_pin);

        llEnterArea = (LinearLayout) findViewById(R.id.llEnterArea);

        tvEnterPasscodeLabel = (TextView) findViewById(R.id.tvEnterPasscodeLabel);

        TextView oneTV = (TextView) findViewById(R.id.oneTV);
        TextView twoTV = (TextView) findViewById(R.id.twoTV);
        TextView threeTV = (TextView) findViewById(R.id.threeTV);
        TextView fourTV = (TextView) findViewById(R.id.fourTV);
        TextView fiveTV = (TextView) findViewById(R.id.fiveTV);
        TextView sixTV = (TextView) findViewById(R.id.sixTV);
        TextView sevenTV = (TextView) findViewById(R.id.sevenTV);
        TextView eightTV = (TextView) findViewById(R.id.eightTV);
        TextView nineTV = (TextView) findViewById(R.id.nineTV);
        TextView zeroTV = (TextView) findViewById(R.id.zeroTV);

        TextView deleteTv = (TextView) findViewById(R.id.deleteTv);
        backTV = (TextView) findViewById(R.id.backTV);

        firstPinTv = (TextView) findViewById(R.id.firstPinTv);
        secondPinTv = (TextView) findViewById(R.id.secondPinTv);
        thirdPinTv = (TextView) findViewById(R.id.thirdPinTv);
        fourthPinTv = (TextView) findViewById(R.id.fourthPinTv);

        firstPin = findViewById(R.id.firstPin);
        secondPin = findViewById(R.id.secondPin);
        thirdPin = findViewById(R.id.thirdPin);
        fourthPin = findViewById(R.id.fourthPin);

        llEnterArea = (LinearLayout) findViewById(R.id.llEnterArea);
        tvEnterPasscodeLabel = (TextView) findViewById(R.id.tvEnterPasscodeLabel);

        oneTV.setOnClickListener(onNumberClickListener);
        twoTV.setOnClickListener(onNumberClickListener);
        threeTV.setOnClickListener(onNumberClickListener);
        fourTV.setOnClickListener(onNumberClickListener);
        fiveTV.setOnClickListener(onNumberClickListener);
        sixTV.setOnClickListener(onNumberClickListener);
        sevenTV.setOnClickListener(onNumberClickListener);
        eightTV.setOnClickListener(onNumberClickListener);
        nineTV.setOnClickListener(onNumberClickListener);
        zeroTV.setOnClickListener(onNumberClickListener);
        deleteTv.setOnClickListener(onDeleteClickListener);
        backTV.setOnClickListener(onBackClickListener);


        // Check mode hides the back button. Set-new mode skips verification when no passcode is
        // enabled and jumps straight to entering a new one.
        if (type == PasscodeType.PASSCODE_CHECK) {
            backTV.setVisibility(View.INVISIBLE);

        } else if (type == PasscodeType.PASSCODE_SET_NEW) {
            if (!KamappApplication.getEnterpriseSharedPreferences().isPasscodeEnabled()) {
                generateViewForStep(StepForSetNew.ENTER_NEW);
            }
        }

        // The stored passcode is read on every onCreate, and checkForCode compares against it only
        // in the VERIFY_CURRENT step.
        currentPasscode = KamappApplication.getEnterpriseSharedPreferences().getPasscodeString();
    }

    private View.OnClickListener onNumberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (stopTouch) {
                return;
            }

            // Taps after four digits are ignored, and manageNumber runs the check when the fourth
            // digit arrives.
            if (pinList.size() < 4) {
                try {
                    TextView tv = (TextView) v;
                    // The digit is taken from the key's own label. A label that does not parse is
                    // logged and the tap is dropped.
                    int number = Integer.parseInt(tv.getText().toString());
                    manageNumber(number);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (stopTouch) {
                return;
            }

            // From REPEAT_NEW, back returns to ENTER_NEW and clears the digits.
            if (stepForSetNewPasscode == StepForSetNew.REPEAT_NEW) {
                generateViewForStep(StepForSetNew.ENTER_NEW);
            } else if (stepForSetNewPasscode == StepForSetNew.ENTER_NEW) {
                // From ENTER_NEW, back stores the passcode as disabled with an empty string,
                // whether the label reads "disable" or "back".
                KamappApplication.getEnterpriseSharedPreferences().setPasscode(false, "");
                dismiss();
            } else if (stepForSetNewPasscode == StepForSetNew.VERIFY_CURRENT) {
                dismiss();
            }
        }
    };

    private View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (stopTouch) {
                return;
            }

            if (pinList.size() > 0) {
                deleteManage();
            }

        }
    };

    private void manageNumber(int number) {

        pinList.add(number);

        // Each new digit appears as text in its slot while that slot's dot is hidden, and the
        // previous slot's text becomes an activated dot. Entering 1 then 2 leaves the first slot a
        // filled dot and the second slot showing "2".
        if (pinList.size() == 1) {
            firstPinTv.setVisibility(View.VISIBLE);
            firstPinTv.setText(String.valueOf(number));
            firstPin.setVisibility(View.INVISIBLE);
        } else if (pinList.size() == 2) {
            secondPinTv.setVisibility(View.VISIBLE);
            secondPinTv.setText(String.valueOf(number));

            firstPin.setVisibility(View.VISIBLE);

            firstPinTv.setVisibility(View.INVISIBLE);
            firstPin.setActivated(true);
            secondPin.setVisibility(View.INVISIBLE);
        } else if (pinList.size() == 3) {
            thirdPinTv.setVisibility(View.VISIBLE);
            thirdPinTv.setText(String.valueOf(number));

            secondPin.setVisibility(View.VISIBLE);

            secondPinTv.setVisibility(View.INVISIBLE);
            secondPin.setActivated(true);
            thirdPin.setVisibility(View.INVISIBLE);
        } else if (pinList.size() == 4) {
            fourthPinTv.setVisibility(View.VISIBLE);
            fourthPinTv.setText(String.valueOf(number));

            thirdPin.setVisibility(View.VISIBLE);

            thirdPinTv.setVisibility(View.INVISIBLE);
            thirdPin.setActivated(true);
            fourthPin.setVisibility(View.INVISIBLE);

            // The fourth digit stays visible as text while checkForCode runs.
            checkForCode();
        }
    }

    /**
     * The caller ensures that pinList is not empty. The slot for the last digit is emptied and its
     * dot restored before that digit is removed.
     */
    private void deleteManage() {
        if (pinList.size() == 1) {
            firstPinTv.setText("");
            firstPin.setActivated(false);
            firstPin.setVisibility(View.VISIBLE);
        } else if (pinList.size() == 2) {
            secondPinTv.setText("");
            secondPin.setActivated(false);
            secondPin.setVisibility(View.VISIBLE);
        } else if (pinList.size() == 3) {
            thirdPinTv.setText("");
            thirdPin.setActivated(false);
            thirdPin.setVisibility(View.VISIBLE);
        } else if (pinList.size() == 4) {
            fourthPinTv.setText("");
            fourthPin.setActivated(false);
            fourthPin.setVisibility(View.VISIBLE);
        }

        pinList.remove(pinList.size() - 1);
    }

    private void checkForCode() {
        // Digits are joined in order, so [0, 1, 2, 3] gives "0123" and a leading zero is kept.
        String code = "";

        for (Integer i : pinList) {
            code += i;
        }

        if (stepForSetNewPasscode == StepForSetNew.ENTER_NEW) {
            // Any four digits are accepted in ENTER_NEW and kept in newPasscode for the repeat
            // step.
            newPasscode = code;
            success();
        } else if (stepForSetNewPasscode == StepForSetNew.REPEAT_NEW) {
            if (code.equals(newPasscode)) {
                success();
            } else {
                failed();
            }
        } else {
            // Both check mode and the VERIFY_CURRENT step of set-new mode land here.
            if (code.equals(currentPasscode)) {
                success();
            } else {
                failed();
            }
        }
    }

    private void success() {
        // Check mode ends at the first match. Set-new mode advances one step per match and saves
        // only after the repeat matches.
        if (type == PasscodeType.PASSCODE_CHECK) {
            dismiss();
        } else if (stepForSetNewPasscode == StepForSetNew.VERIFY_CURRENT) {
            generateViewForStep(StepForSetNew.ENTER_NEW);
        } else if (stepForSetNewPasscode == StepForSetNew.ENTER_NEW) {
            generateViewForStep(StepForSetNew.REPEAT_NEW);
        } else if (stepForSetNewPasscode == StepForSetNew.REPEAT_NEW) {
            KamappApplication.getEnterpriseSharedPreferences().setPasscode(true, newPasscode);
            dismiss();
        }
    }

    private void failed() {

        // Input stays blocked until the last shake segment's listener clears it.
        stopTouch = true;

        fourthPin.setVisibility(View.VISIBLE);
        fourthPinTv.setVisibility(View.INVISIBLE);
        firstPin.setActivated(false);
        firstPin.setSelected(true);
        secondPin.setActivated(false);
        secondPin.setSelected(true);
        thirdPin.setActivated(false);
        thirdPin.setSelected(true);
        fourthPin.setActivated(false);
        fourthPin.setSelected(true);
        // shake the entry area to signal a wrong code
        AnimationUtils.translateX(llEnterArea, 0, 100, 80, null);
        // The start delays match the earlier durations (80, 80+160=240, 240+120=360), so the four
        // moves run back to back and the area ends at offset 0.
        AnimationUtils.translateX(llEnterArea, 100, -100, 160, 80, null);
        AnimationUtils.translateX(llEnterArea, -100, 50, 120, 240, null);
        // Only the final segment resets the dots, clears the digits and re-enables touch, so a
        // retry starts from an empty entry.
        AnimationUtils.translateX(llEnterArea, 50, 0, 80, 360, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationCancel(animation);

                firstPin.setSelected(false);
                secondPin.setSelected(false);
                thirdPin.setSelected(false);
                fourthPin.setSelected(false);

                pinList.clear();

                stopTouch = false;
            }
        });

    }

    /**
     * Clears the entered digits and dot states before switching the label and step. Dismissal
     * happens elsewhere.
     */
    private void generateViewForStep(StepForSetNew step) {
        fourthPinTv.setText("");
        firstPin.setActivated(false);
        secondPin.setActivated(false);
        thirdPin.setActivated(false);
        fourthPin.setActivated(false);

        fourthPin.setVisibility(View.VISIBLE);
        pinList.clear();

        if (step == StepForSetNew.ENTER_NEW) {
            tvEnterPasscodeLabel.setText(getOwnerActivity().getString(R.string.enter_new_passcode));

            // The back label reads "disable" only when a passcode is already enabled.
            if (KamappApplication.getEnterpriseSharedPreferences().isPasscodeEnabled()) {
                backTV.setText(getOwnerActivity().getString(R.string.disable));
            } else {
                backTV.setText(getOwnerActivity().getString(R.string.back));

            }
            stepForSetNewPasscode = StepForSetNew.ENTER_NEW;
        } else if (step == StepForSetNew.REPEAT_NEW) {
            tvEnterPasscodeLabel.setText(getOwnerActivity().getString(R.string.repeat_new_passcode));
            backTV.setText(getOwnerActivity().getString(R.string.back));

            stepForSetNewPasscode = StepForSetNew.REPEAT_NEW;
        }
    }

    /**
     * In set-new mode back closes the dialog. In check mode it opens the home screen and does not
     * dismiss, so the check is still showing when the user returns.
     */
    @Override
    public void onBackPressed() {
        if (type == PasscodeType.PASSCODE_SET_NEW) {
            dismiss();
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getOwnerActivity().startActivity(startMain);
        }
    }
}
