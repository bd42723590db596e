/*
 * Seeds the server's two privacy flags for one account and opens the privacy screen from the own
 * page through settings. It checks that the switches show the server's values, and that tapping
 * the first row sets that flag on the server, in SettingsStore and in the app's account info. The
 * second test checks that both rows are still laid out after the screen starts finishing.
 */
package com.lorsalix.uslink.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.stubs.host.ApiHost;
import com.lorsalix.uslink.stubs.host.HostServer;
import com.lorsalix.uslink.view.profile.UserDetailAct;
import com.lorsalix.uslink.widget.other.UISwitchCheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the privacy switches load from the server and each toggle is stored and sent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPrivacyTest {

    private static final String PHONE = "13800000002";

    @Before
    public void setUp() {
        AppTestSupport.startHosts();
    }

    /**
     * Uses getChildAt, so position counts laid-out rows from the top of the list.
     */
    private static UISwitchCheckBox box(SettingsPrivacyAct act, int position) {
        ListView list = act.findViewById(R.id.listView);
        return list.getChildAt(position).findViewById(R.id.checkbox);
    }

    @Test
    public void switchesLoadFromServerAndATapIsStoredAndSent() throws Exception {
        AppTestSupport.signIn(PHONE, "Bo");
        // Row 0 is expected to start unchecked and row 1 checked, matching these two flags in
        // order.
        HostServer.api().setPrivacy(PHONE, false, true);
        DataUtils.putTempValue(UserDetailAct.EXTRA_UI_TYPE, UserDetailAct.UiType.SELF);
        UserDetailAct own = Robolectric.buildActivity(UserDetailAct.class,
                new Intent(MainApp.getInstance(), UserDetailAct.class)).setup().get();
        own.findViewById(R.id.rIconII).performClick();
        SettingsAct settings = AppTestSupport.next(own);
        settings.findViewById(R.id.settingsPrivacy).performClick();
        SettingsPrivacyAct privacy = AppTestSupport.next(settings);

        ListView list = privacy.findViewById(R.id.listView);
        // The switches fill from an asynchronous reply, so the test waits until both rows exist
        // and row 1 shows the server's true value.
        assertTrue(AppTestSupport.idleUntil(() -> list.getChildCount() == 2 && box(privacy, 1).isChecked()));
        assertEquals("通过他人找到我", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertFalse(box(privacy, 0).isChecked());

        // Tapping row 0 turns its switch on. The server's record is polled until the flag arrives,
        // and the other flag must stay true.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ApiHost.User user = HostServer.api().user(PHONE);
        assertTrue(AppTestSupport.idleUntil(() -> user.showResource));
        assertTrue(user.showContactResource);
        assertTrue(box(privacy, 0).isChecked());
        // The same change must also reach the local store under this key and the in-memory account
        // info.
        assertTrue(SettingsStore.getInstance().getBoolean("RECEIVE_PRIVACY_SHOW_RESOURCE", false));
        assertTrue(MainApp.getInstance().accountInfo.visibility.showResource);
        SettingsRulesTest.settle();
    }

    @Test
    public void rowsLaidOutWhileClosingAreStillRows() {
        AppTestSupport.signIn(PHONE, "Bo");
        // Sign-in comes first because the screen is built directly here, without going through the
        // own page. The test then finishes it, forces a relayout and expects both rows to remain.
        SettingsPrivacyAct privacy = Robolectric.buildActivity(SettingsPrivacyAct.class).setup().get();
        ListView list = privacy.findViewById(R.id.listView);
        privacy.finish();
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        AppTestSupport.idleUntil(() -> !list.isLayoutRequested());
        assertEquals(2, list.getChildCount());
    }
}
