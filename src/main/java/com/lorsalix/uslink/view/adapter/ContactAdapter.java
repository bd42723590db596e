/*
 * Adapts a list of contact items to an indexed, letter-grouped RecyclerView, binding letter header
 * rows and contact rows. Each contact row shows a name, an avatar or initial, an optional phone
 * number and a tip icon, and has a hidden action panel; at most one panel is open at a time,
 * tracked through selectedId and selectedHolder. Binding a row and tapping it start server
 * requests whose JSON replies are parsed into the ContactItem. A reply touches the views only if
 * the recycled holder still shows the same item, checked through the item tag on headerImage. No
 * requests start while the scroll state is settling, and setDatas clears the selection before new
 * data arrives.
 */
package com.lorsalix.uslink.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.crypto.ApiClient.ResponseCallback;
import com.lorsalix.uslink.crypto.RequestHost;
import com.lorsalix.uslink.image.Dialogs;
import com.lorsalix.uslink.image.ImageLoader;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.view.contact.ContactItem;
import com.lorsalix.uslink.view.profile.UserDetailAct;
import com.lorsalix.uslink.widget.other.UIContactActionV;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import me.yokeyword.indexablerv.IndexableAdapter;

/**
 * IndexableAdapter creates and binds two row kinds: title rows for the index letters and content
 * rows for contacts. The context passed in is cast to RequestHost for every request, so it must
 * implement that type or the cast throws.
 */
public class ContactAdapter extends IndexableAdapter<ContactItem> {

    private Context context;
    private LayoutInflater inflater;
    private boolean showPhone;
    private String userKey;
    /**
     * Starts idle, so rows bound before any setScrollState call may start requests at once.
     */
    private ScrollState scrollState = ScrollState.SCROLL_STATE_IDLE;
    /**
     * Guards only scrollState between setScrollState and getScrollState; the selection fields and
     * showPhone are read and written without it.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Long.MIN_VALUE is the sentinel for "no panel open"; a real selection holds the contactId of
     * the open row.
     */
    private long selectedId = Long.MIN_VALUE;
    /**
     * This is kept only so that opening another row can hide the panel it replaces. Each bind of
     * the selected item moves it to that item's holder; it is cleared whenever the selection is
     * cleared.
     */
    private ContactViewHolder selectedHolder = null;

    /**
     * The numbers equal RecyclerView's SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING and
     * SCROLL_STATE_SETTLING constants, so a value from a scroll listener can be passed straight to
     * setScrollState.
     */
    public enum ScrollState {
        SCROLL_STATE_IDLE(0),
        SCROLL_STATE_DRAGGING(1),
        SCROLL_STATE_SETTLING(2);

        public int value;

        ScrollState(int value) {
            this.value = value;
        }
    }

