/*
 * Static helpers that load reference data, read device contacts and call logs, parse server JSON,
 * format timestamps and start phone, SMS, share and detail screens. Resource categories and the
 * province, city and district tree are read from a file on disk, or from a bundled asset when that
 * file is empty or missing, then cached in the static fields resCategories and provinces. Contacts
 * are built by joining three ContentResolver queries (contacts, raw contacts, phone rows), and
 * loadCallLogs reuses loadContactMap to put contact names on call records. Parsers wrap each reply
 * in ApiResponse, whose data type depends on the parser. Search history lives as a JSON string in
 * the app preferences, and openUserDetail hands its arguments to the next screen through the
 * static tempValues map before starting it.
 */
package com.lorsalix.uslink.prefs;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.uslink.AppConfig;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.entity.AddressBook;
import com.lorsalix.uslink.entity.CallRecord;
import com.lorsalix.uslink.entity.Contact;
import com.lorsalix.uslink.entity.ContactGroup;
import com.lorsalix.uslink.entity.Folder;
import com.lorsalix.uslink.entity.SearchOptions;
import com.lorsalix.uslink.entity.Tag;
import com.lorsalix.uslink.data.api.ApiClient.Address;
import com.lorsalix.uslink.data.api.ApiClient.City;
import com.lorsalix.uslink.data.api.ApiClient.District;
import com.lorsalix.uslink.data.api.ApiClient.Province;
import com.lorsalix.uslink.data.api.ApiClient.ResourceRecord;
import com.lorsalix.uslink.data.api.ApiClient.ResourceType;
import com.lorsalix.uslink.view.profile.UserDetailAct;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class DataUtils {
    /**
     * Mutable serializable holder for two values; both fields are public and can be reassigned
     * after construction.
     */
    public static final class Pair<F, S> implements Serializable {
        public F first;
        public S second;

        public Pair(F first, S second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Common result of the parse methods: code and message are copied from the reply's "code" and
     * "msg", and data holds a parser-specific object, left null when the reply is not a success.
     */
    public static class ApiResponse implements Serializable {
        public int code;
        public String message;
        public Object data;

        /**
         * Only a code of exactly 1000 counts as success; every parser checks this before it reads
         * the "data" field.
         */
        public boolean isSuccess() {
            return this.code == 1000;
        }
    }

    /**
     * Data of parseResourceList: the top-level "truncate" string and the parsed items in reply
     * order.
     */
    public static class ResourceListResult implements Serializable {
        public String truncateMarker;
        public ArrayList<ResourceItem> items = new ArrayList();
    }

    public static class UserListResult implements Serializable {
        public String truncateMarker;
        public ArrayList<UserInfo> users = new ArrayList();
    }

    /**
     * One entry of a resource list; peopleDegree and peopleCount are -1 when the reply omits those
     * keys.
     */
    public static class ResourceItem implements Serializable {
        public UserInfo user;
        public ResourceRecord resource;
        public int peopleDegree;
        public int peopleCount;
    }

    /**
     * User fields filled from reply JSON; localUserId is set only by parseFriendList, and
     * resources only there too.
     */
    public static class UserInfo implements Serializable {
        public int userId;
        public int localUserId;
        public String nickname;
        public String phone;
        public String headerUrl;
        public List<ResourceRecord> resources = new ArrayList();
    }

    public static class ContactEntry extends UserInfo {
        public String displayName;
        public String alias;
    }

    /**
     * Cache for loadResCategories; it stays null until a load succeeds, so a failed load is
     * retried on the next call.
     */
    public static ArrayList<Folder> resCategories;

    /**
     * Returns the cached categories, or builds them from AppConfig.resFile, falling back to the
     * res.txt asset; returns null when both sources give empty text. A JSON parse error is not
     * caught here.
     */
    public static ArrayList<Folder> loadResCategories(Context context) {
        if (resCategories != null)
            return resCategories;

        String contents = null;
        try {
            contents = DataUtils.readTextFile(AppConfig.resFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // readTextFile throws when the file is missing, leaving contents null, so this fallback
        // also covers the missing-file case.
        if (TextUtils.isEmpty(contents))
            contents = readAssetText(context, "res.txt");
        if (TextUtils.isEmpty(contents))
            return null;

        // The result is cached only here, after a successful parse, so later calls return this
        // same list without rereading the file.
        resCategories = buildCategories(JSON.parseArray(contents));
        return resCategories;
    }

    /**
     * Turns each array object into a Folder using its "id" and "name", keeping array order.
     */
    private static ArrayList<Folder> buildCategories(JSONArray arr) {
        ArrayList<Folder> res = new ArrayList<Folder>();
        for (int i = 0, c = arr.size(); i < c; i++) {
            JSONObject obj = arr.getJSONObject(i);
            Folder cat = new Folder();
            cat.folderId = obj.getInteger("id");
            cat.folderName = obj.getString("name");

            // "children" is optional; without it the folder's contacts field is not assigned here.
            JSONArray subarr = obj.getJSONArray("children");
            if (subarr != null)
                cat.contacts = buildSubCategories(subarr);
            res.add(cat);
        }
        return res;
    }

    /**
     * Second level of the category tree: each child object becomes a Contact with its id and name.
     */
    private static ArrayList<Contact> buildSubCategories(JSONArray arr) {
        ArrayList<Contact> res = new ArrayList<Contact>();
        for (int i = 0, c = arr.size(); i < c; i++) {
            JSONObject obj = arr.getJSONObject(i);
            Contact cat = new Contact();
            cat.contactId = obj.getInteger("id");
            cat.displayName = obj.getString("name");
            res.add(cat);
        }
        return res;
    }

    /**
     * Cache for loadRegions, holding every province entry with its cities and their districts
     * attached.
     */
    public static ArrayList<AddressBook> provinces;

    /**
     * Builds the three-level region tree once and caches it. Each level is read from its file,
     * grouped by parent id, then attached to the level above, so every province ends up with at
     * least one city and every city with at least one district.
     */
    public static ArrayList<AddressBook> loadRegions(Context context) {
        if (provinces != null)
            return provinces;

        String province = null, city = null, area = null;
        try {
            province = DataUtils.readTextFile(AppConfig.provinceFile);
            city = DataUtils.readTextFile(AppConfig.cityFile);
            area = DataUtils.readTextFile(AppConfig.areaFile);
        } catch (Exception ignored) {
        }
        // The three files are used all or nothing: if any one is empty, or reading stopped on an
        // exception, all three are reread from the assets so the levels come from the same source.
        if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city) || TextUtils.isEmpty(area)) {
            province = readAssetText(context, "province.txt");
            city = readAssetText(context, "city.txt");
            area = readAssetText(context, "area.txt");
        }
        if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city) || TextUtils.isEmpty(area))
            return null;

        // This local map shadows the static field of the same name, which is why the static field
        // is written as DataUtils.provinces further down.
        TreeMap<String, ArrayList<AddressBook>> provinces = new TreeMap<String, ArrayList<AddressBook>>();
        TreeMap<String, ArrayList<ContactGroup>> cities = new TreeMap<String, ArrayList<ContactGroup>>();
        TreeMap<String, ArrayList<Tag>> areas = new TreeMap<String, ArrayList<Tag>>();

        // 1. 预载入省市区数据

        // load province
        JSONArray provinceArray = JSON.parseArray(province);
        for (int i = 0, c = provinceArray.size(); i < c; i++) {
            JSONObject pro = provinceArray.getJSONObject(i);
            AddressBook address = new AddressBook();

            address.bookId = pro.getString("id");
            address.parentId = pro.getString("pId");
            address.name = pro.getString("name");

            // Entries are grouped by their "pId" value, their parent's id; the city and district
            // loops do the same.
            ArrayList<AddressBook> sameParent = provinces.get(address.parentId);
            if (sameParent == null)
                provinces.put(address.parentId, sameParent = new ArrayList<AddressBook>());
            sameParent.add(address);
        }

        // load cities
        JSONArray cityArray = JSON.parseArray(city);
        for (int i = 0, c = cityArray.size(); i < c; i++) {
            JSONObject obj = cityArray.getJSONObject(i);
            ContactGroup contactGroup = new ContactGroup();

            contactGroup.groupId = obj.getString("id");
            contactGroup.parentId = obj.getString("pId");
            contactGroup.name = obj.getString("name");

            ArrayList<ContactGroup> sameParent = cities.get(contactGroup.parentId);
            if (sameParent == null)
                cities.put(contactGroup.parentId, sameParent = new ArrayList<ContactGroup>());
            sameParent.add(contactGroup);
        }

        // load areas
        JSONArray areaArray = JSON.parseArray(area);
        for (int i = 0, c = areaArray.size(); i < c; i++) {
            JSONObject obj = areaArray.getJSONObject(i);
            Tag tag = new Tag();

            tag.key = obj.getString("id");
            tag.parentId = obj.getString("pId");
            tag.name = obj.getString("name");

            ArrayList<Tag> sameParent = areas.get(tag.parentId);
            if (sameParent == null)
                areas.put(tag.parentId, sameParent = new ArrayList<Tag>());
            sameParent.add(tag);
        }

        // 2. 构建相依关系
        DataUtils.provinces = new ArrayList<AddressBook>();
        // Provinces are visited in ascending order of their parent id string, since the TreeMap
        // sorts on that key, and in file order within each group; every province is added whatever
        // its parent id.
        for (ArrayList<AddressBook> sameParent : provinces.values()) {
            for (AddressBook address : sameParent) {
                if (address.groups == null)
                    address.groups = new ArrayList<ContactGroup>();

                if (cities.containsKey(address.bookId))
                    address.groups.addAll(cities.get(address.bookId));
                else {
                    ContactGroup contactGroup = new ContactGroup();
                    contactGroup.groupId = address.bookId;
                    contactGroup.parentId = address.parentId;
                    contactGroup.name = address.name;
                    address.groups.add(contactGroup);
                }

                for (ContactGroup contactGroup : address.groups) {
                    if (contactGroup.members == null)
                        contactGroup.members = new ArrayList<Tag>();

                    // Likewise a city with no districts gets one district copying the city's
                    // fields, e.g. a city with id "X" and no area rows gets a single Tag with key
                    // "X".
                    if (areas.containsKey(contactGroup.groupId))
                        contactGroup.members.addAll(areas.get(contactGroup.groupId));
                    else {
                        Tag tag = new Tag();
                        tag.key = contactGroup.groupId;
                        tag.parentId = contactGroup.parentId;
                        tag.name = contactGroup.name;
                        contactGroup.members.add(tag);
                    }
                }

                DataUtils.provinces.add(address);
            }
        }

        return DataUtils.provinces;
    }

    /**
     * Null entries sort first, then entries without a name; otherwise entries are ordered by name.
     */
    private static
    Comparator<SearchOptions> contactNameComparator = new Comparator<SearchOptions>() {
        @Override
        public int compare(SearchOptions o1, SearchOptions o2) {
            return compareContacts(o1, o2);
        }

        // Null handling is done here, and the names are then compared case-sensitively through
        // compareStrings, where a null name sorts before any non-null name.
        public int compareContacts(SearchOptions contact1, SearchOptions contact2) {
            if (contact1 == null && contact2 != null)
                return -1;
            if (contact1 != null && contact2 == null)
                return 1;
            if (contact1 == null && contact2 == null)
                return 0;
            return compareStrings(contact1.name, contact2.name, false);
        }
    };

    /**
     * Returns one SearchOptions per device contact that has at least one phone number passing
     * normalizePhone, ordered by contact id; returns null if any query yields no cursor or
     * anything throws.
     */
    public static ArrayList<SearchOptions> loadContacts(Context context) {
        ContentResolver cntRes = context.getContentResolver();

        Cursor contactCur = null;
        Cursor relationCur = null;
        Cursor phoneCur = null;

        try {
            String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
            // First query: contact id to display name.
            contactCur = cntRes.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
            if (contactCur == null)
                return null;

            // Second query: raw contact id to contact id, skipping raw contacts not linked to a
            // contact (contact id not above zero).
            String where = ContactsContract.RawContacts.CONTACT_ID + " > 0";
            projection = new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID};
            relationCur = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, where, null, null);
            if (relationCur == null)
                return null;

            projection = new String[]{ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};
            // Third query: each phone row names its raw contact, so phones reach a contact only
            // through the raw contact mapping built below.
            phoneCur = cntRes.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
            if (phoneCur == null)
                return null;

            int idCol = contactCur.getColumnIndex(ContactsContract.Contacts._ID);
            int nameCol = contactCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            TreeMap<Long, String> contactsNames = new TreeMap<Long, String>();
            while (contactCur.moveToNext()) {
                long id = contactCur.getLong(idCol);
                String name = contactCur.getString(nameCol);
                contactsNames.put(id, name);
            }

            int idCol2 = relationCur.getColumnIndex(ContactsContract.RawContacts._ID);
            int cidCol2 = relationCur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
            TreeMap<Long, Long> relations = new TreeMap<Long, Long>();
            while (relationCur.moveToNext()) {
                long id = relationCur.getLong(idCol2);
                long cid = relationCur.getLong(cidCol2);
                relations.put(id, cid);
            }

            int idCol3 = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
            int phoneCol3 = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            TreeMap<Long, SearchOptions> contacts = new TreeMap<Long, SearchOptions>();
            while (phoneCur.moveToNext()) {
                // Numbers that are not 11-digit mobile numbers after normalizing come back null
                // and are dropped, so a contact with only such numbers never appears in the
                // result.
                String phone = normalizePhone(phoneCur.getString(phoneCol3));
                if (TextUtils.isEmpty(phone))
                    continue;

                long id = phoneCur.getLong(idCol3);
                // Phone rows whose raw contact was not in the second query are skipped.
                Long contactId = relations.get(id);
                if (contactId == null)
                    continue;

                SearchOptions contact = contacts.get(contactId);
                if (contact == null)
                    contacts.put(contactId, contact = new SearchOptions());
                // The name is looked up again for each phone row; it is null when the contact was
                // missing from the first query.
                contact.name = contactsNames.get(contactId);
                contact.phones.add(phone);
            }

            // Copies the values out of the TreeMap, so the list is in ascending contact id order.
            ArrayList<SearchOptions> contactList = new ArrayList<SearchOptions>();
            contactList.addAll(contacts.values());
            return contactList;
        } catch (Exception e) {
            return null;
        } finally {
            // The finally block closes whichever cursors were opened, also on the early null
            // returns and on exceptions.
            if (contactCur != null)
                contactCur.close();
            if (relationCur != null)
                relationCur.close();
            if (phoneCur != null)
                phoneCur.close();
        }
    }

    /**
     * Same three-query join as loadContacts, but returns the TreeMap itself keyed by contact id
     * and records that id on each entry; null on a missing cursor or any exception.
     */
    public static TreeMap<Long, SearchOptions> loadContactMap(Context context) {
        ContentResolver cntRes = context.getContentResolver();

        Cursor contactCur = null;
        Cursor relationCur = null;
        Cursor phoneCur = null;

        try {
            String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
            contactCur = cntRes.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
            if (contactCur == null)
                return null;

            String where = ContactsContract.RawContacts.CONTACT_ID + " > 0";
            projection = new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID};
            relationCur = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, where, null, null);
            if (relationCur == null)
                return null;

            projection = new String[]{ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};
            phoneCur = cntRes.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
            if (phoneCur == null)
                return null;

            int idCol = contactCur.getColumnIndex(ContactsContract.Contacts._ID);
            int nameCol = contactCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            TreeMap<Long, String> contactsNames = new TreeMap<Long, String>();
            while (contactCur.moveToNext()) {
                long id = contactCur.getLong(idCol);
                String name = contactCur.getString(nameCol);
                contactsNames.put(id, name);
            }

            int idCol2 = relationCur.getColumnIndex(ContactsContract.RawContacts._ID);
            int cidCol2 = relationCur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
            TreeMap<Long, Long> relations = new TreeMap<Long, Long>();
            while (relationCur.moveToNext()) {
                long id = relationCur.getLong(idCol2);
                long cid = relationCur.getLong(cidCol2);
                relations.put(id, cid);
            }

            int idCol3 = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
            int phoneCol3 = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            TreeMap<Long, SearchOptions> contacts = new TreeMap<Long, SearchOptions>();
            while (phoneCur.moveToNext()) {
                String phone = normalizePhone(phoneCur.getString(phoneCol3));
                if (TextUtils.isEmpty(phone))
                    continue;

                long id = phoneCur.getLong(idCol3);
                Long contactId = relations.get(id);
                if (contactId == null)
                    continue;

                SearchOptions contact = contacts.get(contactId);
                if (contact == null) {
                    contact = new SearchOptions();
                    // contactId is set only when the entry is created; later phones of the same
                    // contact are added to this entry.
                    contact.contactId = contactId;
                    contacts.put(contactId, contact);
                }
                contact.name = contactsNames.get(contactId);
                contact.phones.add(phone);
            }

            return contacts;
        } catch (Exception e) {
            return null;
        } finally {
            if (contactCur != null)
                contactCur.close();
            if (relationCur != null)
                relationCur.close();
            if (phoneCur != null)
                phoneCur.close();
        }
    }

    /**
     * Looks the number up as an exact key in MainApp's phoneIndex, with no normalizing, and
     * collects the non-empty names of the listed entries from entryMap in list order; empty or
     * unknown numbers give an empty list.
     */
    public static List<String> getContactNames(String number) {
        ArrayList<String> contacts = new ArrayList<String>();
        if (TextUtils.isEmpty(number))
            return contacts;

        List<Long> ids = MainApp.getInstance().phoneIndex.get(number);
        if (ids == null)
            return contacts;

        for (Long id : ids) {
            // Each id from phoneIndex is expected to be present in entryMap; get on a missing id
            // returns null, and reading its name then throws.
            String name = MainApp.getInstance().entryMap.get(id).name;
            if (TextUtils.isEmpty(name))
                continue;
            contacts.add(name);
        }
        return contacts;
    }

    /**
     * True only when the number is a key of phoneIndex and the first entry among its ids with a
     * non-null name has a non-empty name.
     */
    public static boolean hasContactName(String number) {
        if (TextUtils.isEmpty(number))
            return false;

        if (!MainApp.getInstance().phoneIndex.containsKey(number))
            return false;
        List<Long> ids = MainApp.getInstance().phoneIndex.get(number);
        if (ids == null)
            return false;

        // The loop keeps the first non-null name; an empty-string name also stops the search, so a
        // later non-empty name is never reached and the method returns false.
        String name = null;
        for (Long id : ids)
            if (name == null)
                name = MainApp.getInstance().entryMap.get(id).name;
        return !(TextUtils.isEmpty(name));
    }

    /**
     * Keeps only digits, drops one leading "86", and accepts the result only if it is exactly 11
     * digits starting with 1; e.g. "+86 123-4567-8901" becomes "8612345678901", then
     * "12345678901", which is returned, while "010-1234567" gives null.
     */
    private static String normalizePhone(String number) {
        if (TextUtils.isEmpty(number))
            return null;

        StringBuilder sb = new StringBuilder();
        for (char c : number.toCharArray()) {
            if (c >= '0' && c <= '9')
                sb.append(c);
        }
        number = sb.toString();
        // The "86" prefix is removed whether or not the input had a plus sign, so "8612345678901"
        // also yields "12345678901".
        if (number.startsWith("86"))
            number = number.substring(2);

        // matches tests the whole string, so an extra digit after the 11 makes the number
        // rejected.
        if (number.matches("^1\\d{10}"))
            return number;
        return null;
    }

    /**
     * Counts contacts, by name, that are in one list but not the other, capped at maxDis; returns
     * maxDis at once when the sizes differ by more than maxDis. Example with maxDis 5: names A,B,C
     * against A,C,D match A, count B, match C, then count D as left over, giving 2.
     */
    public static
    int contactDistance(ArrayList<SearchOptions> a, ArrayList<SearchOptions> b, int maxDis) {
        // 有联系人数差一定要超个上限，那一定距离不够
        if (Math.abs(a.size() - b.size()) > maxDis)
            return maxDis;

        // Both lists are sorted in place, so callers see their lists reordered; the merge walk
        // below depends on this order.
        Collections.sort(a, contactNameComparator);
        Collections.sort(b, contactNameComparator);
        int i = 0, j = 0, dis = 0;
        for (; i < a.size() && j < b.size(); ) {
            SearchOptions tmp1 = a.get(i);
            for (; j < b.size(); j++) {
                SearchOptions tmp2 = b.get(j);

                // Returns as soon as the running count reaches maxDis, skipping the rest of the
                // walk.
                if (dis >= maxDis)
                    return dis;
                else {
                    // Equal names advance both lists; a smaller name in a counts it as missing
                    // from b and advances a; a smaller name in b counts it and continues the inner
                    // loop along b.
                    int cmp = contactNameComparator.compare(tmp1, tmp2);
                    if (cmp == 0) {
                        i++;
                        j++;
                        break;
                    } else if (cmp < 0) {
                        dis++;
                        i++;
                        break;
                    } else if (cmp > 0) {
                        dis++;
                        continue;
                    }
                }
            }
        }
        // Every entry left in either list is unmatched; at most one list has entries left.
        int unmatched = (a.size() - i) + (b.size() - j);
        int dist = dis + unmatched;
        // The sum can pass maxDis through the leftover count, so it is clamped to maxDis here too.
        return dist > maxDis ? maxDis : dist;
    }

    /**
     * Reads the whole file into one buffer sized from the file length and decodes it as UTF-8; a
     * missing file throws FileNotFoundException, which is an IOException.
     */
    public static String readTextFile(String fileName) throws IOException {
        byte buffer[] = null;
        RandomAccessFile raf = new RandomAccessFile(fileName, "r");
        int len = (int) raf.length();
        buffer = new byte[len];
        raf.read(buffer);
        raf.close();
        return new String(buffer, "utf-8");
    }

    /**
     * Returns the asset's text decoded as UTF-8, or an empty string, never null, when opening or
     * reading fails; callers test the result with TextUtils.isEmpty.
     */
    public static String readAssetText(Context context, String fileName) {
        String result = "";
        try {
            //获取assets资源管理器
            AssetManager assetManager = context.getResources().getAssets();
            //通过管理器打开文件并读取
            InputStream is = assetManager.open(fileName);
            // The buffer size comes from available() on the asset stream and is filled by one read
            // call.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            result = new String(buffer, 0, buffer.length, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses a reply whose data is an array of degree and count pairs into a TreeMap ordered by
     * ascending degree. Unlike parseData, a malformed reply throws to the caller.
     */
    public static ApiResponse parseLevelCounts(String response) {
        ApiResponse result = new ApiResponse();
        JSONObject json = JSON.parseObject(response);

        result.code = json.getInteger("code");
        result.message = json.getString("msg");
        if (!result.isSuccess())
            return result;

        TreeMap<Integer, Long> levels = new TreeMap<Integer, Long>();
        JSONArray arr = json.getJSONArray("data");
        for (int i = 0, c = arr.size(); i < c; i++) {
            JSONObject obj = arr.getJSONObject(i);
            // A repeated degree overwrites the earlier count; getLongValue gives 0 when "count" is
            // absent.
            levels.put(obj.getInteger("degree"), obj.getLongValue("count"));
        }
        result.data = levels;

        return result;
    }

    /**
     * Builds a ResourceListResult from a reply whose data array holds resource objects, each with
     * nested address, type and user objects. A missing nested object makes the matching build
     * method throw.
     */
    public static ApiResponse parseResourceList(String response) {
        ApiResponse result = new ApiResponse();
        JSONObject json = JSON.parseObject(response);

        result.code = json.getInteger("code");
        result.message = json.getString("msg");
        if (!result.isSuccess())
            return result;

        ResourceListResult resultData = new ResourceListResult();
        // The "truncate" value is copied as-is from the top level of the reply, not from the data
        // array.
        resultData.truncateMarker = json.getString("truncate");

        JSONArray arr = json.getJSONArray("data");
        for (int i = 0, c = arr.size(); i < c; i++) {
            ResourceItem item = new ResourceItem();

            item.resource = new ResourceRecord();
            JSONObject resObj = arr.getJSONObject(i);
            item.resource.resId = resObj.getInteger("resId");
            item.resource.address = buildAddressInfo(resObj.getJSONArray("addrInfo"));
            item.resource.description = resObj.getString("description");
            // containsKey decides the -1 default, so a present key is read even when the value is
            // 0.
            item.peopleDegree = resObj.containsKey("peopleDegree") ? resObj.getInteger("peopleDegree") : -1;
            item.peopleCount = resObj.containsKey("peopleCount") ? resObj.getInteger("peopleCount") : -1;
            item.resource.resourceType = buildResourceType(resObj.getJSONObject("typeInfo"));
            item.resource.addrDetail = resObj.getString("addrDetail");
            item.user = buildUserInfo(resObj.getJSONObject("userInfo"));

            String icon = resObj.getString("resIcon");
            // The icon is set only when present and non-empty.
            if (!TextUtils.isEmpty(icon))
                item.resource.icon = icon;

            resultData.items.add(item);
        }

        result.data = resultData;
        return result;
    }

    /**
     * Builds a UserListResult from the data array; each user gets both ids, the first phone of
     * "phones", and one ResourceRecord per element of "resInfo".
     */
    public static ApiResponse parseFriendList(String response) {
        ApiResponse result = new ApiResponse();
        JSONObject json = JSON.parseObject(response);

        result.code = json.getInteger("code");
        result.message = json.getString("msg");
        if (!result.isSuccess())
            return result;

        UserListResult resultData = new UserListResult();
        resultData.truncateMarker = json.getString("truncate");

        JSONArray arr = json.getJSONArray("data");
        ArrayList<UserInfo> contacts = new ArrayList<UserInfo>();
        for (int i = 0, c = arr.size(); i < c; i++) {
            JSONObject obj = arr.getJSONObject(i);
            UserInfo userInfo = new UserInfo();
            userInfo.localUserId = obj.getInteger("lUserId");
            userInfo.userId = obj.getInteger("rUserId");
            // Only the first phone is kept; an empty "phones" array leaves phone null, since
            // fastjson's getString returns null for a missing index.
            userInfo.phone = obj.getJSONArray("phones").getString(0);
            userInfo.nickname = obj.getString("nickname");
            userInfo.headerUrl = obj.getString("header");

            JSONArray resInfo = obj.getJSONArray("resInfo");
            List<ResourceRecord> resourceRecords = new ArrayList<ResourceRecord>();
            // The double cast lets the loop treat each element as a JSONObject; it holds only when
            // every element of "resInfo" was parsed as an object.
            for (JSONObject resObj : (Iterable<JSONObject>) (Iterable) resInfo) {
                ResourceRecord resource = new ResourceRecord();
                resource.addrDetail = resObj.getString("addrDetail");
                resource.description = resObj.getString("description");
                resource.resId = resObj.getInteger("id");

                JSONObject typeObj = resObj.getJSONObject("resType");

                // Here the icon comes from the nested type object, whereas parseResourceList reads
                // it from "resIcon" on the resource itself.
                resource.icon = typeObj.getString("icon");
                ResourceType type = new ResourceType();
                resource.resourceType = type;
                type.typeId = typeObj.getInteger("id");
                type.parentId = typeObj.getInteger("pId");
                type.name = typeObj.getString("name");
                resourceRecords.add(resource);
            }
            userInfo.resources = resourceRecords;
            contacts.add(userInfo);
        }
        resultData.users = contacts;
        result.data = resultData;

        return result;
    }

    /**
     * Returns raw unchanged when it already starts with AppConfig.ossBaseUrl; otherwise treats it
     * as a file name, e.g. "a.png" becomes ossBaseUrl followed by "UsLink/img/a.png".
     */
    public static String buildImageUrl(String raw) {
        if (raw.startsWith(AppConfig.ossBaseUrl))
            return raw;
        return AppConfig.ossBaseUrl + "UsLink/img/" + raw;
    }

    /**
     * Reads up to three levels from the array in order: index 0 as province, 1 as city, 2 as
     * district; city and district are not assigned when the array is shorter, and an empty array
     * throws at index 0.
     */
    public static Address buildAddressInfo(JSONArray arr) {
        Address address = new Address();

        JSONObject obj = arr.getJSONObject(0);
        // getIntValue gives 0 for a missing "pId", while "id" goes through getInteger and may be
        // null.
        address.province = new Province(obj.getInteger("id"), obj.getIntValue("pId"), obj.getString("name"));

        if (arr.size() > 1) {
            obj = arr.getJSONObject(1);
            address.city = new City(obj.getInteger("id"), obj.getIntValue("pId"), obj.getString("name"));
        }
        if (arr.size() > 2) {
            obj = arr.getJSONObject(2);
            address.district = new District(obj.getInteger("id"), obj.getIntValue("pId"), obj.getString("name"));
        }
        return address;
    }

    /**
     * Reads only the id and name; parentId is not filled here, unlike the type parsing in
     * parseFriendList.
     */
    public static ResourceType buildResourceType(JSONObject obj) {
        ResourceType resourceType = new ResourceType();
        resourceType.typeId = obj.getInteger("id");
        resourceType.name = obj.getString("name");
        return resourceType;
    }

    /**
     * Fills userId from "id" plus header, phone and nickname; localUserId is not set by this path.
     */
    public static UserInfo buildUserInfo(JSONObject obj) {
        UserInfo userInfo = new UserInfo();
        userInfo.userId = obj.getInteger("id");
        userInfo.headerUrl = obj.getString("header");
        userInfo.phone = obj.getString("phone");
        userInfo.nickname = obj.getString("nickname");
        return userInfo;
    }

    /**
     * Parses a data array of short-keyed objects, "n" for name and "p" for a phone array, into
     * SearchOptions entries with a fresh phone list each; contactId is not set.
     */
    public static ApiResponse parseContactGroups(String json) {
        JSONObject n = JSONObject.parseObject(json);
        ApiResponse res = new ApiResponse();
        res.code = n.getInteger("code");
        res.message = n.getString("msg");

        if (!res.isSuccess())
            return res;

        JSONArray data = n.getJSONArray("data");
        ArrayList<SearchOptions> contacts = new ArrayList<SearchOptions>();
        for (int i = 0, c = data.size(); i < c; i++) {
            JSONObject group = data.getJSONObject(i);
            SearchOptions contact = new SearchOptions();
            // Phones are copied as given, without normalizePhone, so they may not match keys built
            // from device contacts.
            contact.name = group.getString("n");

            JSONArray phones = group.getJSONArray("p");
            contact.phones = new ArrayList<String>();
            for (int j = 0; j < phones.size(); j++)
                contact.phones.add(phones.getString(j));
            contacts.add(contact);
        }
        res.data = contacts;
        return res;
    }

    /**
     * Generic parser that never throws: on success data is the raw fastjson value under the given
     * key, else the default "data". On any exception the response keeps whatever was set so far,
     * e.g. code 0 when the text does not parse, which isSuccess treats as failure.
     */
    public static ApiResponse parseData(String json, String... key) {
        ApiResponse res = new ApiResponse();

        try {
            JSONObject n = JSONObject.parseObject(json);
            res.code = n.getInteger("code");
            res.message = n.getString("msg");

            if (res.isSuccess()) {
                // Only the first extra key argument is used; further keys are ignored.
                String k = key.length == 0 ? "data" : key[0];
                res.data = n.get(k);
            }
        } catch (Exception ex) {
            // ignore
        }
        return res;
    }

    /**
     * Static map used to hand objects to a screen being started, as openUserDetail does; the
     * values stay until removed or overwritten under the same key.
     */
    public static TreeMap<String, Object> tempValues = new TreeMap<String, Object>();

    /**
     * An empty key, not only a null one, is rejected with NullPointerException; a null value is
     * stored as given.
     */
    public static void putTempValue(String key, Object value) {
        if (TextUtils.isEmpty(key))
            throw new NullPointerException("key is empty");
        tempValues.put(key, value);
    }

    /**
     * Returns the stored value and drops it in one step, so a second call with the same key
     * returns null.
     */
    public static Object removeTempValue(String key) {
        if (TextUtils.isEmpty(key))
            throw new NullPointerException("key is empty");
        return tempValues.remove(key);
    }

    /**
     * Formats a timestamp for display against the current time using Chinese date words, with hour
     * and minute padded to two digits. The year, month and day fields are compared separately,
     * checking year first, then month, then day.
     */
    public static String formatRelativeTime(long timestamp) {
        Calendar ca = Calendar.getInstance(); // 当前日期
        Date date = new Date(timestamp);//将long转化为date
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (ca.get(Calendar.YEAR) - calendar.get(Calendar.YEAR) > 0) {//対比年数据
            return String.format("%d年%d月%d日 %s:%s", calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE),
                    padLeft("0", "" + calendar.get(Calendar.HOUR_OF_DAY), 2),
                    padLeft("0", "" + calendar.get(Calendar.MINUTE), 2)
            );
        } else if (ca.get(Calendar.MONTH) - calendar.get(Calendar.MONTH) > 0) {//対比月份
            // An earlier month of the current year shows month, day and time without the year.
            return String.format("%d月%d日 %s:%s", calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE),
                    padLeft("0", "" + calendar.get(Calendar.HOUR_OF_DAY), 2),
                    padLeft("0", "" + calendar.get(Calendar.MINUTE), 2)
            );
        } else if (ca.get(Calendar.DATE) - calendar.get(Calendar.DATE) > 1) {//対比前天
            // Two or more days earlier in the same month also shows month and day, e.g. the 10th
            // seen on the 15th.
            return String.format("%d月%d日 %s:%s", calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE),
                    padLeft("0", "" + calendar.get(Calendar.HOUR_OF_DAY), 2),
                    padLeft("0", "" + calendar.get(Calendar.MINUTE), 2)
            );
        } else if (ca.get(Calendar.DATE) - calendar.get(Calendar.DATE) == 1) {//対比昨天
            // Exactly one day earlier in the same month shows "yesterday" plus the time, e.g. "昨天
            // 09:05" for 9:05 on the 14th seen on the 15th.
            return String.format("昨天 %s:%s",
                    padLeft("0", "" + calendar.get(Calendar.HOUR_OF_DAY), 2),
                    padLeft("0", "" + calendar.get(Calendar.MINUTE), 2)
            );
        } else if (ca.get(Calendar.DATE) - calendar.get(Calendar.DATE) == 0) {//対比同一天
            // Same day shows "today" plus the time.
            return String.format("今天 %s:%s",
                    padLeft("0", "" + calendar.get(Calendar.HOUR_OF_DAY), 2),
                    padLeft("0", "" + calendar.get(Calendar.MINUTE), 2)
            );
        }
        // Reached when no earlier case applies, such as a later day of the current month, and
        // shows the full date.
        return String.format("%d年%d月%d日 %s:%s",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE),
                padLeft("0", "" + calendar.get(Calendar.HOUR_OF_DAY), 2),
                padLeft("0", "" + calendar.get(Calendar.MINUTE), 2)
        );
    }

    /**
     * Same decision chain as formatRelativeTime, formatted with Locale.US, but only minutes are
     * zero-padded and a same-day time has no word before it, e.g. "9:05" rather than "今天 09:05".
     */
    public static String formatTimeOfDay(long timestamp) {
        Calendar ca = Calendar.getInstance(); // 当前日期
        Date date = new Date(timestamp);//将long转化为date
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int min = calendar.get(Calendar.MINUTE);
        // Minutes are padded by hand here; the hour is printed through %s with no padding.
        String minStr = min < 10 ? ("0" + min) : String.valueOf(min);
        if (ca.get(Calendar.YEAR) - calendar.get(Calendar.YEAR) > 0) {//対比年数据
            return String.format(Locale.US, "%d年%d月%d日 %s:%s", calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    minStr
            );
        } else if (ca.get(Calendar.MONTH) - calendar.get(Calendar.MONTH) > 0) {//対比月份
            return String.format(Locale.US, "%d月%d日 %s:%s", calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    minStr
            );
        } else if (ca.get(Calendar.DATE) - calendar.get(Calendar.DATE) > 1) {//対比前天
            return String.format(Locale.US, "%d月%d日 %s:%s", calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    minStr
            );
        } else if (ca.get(Calendar.DATE) - calendar.get(Calendar.DATE) == 1) {//対比昨天
            return String.format(Locale.US, "昨天 %s:%s",
                    calendar.get(Calendar.HOUR_OF_DAY),
                    minStr
            );
        } else if (ca.get(Calendar.DATE) - calendar.get(Calendar.DATE) == 0) {//対比同一天
            // Same-day output is only hour and minute.
            return String.format(Locale.US, "%s:%s",
                    calendar.get(Calendar.HOUR_OF_DAY),
                    minStr
            );
        }
        return String.format(Locale.US, "%d年%d月%d日 %s:%s",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY),
                minStr
        );
    }

    /**
     * Prepends fillStr until the result is at least length characters, e.g. padLeft("0", "7", 2)
     * gives "07" and "12" stays "12"; fillStr must be non-empty for the loop to end when origin is
     * short.
     */
    public static String padLeft(String fillStr, String origin, int length) {
        String result = origin;
        while ((length - result.length()) > 0)
            result = fillStr + result;
        return result;
    }

    /**
     * Loads the whole call log into a TreeSet, then sets contactName on records whose number
     * matches a device contact's phone; returns null when the call log query yields no cursor.
     */
    @SuppressLint("MissingPermission")
    public static TreeSet<CallRecord> loadCallLogs(Context context) {
        Cursor cursor = null;
        // No selection or sort order is given; the TreeSet's order and its handling of equal
        // records come from CallRecord's own ordering.
        String[] projection = new String[]{CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.DURATION};
        TreeSet<CallRecord> callRecords = new TreeSet<CallRecord>();
        cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, null);
        if (cursor == null)//可能没有权限
            return null;

        if (cursor.moveToFirst()) {
            int dateColIdx = cursor.getColumnIndex(CallLog.Calls.DATE);
            int typeColIdx = cursor.getColumnIndex(CallLog.Calls.TYPE);
            int numberColIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            int durationColIdx = cursor.getColumnIndex(CallLog.Calls.DURATION);
            do {
                CallRecord record = new CallRecord();
                record.timestamp = cursor.getLong(dateColIdx);
                record.callType = CallRecord.CallType.fromCode(cursor.getInt(typeColIdx));
                record.number = cursor.getString(numberColIdx);
                record.duration = cursor.getLong(durationColIdx);
                // Separators are stripped so numbers can be compared with the digit-only keys from
                // loadContactMap; e.g. "+86 123-4567-8901" becomes "12345678901".
                if (record.number != null)
                    record.number = stripPhoneSeparators(record.number);
                // The cursor is closed before loading contacts, so only one of these queries is
                // open at a time.
                callRecords.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // 获取联系人信息
        TreeMap<Long, SearchOptions> contactsMap = loadContactMap(context);
        // Maps each normalized phone to every contact id holding it, in ascending id order because
        // contactsMap is a TreeMap; when loadContactMap returns null the map stays empty and no
        // names are set.
        TreeMap<String, List<Long>> mapLid = new TreeMap<String, List<Long>>();
        if (contactsMap != null) {
            for (Map.Entry<Long, SearchOptions> entry : contactsMap.entrySet()) {
                long lid = entry.getKey();
                for (String number : entry.getValue().phones) {
                    // A phone shared by several contacts collects all their ids in one list
                    // instead of replacing the earlier one.
                    if (mapLid.get(number) == null) {
                        List<Long> arr = new ArrayList<Long>();
                        arr.add(lid);
                        mapLid.put(number, arr);
                    } else {
                        mapLid.get(number).add(lid);
                    }
                }
            }
        }

        // 对比联系人，写入名字
        if (mapLid != null) {
            // Only exact string matches get a name, and the lowest contact id for that number
            // supplies it.
            for (CallRecord record : callRecords) {
                if (mapLid.containsKey(record.number))
                    record.contactName = contactsMap.get(mapLid.get(record.number).get(0)).name;
            }
        }
        return callRecords;
    }

    /**
     * Removes every whitespace character, hyphen and literal "+86" anywhere in the string; digits
     * are otherwise untouched, so a plain leading "86" stays.
     */
    public static String stripPhoneSeparators(String origin) {
        return origin.replaceAll("(\\s|-|\\+86)", "");
    }

    /**
     * ACTION_CALL places the call directly rather than opening the dialer, which needs the call
     * permission; no FLAG_ACTIVITY_NEW_TASK is set, so the context must be able to start
     * activities on its own.
     */
    @SuppressLint("MissingPermission")
    public static void callPhone(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        context.startActivity(intent);
    }

    /**
     * Opens a messaging screen addressed to the number with an empty body.
     */
    public static void openSmsComposer(Context context, String phone) {
        Uri smsToUri = Uri.parse("smsto:" + phone);
        Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);
        context.startActivity(intent);
    }

    /**
     * Same as openSmsComposer but prefills the text through the "sms_body" extra; the method only
     * starts the view intent and sends nothing itself.
     */
    public static void sendSmsWithBody(Context context, String phone, String body) {
        Uri smsToUri = Uri.parse("smsto:" + phone);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
        sendIntent.putExtra("sms_body", body);
        context.startActivity(sendIntent);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and places no call.
     */
    public static void dialPhone(Context context, String phone_number) {
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phone_number);
        phoneIntent.setData(data);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(phoneIntent);
    }

    /**
     * Returns the stored history array, or a new empty one when the preference is unset or empty;
     * a malformed stored value makes parseArray throw to the caller.
     */
    public static JSONArray loadSearchHistory() {
        String keywordHistoryJson = MainApp.getInstance().getPreferences()
                .getString("SEARCH_KEY_HISTORY_JSON_STR", "");
        if (TextUtils.isEmpty(keywordHistoryJson))
            return new JSONArray();
        else
            return JSON.parseArray(keywordHistoryJson);
    }

    /**
     * Removes the first item whose "key" equals the given key and saves the array back; false when
     * none matches or when anything throws, such as an item without a key making compareTo throw.
     */
    public static boolean removeSearchHistory(String key) {
        if (TextUtils.isEmpty(key))
            return false;

        try {
            JSONArray keywordHistory = loadSearchHistory();

            int idx = -1;
            for (int i = 0; i < keywordHistory.size(); i++) {
                JSONObject item = keywordHistory.getJSONObject(i);

                String keyword = item.getString("key");

                // compareTo is case-sensitive, so "Abc" and "abc" are separate entries.
                if (key.compareTo(keyword) == 0) {
                    idx = i;
                    break;
                }
            }

            if (idx == -1)
                return false;
            keywordHistory.remove(idx);

            MainApp.getInstance().getPreferences()
                    .setString("SEARCH_KEY_HISTORY_JSON_STR", keywordHistory.toJSONString());

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Adds or refreshes a keyword: an existing item with the same key is removed and a new item
     * with the given time is appended, so the newest search is always last.
     */
    public static boolean addSearchHistory(String key, long timestamp) {
        if (TextUtils.isEmpty(key))
            return false;

        try {
            JSONArray keywordHistory = loadSearchHistory();

            int idx = -1;
            for (int i = 0; i < keywordHistory.size(); i++) {
                JSONObject item = keywordHistory.getJSONObject(i);

                String keyword = item.getString("key");

                if (key.compareTo(keyword) == 0) {
                    idx = i;
                    break;
                }
            }
            JSONObject item = new JSONObject();
            item.put("key", key);
            item.put("time", timestamp);

            // Removing the old item before appending moves a repeated keyword to the end instead
            // of storing it twice.
            if (idx != -1)
                keywordHistory.remove(idx);
            keywordHistory.add(item);

            // At most 15 items are kept, trimmed from the front; e.g. adding a new keyword to 15
            // stored ones gives 16, then the oldest at index 0 is dropped.
            while (keywordHistory.size() > 15)
                keywordHistory.remove(0);

            MainApp.getInstance().getPreferences()
                    .setString("SEARCH_KEY_HISTORY_JSON_STR", keywordHistory.toJSONString());

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Stores an empty string, which loadSearchHistory reads back as an empty array.
     */
    public static boolean clearSearchHistory() {
        try {
            MainApp.getInstance().getPreferences().setString("SEARCH_KEY_HISTORY_JSON_STR", "");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Null-safe string comparison: null sorts before any non-null string and two nulls are equal;
     * nocase chooses compareToIgnoreCase.
     */
    public static int compareStrings(String t1, String t2, boolean nocase) {
        if (t1 == null && t2 != null)
            return -1;
        if (t1 != null && t2 == null)
            return 1;
        if (t1 == null && t2 == null)
            return 0;

        return nocase ? t1.compareToIgnoreCase(t2) : t1.compareTo(t2);
    }

    /**
     * Shares plain text through the system chooser, titled "发送名片" ("send business card").
     */
    public static void shareText(Context context, String content) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        context.startActivity(Intent.createChooser(intent, "发送名片"));
    }

    /**
     * Starts UserDetailAct with its arguments placed in tempValues under the activity's EXTRA keys
     * rather than as intent extras, so the contact object is not put into the intent.
     */
    public static void openUserDetail(Context context, UserDetailAct.UiType uiType, SearchOptions contact, String query,
                                      UserDetailAct.DefaultTab defaultTab) {
        Intent intent = new Intent(context, UserDetailAct.class);
        // Values are stored before startActivity so they are already present when the new screen
        // reads them; a later call overwrites them under the same keys.
        putTempValue(UserDetailAct.EXTRA_UI_TYPE, uiType);
        putTempValue(UserDetailAct.EXTRA_CONTACT, contact);
        putTempValue(UserDetailAct.EXTRA_QUERY, query);
        putTempValue(UserDetailAct.EXTRA_DEFAULT_TAB, defaultTab);
        context.startActivity(intent);
    }

    /**
     * Returns the input number whose call log matches include the latest timestamp. Null or empty
     * input gives null, and a single number is returned without any query.
     */
    @SuppressLint("MissingPermission")
    public static String findLatestCaller(Context context, ArrayList<String> numbers) {
        if (numbers == null)
            return null;
        if (numbers.size() == 0)
            return null;

        if (numbers.size() == 1)
            return numbers.get(0);

        // -1 marks that no call has been seen yet; any real timestamp then replaces it.
        long latestTime = -1;
        String latest = null;

        Cursor cursor = null;

        for (String number : numbers) {
            String[] projection = new String[]{CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.DURATION};
            // The LIKE pattern matches any call log number containing this number as a substring,
            // so a short input also matches longer numbers.
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, "number like ?",
                    new String[]{"%" + number + "%"}, null);
            if (cursor == null)//可能没有权限
                return null;

            if (cursor.moveToFirst()) {
                int dateColIdx = cursor.getColumnIndex(CallLog.Calls.DATE);
                int typeColIdx = cursor.getColumnIndex(CallLog.Calls.TYPE);
                int numberColIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                int durationColIdx = cursor.getColumnIndex(CallLog.Calls.DURATION);
                do {
                    CallRecord record = new CallRecord();
                    record.timestamp = cursor.getLong(dateColIdx);
                    record.callType = CallRecord.CallType.fromCode(cursor.getInt(typeColIdx));
                    record.number = cursor.getString(numberColIdx);
                    record.duration = cursor.getLong(durationColIdx);

                    // Strict greater-than means a tie keeps the number found first in the input
                    // list; only the timestamp of each record decides the result.
                    if (latestTime == -1 || record.timestamp > latestTime) {
                        latestTime = record.timestamp;
                        latest = number;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Null when none of the numbers matched any call log row.
        return latest;
    }

}
