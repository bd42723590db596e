/*
 * Tests signing in from the main screen: sending an SMS code with its 60-second countdown, phone
 * and code checks, sign-in by SMS code or by password with the visibility toggle, the service
 * agreement page, and the handling of an expired login at start. Each test starts the hosts and
 * reaches AccSignInAct through the signed-out main screen's header. HostServer acts as the server,
 * adding users and reporting the code it sent. Outcomes are read from toasts, view state,
 * SettingsStore keys and MainApp's account info.
 */
package com.lorsalix.uslink.view.profile;

import static com.lorsalix.uslink.AppTestSupport.find;
import static com.lorsalix.uslink.AppTestSupport.idleUntil;
import static com.lorsalix.uslink.AppTestSupport.next;
import static com.lorsalix.uslink.AppTestSupport.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.stubs.host.HostServer;
import com.lorsalix.uslink.view.MainAct;
import com.lorsalix.uslink.view.settings.SettingsLicenseAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1, 2, 3 and 8 of the account: SMS code, sign-in, service agreement, expired login. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The invalid phones in the second test differ from this one by a missing digit, a leading 2
     * or a trailing letter.
     */
    private static final String PHONE = "13800001111";

    @Before
    public void setUp() {
        AppTestSupport.startHosts();
    }

    /** The main screen, signed out, and the sign-in screen its header opens. */
    private static AccSignInAct openSignIn() throws Exception {
        MainAct main = AppTestSupport.openMain();
        // The prompt appears after pending work; its parent is the header that opens sign-in.
        assertTrue(idleUntil(() -> find(main.getWindow().getDecorView(), "点击登录") != null));
        ((View) find(main.getWindow().getDecorView(), "点击登录").getParent()).performClick();
        return next(main);
    }

    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    /** The resource that the password toggle shows. */
    private static int eyeIcon(Activity act) {
        // Reads which drawable resource the toggle was created from, so the open-eye and
        // closed-eye icons can be told apart.
        return shadowOf(((ImageView) act.findViewById(R.id.viewPswImg)).getDrawable()).getCreatedFromResId();
    }

    private static void assertNothingStored() {
        // Neither the stored token and user id nor the in-memory token may be set.
        assertNull(SettingsStore.getInstance().getString("ACC_TOKEN", null));
        assertNull(SettingsStore.getInstance().getString("ACC_USER_ID", null));
        assertNull(MainApp.getInstance().accountInfo.token);
    }

    @Test
    public void smsCodeIsSentAndTheButtonCountsDown() throws Exception {
        AccSignInAct signIn = openSignIn();
        type(signIn, R.id.inputPhone, PHONE);
        signIn.findViewById(R.id.authCode).performClick();
        // After the toast, the host holds a code for the phone, the send button is hidden and the
        // timer starts at 60.
        assertTrue(toasted("验证码已发送到您的手机，请注意查收"));
        assertNotNull(HostServer.api().smsCode(PHONE));
        TextView timer = signIn.findViewById(R.id.authCodeTimer);
        assertEquals(View.GONE, signIn.findViewById(R.id.authCode).getVisibility());
        assertEquals("60s后重新发送", timer.getText().toString());
        // Twenty simulated seconds take the timer from 60 to 40, one step per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("40s后重新发送", timer.getText().toString());
        // Forty-one more, 61 in all, pass the end of the 60-second count, which brings back the
        // send button and hides the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.authCode).getVisibility());
        assertEquals(View.GONE, timer.getVisibility());
    }

    @Test
    public void invalidPhoneGetsNoCodeAndTapsDuringTheCountdownSendNothing() throws Exception {
        AccSignInAct signIn = openSignIn();
        // An empty phone, ten digits, a leading 2 and a trailing letter each get the same toast
        // and leave the button visible, so no countdown started.
        for (String bad : new String[] {"", "1380000111", "23800001111", "1380000111a"}) {
            ShadowToast.reset();
            type(signIn, R.id.inputPhone, bad);
            signIn.findViewById(R.id.authCode).performClick();
            assertTrue(bad, toasted("手机号不正确!请重新输入"));
            assertEquals(View.VISIBLE, signIn.findViewById(R.id.authCode).getVisibility());
        }
        type(signIn, R.id.inputPhone, PHONE);
        signIn.findViewById(R.id.authCode).performClick();
        assertTrue(idleUntil(() -> HostServer.api().smsCode(PHONE) != null));
        String code = HostServer.api().smsCode(PHONE);
        // In password mode and back the countdown goes on; the send button stays hidden meanwhile.
        signIn.findViewById(R.id.pswCodeLogin).performClick();
        signIn.findViewById(R.id.pswCodeLogin).performClick();
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.authCodeTimer).getVisibility());
        assertEquals(View.GONE, signIn.findViewById(R.id.authCode).getVisibility());
        // A click on the hidden button during the countdown; a second later the host's code is
        // unchanged, so no new code was sent.
        signIn.findViewById(R.id.authCode).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(code, HostServer.api().smsCode(PHONE));
    }

    @Test
    public void signInWithTheSmsCodeShowsTheAccountOnTheMainScreen() throws Exception {
        // addUser returns the new user's id, later compared as a string with ACC_USER_ID; the
        // third argument is the password, none here.
        int userId = HostServer.api().addUser(PHONE, "Alice", null);
        AccSignInAct signIn = openSignIn();
        type(signIn, R.id.inputPhone, PHONE);
        signIn.findViewById(R.id.authCode).performClick();
        assertTrue(idleUntil(() -> HostServer.api().smsCode(PHONE) != null));
        type(signIn, R.id.inputAuthCode, HostServer.api().smsCode(PHONE));
        signIn.findViewById(R.id.login).performClick();
        // Login completes after pending work; once the screen is finishing, the id, phone,
        // nickname and token are expected in settings, with the stored token equal to the
        // in-memory one.
        assertTrue(idleUntil(signIn::isFinishing));
        SettingsStore store = SettingsStore.getInstance();
        assertEquals(String.valueOf(userId), store.getString("ACC_USER_ID", null));
        assertEquals(PHONE, store.getString("ACC_PHONE", null));
        assertEquals("Alice", store.getString("ACC_NICK_NAME", null));
        assertEquals(MainApp.getInstance().accountInfo.token, store.getString("ACC_TOKEN", null));
        assertEquals(PHONE, MainApp.getInstance().accountInfo.phone);
        // The main screen started next shows both the phone and the nickname.
        MainAct main = next(signIn);
        assertTrue(idleUntil(() -> find(main.getWindow().getDecorView(), PHONE) != null));
        assertNotNull(find(main.getWindow().getDecorView(), "Alice"));
    }

    @Test
    public void signInWithAPasswordAndTheEyeToggle() throws Exception {
        HostServer.api().addUser(PHONE, "Bob", "secret9");
        AccSignInAct signIn = openSignIn();
        EditText input = signIn.findViewById(R.id.inputAuthCode);
        // 12 is typed first so that the switch to password mode can be seen to clear the field.
        type(signIn, R.id.inputAuthCode, "12");
        signIn.findViewById(R.id.pswCodeLogin).performClick();
        // In password mode, the switch offers code login, the send button hides and the eye
        // appears, with the field masked and the open-eye icon.
        assertEquals("验证码登录", ((TextView) signIn.findViewById(R.id.pswCodeLogin)).getText().toString());
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, signIn.findViewById(R.id.authCode).getVisibility());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.viewPswImg).getVisibility());
        assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.vec_acc_eye_open, eyeIcon(signIn));
        // Each tap on the eye flips both the masking and the icon; two taps return to masked.
        signIn.findViewById(R.id.viewPswImg).performClick();
        assertFalse(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.vec_acc_eye_close, eyeIcon(signIn));
        signIn.findViewById(R.id.viewPswImg).performClick();
        assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        type(signIn, R.id.inputPhone, PHONE);
        type(signIn, R.id.inputAuthCode, "secret9");
        signIn.findViewById(R.id.login).performClick();
        assertTrue(idleUntil(signIn::isFinishing));
        assertEquals(PHONE, SettingsStore.getInstance().getString("ACC_PHONE", null));
        MainAct main = next(signIn);
        assertTrue(idleUntil(() -> find(main.getWindow().getDecorView(), "Bob") != null));
    }

    @Test
    public void wrongOrMalformedCodeAndPasswordStoreNothing() throws Exception {
        HostServer.api().addUser(PHONE, "Bob", "secret9");
        AccSignInAct signIn = openSignIn();
        type(signIn, R.id.inputPhone, PHONE);
        signIn.findViewById(R.id.authCode).performClick();
        assertTrue(idleUntil(() -> HostServer.api().smsCode(PHONE) != null));
        String code = HostServer.api().smsCode(PHONE);
        // A well-formed but wrong code: the sent code plus one, kept to four digits by mod 10000
        // and zero-padded, so 0042 becomes 0043 and 9999 becomes 0000.
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        // Empty, three digits, five digits and a letter each fail the code format check with the
        // same toast.
        for (String bad : new String[] {"", "123", "12345", "12a4"}) {
            ShadowToast.reset();
            type(signIn, R.id.inputAuthCode, bad);
            signIn.findViewById(R.id.login).performClick();
            assertTrue(bad, toasted("手机号或验证码输入有误!请重新输入"));
        }
        // The wrong four-digit code passes the format check but is refused at login.
        type(signIn, R.id.inputAuthCode, wrong);
        signIn.findViewById(R.id.login).performClick();
        assertTrue(toasted("登录失败!"));
        assertNothingStored();

        // Password mode clears the field, so an empty password gets the password-format toast;
        // secret8 is one character off the stored secret9 and fails.
        signIn.findViewById(R.id.pswCodeLogin).performClick();
        ShadowToast.reset();
        signIn.findViewById(R.id.login).performClick();
        assertTrue(toasted("手机号或密码输入有误!请重新输入"));
        type(signIn, R.id.inputAuthCode, "secret8");
        signIn.findViewById(R.id.login).performClick();
        assertTrue(toasted("登录失败!"));
        assertNothingStored();
        // After all the failures, the screen is still open and nothing was started.
        assertFalse(signIn.isFinishing());
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void serviceAgreementOpensTheAssetPage() throws Exception {
        AccSignInAct signIn = openSignIn();
        signIn.findViewById(R.id.agreement).performClick();
        SettingsLicenseAct license = next(signIn);
        assertEquals("服务协议", ((TextView) license.findViewById(R.id.title)).getText().toString());
        WebView web = license.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/service_agreement.html", url);
        assertTrue(license.getAssets().open(url.substring("file:///android_asset/".length())).read() >= 0);
    }

    @Test
    public void expiredLoginClearsTheAccountAndOpensSignIn() throws Exception {
        // Stores a signed-in account and then expires it on the host, so the main screen opens
        // with a login the host rejects.
        AppTestSupport.signIn(PHONE, "Carol");
        HostServer.api().expireLogin(PHONE);
        MainAct main = AppTestSupport.openMain();
        // peek waits without consuming the intent, because next(main) below still needs it.
        assertTrue(idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(AccSignInAct.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        assertNothingStored();
        // The phone is cleared as well as the token and user id, so the sign-in screen opens with
        // an empty phone field.
        assertNull(SettingsStore.getInstance().getString("ACC_PHONE", null));
        assertNull(MainApp.getInstance().accountInfo.phone);
        AccSignInAct signIn = next(main);
        assertEquals("", ((EditText) signIn.findViewById(R.id.inputPhone)).getText().toString());
    }
}
