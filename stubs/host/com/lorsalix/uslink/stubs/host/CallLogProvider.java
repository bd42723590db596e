/*
 * Stands in for the phone's call-log provider (authority CallLog.AUTHORITY): the Calls table at
 * CallLog.Calls.CONTENT_URI with number, date, duration and type, which prefs/DataUtils reads
 * whole and with "number like ?". PhoneData seeds and registers it.
 */
package com.lorsalix.uslink.stubs.host;

import android.provider.CallLog.Calls;

public class CallLogProvider extends TableProvider {

    public CallLogProvider() {
        table("calls", "calls");
    }

    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE calls (" + Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calls.NUMBER + " TEXT, " + Calls.DATE + " INTEGER, "
                        + Calls.DURATION + " INTEGER, " + Calls.TYPE + " INTEGER)"};
    }
}
