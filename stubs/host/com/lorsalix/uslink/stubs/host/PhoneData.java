/*
 * Stands in for the phone's own address book and call log: registers ContactsProvider and
 * CallLogProvider in Robolectric under ContactsContract.AUTHORITY and CallLog.AUTHORITY and fills
 * them from phone.json (a few contacts with Chinese and Latin names, several numbers each, and
 * incoming, outgoing and missed calls whose times count back from now).
 */
package com.lorsalix.uslink.stubs.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class PhoneData {

    private PhoneData() {
    }

    /** The contents of phone.json: {"contacts":[{name, phones[]}], "calls":[{number, type, minutesAgo, seconds}]}. */
    public static JSONObject load() {
        try (InputStream in = PhoneData.class.getResourceAsStream("phone.json")) {
            if (in == null)
                throw new IllegalStateException("phone.json is not on the class path (stubs/host/resources)");
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers both providers in the running Robolectric test, filled from phone.json. */
    public static void register() {
        JSONObject data = load();
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        JSONArray people = data.getJSONArray("contacts");
        for (int i = 0; i < people.size(); i++) {
            JSONObject person = people.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put(Contacts.DISPLAY_NAME, person.getString("name"));
            long contactId = ContentUris.parseId(contacts.insert(Contacts.CONTENT_URI, values));
            values = new ContentValues();
            values.put(RawContacts.CONTACT_ID, contactId);
            long rawId = ContentUris.parseId(contacts.insert(RawContacts.CONTENT_URI, values));
            for (String number : person.getJSONArray("phones").toJavaList(String.class)) {
                values = new ContentValues();
                values.put(Phone.RAW_CONTACT_ID, rawId);
                values.put(Phone.NUMBER, number);
                contacts.insert(Phone.CONTENT_URI, values);
            }
        }

        CallLogProvider callLog = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        JSONArray calls = data.getJSONArray("calls");
        long now = System.currentTimeMillis();
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String type = call.getString("type");
            ContentValues values = new ContentValues();
            values.put(Calls.NUMBER, call.getString("number"));
            values.put(Calls.DATE, now - call.getLongValue("minutesAgo") * 60_000L);
            values.put(Calls.DURATION, call.getLongValue("seconds"));
            values.put(Calls.TYPE, "incoming".equals(type) ? Calls.INCOMING_TYPE
                    : "outgoing".equals(type) ? Calls.OUTGOING_TYPE : Calls.MISSED_TYPE);
            callLog.insert(Calls.CONTENT_URI, values);
        }
    }
}
