/*
 * Lets the user request an SMS code for the stored account phone, then submit a new password
 * together with that code. The code button starts a 60-second countdown that swaps the button for
 * a timer until onFinish swaps them back; countDownTimer also blocks a second request while it
 * runs. The commit button checks the phone, the code, the password and its confirmation in that
 * order, shows the first failure, and only then calls setPassword.
 */
package com.lorsalix.uslink.view.profile;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.crypto.ApiClient.ResponseCallback;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.ui2.Validators;
import com.lorsalix.uslink.view.base.BaseActivity;

/**
 * Sets a new password for the signed-in phone, confirmed by an SMS code; RESULT_OK on success.
 */
public class AccSetPwdAct extends BaseActivity {
    /**
     * Non-null while the resend countdown runs.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acc_set_pwd_act);
        setKeyboardListening(true);

        ((TextView) findViewById(R.id.title)).setText(R.string.set_pwd_title);
        // Read once at creation from the signed-in account; it is null when there is no account,
        // which both buttons treat as an invalid phone.
        final String phone = MainApp.getInstance().accountInfo.phone;
        ((TextView) findViewById(R.id.phone)).setText(phone);

        final TextView authCodeButton = (TextView) findViewById(R.id.authCode);
        final TextView authCodeTimer = (TextView) findViewById(R.id.authCodeTimer);
        final EditText codeInput = (EditText) findViewById(R.id.inputAuthCode);
        final EditText passwordInput = (EditText) findViewById(R.id.inputPassword);
        final EditText againInput = (EditText) findViewById(R.id.inputPasswordAgain);
        TextView commit = (TextView) findViewById(R.id.commit);

        authCodeButton.setBackgroundDrawable(ThemeDrawables.createOutlinedCornerDrawable());
        authCodeTimer.setBackgroundDrawable(ThemeDrawables.createOutlinedCornerDrawable());
        commit.setBackgroundDrawable(ThemeDrawables.createTopCornerDrawable());

        authCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running countdown means a code was just requested, so taps are ignored until
                // onFinish.
                if (countDownTimer != null) {
                    return;
                }
                if (phone == null || !Validators.isPhoneNumber(phone)) {
                    showToast(getString(R.string.set_pwd_bad_phone));
                    return;
                }
                authCodeButton.setVisibility(View.GONE);
                authCodeTimer.setVisibility(View.VISIBLE);
                countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Adding 999 before dividing rounds up to whole seconds: at 59,400 ms left
                        // the timer shows 60, and at 400 ms it shows 1, never 0 before onFinish.
                        authCodeTimer.setText(getString(R.string.set_pwd_timer, (int) ((millisUntilFinished + 999) / 1000)));
                    }

                    @Override
                    public void onFinish() {
                        authCodeButton.setVisibility(View.VISIBLE);
                        authCodeTimer.setVisibility(View.GONE);
                        // Clearing the field lets the next tap request a new code.
                        countDownTimer = null;
                    }
                }.start();
                ApiClient.getInstance().sendSmsCode(AccSetPwdAct.this, phone, 1);
            }
        });

        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeInput.getText().toString();
                String password = passwordInput.getText().toString();
                // The phone is checked again here because commit can be tapped without a code ever
                // having been requested.
                if (phone == null || !Validators.isPhoneNumber(phone)) {
                    showToast(getString(R.string.set_pwd_bad_phone));
                } else if (!Validators.isPinCode(code)) {
                    showToast(getString(R.string.set_pwd_bad_code));
                } else if (!Validators.isNotEmpty(password)) {
                    showToast(getString(R.string.set_pwd_empty));
                } else if (!password.equals(againInput.getText().toString())) {
                    showToast(getString(R.string.set_pwd_mismatch));
                } else {
                    setPassword(phone, password, code);
                }
            }
        });
    }

    /**
     * The register call sends {"username": phone, "password": the new password, "type": "1",
     * "value": the SMS code}; type 1 marks the value as an SMS code, as in the code sign-in.
     */
    private void setPassword(String phone, String password, String code) {
        ApiClient.getInstance().register(this, phone, password, 1, code, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Only a parsed success closes the screen with RESULT_OK. Any other reply shows
                // the failure message and keeps the entered values for another try.
                if (DataUtils.parseData(response).isSuccess()) {
                    showToast(getString(R.string.set_pwd_success));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showToast(getString(R.string.set_pwd_failure));
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from updating views after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onNetworkChanged() {

    }
}
