/*
 * Robolectric tests of the core: each one starts from AppTestSupport.startHosts and the MainApp
 * singleton, then drives app methods, the content provider, the server helpers or an activity and
 * checks the effects in the app, the settings store and the server. The request tests sign in
 * first, run the main looper with idleUntil until a Reply arrives, then turn the server and the
 * network off one after the other.
 */
package com.lorsalix.uslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.NetworkDispatcher;
import com.android.volley.VolleyError;
import com.lorsalix.uslink.common.api.NetworkUtils;
import com.lorsalix.uslink.crypto.ApiClient.ResponseCallback;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.entity.SearchOptions;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.stubs.host.HostServer;
import com.lorsalix.uslink.view.contact.ContactItem;
import com.lorsalix.uslink.view.profile.AccSignInAct;
import com.lorsalix.uslink.view.settings.SettingsAboutAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules the core rests on: MainApp, AppConfig, SettingsStore, NetworkUtils and the request joins. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Fetched after startHosts, so each test uses the same singleton against freshly reset server
     * state.
     */
    private MainApp app;

    @Before
    public void setUp() {
        AppTestSupport.startHosts();
        app = MainApp.getInstance();
    }

    @Test
    public void accountIsFilledFromTheStoredSettingsAtStart() {
        // The first onCreate runs with no stored account: accountInfo exists, but its token is
        // null.
        app.onCreate();
        assertNotNull(app.accountInfo);
        assertNull(app.accountInfo.token);

        SettingsStore store = app.getPreferences();
        store.setString("ACC_USER_ID", "1001");
        store.setString("ACC_PHONE", "13800138001");
        store.setString("ACC_TOKEN", "t0k");
        store.setString("ACC_NICK_NAME", "张伟");
        store.setString("ACC_HEADER_URL", "h.png");
        store.setBoolean("RECEIVE_PRIVACY_SHOW_RESOURCE", true);
        // onCreate is called again so that it reads the values just stored.
        app.onCreate();
        ApiClient.UserInfo account = app.accountInfo;
        assertEquals(Arrays.asList("1001", "13800138001", "t0k", "张伟", "h.png"),
                Arrays.asList(account.userId, account.phone, account.token, account.nickname, account.headerUrl));
        // Only the resource flag was stored, so showContactResource keeps false.
        assertTrue(account.visibility.showResource);
        assertFalse(account.visibility.showContactResource);
    }

    @Test
    public void addRequestFiresOnceTheRegionsAreLoadedAndAtOnceAfter() {
        AtomicInteger early = new AtomicInteger();
        // Registered before the regions finished loading; each callback fires once, when loading
        // ends.
        app.addLoadCallback(early::incrementAndGet);
        app.addLoadCallback(early::incrementAndGet);
        assertTrue(AppTestSupport.idleUntil(() -> early.get() == 2));
        assertFalse(app.getLocationList().isEmpty());

        AtomicInteger late = new AtomicInteger();
        // After loading, addLoadCallback fires the new callback at once, so late is 1 without
        // idling, and the earlier callbacks are not fired again.
        app.addLoadCallback(late::incrementAndGet);
        assertEquals(1, late.get());
        assertEquals(2, early.get());
        assertFalse(app.getMajorTypeList().isEmpty());
    }

    @Test
    public void phoneIndexAndVisibleEntriesComeFromThePhonesContacts() {
        // a contact without a name is indexed but not listed
        ContentValues values = new ContentValues();
        // A contact with a null display name, then a raw contact and a phone row, each linked
        // through the id parsed from the previous insert.
        values.putNull(ContactsContract.Contacts.DISPLAY_NAME);
        long contactId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(ContactsContract.RawContacts.CONTACT_ID, contactId);
        long rawId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "13800138001");
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);

        app.buildPhoneIndex();
        assertEquals(Collections.singletonList("张伟"), DataUtils.getContactNames("13800138001"));
        // The number maps to two entries, the nameless one and a named one, yet getContactNames
        // returns only the named one.
        assertEquals(2, app.phoneIndex.get("13800138001").size());
        // Looked up by bare digits, so the index must hold the stored number with its prefix and
        // separators removed.
        assertEquals(Collections.singletonList("张伟"), DataUtils.getContactNames("13900138002")); // "+86 139-0013-8002"
        assertNull(app.phoneIndex.get("01065528899"));
        // Seven entries in entryMap against six listed names below, so getVisibleEntries leaves
        // one out.
        assertEquals(7, app.entryMap.size());

        List<String> names = new ArrayList<>();
        for (ContactItem item : app.getVisibleEntries())
            names.add(item.getSource().name + " " + item.getSelectedPhone());
        assertEquals(Arrays.asList("张伟 13800138001", "李娜 13800138003", "王芳 13900139005",
                "Alice Chen 13700137006", "Bob Li 15800158008", "陈Kevin 17700177011"), names);
    }

    @Test
    public void contactDistanceCountsEachNameInOnlyOneList() {
        // Two different names each appear in only one list, giving 2.
        assertEquals(2, DataUtils.contactDistance(contacts("张伟"), contacts("李娜"), 5));
        // The shared name counts nothing, and the nameless entry in one list still counts once,
        // giving 1.
        assertEquals(1, DataUtils.contactDistance(contacts(null, "张伟"), contacts("张伟"), 5)); // one without a name
    }

    private static ArrayList<SearchOptions> contacts(String... names) {
        // Only name is set; a null argument gives an entry whose name is null.
        ArrayList<SearchOptions> list = new ArrayList<>();
        for (String name : names) {
            SearchOptions contact = new SearchOptions();
            contact.name = name;
            list.add(contact);
        }
        return list;
    }

    @Test
    public void configCarriesBodiesAndTokensAndNamesTheSetServer() throws Exception {
        // Holds non-ASCII characters, so the round trip must keep UTF-8 text intact.
        String body = "{\"nickname\":\"张伟 ü\",\"n\":1}";
        String carried = new String(AppConfig.encryptToBytes(body), StandardCharsets.UTF_8);
        // A plain key must not survive in the carried bytes, and decrypting them must give back
        // the exact body.
        assertFalse(carried.contains("nickname"));
        assertEquals(body, AppConfig.decryptBytesToString(carried.getBytes(StandardCharsets.UTF_8)));
        assertNull(AppConfig.encodeToken(null));

        // Every public field whose name starts with URL_ must begin with SERVER; field.get(null)
        // reads it as a static.
        assertEquals(System.getProperty("uslink.server", "http://127.0.0.1:18080/"), AppConfig.SERVER);
        for (Field field : AppConfig.class.getFields()) {
            if (field.getName().startsWith("URL_"))
                assertTrue(field.getName(), ((String) field.get(null)).startsWith(AppConfig.SERVER));
        }
    }

    @Test
    public void networkTypeIsNegativeOffline() {
        assertTrue(NetworkUtils.getNetworkType(app) >= 0);
        assertTrue(NetworkUtils.isNetworkAvailable(app));
        // A null active network stands for offline: the type turns negative and availability
        // false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(NetworkUtils.getNetworkType(app) < 0);
        assertFalse(NetworkUtils.isNetworkAvailable(app));
    }

    /** Collects the one reply of a request. */
    private static class Reply implements ResponseCallback {
        /**
         * Set by onSuccess from the parsed reply; error is set by onError, and arrived turns true
         * when either is set.
         */
        JSONObject json;
        VolleyError error;

        @Override
        public void onSuccess(String resultData) {
            json = JSON.parseObject(resultData);
        }

        @Override
        public void onError(VolleyError volleyError) {
            error = volleyError;
        }

        boolean arrived() {
            return json != null || error != null;
        }
    }

    @Test
    public void requestsReachTheServerAndTheirFailuresTheUser() {
        // Registers the user on the server and stores the issued token, so the requests below
        // carry valid credentials.
        AppTestSupport.signIn("13800138001", "张伟");
        String userId = app.accountInfo.userId;
        String token = app.accountInfo.token;
        // A real activity is passed to each call; the sign-in screen is later found among its
        // started activities.
        SettingsAboutAct host = Robolectric.buildActivity(SettingsAboutAct.class).setup().get();
        ApiClient api = ApiClient.getInstance();

        // POST: the encrypted body and the encoded token reach the server
        Reply posted = new Reply();
        api.updateNickname(host, userId, token, "伟哥", posted);
        assertTrue(AppTestSupport.idleUntil(posted::arrived));
        assertEquals(1000, posted.json.getIntValue("code"));
        // Checks the server's record as well as the reply, so a reply alone cannot pass.
        assertEquals("伟哥", HostServer.api().user("13800138001").nickname);

        // GET
        Reply got = new Reply();
        api.fetchUserInfo(host, userId, token, got);
        assertTrue(AppTestSupport.idleUntil(got::arrived));
        assertEquals("13800138001", got.json.getJSONObject("userInfo").getString("phone"));

        // an error reply: the login expired, so the account is cleared and sign-in opens
        HostServer.api().expireLogin("13800138001");
        Reply expired = new Reply();
        api.fetchUserInfo(host, userId, token, expired);
        assertTrue(AppTestSupport.idleUntil(expired::arrived));
        // The expired reply still reaches onSuccess as JSON, and its side effects follow: the
        // token is cleared in memory and in the store, and sign-in is started from the host.
        assertEquals(4006, expired.json.getIntValue("code"));
        assertNull(app.accountInfo.token);
        assertNull(app.getPreferences().getString("ACC_TOKEN", null));
        assertEquals(AccSignInAct.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // no server: the callback gets the error and the user a message
        HostServer.stop();
        Reply failed = new Reply();
        api.fetchUserInfo(host, userId, token, failed);
        // Waits for both the error callback and the toast, since they need not come together.
        assertTrue(AppTestSupport.idleUntil(() -> failed.arrived() && ShadowToast.getTextOfLatestToast() != null));
        assertNotNull(failed.error);
        assertEquals("网络故障!", ShadowToast.getTextOfLatestToast());

        // offline: nothing is sent, the user is told
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Reply offline = new Reply();
        api.fetchUserInfo(host, userId, token, offline);
        // The wait's result is not asserted; the next line checks the toast, and arrived stays
        // false because no request was sent.
        AppTestSupport.idleUntil(() -> "网络连接不可用!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("网络连接不可用!", ShadowToast.getTextOfLatestToast());
        assertFalse(offline.arrived());
    }

    private static long dispatchers() {
        // Counts live Volley NetworkDispatcher threads, which only exist while some request queue
        // is running.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void aScreensRequestQueuesStopWithIt() {
        long before = dispatchers();
        ActivityController<SettingsAboutAct> screen = Robolectric.buildActivity(SettingsAboutAct.class).setup();
        // Called only to make the screen create its request queue, which starts dispatcher
        // threads.
        screen.get().getCachedResponse("none", false);
        assertTrue(dispatchers() > before);
        // Destroying the screen must stop its queue; idleUntil waits until the count falls back to
        // the earlier level.
        screen.pause().stop().destroy();
        assertTrue(AppTestSupport.idleUntil(() -> dispatchers() <= before));
    }
}
