/*
 * Runs a sign-in screen that takes a phone number plus either an SMS verification code or a
 * password. initViews attaches one shared click listener to every control; on each click it reads
 * the phone and code fields and branches on the view id. Requesting a code starts a 60-second
 * countdown kept in countDownTimer, which blocks repeat requests until onFinish clears it or
 * onDestroy cancels it. loginMode drives the validation, the loginType string sent to the server,
 * and which controls switchLoginMode shows. When the response has code 1000, the account is copied
 * into MainApp's accountInfo and the preferences, and the screen either returns RESULT_OK or
 * restarts MainAct in a cleared task, depending on whether the user id changed.
 */
package com.lorsalix.uslink.view.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.api.UmengHelper;
import com.lorsalix.uslink.ui2.Validators;
import com.lorsalix.uslink.crypto.ApiClient.ResponseCallback;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.view.MainAct;
import com.lorsalix.uslink.view.base.BaseActivity;
import com.lorsalix.uslink.view.settings.SettingsAct;
import com.lorsalix.uslink.view.settings.SettingsLicenseAct;

public class AccSignInAct extends BaseActivity
{
    /**
     * Read by the click listener, the countdown's onFinish and switchLoginMode, and only
     * reassigned inside switchLoginMode.
     */
    private ApiClient.LoginType loginMode = ApiClient.LoginType.AUTH_CODE;

