/*
 * Robolectric tests of the relation chains screen (ResDetailAct), which lists the paths from the
 * signed-in user through people's books to a chosen person. setUp builds the graph on the stub
 * host: 李娜's book holds 王五 and 路人, and the books of 张总 and 路人 each hold 王五. Each test adds ME's
 * own book entries and opens the screen either from a main-screen search or directly through
 * chains with a UserInfo extra. Taps on people in a chain are checked through dialog items,
 * started intents and toasts.
 */
package com.lorsalix.uslink.view.res;

import static com.lorsalix.uslink.AppTestSupport.idleUntil;
import static com.lorsalix.uslink.AppTestSupport.next;
import static com.lorsalix.uslink.view.res.UserPageTest.LINA;
import static com.lorsalix.uslink.view.res.UserPageTest.ME;
import static com.lorsalix.uslink.view.res.UserPageTest.tapDialogItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.stubs.host.HostServer;
import com.lorsalix.uslink.view.MainAct;
import com.lorsalix.uslink.view.profile.AccSignInAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 8 of issue 9: the relation chains from oneself to a person found by a search. */
@RunWith(RobolectricTestRunner.class)
public class RelationChainTest {

    static final String WANG = "15000000001";
    static final String ZHANG = "13800138001";
    static final String STRANGER = "15000000002";

    @Before
    public void setUp() {
        AppTestSupport.startHosts();
        HostServer.api().addUser(LINA, "李娜", null);
        HostServer.api().addUser(ZHANG, "张总", null);
        HostServer.api().addUser(STRANGER, "路人", null);
        HostServer.api().addUser(WANG, "王五", null);
        // 王五's resource carries the street 星湖街, which the first test finds again in the userInfo
        // extra the search hands to the screen.
        HostServer.api().addResource(WANG, 101, 320506, "星湖街", "小程序开发");
        HostServer.api().addToBook(LINA, WANG, STRANGER);
        HostServer.api().addToBook(ZHANG, WANG);
        HostServer.api().addToBook(STRANGER, WANG);
    }

    /** The chains screen as a search result opens it for this person. */
    private static ResDetailAct chains(DataUtils.UserInfo person) {
        // Opens the screen directly with the person as its "userInfo" extra, without going through
        // a search.
        return Robolectric.buildActivity(ResDetailAct.class, new Intent(RuntimeEnvironment.getApplication(), ResDetailAct.class)
                .putExtra("userInfo", person)).setup().get();
    }

