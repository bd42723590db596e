/*
 * Stands in for the phone's contacts provider (authority ContactsContract.AUTHORITY) with the
 * three tables prefs/DataUtils reads: Contacts (_id, display_name), RawContacts (_id, contact_id)
 * and the phone rows of Data at Phone.CONTENT_URI (raw_contact_id, data1 = the number).
 * PhoneData seeds and registers it.
 */
package com.lorsalix.uslink.stubs.host;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

public class ContactsProvider extends TableProvider {

    public ContactsProvider() {
        table("contacts", "contacts");
        table("raw_contacts", "raw_contacts");
        table("data/phones", "phones");
    }

    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Contacts.DISPLAY_NAME + " TEXT)",
                "CREATE TABLE raw_contacts (" + RawContacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + RawContacts.CONTACT_ID + " INTEGER)",
                "CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Phone.RAW_CONTACT_ID + " INTEGER, " + Phone.NUMBER + " TEXT)"};
    }
}