    /**
     * Non-null exactly while a countdown runs: a send tap is ignored while it is set,
     * switchLoginMode uses it to choose between showing the timer or the send button, and onFinish
     * and onDestroy set it back to null.
     */
    private CountDownTimer countDownTimer; //验证码倒计时


    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acc_sign_act);
        setKeyboardListening(true);
        initViews();
    }


    //响应系统返回按键
    public void onBackPressed() {
        // With the keyboard open, Back only hides the keyboard, so leaving the screen takes a
        // second press.
        if( keyboardVisible ) {
            hideKeyboard();
        }
        else {
            finish();
        }
    }


    private void initViews() {

        final ImageView pswToggle = (ImageView) findViewById(R.id.viewPswImg);
        final EditText phoneInput = (EditText)findViewById(R.id.inputPhone);
        final EditText authCodeInput = (EditText) findViewById(R.id.inputAuthCode);

        //拿到以前存储的手机号
        String phone = MainApp.getInstance().accountInfo.phone;
        if(!TextUtils.isEmpty(phone)){
            phoneInput.setText(phone);
        }
        // The code field starts with its text shown; the eye toggle later switches between this
        // and the masked password transformation.
        authCodeInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        //用于监听所有点击事件
        final TextView agreementView = (TextView) findViewById(R.id.agreement); //使用条款
        final TextView pswCodeLoginView = (TextView) findViewById(R.id.pswCodeLogin); //验证码/密码登录
        final TextView authCodeButton = (TextView) findViewById(R.id.authCode); //验证码直接发送
        final TextView loginView = (TextView) findViewById(R.id.login); //登录
        final TextView authCodeTimer = (TextView) findViewById(R.id.authCodeTimer); //验证码定时发送
        final TextView settingView = (TextView)findViewById(R.id.setting);

        // A single listener serves all seven registered views; phone and code are re-read on every
        // click, so each branch sees the current text.
        View.OnClickListener listener =   new View.OnClickListener() {
            public void onClick(View v) {

                String phone = phoneInput.getEditableText().toString();
                String authCode = authCodeInput.getEditableText().toString();

                switch (v.getId()) {

                    case R.id.agreement: //使用条款
                        startActivity(new Intent(AccSignInAct.this, SettingsLicenseAct.class));
                        break;

                    case R.id.authCode: //获取验证码
                        // A running countdown means a code was just requested, so further taps do
                        // nothing until onFinish nulls the field.
                        if (null != countDownTimer) {
                            break;
                        }
                        if (!Validators.isPhoneNumber(phone)) { //验证手机号是否正确
                            showToast("手机号不正确!请重新输入");
                            break;
                        }

                        authCodeButton.setVisibility(View.GONE);
                        authCodeTimer.setVisibility(View.VISIBLE);

                        // Runs 60 seconds with one-second ticks; the label uses its own counter
                        // rather than millisUntilFinished, showing 60 on the first tick and one
                        // less on each later tick.
                        countDownTimer = new CountDownTimer(60 * 1000, 1000)
                        {
                            int timeToFinish = 60; //倒计时的变量
                            public void onTick(long millisUntilFinished) {
                                authCodeTimer.setText(String.format("%ss后重新发送", timeToFinish));
                                timeToFinish--;
                            }

                            public void onFinish() {
                                // In password mode the send button stays hidden; switching back
                                // later shows it because countDownTimer is null by then.
                                if( loginMode == ApiClient.LoginType.AUTH_CODE ) {
                                    authCodeButton.setVisibility(View.VISIBLE);
                                }

                                authCodeTimer.setVisibility(View.GONE);
                                // Nulling the field here is what lets the next tap on the send
                                // button start a new countdown.
                                if( null != countDownTimer )
                                {
                                    countDownTimer.cancel();
                                    countDownTimer = null;
                                }
                            }
                        }.start();

                        UmengHelper.onEvent(AccSignInAct.this, "getAuthCode");
                        //验证码类型为1
                        ApiClient.getInstance().sendSmsCode(AccSignInAct.this, phone, 1);
                        break;

                    case R.id.login: //登录

                        // The event is logged before validation, so rejected attempts are counted
                        // too. The check that follows needs a valid phone, plus a PIN-shaped code
                        // in code mode or any non-empty text in password mode.
                        UmengHelper.onEvent(AccSignInAct.this, "Sign");

                        //手机号正确而且两种登录方式的身份验证正确才能登录
                        if(!Validators.isPhoneNumber(phone) ||
                                !(loginMode == ApiClient.LoginType.AUTH_CODE && Validators.isPinCode(authCode) ||
                                        loginMode == ApiClient.LoginType.PASSWORD && Validators.isNotEmpty(authCode)))
                        {
                            if( loginMode == ApiClient.LoginType.AUTH_CODE )
                                showToast("手机号或验证码输入有误!请重新输入");
                            else
                                showToast("手机号或密码输入有误!请重新输入");
                            break;
                        }

                        // Maps the mode to the server's field value: "1" for code login, "2" for
                        // password login.
                        String loginType = "";
                        //验证码登录的话字段为1; 密码登录的话字段为2
                        if(loginMode == ApiClient.LoginType.AUTH_CODE)
                            loginType = "1";
                        else if(loginMode == ApiClient.LoginType.PASSWORD)
                            loginType = "2";

                        // authCode carries either the SMS code or the password, depending on
                        // loginMode.
                        ApiClient.getInstance().setUserAttribute(AccSignInAct.this, phone, loginType, authCode, new ResponseCallback() {

                            @Override
                            public void onSuccess(String json) {
                                try {
                                    JSONObject result = JSONObject.parseObject(json);
                                    // fastjson's getInteger returns null when "code" is missing;
                                    // unboxing it into int then throws NullPointerException, which
                                    // the catch below reports as a failed login.
                                    int code = result.getInteger("code");
                                    if(code != 1000){
                                        showToast("登录失败!");
                                        return;
                                    }

                                    // A missing userInfo object or "id" value throws at the userId
                                    // assignment, before any accountInfo field is written, and
                                    // ends in the catch.
                                    JSONObject userInfo = result.getJSONObject("userInfo");
                                    //获取用户账号信息
                                    MainApp app = MainApp.getInstance();
                                    SettingsStore preferences = app.getPreferences();

                                    if( null == app.accountInfo )
                                        app.accountInfo = new ApiClient.UserInfo();

                                    app.accountInfo.userId = userInfo.get("id").toString();
                                    app.accountInfo.headerUrl = userInfo.getString("header");
                                    app.accountInfo.nickname = userInfo.getString("nickname");
                                    app.accountInfo.token = result.getString("token");
                                    app.accountInfo.phone = phone;  //手机号

                                    showToast("登录成功!");

                                    // The previous id must be read before it is overwritten
                                    // further down, or the comparison would always match.
                                    String preUserId = preferences.getString("ACC_USER_ID", "");
                                    //缓存账号信息
                                    preferences.setString("ACC_TOKEN", app.accountInfo.token );
                                    preferences.setString("ACC_PHONE", app.accountInfo.phone);
                                    preferences.setString("ACC_NICK_NAME", app.accountInfo.nickname );
                                    preferences.setString("ACC_HEADER_URL", app.accountInfo.headerUrl );
                                    // Same account as before: the caller just gets RESULT_OK. A
                                    // different account, including a first sign-in where the
                                    // stored id is "", restarts MainAct in a new task that clears
                                    // the back stack. For example, "" compared with "42" is
                                    // non-zero, so MainAct restarts.
                                    if( preUserId.compareTo(app.accountInfo.userId) == 0 )
                                    {
                                        setResult(RESULT_OK);
                                    }
                                    else
                                    {
                                        Intent logoutIntent = new Intent(AccSignInAct.this, MainAct.class);
                                        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(logoutIntent);
                                    }
                                    // Stored after the comparison, so the next sign-in compares
                                    // against this account.
                                    preferences.setString( "ACC_USER_ID", app.accountInfo.userId );

                                    finish();
                                } catch( JSONException | NullPointerException e ) {
                                    e.printStackTrace();
                                    showToast("登录失败!");
                                }
                            }

                            // Network errors show nothing on this screen, and the inputs stay as
                            // entered.
                            @Override
                            public void onError(VolleyError error) {

                            }
                        });

                        break;


                    case R.id.pswCodeLogin:  //验证码登录/密码登录
                        if( loginMode == ApiClient.LoginType.AUTH_CODE )
                            switchLoginMode(ApiClient.LoginType.PASSWORD);
                        else
                            switchLoginMode(ApiClient.LoginType.AUTH_CODE);
                        break;

                    case R.id.viewPswImg:
                        // The icon reflects the new state: a closed eye while the text is visible,
                        // an open eye while it is masked.
                        if (authCodeInput.getTransformationMethod() instanceof PasswordTransformationMethod) {
                            authCodeInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            pswToggle.setImageResource(R.drawable.vec_acc_eye_close);
                        }
                        else {
                            authCodeInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            pswToggle.setImageResource(R.drawable.vec_acc_eye_open);
                        }
                        break;

                    // There is no break here, so control falls into default, which only breaks.
                    case R.id.setting:  //设置
                        startActivity(new Intent(AccSignInAct.this, SettingsAct.class));

                    default:
                        break;
                }
            };
        };

        //点击事件的触发
        agreementView.setOnClickListener(listener);
        pswCodeLoginView.setOnClickListener(listener);
        pswToggle.setOnClickListener(listener);
        authCodeButton.setOnClickListener(listener);
        // The timer view has no case in the switch, so taps on it reach default and do nothing.
        authCodeTimer.setOnClickListener(listener);
        loginView.setOnClickListener(listener);
        settingView.setOnClickListener(listener);

        //按下时变化的文字颜色
        pswCodeLoginView.setTextColor(ThemeDrawables.createPressedColorList(0x40000000, pswCodeLoginView.getCurrentTextColor()));
        agreementView.setTextColor(ThemeDrawables.createPressedColorList(0x40000000, ThemeDrawables.ColorUtil.getPrimaryColor()));
        settingView.setTextColor(ThemeDrawables.createPressedColorList(0x40000000, ThemeDrawables.ColorUtil.getPrimaryColor()));
        //按钮背景
        authCodeButton.setBackgroundDrawable(ThemeDrawables.createOutlinedCornerDrawable());
        authCodeTimer.setBackgroundDrawable(ThemeDrawables.createOutlinedCornerDrawable());
        loginView.setBackgroundDrawable(ThemeDrawables.createTopCornerDrawable());
    }

    /**
     * Updates the field's hint, input type and masking, which controls are visible, and the
     * toggle's label, then records the mode. Calling it with the current mode re-applies the
     * layout without clearing the field.
     */
    private void switchLoginMode(ApiClient.LoginType mode) {
        TextView authCodeInput = (TextView) findViewById(R.id.inputAuthCode);
        View pswImg = findViewById(R.id.viewPswImg);
        TextView loginModelView = (TextView) findViewById( R.id.pswCodeLogin );
        TextView authCodeView = (TextView)findViewById(R.id.authCode);

        // Clearing only on a real change keeps an SMS code from carrying over into the password
        // field, and a password from carrying over into the code field.
        if( mode != loginMode )
            authCodeInput.setText("");

        if( mode == ApiClient.LoginType.AUTH_CODE ) {
            // The countdown keeps running during password mode, so returning to code mode shows
            // the remaining timer instead of the send button.
            if( null != countDownTimer )
                findViewById(R.id.authCodeTimer).setVisibility(View.VISIBLE);
            else {
                authCodeView.setVisibility(View.VISIBLE);
            }

            pswImg.setVisibility(View.GONE);
            authCodeInput.setHint("请输入您收到的验证码");
            authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            authCodeInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            loginModelView.setText("密码登录");
            loginMode = mode;
        }
        else {
            // Both the timer and the send button are hidden in password mode, even while a
            // countdown is still running.
            findViewById(R.id.authCodeTimer).setVisibility(View.GONE);
            authCodeView.setVisibility(View.GONE);
            pswImg.setVisibility(View.VISIBLE);
            authCodeInput.setHint("请输入您的密码");
            authCodeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            authCodeInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            loginModelView.setText("验证码登录");
            loginMode = mode;
        }
    }

    @Override
    protected void onDestroy() {
        // A countdown left running would keep this screen and tick on its views.
        if( null != countDownTimer )
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Network changes are ignored here; the request methods fail on their own.
     */
    @Override
    public void onNetworkChanged() {}
}