    /**
     * Finds the constant whose value matches the argument. For example 2 selects
     * SCROLL_STATE_SETTLING, while an unmatched number such as 5 leaves the previous state in
     * place.
     */
    public void setScrollState(int scrollState) {
        try {
            lock.lock();
            for (ScrollState ss : ScrollState.values()) {
                if (scrollState == ss.value) {
                    this.scrollState = ss;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Read by the bind code and the tap handler to decide whether a request may start; dragging
     * and idle both allow requests, and only settling blocks them.
     */
    public ScrollState getScrollState() {
        try {
            lock.lock();
            return scrollState;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The user key stays null, and null is then passed as is to the match requests and to the
     * detail screen.
     */
    public ContactAdapter(Context context) {
        this(context, null);
    }

    public ContactAdapter(Context context, String userKey) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.userKey = userKey;
    }

    /**
     * Rebinds the rows, so that the server calls skipped while the list was settling are made now
     * that it is still.
     */
    public void onScrollIdle() {
        notifyDataSetChanged();
    }

    /**
     * Listeners read this field when they fire, not when they are bound, so a new key reaches
     * later taps and detail screens without a rebind.
     */
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getUserKey() {
        return userKey;
    }

    public boolean getShowPhone() {
        return showPhone;
    }

    /**
     * Rebinds every row because the phone line's visibility is set only during binding.
     */
    public void setShowPhone(boolean showPhone) {
        this.showPhone = showPhone;
        notifyDataSetChanged();
    }

    /**
     * Clearing both selection fields before the rebind means no row matches selectedId, so every
     * bound panel is hidden and a stale holder is never hidden later.
     */
    public void reset() {
        selectedId = Long.MIN_VALUE;
        selectedHolder = null;
        notifyDataSetChanged();
    }

    @Override
    public void setDatas(List<ContactItem> datas) {
        // Reset runs before the new data is stored, so a contactId left selected from the old list
        // cannot open the panel of a row in the new list.
        reset();
        super.setDatas(datas);
    }

    @Override
    public RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent) {
        // Title rows hold only the index letter text.
        View indexView = inflater.inflate(R.layout.item_index_contact, parent, false);
        return new IndexViewHolder(indexView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent) {
        View contactView = inflater.inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(contactView);
    }

    @Override
    public void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle) {
        IndexViewHolder vh = (IndexViewHolder) holder;
        vh.indexText.setText(indexTitle);
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder baseHolder, final ContactItem item) {
        final ContactViewHolder holder = (ContactViewHolder) baseHolder;

        holder.nameText.setText(item.getName());
        // Marks which item this holder now shows. Every async callback compares the tag to its own
        // item before touching views, because the holder may be rebound to another contact before
        // the reply arrives.
        holder.headerImage.setTag(R.id.imageid, item);

        // With no avatar URL the first character of the name stands in, for example "Anna" shows
        // "A".
        if (TextUtils.isEmpty(item.getSource().headerUrl)) {
            holder.headerImage.setVisibility(View.INVISIBLE);
            holder.headerText.setVisibility(View.VISIBLE);
            holder.headerText.setText(item.getName().substring(0, 1));
        } else {
            holder.headerImage.setVisibility(View.VISIBLE);
            holder.headerText.setVisibility(View.INVISIBLE);
            ImageLoader.loadImageWithPlaceholder(context,
                    holder.headerImage, DataUtils.buildImageUrl(item.getSource().headerUrl));
        }

        // The tip icon shows only for a positive total count and is updated again after the sync
        // reply below.
        if (item.getTotalCount() > 0) {
            holder.summaryTipImage.setVisibility(View.VISIBLE);
        } else {
            holder.summaryTipImage.setVisibility(View.GONE);
        }

        // The phone line shows the currently selected number only while showPhone is on.
        if (showPhone) {
            holder.phoneText.setVisibility(View.VISIBLE);
            holder.phoneText.setText(item.getSelectedPhone());
        } else {
            holder.phoneText.setVisibility(View.GONE);
        }

        // Panel visibility comes from selectedId rather than from the holder, because a holder may
        // show a different contact each time it is bound; the holder bound to the selected item
        // becomes selectedHolder.
        final long id = item.getSource().contactId;
        if (selectedId == id) {
            holder.actionView.setVisibility(View.VISIBLE);
            selectedHolder = holder;
        } else {
            holder.actionView.setVisibility(View.GONE);
        }

        // A new listener replaces the old one on every bind, so it always captures this bind's
        // item, id and holder.
        holder.baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the open row closes its panel and clears the selection.
                if (selectedId == id) {
                    holder.actionView.setVisibility(View.GONE);
                    selectedId = Long.MIN_VALUE;
                    selectedHolder = null;
                    return;
                }

                // A panel open in another holder is hidden first. If the selected item was rebound
                // into this same holder, showing the panel below already covers it.
                if (selectedId != Long.MIN_VALUE && selectedHolder != null && selectedHolder != holder) {
                    selectedHolder.actionView.setVisibility(View.GONE);
                }

                holder.actionView.setVisibility(View.VISIBLE);
                selectedId = id;
                selectedHolder = holder;

                // The summaries are first filled from whatever the item already holds; the replies
                // below refresh them once data arrives.
                if (item.getKeySummary().count == 0) {
                    holder.actionView.getDesc1L().setVisibility(View.GONE);
                } else {
                    TextView text = (TextView) holder.actionView.getDesc1L().findViewById(R.id.desc1);
                    text.setText(item.getKeySummary().text);
                    holder.actionView.getDesc1L().setVisibility(View.VISIBLE);
                }

                if (item.getResourceSummary().count == 0) {
                    holder.actionView.getDesc2L().setVisibility(View.GONE);
                } else {
                    TextView text = (TextView) holder.actionView.getDesc2L().findViewById(R.id.desc2);
                    text.setText(item.getResourceSummary().text);
                    holder.actionView.getDesc2L().setVisibility(View.VISIBLE);
                }

                // A null userId is sent as -1; any other value is parsed as an integer.
                ApiClient.UserInfo userInfo = MainApp.getInstance().accountInfo;
                // Loads the item's groups only once they are not yet loaded and the list is not
                // settling.
                if (getScrollState() != ScrollState.SCROLL_STATE_SETTLING && !item.isGroupsLoaded()) {
                    ApiClient.getInstance().matchPhoneBook((RequestHost) context, userInfo.token, userInfo.userId == null ? -1 : Integer.valueOf(userInfo.userId), item.getSource().phones, userKey, 0, 1000, new ResponseCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                // Any exception while parsing, such as a missing field, lands in
                                // the empty catch. Because setGroups runs only after the whole
                                // array is read, a failed reply leaves the item's earlier groups
                                // unchanged.
                                JSONObject object = JSON.parseObject(data);
                                int code = object.getInteger("code");
                                // Any code other than 1000 ends the callback with no change to the
                                // item.
                                switch (code) {
                                    case 1000:
                                        break;

                                    default:
                                        return;
                                }

                                JSONArray array = object.getJSONArray("data");

                                // Records are grouped by type name, and the TreeMap keeps the
                                // groups in name order. For types "A", "B", "A" the result is A:
                                // [first, third], B: [second].
                                Map<String, List<ApiClient.ResourceRecord>> groups = new TreeMap<>();
                                for (int i = 0; i < array.size(); ++i) {
                                    JSONObject resItem = array.getJSONObject(i);

                                    ApiClient.ResourceRecord record = new ApiClient.ResourceRecord();
                                    ApiClient.Address address = new ApiClient.Address();

                                    // Each address node fills one level; a later node at the same
                                    // level overwrites an earlier one.
                                    JSONArray addrNodes = resItem.getJSONArray("addrInfo");
                                    for (int k = 0; k < addrNodes.size(); k++) {
                                        JSONObject addrNode = addrNodes.getJSONObject(k);
                                        String name = addrNode.getString("name");
                                        int pId = addrNode.getInteger("pId");
                                        int id = addrNode.getInteger("id");

                                        // pId 0 is a province, a two-digit parent id a city, anything else a district
                                        if (pId == 0) {
                                            address.province = new ApiClient.Province(id, pId, name);
                                        } else if (String.valueOf(pId).length() == 2) {
                                            // For example a pId of 37 has two characters and
                                            // becomes the city, while 3701 becomes a district.
                                            address.city = new ApiClient.City(id, pId, name);
                                        } else {
                                            address.district = new ApiClient.District(id, pId, name);
                                        }
                                    }

                                    record.address = address;

                                    ApiClient.ResourceType resourceType = new ApiClient.ResourceType();
                                    JSONObject typeObject = resItem.getJSONObject("typeInfo");
                                    resourceType.typeId = typeObject.getInteger("id");
                                    resourceType.name = typeObject.getString("name");

                                    record.resourceType = resourceType;
                                    record.addrDetail = resItem.getString("addrDetail");
                                    record.description = resItem.getString("description");
                                    record.resId = resItem.getInteger("resId");
                                    record.icon = resItem.getString("resIcon");

                                    if (groups.containsKey(resourceType.name)) {
                                        groups.get(resourceType.name).add(record);
                                    } else {
                                        List<ApiClient.ResourceRecord> records = new ArrayList<>();
                                        records.add(record);

                                        groups.put(resourceType.name, records);
                                    }
                                }

                                // The reply is stored even if the row has moved on. Only the key
                                // summary line is refreshed here, and only if the holder still
                                // shows this item with its panel open.
                                item.setGroups(groups);
                                if (item == holder.headerImage.getTag(R.id.imageid) && holder.actionView.getVisibility() == View.VISIBLE) {
                                    if (item.getKeySummary().count == 0) {
                                        holder.actionView.getDesc1L().setVisibility(View.GONE);
                                    } else {
                                        TextView text = (TextView) holder.actionView.getDesc1L().findViewById(R.id.desc1);
                                        text.setText(item.getKeySummary().text);
                                        holder.actionView.getDesc1L().setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Exception e1) {

                            }
                        }

                        // Errors store nothing, so a later tap sends the request again if the item
                        // still reports its groups as not loaded.
                        @Override
                        public void onError(VolleyError error) {

                        }
                    });
                }

                // The second request collects other matched users and their resources for the
                // resource summary.
                if (getScrollState() != ScrollState.SCROLL_STATE_SETTLING && !item.isResourcesLoaded()) {
                    ApiClient.getInstance().matchPhoneBookBatch((RequestHost) context, userInfo.token, userInfo.userId == null ? -1 : Integer.valueOf(userInfo.userId), item.getSource().phones, userKey, 0, 1000, new ResponseCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject object = JSON.parseObject(data);
                                int code = object.getInteger("code");
                                switch (code) {
                                    case 1000:
                                        break;

                                    default:
                                        return;
                                }

                                JSONArray array = object.getJSONArray("data");

                                // Details are keyed by the user id from the reply, so they come
                                // out in id order and a repeated id replaces the earlier entry.
                                Map<Integer, DataUtils.UserInfo> details = new TreeMap<>();

                                for (int i = 0; i < array.size(); i++) {
                                    JSONObject entry = array.getJSONObject(i);

                                    DataUtils.UserInfo matchedUser = new DataUtils.UserInfo();
                                    matchedUser.phone = entry.getString("phone");
                                    matchedUser.nickname = entry.getString("nickname");
                                    matchedUser.headerUrl = entry.getString("header");
                                    matchedUser.localUserId = entry.getInteger("id");

                                    // users matching one of the contact's own numbers are skipped
                                    boolean selfRes = false;
                                    for (String phone : item.getSource().phones) {
                                        // The match is an exact string comparison, so the same
                                        // number written in a different format counts as a
                                        // different user and is kept.
                                        if (phone.compareTo(matchedUser.phone) == 0) {
                                            selfRes = true;
                                            break;
                                        }
                                    }

                                    if (!selfRes) {
                                        List<ApiClient.ResourceRecord> resourceRecordList = new ArrayList<>();

                                        // Resources are parsed the same way as in the groups reply
                                        // but kept as one flat list per user.
                                        JSONArray resArray = entry.getJSONArray("resinfo");
                                        for (int k = 0; k < resArray.size(); k++) {
                                            JSONObject resItem = resArray.getJSONObject(k);

                                            ApiClient.ResourceRecord record = new ApiClient.ResourceRecord();
                                            ApiClient.Address address = new ApiClient.Address();

                                            JSONArray addrNodes = resItem.getJSONArray("addrInfo");
                                            for (int j = 0; j < addrNodes.size(); j++) {
                                                JSONObject addrNode = addrNodes.getJSONObject(j);
                                                String name = addrNode.getString("name");
                                                int pId = addrNode.getInteger("pId");
                                                int id = addrNode.getInteger("id");

                                                if (pId == 0) {
                                                    address.province = new ApiClient.Province(id, pId, name);
                                                } else if (String.valueOf(pId).length() == 2) {
                                                    address.city = new ApiClient.City(id, pId, name);
                                                } else {
                                                    address.district = new ApiClient.District(id, pId, name);
                                                }
                                            }

                                            record.address = address;

                                            ApiClient.ResourceType resourceType = new ApiClient.ResourceType();
                                            JSONObject typeObject = resItem.getJSONObject("typeInfo");
                                            resourceType.typeId = typeObject.getInteger("id");
                                            resourceType.name = typeObject.getString("name");

                                            record.resourceType = resourceType;
                                            record.addrDetail = resItem.getString("addrDetail");
                                            record.description = resItem.getString("description");
                                            record.resId = resItem.getInteger("resId");
                                            record.icon = resItem.getString("resIcon");

                                            resourceRecordList.add(record);
                                        }

                                        matchedUser.resources = resourceRecordList;
                                        details.put(matchedUser.localUserId, matchedUser);
                                    }

                                }

                                // After storing the details, only the resource summary line is
                                // refreshed, and only under the same holder and panel check as the
                                // groups reply.
                                item.setDetails(details);
                                if (item == holder.headerImage.getTag(R.id.imageid) && holder.actionView.getVisibility() == View.VISIBLE) {
                                    if (item.getResourceSummary().count == 0) {
                                        holder.actionView.getDesc2L().setVisibility(View.GONE);
                                    } else {
                                        TextView text = (TextView) holder.actionView.getDesc2L().findViewById(R.id.desc2);
                                        text.setText(item.getResourceSummary().text);
                                        holder.actionView.getDesc2L().setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Exception e1) {

                            }
                        }

                        @Override
                        public void onError(VolleyError error) {

                        }
                    });
                }
            }
        });

