/*
 * Checks that screens take their theme from the THEME_ID stored in SettingsStore, or from a
 * THEME_ID extra, which is then stored. It also checks that a stopped screen relaunches itself
 * once the stored theme no longer matches its own. The two styles are told apart by the
 * windowTranslucentStatus attribute their themes resolve to.
 */
package com.lorsalix.uslink.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.view.profile.AccSignInAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: screens open in the stored (or passed) theme and relaunch when the stored one changes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsThemeTest {

    private static boolean translucent(Activity act) {
        TypedValue value = new TypedValue();
        // True only when the theme defines windowTranslucentStatus and it resolves to a non-zero
        // value; an attribute that is not defined counts as not translucent.
        return act.getTheme().resolveAttribute(android.R.attr.windowTranslucentStatus, value, true) && value.data != 0;
    }

    @Test
    public void screensFollowTheStoredThemeAndRelaunchWhenItChanges() throws Exception {
        AppTestSupport.startHosts();
        // Stored before the sign-in screen is built, so that screen opens in ThemePlain.
        SettingsStore.getInstance().setInt("THEME_ID", R.style.ThemePlain);
        ActivityController<AccSignInAct> signIn = Robolectric.buildActivity(AccSignInAct.class,
                new Intent(MainApp.getInstance(), AccSignInAct.class)).setup();
        assertEquals(R.style.ThemePlain, signIn.get().getThemeId());
        assertFalse(translucent(signIn.get()));
        signIn.get().findViewById(R.id.setting).performClick();
        Intent toSettings = shadowOf(signIn.get()).getNextStartedActivity();
        // Stopped as it would be under the settings screen, so the later restart acts as a return
        // to it.
        signIn.pause().stop();

        // a screen passed another theme opens in it and stores it, with ThemeDrawables' colours from it
        toSettings.putExtra("THEME_ID", R.style.ThemePlain_TranslucentStatus);
        SettingsAct settings = Robolectric.buildActivity(SettingsAct.class, toSettings).setup().get();
        assertTrue(translucent(settings));
        // The extra's theme wins over the stored one and overwrites it, and ThemeDrawables'
        // primary colour and the back icon colour both equal the colour resolved in that theme.
        assertEquals(R.style.ThemePlain_TranslucentStatus, SettingsStore.getInstance().getInt("THEME_ID", -1));
        int primary = ContextCompat.getColor(settings, R.color.primary);
        assertEquals(primary, ThemeDrawables.ColorUtil.getPrimaryColor());
        assertEquals(primary, SettingsAboutTest.backIconColor(settings));
        // The settings screen already has the stored theme, so it does not relaunch.
        assertNull(shadowOf(settings).getNextStartedActivity());

        // back on the sign-in screen, whose theme now differs from the stored one: it relaunches itself
        signIn.restart().start().resume();
        Intent relaunch = shadowOf(signIn.get()).getNextStartedActivity();
        assertEquals(AccSignInAct.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch carries FLAG_ACTIVITY_CLEAR_TOP, and the sign-in screen built from it opens
        // translucent and does not relaunch again.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        AccSignInAct again = Robolectric.buildActivity(AccSignInAct.class, relaunch).setup().get();
        assertTrue(translucent(again));
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
