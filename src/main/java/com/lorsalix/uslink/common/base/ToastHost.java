package com.lorsalix.uslink.common.base;

/**
 * A screen that can show a short message to the user.
 */
public interface ToastHost {

    void showToast(String message);
}
