/*
 * Shows the contact list tab: an indexable list of the app's visible entries topped by a one-item
 * "my profile" header. onViewCreated sets up the list and adapter, then a background thread builds
 * the phone index, hands the entries to the adapter and posts refreshProfile back to the view.
 * refreshProfile builds the header from MainApp.accountInfo and the phone index. refreshUserInfo
 * fetches the account's nickname and avatar from the server, saves them, and replaces the header
 * by removing the old adapter and calling refreshProfile again.
 */
package com.lorsalix.uslink.view.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.entity.SearchOptions;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.crypto.ApiClient.ResponseCallback;
import com.lorsalix.uslink.crypto.RequestHost;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.view.adapter.ContactAdapter;
import com.lorsalix.uslink.view.adapter.ContactHeaderAdapter;
import com.lorsalix.uslink.view.contact.ContactItem;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.indexablerv.IndexableLayout;

public class ContactFragment extends Fragment {

    private ContactAdapter contactAdapter;
    private Listener listener;
    /**
     * The header adapter currently in the list. refreshUserInfo needs this reference to remove it
     * before a new one is added.
     */
    private ContactHeaderAdapter profileAdapter;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_main_contact, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initList(view);
        // The keyword index is built off the main thread, and the entries are handed to the
        // adapter (which shows them on the main thread). refreshProfile is posted back to the
        // view because it adds views.
        new Thread("thd:: updateContactInfoLocal") {
            @Override
            public void run() {
                super.run();
                MainApp.getInstance().buildPhoneIndex();
                contactAdapter.setDatas(MainApp.getInstance().getVisibleEntries());
                view.post(new Runnable() { @Override public void run() { refreshProfile(); } });
            }
        }.start();
    }

    // 初始化联系人列表
    private void initList(View view) {
        IndexableLayout indexableLayout = (IndexableLayout) view.findViewById(R.id.indexableL);
        indexableLayout.setOverlayStyle_MaterialDesign(ThemeDrawables.ColorUtil.getPrimaryColor());
        indexableLayout.setLayoutManager(new LinearLayoutManager(view.getContext()));
        contactAdapter = new ContactAdapter(view.getContext());
        indexableLayout.setAdapter(contactAdapter);
        // The adapter is told of every scroll state change, and onScrollIdle runs each time
        // scrolling stops.
        indexableLayout.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                contactAdapter.setScrollState(newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    contactAdapter.onScrollIdle();
            }
        });
    }

    /**
     * Builds a one-item header. Without phone or token, the item is built from a bare
     * SearchOptions.
     */
    private void refreshProfile() {
        // refreshProfile is posted from the loading thread and also runs from a network callback,
        // so the view may already be gone. In that case nothing is built.
        if (getView() == null)
            return;
        IndexableLayout indexableLayout = (IndexableLayout) getView().findViewById(R.id.indexableL);
        ApiClient.UserInfo userInfo = MainApp.getInstance().accountInfo;
        List<ContactItem> headerList = new ArrayList<>();

        SearchOptions src = new SearchOptions();
        if(null != userInfo && !TextUtils.isEmpty(userInfo.phone) && null != userInfo.token) {
            src.name = userInfo.nickname;
            // When the phone is indexed, its first entry supplies the contact id and the phones.
            // Otherwise the contact id is -1 and the only phone is the account's, which then
            // becomes the item's selectedPhone.
            if (MainApp.getInstance().phoneIndex.containsKey(userInfo.phone)) {
                src.contactId = MainApp.getInstance().phoneIndex.get(userInfo.phone).get(0);
                src.phones = MainApp.getInstance().entryMap.get(src.contactId).phones;
            } else {
                src.contactId = -1;
                ArrayList<String> defTags = new ArrayList<>();
                defTags.add(userInfo.phone);
                src.phones = defTags;
            }
            // headerUrl holds the "header" value stored by refreshUserInfo.
            src.headerUrl = MainApp.getInstance().accountInfo.headerUrl;
        }
        // The item's constructor makes the first phone in src.phones its selectedPhone.
        headerList.add(new ContactItem(src));
        profileAdapter = new ContactHeaderAdapter(this, "*", "我的个人资料", headerList);
        // Each call adds another header adapter; only refreshUserInfo removes the previous one
        // first.
        indexableLayout.addHeaderAdapter(profileAdapter);
    }

    //加载自己用户信息
    public void refreshUserInfo() {
        if (getView() == null)
            return;

        final IndexableLayout indexableLayout = (IndexableLayout) getView().findViewById(R.id.indexableL);
        MainApp app = MainApp.getInstance();
        // The host activity must implement RequestHost, or this cast throws ClassCastException.
        // userId and token both come from accountInfo.
        ApiClient.getInstance().fetchUserInfo((RequestHost)getActivity(), app.accountInfo.userId, app.accountInfo.token, new ResponseCallback() {
            @Override
            public void onSuccess(String responseContent) {
                // The profile is updated only when parseData reports success for the "userInfo"
                // key. Errors and failed parses leave the header unchanged.
                if (DataUtils.parseData(responseContent, new String[] {"userInfo"}).isSuccess()) {
                    JSONObject object = JSON.parseObject(responseContent).getJSONObject("userInfo");
                    String nickName = object.getString("nickname");
                    // The "header" value is written both to accountInfo.headerUrl and to
                    // ACC_HEADER_URL.
                    String avatarUrl = object.getString("header");
                    MainApp.getInstance().accountInfo.nickname = nickName;
                    MainApp.getInstance().accountInfo.headerUrl = avatarUrl;

                    SettingsStore settingsStore = MainApp.getInstance().getPreferences();
                    settingsStore.setString("ACC_NICK_NAME", nickName);
                    settingsStore.setString("ACC_HEADER_URL", avatarUrl);
                    // The layout was looked up before the request, so the old header is removed
                    // from it even if getView has since become null. refreshProfile then returns
                    // without adding a new one.
                    indexableLayout.removeHeaderAdapter(profileAdapter);
                    refreshProfile();
                }
            }
            @Override
            public void onError(VolleyError error) {}
        });
    }

    public ContactAdapter getContactAdapter() {
        return this.contactAdapter;
    }

    /**
     * Callback for login and account clicks. This fragment only stores it and exposes it through
     * getListener.
     */
    public interface Listener {
        void onLoginClick();
        void onAccountClick();
    }
}
