/*
 * Robolectric tests for the signed-in user's own detail page, run against stub hosts that are
 * restarted before each test. Each test signs in, then seeds the stub server, and only then opens
 * the page, because the page loads its lists once it is created. The tests cover the resource and
 * extended-resource tabs, the empty and network-fault tips, card sharing and the permission
 * prompt. The static helpers are package-visible so that other tests in this package can reuse
 * them to open the page, read row texts and tap dialog entries.
 */
package com.lorsalix.uslink.view.res;

import static com.lorsalix.uslink.AppTestSupport.find;
import static com.lorsalix.uslink.AppTestSupport.idleUntil;
import static com.lorsalix.uslink.AppTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.stubs.host.HostServer;
import com.lorsalix.uslink.view.MainAct;
import com.lorsalix.uslink.view.profile.ProfileEditAct;
import com.lorsalix.uslink.view.profile.UserDetailAct;
import com.lorsalix.uslink.view.settings.SettingsAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 4 of issue 9: one's own page and sharing one's card; helpers for the other tests here. */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest {

    /**
     * Phone number every test signs in with; the page, the share link and the seeded resources all
     * hang on this account.
     */
    static final String ME = "13912345678";
    /** 李娜 in the phone's contacts: 13800138003 and 18600186004. */
    static final String LINA = "13800138003";

    @Before
    public void setUp() {
        // Starts the stub hosts afresh so each test begins with a server that answers; the
        // network-fault test stops it again after signing in.
        AppTestSupport.startHosts();
    }

    /** One's own page as MainAct's account header opens it. */
    static UserDetailAct ownPage() {
        // The SELF type goes into the temporary store before the activity is built, because
        // setup() creates and resumes the activity at once.
        DataUtils.putTempValue(UserDetailAct.EXTRA_UI_TYPE, UserDetailAct.UiType.SELF);
        return Robolectric.buildActivity(UserDetailAct.class,
                new Intent(RuntimeEnvironment.getApplication(), UserDetailAct.class)).setup().get();
    }

    /** The texts of the shown rows of a list. */
    static String rows(ListView list, int id) {
        // Reads only the laid-out children, not every adapter item, and ends each text with ';'.
        // One row reading X gives "X;" and an empty list gives "".
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append(';');
        return texts.toString();
    }

    /** Taps the entry showing text in the latest iOS-style dialog. */
    static void tapDialogItem(String text) {
        // Picks the first ListView in the latest dialog's view tree that holds an item equal to
        // text, then clicks every position whose item equals it. If no list holds the text,
        // findList returns null and the loop fails with a NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView(), text);
        for (int i = 0; i < list.getCount(); i++)
            if (text.equals(list.getItemAtPosition(i)))
                list.performItemClick(null, i, i);
    }

    /**
     * Depth-first search in child order. A ListView matches when any adapter item equals text; if
     * it doesn't match, its children are still searched because a ListView is also a ViewGroup.
     * Returns null when nothing in the tree matches.
     */
    private static ListView findList(View view, String text) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++)
                if (text.equals(list.getItemAtPosition(i)))
                    return list;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void ownPageListsResourcesAndOpensEditors() throws Exception {
        AppTestSupport.signIn(ME, "小明");
        // The own page's list shows this resource, and the extended tab shows the contact's
        // resource through the address-book link added below.
        HostServer.api().addResource(ME, 101, 110105, "望京", "承接安卓开发");
        HostServer.api().addUser(LINA, "李娜", null);
        HostServer.api().addResource(LINA, 201, 3101, "", "理财咨询");
        HostServer.api().addToBook(ME, LINA);
        MainAct main = AppTestSupport.openMain();
        // Waits for the account header to show the phone number, then clicks the text's parent,
        // which is the view that opens the page.
        assertTrue(idleUntil(() -> find(main.getWindow().getDecorView(), ME) != null));
        ((View) find(main.getWindow().getDecorView(), ME).getParent()).performClick();
        UserDetailAct page = next(main);

        ListView self = page.findViewById(R.id.lv_self);
        // The list fills from an asynchronous reply, so the test idles until exactly one row is
        // laid out before it reads any text.
        assertTrue(idleUntil(() -> self.getChildCount() == 1));
        assertEquals("个人中心", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("软件开发;", rows(self, R.id.major));
        assertEquals("朝阳区;", rows(self, R.id.location));
        assertEquals("承接安卓开发;", rows(self, R.id.desc));

        // The grid tab swaps in the extended list of contacts' resources and hides the own list;
        // the list tab swaps them back.
        page.findViewById(R.id.grid_tab).performClick();
        ListView extend = page.findViewById(R.id.lv_extend);
        assertTrue(idleUntil(() -> extend.getChildCount() == 1));
        assertEquals(View.GONE, page.findViewById(R.id.lay_self).getVisibility());
        assertEquals("李娜;", rows(extend, R.id.name));
        assertEquals("银行1类资源;", rows(extend, R.id.text_res));
        page.findViewById(R.id.list_tab).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.lay_self).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.lay_extend).getVisibility());

        // Tapping a row starts the editor with that resource under "res". The add button starts
        // the same editor with no "res", so the editor gets no resource to edit.
        self.performItemClick(self.getChildAt(0), 0, 0);
        Intent edit = shadowOf(page).getNextStartedActivity();
        assertEquals(ResEditAct.class.getName(), edit.getComponent().getClassName());
        assertEquals("承接安卓开发", ((com.lorsalix.uslink.data.api.ApiClient.ResourceRecord) edit.getSerializableExtra("res")).description);
        page.findViewById(R.id.add).performClick();
        edit = shadowOf(page).getNextStartedActivity();
        assertEquals(ResEditAct.class.getName(), edit.getComponent().getClassName());
        assertNull(edit.getSerializableExtra("res"));
        // The header text opens the profile editor and the second right icon opens settings.
        page.findViewById(R.id.textHeader).performClick();
        assertEquals(ProfileEditAct.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.rIconII).performClick();
        assertEquals(SettingsAct.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownPageWithoutResourcesSaysSo() {
        AppTestSupport.signIn(ME, "小明");
        UserDetailAct page = ownPage();
        TextView tips = page.findViewById(R.id.empty_self_tips);
        // With no resources seeded, the own tab and then the extended tab each show their empty
        // message.
        assertTrue(idleUntil(() -> "没有资源!".equals(tips.getText().toString())));
        page.findViewById(R.id.grid_tab).performClick();
        TextView extendTips = page.findViewById(R.id.empty_extend_tips);
        assertTrue(idleUntil(() -> "没有扩展资源!".equals(extendTips.getText().toString())));
    }

    @Test
    public void unreachableServerShowsNetworkFault() {
        AppTestSupport.signIn(ME, "小明");
        // Stops the server after sign-in, so the page's loads fail once it opens.
        HostServer.stop();
        UserDetailAct page = ownPage();
        TextView tips = page.findViewById(R.id.empty_self_tips);
        assertTrue(idleUntil(() -> "网络故障！".equals(tips.getText().toString())));
        page.findViewById(R.id.grid_tab).performClick();
        // Checked without waiting: the extended tip already holds the fault text when its tab is
        // shown.
        assertEquals("网络故障！", ((TextView) page.findViewById(R.id.empty_extend_tips)).getText().toString());
    }

    @Test
    public void shareOwnCardCarriesUserId() {
        AppTestSupport.signIn(ME, "小明");
        int id = HostServer.api().user(ME).id;
        HostServer.api().addResource(ME, 101, 110105, "望京", "承接安卓开发");
        UserDetailAct page = ownPage();
        ListView self = page.findViewById(R.id.lv_self);
        assertTrue(idleUntil(() -> self.getChildCount() == 1));
        page.findViewById(R.id.rIconI).performClick();
        assertTrue(idleUntil(() -> "分享成功!".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        String shared = ShadowLog.getLogsForTag("ShareAction").get(0).msg;
        // The trailing comma stops a longer id that starts with the same digits from matching,
        // e.g. an id of 7 against "?userId=71,".
        assertTrue(shared, shared.contains("?userId=" + id + ","));
        // The title counts the seeded resources, one here, and the description carries the
        // resource's major text.
        assertTrue(shared, shared.contains("title=我有1个资源分享给大家, description=软件开发"));
    }

    @Test
    public void twoDeniedSharePermissionsGiveOnePrompt() {
        AppTestSupport.signIn(ME, "小明");
        UserDetailAct page = ownPage();
        // Both permissions are denied in one result, and the test expects a single dialog for
        // them, not one per permission.
        page.onRequestPermissionsResult(UserDetailAct.PERMISSION_REQUEST,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
    }

    @Test
    public void replyWhileLeavingLaysOutTheList() {
        AppTestSupport.signIn(ME, "小明");
        HostServer.api().addResource(ME, 101, 110105, "望京", "承接安卓开发");
        UserDetailAct page;
        // Creates and then finishes the page while holding the stub API object's monitor; the test
        // then checks that the reply still lays out the one row on a finishing page.
        synchronized (HostServer.api()) {
            page = ownPage();
            page.finish();
        }
        ListView self = page.findViewById(R.id.lv_self);
        assertTrue(idleUntil(() -> self.getChildCount() == 1));
    }
}
