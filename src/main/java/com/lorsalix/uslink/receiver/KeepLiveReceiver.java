/*
 * Holds a fixed list of system broadcast action names, built once in a static block, and for each
 * broadcast it receives it looks the intent's action up in that list.
 */
package com.lorsalix.uslink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class KeepLiveReceiver extends BroadcastReceiver {

    /**
     * Static, so all instances share one list, filled when the class is first loaded; the entries
     * are plain strings matching the standard intent action names.
     */
    private static ArrayList<String> keepLiveActions = new ArrayList<>();
    static {
        keepLiveActions.add("android.intent.action.BOOT_COMPLETED");
        keepLiveActions.add("android.intent.action.TIME_SET");
        keepLiveActions.add("android.intent.action.TIME_TICK");
        keepLiveActions.add("android.intent.action.DATE_CHANGED");
        keepLiveActions.add("android.intent.action.TIMEZONE_CHANGED");
        keepLiveActions.add("android.intent.action.BATTERY_CHANGED");
        keepLiveActions.add("android.intent.action.MEDIA_EJECT");
        keepLiveActions.add("android.intent.action.MEDIA_BUTTON");
        keepLiveActions.add("android.intent.action.SCREEN_ON");
        keepLiveActions.add("android.intent.action.SCREEN_OFF");
        keepLiveActions.add("android.intent.action.PACKAGE_ADDED");
        keepLiveActions.add("android.intent.action.PACKAGE_REMOVED");
        keepLiveActions.add("android.intent.action.USER_PRESENT");

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // contains compares with equals, so a null action matches none of the entries and does not
        // throw.
        keepLiveActions.contains(intent.getAction());
    }
}
