/*
 * Robolectric tests of a contact's page (UserDetailAct): its numbers, the dial and SMS intents it
 * starts, its own and extended resource lists, the card it shares as text, and the call records
 * screen it opens. setUp fills the stub host with four users who have one resource each, puts
 * three of them into 李娜's book and writes one incoming call with her first number into the call
 * log. Each test then opens the page either through the main screen's lists or directly through
 * contactPage. Intents the page starts are read back from Robolectric's shadows instead of being
 * launched. Rows are awaited with idleUntil because the lists fill asynchronously.
 */
package com.lorsalix.uslink.view.res;

import static com.lorsalix.uslink.AppTestSupport.find;
import static com.lorsalix.uslink.AppTestSupport.idleUntil;
import static com.lorsalix.uslink.AppTestSupport.next;
import static com.lorsalix.uslink.view.res.UserPageTest.LINA;
import static com.lorsalix.uslink.view.res.UserPageTest.ME;
import static com.lorsalix.uslink.view.res.UserPageTest.rows;
import static com.lorsalix.uslink.view.res.UserPageTest.tapDialogItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.entity.SearchOptions;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.stubs.host.HostServer;
import com.lorsalix.uslink.view.CallRecordDetailAct;
import com.lorsalix.uslink.view.MainAct;
import com.lorsalix.uslink.view.fragment.ContactFragment;
import com.lorsalix.uslink.view.fragment.HistoryFragment;
import com.lorsalix.uslink.view.profile.UserDetailAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2, 3, 4 (a contact's card) and 5 of issue 9: a contact's page, its extended list and call records. */
@RunWith(RobolectricTestRunner.class)
public class ContactPageTest {

    /**
     * A second number of the contact 李娜: the page lists it after LINA, and its user's resource
     * 驾校报名 joins her own list.
     */
    static final String LINA2 = "18600186004";
    static final String WANG = "15000000001";
    static final String ZHANG = "13800138001";

    @Before
    public void setUp() {
        AppTestSupport.startHosts();
        AppTestSupport.signIn(ME, "小明");
        HostServer.api().addUser(LINA, "李娜", null);
        HostServer.api().addResource(LINA, 201, 3101, "", "理财咨询");
        HostServer.api().addUser(LINA2, "娜娜", null);
        HostServer.api().addResource(LINA2, 302, 440106, "", "驾校报名");
        HostServer.api().addUser(WANG, "王五", null);
        HostServer.api().addResource(WANG, 101, 320506, "", "小程序开发");
        HostServer.api().addUser(ZHANG, "张总", null);
        HostServer.api().addResource(ZHANG, 401, 5101, "", "挂号");
        // The owner is passed first, so LINA2, WANG and ZHANG go into LINA's book; WANG and ZHANG
        // are the two rows the extended list shows.
        HostServer.api().addToBook(LINA, LINA2, WANG, ZHANG);
        // The latest call with 李娜 is on her first number.
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, LINA);
        // Dated one minute ago so it is the newest call; this call puts the "(最近)" mark on LINA
        // and gives the call log its "呼入20秒" row.
        call.put(CallLog.Calls.DATE, System.currentTimeMillis() - 60_000);
        call.put(CallLog.Calls.DURATION, 20);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** A contact's page as the contacts list's detail button opens it. */
    static UserDetailAct contactPage(String name) {
        // Built before entryMap is searched by name; the loop has no break, so the last matching
        // entry wins, and a name that matches nothing leaves entry null.
        MainApp.getInstance().buildPhoneIndex();
        SearchOptions entry = null;
        for (SearchOptions e : MainApp.getInstance().entryMap.values())
            if (name.equals(e.name))
                entry = e;
        // A bare Activity is the launcher: openUserDetail only starts an intent from it, which is
        // taken back from its shadow and used to build and set up the real page.
        Activity list = Robolectric.buildActivity(Activity.class).get();
        DataUtils.openUserDetail(list, UserDetailAct.UiType.CONTACT, entry, null, null);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(UserDetailAct.class, intent).setup().get();
    }

    /**
     * Returns the view of the first fragment of the given type that the main screen's fragment
     * manager holds, and fails the test if there is none.
     */
    private static View fragmentView(MainAct main, Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f.getView();
        throw new AssertionError(type + " not shown");
    }

    /** Scrolls the contacts list down, as a user does, until a row shows text. */
    private static TextView scrollTo(View contacts, String text) {
        // Relies on the fragment's layout, where the RecyclerView is the first child of its first
        // child. Each idle round either finds the text or scrolls 200 pixels further, so rows that
        // start off screen get bound.
        RecyclerView list = (RecyclerView) ((ViewGroup) ((ViewGroup) contacts).getChildAt(0)).getChildAt(0);
        assertTrue(idleUntil(() -> {
            if (find(contacts, text) != null)
                return true;
            list.scrollBy(0, 200);
            return false;
        }));
        return find(contacts, text);
    }

    /**
     * Climbs from a label to the nearest ancestor with a click listener, which is the row rather
     * than its text.
     */
    private static View clickable(View view) {
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        return view;
    }

    /**
     * Writes each number row as the number, then the "last" label's text only while that label is
     * visible, then ';'. With setUp's call this gives LINA + "(最近);" + LINA2 + ";".
     */
    private static String tel(UserDetailAct page) {
        LinearLayout tels = page.findViewById(R.id.lay_tel);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < tels.getChildCount(); i++) {
            TextView last = tels.getChildAt(i).findViewById(R.id.last);
            texts.append(((TextView) tels.getChildAt(i).findViewById(R.id.phone)).getText())
                    .append(last.getVisibility() == View.VISIBLE ? last.getText() : "").append(';');
        }
        return texts.toString();
    }

    @Test
    public void contactPageFromContactsAndFromCallLog() throws Exception {
        MainAct main = AppTestSupport.openMain();
        View contacts = fragmentView(main, ContactFragment.class);
        View base = clickable(scrollTo(contacts, "李娜"));
        // The row is clicked first, and the detail button is then looked up in the row's parent
        // layout.
        base.performClick();
        ((View) base.getParent()).findViewById(R.id.cAction_detail_L).performClick();
        UserDetailAct page = next(main);

        assertEquals("联系人详情", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("李娜", ((TextView) page.findViewById(R.id.name)).getText().toString());
        assertEquals(LINA + "(最近);" + LINA2 + ";", tel(page));
        LinearLayout tels = page.findViewById(R.id.lay_tel);
        // The second number row dials LINA2 with ACTION_DIAL, while the SMS icon on the first row
        // opens smsto for LINA.
        tels.getChildAt(1).performClick();
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + LINA2, dial.getDataString());
        tels.getChildAt(0).findViewById(R.id.img_sms).performClick();
        assertEquals("smsto:" + LINA, shadowOf(page).getNextStartedActivity().getDataString());

        ListView self = page.findViewById(R.id.lv_self);
        // The own list holds the resources of both numbers; the grid tab then swaps the page to
        // the extended list.
        assertTrue(idleUntil(() -> self.getChildCount() == 2));
        assertEquals("理财咨询;驾校报名;", rows(self, R.id.desc));
        page.findViewById(R.id.grid_tab).performClick();
        ListView extend = page.findViewById(R.id.lv_extend);
        assertTrue(idleUntil(() -> extend.getChildCount() == 2));
        assertEquals("王五;张伟;", rows(extend, R.id.name));

        // From the call log: the number's row leads to the contact who has it.
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        View history = fragmentView(main, HistoryFragment.class);
        assertTrue(idleUntil(() -> find(history, "呼入20秒") != null));
        ((View) find(history, "呼入20秒").getParent().getParent()).findViewById(R.id.lay_detail).performClick();
        UserDetailAct fromLog = next(main);
        assertEquals("李娜", ((TextView) fromLog.findViewById(R.id.name)).getText().toString());
        assertEquals(LINA + "(最近);" + LINA2 + ";", tel(fromLog));
    }

    @Test
    public void extendedPersonIsReachedThroughTheContact() {
        UserDetailAct page = contactPage("李娜");
        page.findViewById(R.id.grid_tab).performClick();
        ListView extend = page.findViewById(R.id.lv_extend);
        assertTrue(idleUntil(() -> extend.getChildCount() == 2));
        // Row 0 first asks for confirmation to go through 李娜. Once confirmed, the chosen channel
        // targets LINA, and the SMS body carries 李娜's name, the extended person's number with
        // digits four to seven masked (15000000001 becomes 150****0001) and the resource category.
        extend.getChildAt(0).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("你需要通过\"李娜\"联系此人,是否联系\"李娜\"?", ((TextView) ask.findViewById(R.id.tag)).getText().toString());
        ask.findViewById(R.id.confirm).performClick();
        tapDialogItem("短信");
        Intent sms = shadowOf(page).getNextStartedActivity();
        assertEquals("smsto:" + LINA, sms.getDataString());
        assertEquals("李娜, 手机号为150****0001的朋友拥有软件开发类资源，我想通过你联系一下他", sms.getStringExtra("sms_body"));

        // Each tap opens the confirmation again, so it has to be confirmed before the call item
        // can be chosen.
        extend.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        tapDialogItem("电话");
        assertEquals("tel:" + LINA, shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void extendedPersonInOnesContactsOrOnOnesOwnPageIsReachedDirectly() {
        UserDetailAct page = contactPage("李娜");
        page.findViewById(R.id.grid_tab).performClick();
        ListView extend = page.findViewById(R.id.lv_extend);
        assertTrue(idleUntil(() -> extend.getChildCount() == 2));
        // Row 1 opens the channel choice directly, with no confirmation dialog, and dials ZHANG's
        // own number.
        extend.getChildAt(1).performClick();
        tapDialogItem("电话");
        assertEquals("tel:" + ZHANG, shadowOf(page).getNextStartedActivity().getDataString());

        // Once ME's book holds LINA and WANG, the own page's extended list shows both, and WANG is
        // messaged on his own number.
        HostServer.api().addToBook(ME, LINA, WANG);
        UserDetailAct own = UserPageTest.ownPage();
        own.findViewById(R.id.grid_tab).performClick();
        ListView ownExtend = own.findViewById(R.id.lv_extend);
        assertTrue(idleUntil(() -> ownExtend.getChildCount() == 2));
        assertEquals("李娜;王五;", rows(ownExtend, R.id.name));
        ownExtend.getChildAt(1).performClick();
        tapDialogItem("短信");
        assertEquals("smsto:" + WANG, shadowOf(own).getNextStartedActivity().getDataString());
    }

    @Test
    public void contactCardGoesOutAsText() {
        UserDetailAct page = contactPage("李娜");
        // The card goes out through a chooser titled "发送名片". The wrapped send intent's text has a
        // name line and then one [电话] line per number, in the page's order.
        page.findViewById(R.id.v_sharevvisitingcard).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("发送名片", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[姓名]李娜\n[电话]" + LINA + "\n[电话]" + LINA2, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void callRecordsWithTheContact() throws Exception {
        UserDetailAct page = contactPage("李娜");
        assertEquals("通话记录", ((TextView) page.findViewById(R.id.tv_callrecord)).getText().toString());
        page.findViewById(R.id.v_callrecord).performClick();
        CallRecordDetailAct records = next(page);
        ListView list = records.findViewById(R.id.lv);
        // Three rows cover both numbers; tapping the third one starts an intent for tel:LINA2.
        assertTrue(idleUntil(() -> list.getChildCount() == 3));
        assertEquals(LINA + ";" + LINA + ";" + LINA2 + ";", rows(list, R.id.text_tel));
        assertEquals("呼入20秒;呼出18秒;未接通;", rows(list, R.id.text_time));
        list.getChildAt(2).performClick();
        assertEquals("tel:" + LINA2, shadowOf(records).getNextStartedActivity().getDataString());
    }

    @Test
    public void callRecordsStayWhenTheScreenIsRecreated() throws Exception {
        UserDetailAct page = contactPage("李娜");
        page.findViewById(R.id.v_callrecord).performClick();
        // recreate() builds a new instance after setup, and that instance has to load the three
        // rows again.
        CallRecordDetailAct records = Robolectric.buildActivity(CallRecordDetailAct.class,
                shadowOf(page).getNextStartedActivity()).setup().recreate().get();
        ListView list = records.findViewById(R.id.lv);
        assertTrue(idleUntil(() -> list.getChildCount() == 3));
    }

    @Test
    public void noCallsShowsTheEmptyView() throws Exception {
        // 陈Kevin has no call in the log, so the records screen shows its empty view and hides the
        // list.
        UserDetailAct page = contactPage("陈Kevin");
        page.findViewById(R.id.v_callrecord).performClick();
        CallRecordDetailAct records = next(page);
        assertEquals(View.VISIBLE, records.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, records.findViewById(R.id.lv).getVisibility());
    }

    @Test
    public void extendedPersonWithoutNicknameGetsALetterHeader() {
        // A user with an empty nickname, added to LINA's book, becomes the third extended row,
        // with a blank name and "友" as its header letter.
        HostServer.api().addUser("15000000003", "", null);
        HostServer.api().addToBook(LINA, "15000000003");
        UserDetailAct page = contactPage("李娜");
        page.findViewById(R.id.grid_tab).performClick();
        ListView extend = page.findViewById(R.id.lv_extend);
        assertTrue(idleUntil(() -> extend.getChildCount() == 3));
        assertEquals("王五;张伟;;", rows(extend, R.id.name));
        assertEquals("友", ((TextView) extend.getChildAt(2).findViewById(R.id.textHeader)).getText().toString());
    }
}
