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
 * The IndexableEntity methods below read and write name and write summary.
 */
public class ContactItem implements IndexableEntity {

    private SearchOptions source;

    private String currentKey;
    private String name;
    private String summary;
    private String firstTag;
    private int totalCount;

    private boolean listLoaded = false;
    private boolean groupsLoaded = false;
    private boolean resourcesLoaded = false;

    private Summary keySummary = new Summary();
    private Summary resourceSummary = new Summary();

    /**
     * At most this many names appear in a summary text.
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
     * firstTag stays null when tags is empty. setContacts compares contact tags against it with
     * compareTo, which throws on a null argument.
     */
    public ContactItem(SearchOptions key) {
        this.source = key;
        this.name = key.name;
        if(key.phones.size() > 0) {
            this.firstTag = key.phones.get(0);
        }
    }

    /**
     * Empty groups only set the loaded flag and leave keySummary at its previous values. For
     * example, groups A, B give count 2 and "A、B等2类资源". Names come in the given map's iteration
     * order.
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
     * Counts distinct resource type names across all details, listing the first three met. For
     * example, 2 details with types X, Y, X, Z, W give "2条人脉, X、Y、Z等4类资源" and count 4.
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
            // The "N条人脉, " prefix is added only when at least one type name was appended. Details
            // with no resources give just "等0类资源".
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
     * The total adds contactCount + resourceCount over all contacts. currentKey is the key of the
     * first contact whose tag equals firstTag. If no tag matches, the second loop takes the first
     * contact's key. An empty list gives total 0 and a null key.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
        listLoaded = true;

        // for resource entry total count
        int tc = 0;
        String defaultKey = null;

        for(Contact contact : contacts) {
            tc += contact.contactCount + contact.resourceCount;

            if (defaultKey != null || contact.tag.compareTo(firstTag) != 0) {
                continue;
            }
            defaultKey = contact.key;
        }

        if(defaultKey == null) {
            for(Contact contact : contacts) {
                if(defaultKey != null) {
                    break;
                }

                if(contact.tag.compareTo(firstTag) == 0) {
                    continue;
                }

                defaultKey = contact.key;
            }
        }

        setTotalCount(tc);
        setCurrentKey(defaultKey);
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

    public String getCurrentKey() {
        return currentKey;
    }

    public void setCurrentKey(String key) {
        this.currentKey = key;
    }

    public void setSource(SearchOptions key) {
        this.source = key;
    }

    public void setFirstTag(String firstTag) {
        this.firstTag = firstTag;
    }

    public String getFirstTag() {
        return this.firstTag;
    }

    public SearchOptions getSource() {
        return source;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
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
    public void setFieldPinyinIndexBy(String s) {
        this.summary = s;
    }

    @Override
    public void setFieldIndexBy(String s) {
        this.name = s;
    }

    static public class Contact {
        int sortIndex;
        String key;
        String tag;
        int contactCount;
        int resourceCount;

        public Contact(String tag, int index, String key, int contactCount, int resourceCount) {
            this.contactCount = contactCount;
            this.resourceCount = resourceCount;
            this.sortIndex = index;
            this.key = key;
            this.tag = tag;
        }
    }

    /**
     * Keeps count 0 and text "" until a setter receives a non-empty map.
     */
    static public class Summary {
        public int count = 0;
        public String text = "";
    }

}
