/*
 * Holds one contact-list row built from a search result, plus the data loaded for it later: linked
 * contacts, resource groups and per-user details. Each setter stores its input, marks that part
 * loaded and derives display values. setContacts sums resource counts and picks an avatar url,
 * while setGroups and setDetails build short Chinese summary strings with counts that list at most
 * maxSummaryCount names. Name and pinyin double as the index fields for the indexable list
 * library.
 */
package com.lorsalix.uslink.view.contact;

import com.lorsalix.uslink.entity.SearchOptions;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.data.api.ApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import me.yokeyword.indexablerv.IndexableEntity;

/**
 * The IndexableEntity methods below read and write name and write pinyin.
 */
public class ContactItem implements IndexableEntity {

    private SearchOptions source;

    private String headerUrl;
    private String name;
    private String pinyin;
    private String selectedPhone;
    private int totalCount;

    /**
     * Each flag turns true when its setter runs, even with empty input, so callers can tell
     * "loaded but empty" apart from "not loaded yet".
     */
    private boolean listLoaded = false;
    private boolean groupsLoaded = false;
    private boolean resourcesLoaded = false;

    private Summary keySummary = new Summary();
    private Summary resourceSummary = new Summary();

    /**
     * Caps how many names each summary lists before the total count.
     */
    private static int maxSummaryCount = 3;

    private List<Contact> contacts = new ArrayList<>();
    private Map<String, List<ApiClient.ResourceRecord>> groups = new TreeMap<>();
    private Map<Integer, DataUtils.UserInfo> details = new TreeMap<>();

    public Summary getKeySummary() {
        return keySummary;
    }

    public Summary getResourceSummary() {
        return resourceSummary;
    }

    public boolean isGroupsLoaded() {
        return groupsLoaded;
    }

    public boolean isResourcesLoaded() {
        return resourcesLoaded;
    }

    public ContactItem() {}

    /**
     * selectedPhone stays null when phones is empty. setContacts compares contact phones against it
     * with compareTo, which throws on a null argument.
     */
    public ContactItem(SearchOptions source) {
        this.source = source;
        this.name = source.name;
        if(source.phones.size() > 0) {
            this.selectedPhone = source.phones.get(0);
        }
    }

    /**
     * An empty map leaves keySummary at its earlier values, which are count 0 and empty text
     * unless set before. The loop follows the map's iteration order, which is sorted for a
     * TreeMap.
     */
    public void setGroups(Map<String, List<ApiClient.ResourceRecord>> groups) {
        this.groups = groups;
        groupsLoaded = true;

        if(this.groups.size() == 0) {
            return;
        }

        int tc = 0;
        StringBuilder summaryString = new StringBuilder("");
        for (String name : this.groups.keySet()) {
            ++tc;
            if(tc <= maxSummaryCount) {
                summaryString.append(name);
                // The separator goes only between listed names, never after the last one. Keys A,
                // B, C, D give "A、B、C等4类资源" with count 4, and keys A, B give "A、B等2类资源".
                if (tc < this.groups.size() && tc < maxSummaryCount) {
                    summaryString.append("、");
                }
            }
        }
        summaryString.append("等").append(String.valueOf(tc)).append("类资源");

        keySummary.count = tc;
        keySummary.text = summaryString.toString();
    }

    public Map<String, List<ApiClient.ResourceRecord>> getGroups() {
        return groups;
    }

    /**
     * Counts each distinct resource type name once across all users' resources. An empty map
     * leaves resourceSummary unchanged.
     */
    public void setDetails(Map<Integer, DataUtils.UserInfo> ret) {
        this.details = ret;
        resourcesLoaded = true;

        if(this.details.size() == 0) {
            return;
        }

        int ttc = this.details.size();
        int res = 0;
        StringBuilder sb = new StringBuilder("");
        Set<String> studiedTypes = new TreeSet<>();
        for(Map.Entry<Integer, DataUtils.UserInfo> e : this.details.entrySet()) {
            for(ApiClient.ResourceRecord r : e.getValue().resources) {
                String typeName = r.resourceType.name;
                if(studiedTypes.contains(typeName)) {
                    continue;
                }

                studiedTypes.add(typeName);
                ++res;
                if(res <= maxSummaryCount) {
                    sb.append(typeName).append("、");
                }
            }
        }

        // remove the last tag '、'
        if(sb.toString().endsWith("、")) {
            // The people count is prefixed only when some type name was appended. Two users with
            // types X, Y, X, Z, W give res 4 and "2条人脉, X、Y、Z等4类资源". With no resources the text is
            // just "等0类资源".
            String newstr = String.valueOf(ttc) + "条人脉, " + sb.toString().substring(0, sb.toString().length() - 1);
            sb = new StringBuilder(newstr);
        }

        sb.append("等").append(String.valueOf(res)).append("类资源");

        resourceSummary.count = res;
        resourceSummary.text = sb.toString();
    }

    public Map<Integer, DataUtils.UserInfo> getDetails() {
        return details;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    /**
     * The total adds resCount + contactResCount over all contacts. headerUrl is the one of the
     * first contact whose phone equals selectedPhone. If no phone matches, the second loop takes the
     * first contact's. An empty list gives total 0 and a null headerUrl.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
        listLoaded = true;

        // for resource entry total count
        int tc = 0;
        String defaultKey = null;

        for(Contact contact : contacts) {
            tc += contact.resCount + contact.contactResCount;

            // Once defaultKey is set, later contacts only add to the total, so the first phone
            // match wins.
            if (defaultKey != null || contact.phone.compareTo(selectedPhone) != 0) {
                continue;
            }
            defaultKey = contact.headerUrl;
        }

        if(defaultKey == null) {
            // This pass also runs when the matching contact's headerUrl is null. In that case the
            // first contact with a different phone supplies it.
            for(Contact contact : contacts) {
                if(defaultKey != null) {
                    break;
                }

                if(contact.phone.compareTo(selectedPhone) == 0) {
                    continue;
                }

                defaultKey = contact.headerUrl;
            }
        }

        setTotalCount(tc);
        setHeaderUrl(defaultKey);
    }

    public boolean isListLoaded() {
        return listLoaded;
    }

    public void setTotalCount(int count) {
        this.totalCount = count;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    public String getHeaderUrl() {
        return headerUrl;
    }

    public void setHeaderUrl(String headerUrl) {
        this.headerUrl = headerUrl;
    }

    public void setSource(SearchOptions source) {
        this.source = source;
    }

    public void setSelectedPhone(String selectedPhone) {
        this.selectedPhone = selectedPhone;
    }

    public String getSelectedPhone() {
        return this.selectedPhone;
    }

    public SearchOptions getSource() {
        return source;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getFieldIndexBy() {
        return this.name;
    }

    @Override
    public void setFieldPinyinIndexBy(String pinyin) {
        this.pinyin = pinyin;
    }

    @Override
    public void setFieldIndexBy(String s) {
        this.name = s;
    }

    /**
     * Fields are package-private and read directly by setContacts. phone must be non-null there
     * because it is compared with compareTo.
     */
    static public class Contact {
        int userId;
        String headerUrl;
        String phone;
        int resCount;
        int contactResCount;

        public Contact(String phone, int userId, String headerUrl, int resCount, int contactResCount) {
            this.resCount = resCount;
            this.contactResCount = contactResCount;
            this.userId = userId;
            this.headerUrl = headerUrl;
            this.phone = phone;
        }
    }

    /**
     * Mutable result holder. The ContactItem getters return this same instance, so readers see
     * later updates.
     */
    static public class Summary {
        public int count = 0;
        public String text = "";
    }

}
