/*
 * Drives the settings screens under Robolectric against the hosts that AppTestSupport starts
 * before each test. It checks how the language is chosen, that privacy flags are kept while signed
 * out, that an expired login signs out, and how UISwitchCheckBox delivers toggles. Language and
 * privacy values are read from and written to the SettingsStore singleton, so each test stores the
 * keys it depends on before building the screen that reads them. The screen a test expects to open
 * next is read from the shadow's started-activity queue.
 */
package com.lorsalix.uslink.view.settings;

import static com.lorsalix.uslink.AppTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.stubs.host.HostServer;
import com.lorsalix.uslink.view.profile.AccSignInAct;
import com.lorsalix.uslink.widget.other.UISwitchCheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Rules and error paths of the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Before
    public void setUp() {
        // Starts the stubbed hosts, so the screens' server calls, such as the privacy fetch, get
        // an answer.
        AppTestSupport.startHosts();
    }

    private static String title(android.app.Activity act) {
        // Reads the text of the R.id.title view; the cast or the getText call fails if the screen
        // has no TextView with that id.
        return ((TextView) act.findViewById(R.id.title)).getText().toString();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void followsTheSystemLanguageUnlessOneIsChosen() {
        // With the zh-rCN qualifier and no LANGUAGE stored, the title is the Chinese one; storing
        // "en" makes a newly built screen show English instead.
        assertEquals("设置", title(Robolectric.buildActivity(SettingsAct.class).setup().get()));
        SettingsStore.getInstance().setString("LANGUAGE", "en");
        assertEquals("Settings", title(Robolectric.buildActivity(SettingsAct.class).setup().get()));
    }

    @Test
    public void tappingTheCurrentLanguageChangesNothingWhileAChangeElsewhereRelaunches() throws Exception {
        SettingsStore.getInstance().setString("LANGUAGE", "en");
        ActivityController<SettingsAct> settings = Robolectric.buildActivity(SettingsAct.class).setup();
        settings.get().findViewById(R.id.settingsLanguage).performClick();
        // Gets the language screen that the click started.
        SettingsLanguageAct language = AppTestSupport.next(settings.get());
        // The settings screen is stopped as it would be while the language screen covers it, so
        // its later restart is where a change would show up.
        settings.pause().stop();
        // Row 1 carries the check mark while "en" is stored, so tapping it picks the language
        // already in use.
        assertEquals(View.VISIBLE, row(language, 1).findViewById(R.id.checkMark).getVisibility());
        row(language, 1).performClick();
        assertTrue(language.isFinishing());
        // Picking the current language closes the screen with languageChanged still false, and on
        // return the settings screen neither finishes nor starts a relaunch.
        assertFalse(language.languageChanged);
        settings.restart().start().resume();
        assertFalse(settings.get().isFinishing());
        assertNull(shadowOf(settings.get()).getNextStartedActivity());

        // another screen, made in English, comes back in Chinese after the setting changed
        ActivityController<AccSignInAct> signIn = Robolectric.buildActivity(AccSignInAct.class).setup();
        // Paused before the stored language changes, so on resume it finds a language other than
        // the one it was built in and starts itself again.
        signIn.pause();
        SettingsStore.getInstance().setString("LANGUAGE", "zh");
        signIn.resume();
        Intent relaunch = shadowOf(signIn.get()).getNextStartedActivity();
        assertEquals(AccSignInAct.class.getName(), relaunch.getComponent().getClassName());
        // Row 2 of a freshly built language screen now shows its name in Chinese, and a new
        // settings screen shows the Chinese title.
        assertEquals("简体中文", row(Robolectric.buildActivity(SettingsLanguageAct.class).setup().get(), 2)
                .<TextView>findViewById(R.id.name).getText().toString());
        assertEquals("设置", title(Robolectric.buildActivity(SettingsAct.class).setup().get()));
    }

    @Test
    public void privacySignedOutKeepsStoredFlagsAndAnExpiredLoginSignsOut() throws Exception {
        SettingsStore store = SettingsStore.getInstance();
        store.setBoolean("RECEIVE_PRIVACY_SHOW_RESOURCE", true);
        SettingsPrivacyAct privacy = Robolectric.buildActivity(SettingsPrivacyAct.class).setup().get();
        // Sets a deadline one second ahead and idles until it has passed, giving the signed-out
        // request time to be refused.
        long settled = System.currentTimeMillis() + 1000; // the server's refusal (not signed in) has come back
        AppTestSupport.idleUntil(() -> System.currentTimeMillis() > settled);
        UISwitchCheckBox shown = row(privacy, 0).findViewById(R.id.checkbox);
        // The stored true for the resource flag survives the refusal, so row 0 stays checked,
        // while row 1 starts unchecked.
        assertTrue(shown.isChecked());
        assertFalse(row(privacy, 1).<UISwitchCheckBox>findViewById(R.id.checkbox).isChecked());
        ((ListView) privacy.findViewById(R.id.listView)).performItemClick(row(privacy, 1), 1, 1);
        assertTrue(store.getBoolean("RECEIVE_PRIVACY_SHOW_CONTACT_RESOURCE", false));
        assertTrue(row(privacy, 1).<UISwitchCheckBox>findViewById(R.id.checkbox).isChecked());
        settle(); // the switch's animation ends

        AppTestSupport.signIn("13800000003", "Cy");
        // Signs a user in and then has the host expire that login, so the next privacy fetch is
        // refused.
        HostServer.api().expireLogin("13800000003");
        SettingsPrivacyAct expired = Robolectric.buildActivity(SettingsPrivacyAct.class).setup().get();
        // The refusal signs the user out: the stored token and the in-memory account token are
        // cleared, and the sign-in screen is started.
        assertTrue(AppTestSupport.idleUntil(() -> store.getString("ACC_TOKEN", null) == null));
        assertNull(MainApp.getInstance().accountInfo.token);
        assertEquals(AccSignInAct.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSwitchTellsEachBindingOnceWithTheLatestOne() {
        SettingsAboutAct act = Robolectric.buildActivity(SettingsAboutAct.class).setup().get();
        UISwitchCheckBox box = new UISwitchCheckBox(act);
        // Counters for bind positions 0 and 1, and slot 2 for the lambda listener added later.
        int[] calls = new int[3];
        // Set before any listener exists, so this change is reported to no one.
        box.setChecked(true);
        for (int position : new int[]{1, 0})
            bind(box, calls, position);
        act.<android.view.ViewGroup>findViewById(android.R.id.content).addView(box, 100, 50);
        shadowOf(Looper.getMainLooper()).idle();
        // Attaching the box and laying it out tells no listener.
        assertEquals(0, calls[0] + calls[1]);
        box.addListener(checked -> calls[2]++);
        bind(box, calls, 1);
        box.setChecked(false);
        settle();
        // Each bind call adds another instance of one anonymous class, and the test expects only
        // the newest of them (position 1) to hear the toggle, once, next to the lambda; the
        // position-0 listener hears nothing.
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
        assertEquals(1, calls[2]);
    }

    /** Lets running animations end, so none is left for the next test (whose clock starts again). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void bind(UISwitchCheckBox box, int[] calls, int position) {
        // Adds a listener that counts into calls[position]; every call creates an instance of the
        // same anonymous class, which aSwitchTellsEachBindingOnceWithTheLatestOne depends on.
        box.addListener(new UISwitchCheckBox.OnToggleListener() {
            @Override
            public void onToggle(boolean checked) {
                calls[position]++;
            }
        });
    }
}
