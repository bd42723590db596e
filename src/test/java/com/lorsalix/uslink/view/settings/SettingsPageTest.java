/*
 * Opens settings from the sign-in screen and from the user's own page. The first test checks each
 * of the four settings rows: its English label, and that clicking it starts the matching screen.
 * The second test checks that the own page's second right icon starts settings.
 */
package com.lorsalix.uslink.view.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.view.profile.AccSignInAct;
import com.lorsalix.uslink.view.profile.UserDetailAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the settings page, opened from sign-in and from one's own page, opens its four screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    @Before
    public void setUp() {
        AppTestSupport.startHosts();
    }

    @Test
    public void fromSignInOpensLanguagePrivacyAboutAndAgreement() throws Exception {
        AccSignInAct signIn = Robolectric.buildActivity(AccSignInAct.class,
                new Intent(MainApp.getInstance(), AccSignInAct.class)).setup().get();
        signIn.findViewById(R.id.setting).performClick();
        SettingsAct settings = AppTestSupport.next(signIn);
        assertEquals("Settings", ((TextView) settings.findViewById(R.id.title)).getText().toString());

        // Three parallel arrays: index i pairs a row with the screen it opens and its label, so
        // adding a row means adding an entry to all three at the same index.
        int[] rows = {R.id.settingsLanguage, R.id.settingsPrivacy, R.id.settingsAbout, R.id.settingsAgreement};
        Class<?>[] screens = {SettingsLanguageAct.class, SettingsPrivacyAct.class, SettingsAboutAct.class, SettingsLicenseAct.class};
        String[] titles = {"Language", "Privacy", "About", "Service agreement"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(titles[i], ((TextView) settings.findViewById(rows[i])).getText().toString());
            settings.findViewById(rows[i]).performClick();
            // Every row is clicked on the same settings instance, and each click's started screen
            // is taken with next(settings) before the following row is clicked.
            Activity screen = AppTestSupport.next(settings);
            assertEquals(screens[i], screen.getClass());
        }
    }

    @Test
    public void fromOwnPageOpensSettings() throws Exception {
        // The own page needs a signed-in account, so sign-in comes before the SELF type is stored
        // and the page is built.
        AppTestSupport.signIn("13800000001", "Ann");
        DataUtils.putTempValue(UserDetailAct.EXTRA_UI_TYPE, UserDetailAct.UiType.SELF);
        UserDetailAct own = Robolectric.buildActivity(UserDetailAct.class,
                new Intent(MainApp.getInstance(), UserDetailAct.class)).setup().get();
        own.findViewById(R.id.rIconII).performClick();
        assertEquals(SettingsAct.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
    }
}
