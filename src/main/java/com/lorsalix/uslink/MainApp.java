package com.lorsalix.uslink;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.entity.AddressBook;
import com.lorsalix.uslink.entity.Folder;
import com.lorsalix.uslink.entity.SearchOptions;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.view.contact.ContactItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MainApp extends Application {

    public static boolean isDebugMode = AppConfig.isDebugServer;

    private static MainApp instance;

    /**
     * The signed-in account, filled from the stored settings at start; empty fields mean no
     * account.
     */
    public ApiClient.UserInfo accountInfo = new ApiClient.UserInfo();

    /**
     * Local contacts by contact id, and the contact ids listed under each phone number. Both are
     * replaced as a whole by buildPhoneIndex.
     */
    public volatile TreeMap<Long, SearchOptions> entryMap = new TreeMap<Long, SearchOptions>();
    public volatile TreeMap<String, List<Long>> phoneIndex = new TreeMap<String, List<Long>>();

    private volatile List<AddressBook> locationList;
    private boolean loading = false;
    private final List<LoadCallback> loadCallbacks = new ArrayList<LoadCallback>();

    public interface LoadCallback {
        void onLoaded();
    }

    public MainApp() {
        instance = this;
    }

    public static MainApp getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppConfig.initPaths(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SettingsStore settings = getPreferences();
        accountInfo.userId = settings.getString("ACC_USER_ID", null);
        accountInfo.phone = settings.getString("ACC_PHONE", null);
        accountInfo.token = settings.getString("ACC_TOKEN", null);
        accountInfo.nickname = settings.getString("ACC_NICK_NAME", null);
        accountInfo.headerUrl = settings.getString("ACC_HEADER_URL", null);
        accountInfo.visibility = new ApiClient.ResourceVisibility(
                settings.getBoolean("RECEIVE_PRIVACY_SHOW_RESOURCE", false),
                settings.getBoolean("RECEIVE_PRIVACY_SHOW_CONTACT_RESOURCE", false));
    }

    public SettingsStore getPreferences() {
        return SettingsStore.getInstance();
    }

    /**
     * Creates the storage directories and starts loading the region and trade data.
     */
    public void initStorage() {
        new File(AppConfig.imgDir).mkdirs();
        loadLocations();
    }

    /**
     * Reads the local contacts and indexes them by phone number. Call it off the main thread.
     */
    public void buildPhoneIndex() {
        TreeMap<Long, SearchOptions> entries = DataUtils.loadContactMap(this);
        if (entries == null) {
            entries = new TreeMap<Long, SearchOptions>();
        }
        TreeMap<String, List<Long>> index = new TreeMap<String, List<Long>>();
        for (Map.Entry<Long, SearchOptions> entry : entries.entrySet()) {
            for (String number : entry.getValue().phones) {
                List<Long> ids = index.get(number);
                if (ids == null) {
                    index.put(number, ids = new ArrayList<Long>());
                }
                ids.add(entry.getKey());
            }
        }
        entryMap = entries;
        phoneIndex = index;
    }

    /**
     * One list item per local contact that has a name.
     */
    public List<ContactItem> getVisibleEntries() {
        List<ContactItem> items = new ArrayList<ContactItem>();
        for (SearchOptions entry : entryMap.values()) {
            if (!TextUtils.isEmpty(entry.name)) {
                items.add(new ContactItem(entry));
            }
        }
        return items;
    }

    /**
     * The regions, or null while they are still loading; the load starts if it has not.
     */
    public List<AddressBook> getLocationList() {
        loadLocations();
        return locationList;
    }

    public List<Folder> getMajorTypeList() {
        return DataUtils.loadResCategories(this);
    }

    /**
     * Runs the callback once the regions are loaded: at once when they already are, else on the
     * loading thread when it finishes.
     */
    public void addLoadCallback(LoadCallback callback) {
        synchronized (loadCallbacks) {
            if (locationList == null) {
                loadCallbacks.add(callback);
                loadLocations();
                return;
            }
        }
        callback.onLoaded();
    }

    private void loadLocations() {
        synchronized (loadCallbacks) {
            if (locationList != null || loading) {
                return;
            }
            loading = true;
        }
        new Thread("thd:: loadLocations") {
            @Override
            public void run() {
                List<AddressBook> list = DataUtils.loadRegions(MainApp.this);
                DataUtils.loadResCategories(MainApp.this);
                List<LoadCallback> ready;
                synchronized (loadCallbacks) {
                    loading = false;
                    if (list == null || list.isEmpty()) {
                        return;
                    }
                    locationList = list;
                    ready = new ArrayList<LoadCallback>(loadCallbacks);
                    loadCallbacks.clear();
                }
                for (LoadCallback callback : ready) {
                    callback.onLoaded();
                }
            }
        }.start();
    }

    /**
     * Called when the app returns after a while in the background: the contacts may have changed,
     * so the index is rebuilt in the background.
     */
    public void rebuildPhoneIndex() {
        new Thread("thd:: rebuildPhoneIndex") {
            @Override
            public void run() {
                buildPhoneIndex();
            }
        }.start();
    }
}
