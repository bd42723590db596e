/*
 * Robolectric tests drive the main screen through its call log tab, contacts tab, account header
 * and search layer. Before each test startHosts brings up test hosts, and HostServer.api() is then
 * seeded with users, resources, address books and SMS codes. openMain opens MainAct, and settle
 * then steps the main looper in 20 ms slices until a condition holds or a real-time limit passes.
 * Tests find views by their visible text with AppTestSupport.find and climb to the list row with
 * row. They click, then check started intents, DataUtils.tempValues hand-offs, SettingsStore
 * entries, toasts and what the test server recorded.
 */
package com.lorsalix.uslink.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.provider.CallLog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.entity.CallRecord;
import com.lorsalix.uslink.entity.SearchOptions;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.stubs.host.ApiHost;
import com.lorsalix.uslink.stubs.host.HostServer;
import com.lorsalix.uslink.view.profile.AccSignInAct;
import com.lorsalix.uslink.view.profile.UserDetailAct;
import com.lorsalix.uslink.view.res.ResDetailAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import me.yokeyword.indexablerv.IndexableLayout;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {

    @Before
    public void setUp() {
        // This runs before every test, so the hosts are up before any screen opens and sends
        // requests.
        AppTestSupport.startHosts();
    }

    /** The main screen as WelcomeAct opens it, once its first layout and replies have come. */
    static MainAct openMain() throws Exception {
        MainAct main = AppTestSupport.openMain();
        // The condition never holds, so this always waits the full 300 ms, letting the first
        // layout and server replies land before a test inspects the screen.
        settle(() -> false, 300);
        return main;
    }

    /** Runs the main looper, with its clock, until done holds or ms have passed. */
    static boolean settle(BooleanSupplier done, long ms) {
        // The deadline uses real time, while each pass moves the looper's clock by 20 ms. A quick
        // loop can therefore cover more simulated time than the ms given.
        long end = System.currentTimeMillis() + ms;
        AppTestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean() || System.currentTimeMillis() > end;
        });
        // done is read once more after the loop, so the result is false when time ran out; tests
        // assert on it directly.
        return done.getAsBoolean();
    }

    static boolean shows(View root, String text) {
        return AppTestSupport.find(root, text) != null;
    }

    /** The list row holding item. */
    static View row(View item) {
        // The loop stops only when the parent is an AdapterView or a RecyclerView, so item must
        // lie inside such a list.
        while (!(item.getParent() instanceof AdapterView || item.getParent() instanceof RecyclerView))
            item = (View) item.getParent();
        return item;
    }

    /** The phone's calls, newest first, named, missed in red; a tap dials; the detail area opens the person's page. */
    @Test
    public void callLogTab() throws Exception {
        MainAct main = openMain();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        View list = main.callRecordFragment.getView();
        // Rows fill in asynchronously, so the test waits for one known row before reading it.
        settle(() -> shows(list, "呼入2分5秒"), 2000);

        View first = row(AppTestSupport.find(list, "呼入2分5秒"));
        assertEquals("张伟", ((TextView) first.findViewById(R.id.text_name)).getText().toString());
        // The date column shows today or yesterday plus hh:mm, so the call log data must hold
        // recent calls.
        assertTrue(((TextView) first.findViewById(R.id.text_date)).getText().toString().matches("(今天|昨天) \\d\\d:\\d\\d"));
        TextView missed = (TextView) row(AppTestSupport.find(list, "王芳")).findViewById(R.id.text_name);
        // A missed call's name is drawn in Color.RED.
        assertEquals(Color.RED, missed.getCurrentTextColor());

        // A tap on the row itself uses ACTION_DIAL, which opens the dialer with the number and
        // places no call.
        first.performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800138001", dial.getDataString());

        // The detail area is a separate click target. It hands the UI type and contact over
        // through DataUtils.tempValues, not intent extras, so those are checked there.
        first.findViewById(R.id.lay_detail).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(UserDetailAct.class.getName(), detail.getComponent().getClassName());
        assertEquals(UserDetailAct.UiType.CALLRECORD, DataUtils.tempValues.get(UserDetailAct.EXTRA_UI_TYPE));
        assertEquals("13800138001", ((SearchOptions) DataUtils.tempValues.get(UserDetailAct.EXTRA_CONTACT)).phones.get(0));
    }

    /** The address book, each row asking the server; the panel: summaries, phone pick, call, SMS, contact page. */
    @Test
    public void contactsTab() throws Exception {
        ApiHost api = HostServer.api();
        // The server holds the signed-in account, two users with resources, and the first user's
        // book containing the second; desc2 below is built from that book link.
        AppTestSupport.signIn("13911112222", "我");
        api.addUser("13700137006", "陈爱丽", null);
        api.addResource("13700137006", 101, 4401, "天河", "做APP");
        api.addUser("15000000001", "小美", null);
        api.addResource("15000000001", 201, 3101, "", "理财");
        api.addToBook("13700137006", "15000000001");
        MainAct main = openMain();
        View list = main.contactsFragment.getView();
        settle(() -> shows(list, "Alice Chen"), 3000);
        View alice = row(AppTestSupport.find(list, "Alice Chen"));
        // summaryTip shows once the row's own server query has answered. The signed-in account's
        // book on the server then holds one of the contact's numbers, so the row's request sent
        // the device contact's numbers.
        assertTrue(settle(() -> alice.findViewById(R.id.summaryTip).getVisibility() == View.VISIBLE, 3000));
        assertTrue(api.user("13911112222").book.contains("13700137007"));

        alice.findViewById(R.id.baseL).performClick();
        TextView desc1 = alice.findViewById(R.id.desc1), desc2 = alice.findViewById(R.id.desc2);
        // Both summary lines appear only after their data arrives, hence the wait after opening
        // the panel.
        assertTrue(settle(() -> desc1.isShown() && desc2.isShown(), 3000));
        // desc1 counts the contact's own resource kinds; desc2 counts their book entries and those
        // entries' resource kinds, from the server data set above.
        assertEquals("软件开发等1类资源", desc1.getText().toString());
        assertEquals("1条人脉, 银行等1类资源", desc2.getText().toString());

        TextView top = alice.findViewById(R.id.topPhone);
        // topPhone starts on the first number. Picking another in the dialog switches it, and call
        // and SMS then use the picked number.
        assertEquals("13700137006", top.getText().toString());
        alice.findViewById(R.id.phoneL).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppTestSupport.find(dialog, "13700137007").performClick();
        assertEquals("13700137007", top.getText().toString());
        alice.findViewById(R.id.cAction_call_L).performClick();
        // Call sends a tel: URI and SMS an smsto: URI, both carrying the chosen number.
        assertEquals("tel:13700137007", shadowOf(main).getNextStartedActivity().getDataString());
        alice.findViewById(R.id.cAction_SMS_L).performClick();
        assertEquals("smsto:13700137007", shadowOf(main).getNextStartedActivity().getDataString());
        alice.findViewById(R.id.descL2).performClick();
        assertEquals(UserDetailAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // descL2 opens the person's page on the EXTENDS tab, again handed over through tempValues.
        assertEquals(UserDetailAct.DefaultTab.EXTENDS, DataUtils.tempValues.get(UserDetailAct.EXTRA_DEFAULT_TAB));
        assertEquals("Alice Chen", ((SearchOptions) DataUtils.tempValues.get(UserDetailAct.EXTRA_CONTACT)).name);
    }

    /** Signed out, the header offers sign-in; a new account then gets a fresh main screen showing it. */
    @Test
    public void accountHeaderSignIn() throws Exception {
        MainAct main = openMain();
        View list = main.contactsFragment.getView();
        // With no account stored, the header row shows the sign-in prompt.
        settle(() -> shows(list, "点击登录"), 3000);
        row(AppTestSupport.find(list, "点击登录")).performClick();
        // Sign-in starts for a result with request code 100. peek leaves the intent queued, so
        // AppTestSupport.next can still open it.
        assertEquals(100, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        AccSignInAct signIn = AppTestSupport.next(main);
        ((EditText) signIn.findViewById(R.id.inputPhone)).setText("13911112222");
        signIn.findViewById(R.id.authCode).performClick();
        // Asking for a code makes the server record an SMS code for the number; the test waits for
        // it, then types it in.
        settle(() -> HostServer.api().smsCode("13911112222") != null, 3000);
        ((EditText) signIn.findViewById(R.id.inputAuthCode)).setText(HostServer.api().smsCode("13911112222"));
        signIn.findViewById(R.id.login).performClick();
        settle(signIn::isFinishing, 3000);
        // After sign-in finishes, the screen it starts is a new MainAct, and the header is checked
        // there.
        MainAct fresh = AppTestSupport.next(signIn);
        View list2 = fresh.contactsFragment.getView();
        assertTrue(settle(() -> shows(list2, "13911112222"), 3000));
    }

    /** Signed in: name, picture and phone; a tap opens one's own page, and its return refreshes the header. */
    @Test
    public void accountHeaderSignedIn() throws Exception {
        AppTestSupport.signIn("13911112222", "小明");
        // A picture address is set before the screen opens, so the header image view is expected
        // VISIBLE.
        MainApp.getInstance().accountInfo.headerUrl = "me.jpg";
        MainAct main = openMain();
        View list = main.contactsFragment.getView();
        settle(() -> shows(list, "小明"), 3000);
        View header = row(AppTestSupport.find(list, "小明"));
        assertEquals("13911112222", ((TextView) header.findViewById(R.id.phone)).getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.header).getVisibility());

        header.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UserDetailAct.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(UserDetailAct.UiType.SELF, DataUtils.tempValues.get(UserDetailAct.EXTRA_UI_TYPE));
        // The server's nickname changes before the result arrives, so the new name can only come
        // from a fetch triggered by RESULT_OK. The same fetch also saves it as ACC_NICK_NAME.
        HostServer.api().addUser("13911112222", "小明明", null);
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertTrue(settle(() -> shows(list, "小明明"), 3000));
        assertEquals("小明明", SettingsStore.getInstance().getString("ACC_NICK_NAME", null));
    }

    /** A stored account whose token is gone asks to sign in again; signing in as it refreshes the header. */
    @Test
    public void accountHeaderTokenGone() throws Exception {
        AppTestSupport.signIn("13911112222", "小明");
        // The token is removed from the stored settings and from the in-memory account. The phone
        // stays, and the sign-in screen prefills it.
        SettingsStore.getInstance().setString("ACC_TOKEN", null);
        MainApp.getInstance().accountInfo.token = null;
        MainAct main = openMain();
        View list = main.contactsFragment.getView();
        settle(() -> shows(list, "验证信息失效，需重新登录!"), 3000);
        row(AppTestSupport.find(list, "验证信息失效，需重新登录!")).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(100, opened.requestCode);
        AccSignInAct signIn = AppTestSupport.next(main);
        assertEquals("13911112222", ((EditText) signIn.findViewById(R.id.inputPhone)).getText().toString());
        signIn.findViewById(R.id.authCode).performClick();
        settle(() -> HostServer.api().smsCode("13911112222") != null, 3000);
        ((EditText) signIn.findViewById(R.id.inputAuthCode)).setText(HostServer.api().smsCode("13911112222"));
        signIn.findViewById(R.id.login).performClick();
        settle(signIn::isFinishing, 3000);
        // Robolectric does not pass a finished activity's result back by itself, so the test
        // delivers the sign-in screen's result code against the original intent.
        shadowOf(main).receiveResult(opened.intent, shadowOf(signIn).getResultCode(), null);
        assertTrue(settle(() -> shows(list, "13911112222"), 3000));
        // After sign-in the expired-token prompt must be gone from the header.
        assertTrue(!shows(list, "验证信息失效，需重新登录!"));
    }

    /** Focusing the empty box shows the stored keywords, newest first; a tap fills the box; remove; clear. */
    @Test
    public void searchHistory() throws Exception {
        // The two keywords are stored a minute apart, and the later one must be listed first.
        DataUtils.addSearchHistory("律师", System.currentTimeMillis() - 60_000);
        DataUtils.addSearchHistory("软件", System.currentTimeMillis());
        MainAct main = openMain();
        EditText input = main.findViewById(R.id.tbar_txt);
        input.requestFocus();
        View search = main.findViewById(R.id.searchL);
        assertTrue(settle(() -> shows(search, "律师"), 3000));
        // Focusing the box shows the search layer and hides the pager as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.viewpager).getVisibility());
        View newest = row(AppTestSupport.find(search, "软件")), older = row(AppTestSupport.find(search, "律师"));
        assertTrue(newest.getTop() < older.getTop());
        // A keyword from today shows only a clock time.
        assertTrue(((TextView) newest.findViewById(R.id.time)).getText().toString().matches("\\d{1,2}:\\d\\d"));

        ((View) older.findViewById(R.id.name).getParent()).performClick();
        assertEquals("律师", input.getText().toString());
        assertTrue(settle(() -> shows(search, "正在搜索") || shows(search, "没有找到资源"), 3000));
        // Clearing the box brings the history back, and the tapped keyword now sits above the
        // other because it was stored again with a new time.
        main.findViewById(R.id.tbar_delete).performClick();
        assertTrue(settle(() -> shows(search, "软件"), 3000));
        assertTrue(row(AppTestSupport.find(search, "律师")).getTop() < row(AppTestSupport.find(search, "软件")).getTop());

        // Deleting one entry removes it from view and from storage; clear_history empties both and
        // shows the empty view.
        row(AppTestSupport.find(search, "软件")).findViewById(R.id.delete).performClick();
        assertTrue(settle(() -> !shows(search, "软件"), 3000));
        assertEquals(1, DataUtils.loadSearchHistory().size());
        main.findViewById(R.id.clear_history).performClick();
        assertTrue(settle(() -> main.findViewById(R.id.empty_view).isShown(), 3000));
        assertEquals(0, DataUtils.loadSearchHistory().size());
        // back closes the search layer, shows the pager again and hides itself with GONE.
        main.findViewById(R.id.back).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewpager).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.back).getVisibility());
    }

    /** Typing shows live results; submitting stores the keyword; a tap opens the relation chains; back leaves. */
    @Test
    public void searchResults() throws Exception {
        ApiHost api = HostServer.api();
        AppTestSupport.signIn("13911112222", "我");
        api.addUser("13700137006", "陈爱丽", null);
        api.addResource("13700137006", 101, 4401, "天河", "做APP");
        api.addUser("15000000001", "小美", null);
        api.addResource("15000000001", 101, 3101, "", "小程序");
        api.addResource("15000000001", 201, 3101, "", "理财");
        // Both users are in the signed-in account's book, so both match the keyword below.
        api.addToBook("13911112222", "13700137006", "15000000001");
        MainAct main = openMain();
        EditText input = main.findViewById(R.id.tbar_txt);
        input.requestFocus();
        // The short settle lets the focus change open the search layer before text is typed.
        settle(() -> false, 200);
        input.setText("软件");
        View search = main.findViewById(R.id.searchL);
        assertTrue(settle(() -> shows(search, "小美"), 3000));
        View alice = row(AppTestSupport.find(search, "Alice Chen")), mei = row(AppTestSupport.find(search, "小美"));
        assertEquals("13700137006", ((TextView) alice.findViewById(R.id.tel)).getText().toString());
        // One result shows the full number and the other a masked one, with the middle four digits
        // replaced by asterisks.
        assertEquals("150****0001", ((TextView) mei.findViewById(R.id.tel)).getText().toString());
        assertEquals("软件开发等1类资源", ((TextView) alice.findViewById(R.id.resTagDesc)).getText().toString());
        // Typing searches live but stores nothing in the history.
        assertEquals(0, DataUtils.loadSearchHistory().size());

        // The keyboard's search action and the forwardSearch button both store the keyword at the
        // end of the history, so the newer entry has the higher index.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("软件", DataUtils.loadSearchHistory().getJSONObject(0).getString("key"));
        input.setText("理财");
        main.findViewById(R.id.forwardSearch).performClick();
        assertEquals("理财", DataUtils.loadSearchHistory().getJSONObject(1).getString("key"));
        // The second keyword drops the first user from the results and keeps the second.
        assertTrue(settle(() -> !shows(search, "Alice Chen") && shows(search, "小美"), 3000));

        mei = row(AppTestSupport.find(search, "小美"));
        ListView results = (ListView) mei.getParent();
        results.performItemClick(mei, results.getPositionForView(mei), 0);
        Intent chains = shadowOf(main).getNextStartedActivity();
        assertEquals(ResDetailAct.class.getName(), chains.getComponent().getClassName());
        // The intent goes through a Parcel and back, so the userInfo extra is checked after real
        // serialization, as it would be when crossing to another activity.
        Parcel sent = Parcel.obtain();
        chains.writeToParcel(sent, 0);
        sent.setDataPosition(0);
        chains = Intent.CREATOR.createFromParcel(sent);
        assertEquals("15000000001", ((DataUtils.UserInfo) chains.getSerializableExtra("userInfo")).phone);

        // Back from search restores the pager, hides the search layer and empties the box.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewpager).getVisibility());
        assertEquals(View.INVISIBLE, search.getVisibility());
        assertEquals("", input.getText().toString());
    }

    /** Puts the device on the network of this type (none when negative) and tells the receivers. */
    static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; any other type becomes a connected network of
        // that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        // A sticky CONNECTIVITY_ACTION broadcast also reaches receivers that register later; the
        // 100 ms settle lets them run.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(() -> false, 100);
    }

    /** Offline, requests tell so and the header stays; back online (not from one network to another), the header is fetched again. */
    @Test
    public void networkChange() throws Exception {
        AppTestSupport.signIn("13911112222", "小明");
        setNetwork(ConnectivityManager.TYPE_WIFI);
        MainAct main = openMain();
        View list = main.contactsFragment.getView();
        assertTrue(settle(() -> shows(list, "小明"), 3000));
        // The name on the server changes while the screen still shows the old one, so a later
        // refresh shows up as the new name.
        HostServer.api().addUser("13911112222", "小明明", null);

        setNetwork(-1);
        // Going offline leaves the shown header in place.
        assertTrue(shows(list, "小明"));
        EditText input = main.findViewById(R.id.tbar_txt);
        input.requestFocus();
        input.setText("软件");
        settle(() -> false, 300);
        // A search typed while offline shows the no-network toast instead of sending a request.
        assertEquals("网络连接不可用!", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Coming back online after being offline fetches the header again.
        assertTrue(settle(() -> shows(list, "小明明"), 3000));
        HostServer.api().addUser("13911112222", "明", null);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Switching from wifi to mobile while still online must not refetch, so the newer name is
        // expected not to show within one second.
        assertFalse(settle(() -> shows(list, "明"), 1000));
    }

    /** Rows that come into view while the list settles ask the server only once it is still. */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void contactsSyncOnceStill() throws Exception {
        ApiHost api = HostServer.api();
        AppTestSupport.signIn("13911112222", "我");
        MainAct main = openMain();
        RecyclerView rv = ((IndexableLayout) main.contactsFragment.getView().findViewById(R.id.indexableL)).getRecyclerView();
        settle(() -> false, 500);
        // The scroll passes over rows quickly. The rows in view once the list stops send their
        // numbers, and a contact not in view then must not have been sent.
        rv.smoothScrollBy(0, 3000);
        assertTrue(settle(() -> api.user("13911112222").book.contains("13800138001"), 3000));
        assertFalse(api.user("13911112222").book.contains("13700137006"));
    }

    /** The tab fills again on resume; an unreadable call log leaves it empty. */
    @Test
    public void callLogRefillsOnResume() throws Exception {
        MainAct main = openMain();
        ListView list = main.callRecordFragment.getView().findViewById(R.id.lv);
        // The call log data yields 8 rows at start.
        assertEquals(8, list.getAdapter().getCount());
        ContentValues call = new ContentValues();
        // The number is written with dashes, yet the row must still resolve a contact name, so the
        // lookup has to ignore the formatting.
        call.put(CallLog.Calls.NUMBER, "139-0013-9015");
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds (3600 + 120 + 5), the duration text the
        // new row must show.
        call.put(CallLog.Calls.DURATION, 3725);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        main.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        // Only pause and resume happen, so the list must reload on resume; the new call, being the
        // latest, becomes item 0.
        pauseAndResume(main);
        CallRecord top = (CallRecord) list.getAdapter().getItem(0);
        assertEquals("王芳", top.contactName);
        settle(() -> shows(list, "呼出1小时2分5秒"), 1000);
        View row = row(AppTestSupport.find(list, "呼出1小时2分5秒"));
        assertEquals("王芳", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_call).getVisibility());

        // Mapping the call log authority to no provider makes the next query fail, and the list
        // must then be empty rather than keep its old rows.
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, null);
        pauseAndResume(main);
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Drives onPause and then onResume through instrumentation, then gives queued work 200 ms.
     */
    static void pauseAndResume(Activity activity) {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        settle(() -> false, 200);
    }

    /** One panel at a time; a second tap closes it; one number, no picker; nothing on the server, no summaries. */
    @Test
    @Config(qualifiers = "w360dp-h900dp")
    public void contactsPanelRules() throws Exception {
        MainAct main = openMain();
        View list = main.contactsFragment.getView();
        settle(() -> shows(list, "陈Kevin"), 3000);
        View lina = row(AppTestSupport.find(list, "李娜")), kevin = row(AppTestSupport.find(list, "陈Kevin"));
        lina.findViewById(R.id.baseL).performClick();
        // After a full second the summary lines are still GONE because the server knows neither
        // contact, while phoneL shows because this contact has more than one number.
        settle(() -> false, 1000);
        assertEquals(View.VISIBLE, lina.findViewById(R.id.actionV).getVisibility());
        assertEquals(View.VISIBLE, lina.findViewById(R.id.phoneL).getVisibility());
        assertEquals(View.GONE, lina.findViewById(R.id.descL1).getVisibility());
        assertEquals(View.GONE, lina.findViewById(R.id.descL2).getVisibility());

        kevin.findViewById(R.id.baseL).performClick();
        // Opening another row's panel closes the first, so only one actionV is visible.
        assertEquals(View.GONE, lina.findViewById(R.id.actionV).getVisibility());
        assertEquals(View.VISIBLE, kevin.findViewById(R.id.actionV).getVisibility());
        assertEquals(View.GONE, kevin.findViewById(R.id.phoneL).getVisibility());
        kevin.findViewById(R.id.cAction_call_L).performClick();
        assertEquals("tel:17700177011", shadowOf(main).getNextStartedActivity().getDataString());
        // A second tap on the same row closes its panel.
        kevin.findViewById(R.id.baseL).performClick();
        assertEquals(View.GONE, kevin.findViewById(R.id.actionV).getVisibility());
    }

    /** A token the server no longer knows: the stored account is dropped and sign-in opens. */
    @Test
    public void accountExpiredOnServer() throws Exception {
        AppTestSupport.signIn("13911112222", "小明");
        // The server forgets this login, so the screen's first authenticated request is rejected.
        HostServer.api().expireLogin("13911112222");
        MainAct main = openMain();
        // The app clears the stored token and the in-memory phone, then starts sign-in with
        // FLAG_ACTIVITY_CLEAR_TASK, which drops the task's other activities.
        assertTrue(settle(() -> SettingsStore.getInstance().getString("ACC_TOKEN", null) == null, 3000));
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(AccSignInAct.class.getName(), signIn.getComponent().getClassName());
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(MainApp.getInstance().accountInfo.phone);
    }

    /** Masked or full phone, strangers, nothing found, empty submits, the history's order and size, server down. */
    @Test
    public void searchRules() throws Exception {
        ApiHost api = HostServer.api();
        AppTestSupport.signIn("13911112222", "我自己");
        api.addResource("13911112222", 101, 4401, "", "我的");
        api.addToBook("13911112222", "13612345678");
        MainAct main = openMain();
        EditText input = main.findViewById(R.id.tbar_txt);
        View search = main.findViewById(R.id.searchL);
        input.requestFocus();
        settle(() -> false, 200);
        // Submitting an empty box stores nothing and leaves forwardSearch hidden.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, main.findViewById(R.id.forwardSearch).getVisibility());
        assertEquals(0, DataUtils.loadSearchHistory().size());

        input.setText("我自己");
        // Searching the account's own name finds the account itself.
        assertTrue(settle(() -> shows(search, "13911112222"), 3000));
        input.setText("136123");
        // A partial number finds a book entry that has no account on the server. The row shows the
        // stranger label, the full number, a one-character header text and the no-resources text.
        assertTrue(settle(() -> shows(search, "陌生联系人"), 3000));
        View stranger = row(AppTestSupport.find(search, "陌生联系人"));
        assertEquals("13612345678", ((TextView) stranger.findViewById(R.id.tel)).getText().toString());
        assertEquals("友", ((TextView) stranger.findViewById(R.id.textHeader)).getText().toString());
        assertEquals("尚未添加资源!", ((TextView) stranger.findViewById(R.id.resTagDesc)).getText().toString());
        input.setText("无此人");
        assertTrue(settle(() -> shows(search, "没有找到资源"), 3000));

        // The history keeps the order entries were added, whatever their time. The cap of 15 drops
        // k0 and then k1 once the submitted keyword is added, and re-adding k5 with time 99 moves
        // it to the end instead of keeping a duplicate.
        for (int k = 0; k < 16; k++)
            DataUtils.addSearchHistory("k" + k, k);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        DataUtils.addSearchHistory("k5", 99);
        JSONArray history = DataUtils.loadSearchHistory();
        assertEquals(15, history.size());
        assertEquals("k5", history.getJSONObject(14).getString("key"));
        assertEquals("无此人", history.getJSONObject(13).getString("key"));
        assertEquals("k2", history.getJSONObject(0).getString("key"));

        // With the server stopped, a search shows the network-failure toast and the not-found
        // state.
        HostServer.stop();
        input.setText("软件");
        assertTrue(settle(() -> "网络故障!".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(shows(search, "没有找到资源"));
    }

    /** Result rows laid out again while the screen finishes are still rows. */
    @Test
    public void searchResultsLayOutWhileFinishing() throws Exception {
        AppTestSupport.signIn("13911112222", "我自己");
        HostServer.api().addResource("13911112222", 101, 4401, "", "我的");
        MainAct main = openMain();
        EditText input = main.findViewById(R.id.tbar_txt);
        View search = main.findViewById(R.id.searchL);
        input.requestFocus();
        input.setText("我自己");
        assertTrue(settle(() -> shows(search, "13911112222"), 3000));
        ListView results = (ListView) row(AppTestSupport.find(search, "13911112222")).getParent();
        // notifyDataSetChanged after finish makes the list lay out its rows again, and the one
        // result row must still be built.
        main.finish();
        ((BaseAdapter) results.getAdapter()).notifyDataSetChanged();
        settle(() -> false, 200);
        assertEquals(1, results.getChildCount());
    }

    /** A panel scrolled away and back (so into another row view) is still the one a tap on another row closes. */
    @Test
    @Config(qualifiers = "w320dp-h500dp")
    public void contactPanelClosesAfterScrollingAwayAndBack() throws Exception {
        MainAct main = openMain();
        RecyclerView rv = ((IndexableLayout) main.contactsFragment.getView().findViewById(R.id.indexableL)).getRecyclerView();
        settle(() -> shows(rv, "Bob Li"), 3000);
        row(AppTestSupport.find(rv, "Bob Li")).findViewById(R.id.baseL).performClick();
        rv.smoothScrollBy(0, 1000);
        settle(() -> false, 1000);
        rv.smoothScrollBy(0, -1000);
        settle(() -> false, 1000);
        // Opening a second row must close the first even though its view changed. Exactly one
        // visible actionV is counted among the children, and children without one count zero.
        row(AppTestSupport.find(rv, "Alice Chen")).findViewById(R.id.baseL).performClick();
        int open = 0;
        for (int i = 0; i < rv.getChildCount(); i++)
            open += rv.getChildAt(i).findViewById(R.id.actionV) != null && rv.getChildAt(i).findViewById(R.id.actionV).isShown() ? 1 : 0;
        assertEquals(1, open);
    }

    /** After back leaves the search, tapping the box and typing searches again. */
    @Test
    public void searchAgainAfterBack() throws Exception {
        MainAct main = openMain();
        EditText input = main.findViewById(R.id.tbar_txt);
        input.requestFocus();
        main.findViewById(R.id.back).performClick();
        // Focusing the box again after back must reopen the search layer, so typed text searches
        // once more.
        input.requestFocus();
        input.setText("软件");
        assertEquals(View.VISIBLE, main.findViewById(R.id.searchL).getVisibility());
    }
}
