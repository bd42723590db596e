/*
 * Checks and requests Android runtime permissions for one ContextWrapper obtained through of().
 * request() returns true at once when none of the given permissions is denied. Otherwise it
 * gathers the ungranted ones, asks the Activity for them and returns false, because the user's
 * answer arrives later in the Activity's permission callback. Requests made with a MainAct context
 * are counted in a static counter. From the second such request on, a dialog offering the app's
 * system settings page appears instead. A static flag tells callers whether that dialog is still
 * waiting for a button press.
 */
package com.lorsalix.uslink.ui2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.lorsalix.uslink.image.Dialogs;
import com.lorsalix.uslink.view.MainAct;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    /**
     * Static, so the count spans all helper instances; only requests made with a MainAct context
     * raise it.
     */
    public static byte deniedCount = 0;
    private static final String PACKAGE_PREFIX = "package:";

    private ContextWrapper context;
    /**
     * True from showing the settings dialog until either of its buttons is pressed.
     */
    private static boolean awaitingSettings = false;

    private PermissionHelper() {
    }

    public static PermissionHelper of(ContextWrapper context) {
        PermissionHelper helper = new PermissionHelper();
        helper.context = context;
        return helper;
    }

    /**
     * 是否包含被禁用的权限
     */
    public boolean anyDenied(String... permissions) {
        // Stops at the first denied permission; an empty list yields false.
        for (String permission : permissions) {
            if (isDenied(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 指定权限是否被禁用
     */
    public boolean isDenied(String permission) {
        //6.0 判断
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * 请求获取一组权限
     *
     * @param requestId   请求码
     * @param permissions 权限
     * @return 是否已授权
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean request(int requestId, String... permissions) {
        // Below API 23 isDenied is always false, so the method returns true there before reaching
        // any M-only call.
        if (!anyDenied(permissions)) {
            // have granted
            return true;
        }

        List<String> result = new ArrayList<>();
        for (String p : permissions) {
            // Adds every permission that is not granted; the returned flag is not consulted here.
            collectDenied(result, p);
        }
        if (result.size() > 0) {
            if (context instanceof MainAct) {
                deniedCount++;
                // The first MainAct request still goes to the system; the second and later ones
                // open the settings dialog and return false without asking.
                if (deniedCount >= 2) {
                    //打开权限设置对话框
                    showSettingsDialog();
                    return false;
                }
            }
            // A non-Activity context cannot request permissions, so the method just returns false
            // with nothing shown.
            if (context instanceof Activity) {
                ((Activity) context).requestPermissions(result.toArray(new String[result.size()]),
                        requestId);
            }
        }
        // False even after a request is sent, since the grant is only known in the Activity
        // callback.
        return false;
    }

    //地址打开应用详情界面
    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: scheme plus this app's own package name selects this app's details page in
        // system settings.
        Uri uri = Uri.parse(PACKAGE_PREFIX + context.getPackageName());
        intent.setData(uri);
        context.startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean collectDenied(List<String> result, String permission) {
        // A permission counts as missing whenever it is not granted, whatever the rationale check
        // below returns.
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            result.add(permission);
            //shouldShowRequestPermissionRationale 不显示请求授权界面了
            if (context instanceof Activity && !((Activity) context).shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    //权限受限弹出设置对话框
    public void showSettingsDialog() {
        if (context instanceof Activity) {
            // Raised before the dialog appears so isAwaitingSettings can report the pending
            // choice.
            awaitingSettings = true;
            Dialogs.showPermissionDialog((Activity) context, new Dialogs.ConfirmCallback() {
                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onConfirm() {
                    awaitingSettings = false;
                    openAppSettings();
                }

                @Override
                public void onCancel() {
                    // Declining closes the calling Activity.
                    awaitingSettings = false;
                    ((Activity) context).finish();
                }
            });
        }
    }

    public static boolean isAwaitingSettings() {
        return awaitingSettings;
    }

}
