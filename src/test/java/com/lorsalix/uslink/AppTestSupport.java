package com.lorsalix.uslink;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.stubs.host.HostServer;
import com.lorsalix.uslink.stubs.host.PhoneData;
import com.lorsalix.uslink.view.MainAct;
import com.lorsalix.uslink.view.WelcomeAct;
import com.nineoldandroids.animation.ValueAnimator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Joins a test to the stand-ins of stubs/host as the start does. */
public final class AppTestSupport {

    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

    private AppTestSupport() {
    }

    /**
     * A fresh server state, the phone's contacts and call log, and every permission granted; no
     * animation left by an earlier test (an endless one would stall every later one, its frames
     * having gone with that test's looper).
     */
    public static void startHosts() {
        ValueAnimator.clearAllAnimations();
        HostServer.start();
        HostServer.reset();
        PhoneData.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Runs the main looper (and the server's replies) until done holds, for 10 s at most. */
    public static boolean idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                return false;
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Opens, as the system would, the activity that from started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Stores a signed-in account for phone as a successful sign-in does, with a token the server issued. */
    public static void signIn(String phone, String nickname) {
        int userId = HostServer.api().addUser(phone, nickname, null);
        SettingsStore store = SettingsStore.getInstance();
        store.setString("ACC_USER_ID", String.valueOf(userId));
        store.setString("ACC_TOKEN", HostServer.api().signIn(phone));
        store.setString("ACC_PHONE", phone);
        store.setString("ACC_NICK_NAME", nickname);
        MainApp app = MainApp.getInstance();
        app.accountInfo.userId = String.valueOf(userId);
        app.accountInfo.token = store.getString("ACC_TOKEN", null);
        app.accountInfo.phone = phone;
        app.accountInfo.nickname = nickname;
    }

    /** Opens WelcomeAct as the launcher does and lets its countdown run into MainAct, which it returns. */
    public static MainAct openMain() throws ClassNotFoundException {
        Activity welcome = Robolectric.buildActivity(WelcomeAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return next(welcome);
    }

    /** The first shown TextView under root whose text is text, or null. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Whether the latest toast is, or within idleUntil's time becomes, text. */
    public static boolean toasted(String text) {
        return idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The row at position of the screen's R.id.listView, once laid out. */
    public static View row(Activity act, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) act.findViewById(R.id.listView)).getChildAt(position);
    }
}
