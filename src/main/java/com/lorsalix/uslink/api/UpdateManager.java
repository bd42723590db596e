package com.lorsalix.uslink.api;

import android.app.Activity;

import com.lorsalix.uslink.ui2.Logger;

/**
 * Stand-in for the update check: the code holds no update protocol, so the check finds no newer
 * version and only logs that it ran.
 */
public class UpdateManager {

    public static void checkUpdate(Activity activity, boolean silent) {
        Logger.info("UpdateManager", "no newer version found for " + activity.getPackageName());
    }
}