    /**
     * Reads a chain's people in order as "name>" pieces, for example "李娜>路人>王五>".
     */
    private static String names(LinearLayout chain) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < chain.getChildCount(); i++)
            names.append(((TextView) chain.getChildAt(i).findViewById(R.id.name)).getText()).append('>');
        return names.toString();
    }

    private static LinearLayout chain(ResDetailAct act, int row) {
        // Each chain row keeps its people in R.id.content, with one child per person.
        return ((ListView) act.findViewById(R.id.listView)).getChildAt(row).findViewById(R.id.content);
    }

    @Test
    public void chainsToASearchedPerson() throws Exception {
        AppTestSupport.signIn(ME, "小明");
        HostServer.api().addToBook(ME, LINA, ZHANG);
        MainAct main = AppTestSupport.openMain();
        EditText search = main.findViewById(R.id.tbar_txt);
        search.requestFocus();
        search.setText("王五");
        assertTrue(idleUntil(() -> main.findViewById(R.id.searchResultList) != null
                && ((ListView) main.findViewById(R.id.searchResultList)).getChildCount() == 1));
        ListView results = main.findViewById(R.id.searchResultList);
        results.performItemClick(results.getChildAt(0), 0, 0);
        ResDetailAct act = next(main);
        // The search result passes the person's resources along, so the screen gets the street
        // without asking the host.
        assertEquals("星湖街", ((DataUtils.UserInfo) act.getIntent().getSerializableExtra("userInfo")).resources.get(0).addrDetail);

        assertEquals("王五", ((TextView) act.findViewById(R.id.name)).getText().toString());
        TextView count = act.findViewById(R.id.linkDesc);
        // ME knows 李娜 and 张总, which yields three chains: 李娜>王五, 张总>王五 and 李娜>路人>王五, listed in that
        // order.
        assertTrue(idleUntil(() -> "3 条人脉链接".equals(count.getText().toString())));
        ListView list = act.findViewById(R.id.listView);
        assertTrue(idleUntil(() -> list.getChildCount() == 3));
        assertEquals("李娜>王五>", names(chain(act, 0)));
        assertEquals("张总>王五>", names(chain(act, 1)));
        assertEquals("李娜>路人>王五>", names(chain(act, 2)));

        // The first person of a chain is in ME's book. For 李娜 the dialog lists her name and
        // number, and picking that number then offers message or call.
        chain(act, 0).getChildAt(0).findViewById(R.id.headerName).performClick();
        tapDialogItem("李娜\t\t电话:\t\t\t\t" + LINA);
        tapDialogItem(act.getString(R.string.router_send_msg));
        assertEquals("smsto:" + LINA, shadowOf(act).getNextStartedActivity().getDataString());
        chain(act, 1).getChildAt(0).findViewById(R.id.headerName).performClick();
        tapDialogItem(act.getString(R.string.router_phone_call));
        assertEquals("tel:" + ZHANG, shadowOf(act).getNextStartedActivity().getDataString());
        // The second person of a chain only shows a toast that asks to go through the person
        // before.
        chain(act, 0).getChildAt(1).findViewById(R.id.headerName).performClick();
        assertTrue(idleUntil(() -> "需要通过上级联系人".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
    }

    @Test
    public void signedOutHiddenNumberAndNoChain() {
        DataUtils.UserInfo wang = new DataUtils.UserInfo();
        // Both ids are set to 王五's host id. While signed out, the screen shows its empty view,
        // hides the list, and its action button opens the sign-in screen.
        wang.userId = wang.localUserId = HostServer.api().user(WANG).id;
        wang.nickname = "王五";
        ResDetailAct signedOut = chains(wang);
        assertEquals(View.VISIBLE, signedOut.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.INVISIBLE, signedOut.findViewById(R.id.listView).getVisibility());
        signedOut.findViewById(R.id.action).performClick();
        assertEquals(AccSignInAct.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        AppTestSupport.signIn(ME, "小明");
        // With only 李娜 in ME's book, two chains remain. 路人 in the second chain cannot be reached,
        // and a toast says the number is not visible.
        HostServer.api().addToBook(ME, LINA);
        ResDetailAct act = chains(wang);
        ListView list = act.findViewById(R.id.listView);
        assertTrue(idleUntil(() -> list.getChildCount() == 2));
        assertEquals("李娜>路人>王五>", names(chain(act, 1)));
        chain(act, 1).getChildAt(1).findViewById(R.id.headerName).performClick();
        assertTrue(idleUntil(() -> "联系人电话不可见!".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));

        // A number of one's book that belongs to no user has no chain.
        DataUtils.UserInfo number = new DataUtils.UserInfo();
        // A user id of -1 marks a number that belongs to no user: the screen names it 陌生联系人, shows
        // the no-relation tip and hides the action button.
        number.userId = number.localUserId = -1;
        number.phone = "13700137006";
        ResDetailAct none = chains(number);
        TextView tip = none.findViewById(R.id.tip);
        assertTrue(idleUntil(() -> "与当前联系人没有任何人脉关系".equals(tip.getText().toString())));
        assertEquals(View.GONE, none.findViewById(R.id.action).getVisibility());
        assertEquals("陌生联系人", ((TextView) none.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void replyWhileLeavingLaysOutTheList() {
        AppTestSupport.signIn(ME, "小明");
        HostServer.api().addToBook(ME, LINA);
        DataUtils.UserInfo wang = new DataUtils.UserInfo();
        wang.userId = wang.localUserId = HostServer.api().user(WANG).id;
        ResDetailAct act;
        // The screen is created and finished while the host object's monitor is held. The list
        // must still fill with two rows afterwards, from a reply that arrives after finish().
        synchronized (HostServer.api()) {
            act = chains(wang);
            act.finish();
        }
        ListView list = act.findViewById(R.id.listView);
        assertTrue(idleUntil(() -> list.getChildCount() == 2));
    }
}