        // The phone picker row appears only for contacts with more than one number; a single
        // number hides it.
        if (item.getSource().phones.size() > 1) {
            holder.actionView.getPhoneL().setVisibility(View.VISIBLE);
            holder.actionView.setTopPhoneS(item.getSelectedPhone());
            holder.actionView.getPhoneL().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialogs.showPhonePickDialog(context, item, new Dialogs.PhonePickCallback() {
                        @Override
                        public void onPicked(String phone) {
                            // The row's phone text changes only while it is visible; the top phone
                            // in the panel is always updated.
                            if (holder.phoneText.getVisibility() == View.VISIBLE) {
                                holder.phoneText.setText(phone);
                            }

                            TextView topPhone = (TextView) holder.actionView.getPhoneL().findViewById(R.id.topPhone);
                            topPhone.setText(phone);

                            // Call, SMS and the phone shown on rebind all read getSelectedPhone at the
                            // moment they are used, so storing the pick here redirects all of
                            // them.
                            item.setSelectedPhone(phone);
                        }
                    });
                }
            });
        } else {
            holder.actionView.getPhoneL().setVisibility(View.GONE);
        }

        // Call and SMS both use the number selected at the moment of the tap.
        holder.actionView.getCallL().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataUtils.dialPhone(context, item.getSelectedPhone());
            }
        });

        holder.actionView.getSmsL().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataUtils.openSmsComposer(context, item.getSelectedPhone());
            }
        });

        // The detail button opens the contact screen with no default tab, while the two summary
        // lines open it on the SELF and EXTENDS tabs.
        holder.actionView.getDetail().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataUtils.openUserDetail(context, UserDetailAct.UiType.CONTACT, item.getSource(), userKey, null);
            }
        });

        holder.actionView.getDesc1L().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataUtils.openUserDetail(context, UserDetailAct.UiType.CONTACT, item.getSource(), userKey, UserDetailAct.DefaultTab.SELF);
            }
        });

        holder.actionView.getDesc2L().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataUtils.openUserDetail(context, UserDetailAct.UiType.CONTACT, item.getSource(), userKey, UserDetailAct.DefaultTab.EXTENDS);
            }
        });

        // Each bind syncs the contact until its list is loaded, but not while settling. This
        // request sends the token and the phones, with no user id.
        if (getScrollState() != ScrollState.SCROLL_STATE_SETTLING && !item.isListLoaded()) {
            ApiClient.getInstance().syncPhoneBook((RequestHost) context, MainApp.getInstance().accountInfo.token, item.getSource().phones, new ResponseCallback() {
                @Override
                public void onSuccess(String data) {
                    try {
                        JSONObject object = JSON.parseObject(data);
                        int code = object.getInteger("code");
                        switch (code) {
                            case 1000:
                                break;

                            default:
                                return;
                        }

                        // Each reply entry becomes one Contact built from the phone, user id,
                        // header URL and both resource counts.
                        List<ContactItem.Contact> contacts = new ArrayList<>();
                        JSONArray array = object.getJSONArray("data");

                        for (int i = 0; i < array.size(); ++i) {
                            JSONObject entry = array.getJSONObject(i);

                            String phone = entry.getString("phone");
                            int userId = entry.getInteger("id");
                            String headerUrl = entry.getString("header");
                            int resCount = entry.getInteger("resCount");
                            int contactResCount = entry.getInteger("contactResCount");

                            contacts.add(new ContactItem.Contact(phone, userId, headerUrl, resCount, contactResCount));
                        }

                        // The header URL derived from the new contacts is written back into the
                        // source, so later binds take the image branch instead of the initial
                        // letter.
                        item.setContacts(contacts);
                        String realHeaderUrl = item.getHeaderUrl();
                        item.getSource().headerUrl = realHeaderUrl;

                        // The image loads only when a URL was found and the holder still shows
                        // this item.
                        if (!TextUtils.isEmpty(realHeaderUrl) && item == holder.headerImage.getTag(R.id.imageid)) {
                            holder.headerText.setVisibility(View.INVISIBLE);
                            holder.headerImage.setVisibility(View.VISIBLE);
                            ImageLoader.loadImageWithPlaceholder(context,
                                holder.headerImage, DataUtils.buildImageUrl(realHeaderUrl));
                        }

                        // The contacts may change the total count, so the tip icon is recomputed
                        // under the same holder check.
                        if (item == holder.headerImage.getTag(R.id.imageid)) {
                            if (item.getTotalCount() > 0) {
                                holder.summaryTipImage.setVisibility(View.VISIBLE);
                            } else {
                                holder.summaryTipImage.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
    }

    /**
     * Holds the letter text of an index title row.
     */
    private class IndexViewHolder extends RecyclerView.ViewHolder {

        private TextView indexText;

        IndexViewHolder(View itemView) {
            super(itemView);
            indexText = (TextView) itemView.findViewById(R.id.tv_index);
        }
    }

    /**
     * Looks up a contact row's views once, when the row is inflated; each bind then reuses these
     * references.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder {
        ImageView headerImage;
        ImageView summaryTipImage;
        TextView nameText;
        TextView headerText;
        TextView phoneText;
        /**
         * The expandable panel that supplies the phone, call, SMS, detail and summary areas used
         * by the bind code.
         */
        UIContactActionV actionView;
        View baseLayout;

        ContactViewHolder(View itemView) {
            super(itemView);

            baseLayout = itemView.findViewById(R.id.baseL);
            headerImage = (ImageView) itemView.findViewById(R.id.header);
            summaryTipImage = (ImageView) itemView.findViewById(R.id.summaryTip);
            nameText = (TextView) itemView.findViewById(R.id.name);
            headerText = (TextView) itemView.findViewById(R.id.textHeader);
            phoneText = (TextView) itemView.findViewById(R.id.phone);
            actionView = (UIContactActionV) itemView.findViewById(R.id.actionV);
        }
    }

}
