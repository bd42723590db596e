/*
 * Follows the language choice from sign-in through settings: picking Chinese stores "zh" and
 * closes the language screen. When settings resumes, it finishes and relaunches MainAct with a
 * clear-task flag, and screens opened afterwards show Chinese texts. The second test checks that
 * the language list still lays out every row after its activity starts finishing.
 */
package com.lorsalix.uslink.view.settings;

import static com.lorsalix.uslink.AppTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.view.MainAct;
import com.lorsalix.uslink.view.profile.AccSignInAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the chosen language is stored and the screens come back in it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest {

    @Before
    public void setUp() {
        AppTestSupport.startHosts();
    }

    @Test
    public void choosingChineseRelaunchesTheAppInChinese() throws Exception {
        AccSignInAct signIn = Robolectric.buildActivity(AccSignInAct.class,
                new Intent(MainApp.getInstance(), AccSignInAct.class)).setup().get();
        signIn.findViewById(R.id.setting).performClick();
        Intent toSettings = shadowOf(signIn).getNextStartedActivity();
        // Settings is kept as a controller so it can be paused and stopped while the language
        // screen is in front, then restarted as it would be on return.
        ActivityController<SettingsAct> settings = Robolectric.buildActivity(SettingsAct.class, toSettings).setup();
        settings.get().findViewById(R.id.settingsLanguage).performClick();
        SettingsLanguageAct language = AppTestSupport.next(settings.get());
        settings.pause().stop();

        View chinese = row(language, 2);
        assertEquals("简体中文", ((TextView) chinese.findViewById(R.id.name)).getText().toString());
        // Row 0 is the follow-system entry and is checked before any choice is made; row 2 is
        // Chinese.
        assertEquals(View.VISIBLE, row(language, 0).findViewById(R.id.checkMark).getVisibility());
        chinese.performClick();
        assertEquals("zh", SettingsStore.getInstance().getString("LANGUAGE", null));
        assertTrue(language.isFinishing());

        // Restarting settings is the point where it notices the new language: it finishes itself
        // and starts MainAct instead of showing again.
        settings.restart().start().resume();
        assertTrue(settings.get().isFinishing());
        Intent restart = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        MainAct main = Robolectric.buildActivity(MainAct.class, restart).setup().get();
        main.onBackPressed();
        // The back-press toast is posted to the main looper, so the looper is idled before the
        // Chinese exit text is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

        // A freshly built settings screen shows its title in Chinese, and the reopened list moves
        // the check mark from row 0 to row 2.
        SettingsAct again = Robolectric.buildActivity(SettingsAct.class).setup().get();
        assertEquals("设置", ((TextView) again.findViewById(R.id.title)).getText().toString());
        again.findViewById(R.id.settingsLanguage).performClick();
        SettingsLanguageAct reopened = AppTestSupport.next(again);
        assertEquals("跟随系统", ((TextView) row(reopened, 0).findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, row(reopened, 2).findViewById(R.id.checkMark).getVisibility());
        assertEquals(View.GONE, row(reopened, 0).findViewById(R.id.checkMark).getVisibility());
    }

    @Test
    public void rowsLaidOutWhileClosingAreStillRows() {
        // Finishes the screen and then forces a relayout. The result of idleUntil is not checked
        // here; the count assertion after it must find one laid-out child for each adapter item.
        SettingsLanguageAct language = Robolectric.buildActivity(SettingsLanguageAct.class).setup().get();
        ListView list = language.findViewById(R.id.listView);
        language.finish();
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        AppTestSupport.idleUntil(() -> !list.isLayoutRequested());
        assertEquals(list.getAdapter().getCount(), list.getChildCount());
    }
}
