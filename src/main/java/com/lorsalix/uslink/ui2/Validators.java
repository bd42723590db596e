/*
 * Static checks for form text: emptiness, phone numbers, four-digit PINs, e-mail shape and phone
 * masking.
 */
package com.lorsalix.uslink.ui2;

import android.text.TextUtils;

public class Validators {

    public static boolean isEmpty(String content) {
        return TextUtils.isEmpty(content);
    }

    public static boolean isPhoneNumber(String phone) {
        // matches() covers the whole string: a 1 followed by ten digits, eleven digits in all.
        return phone.matches("^1\\d{10}");
    }

    public static boolean isNotEmpty(String name) {
        return !TextUtils.isEmpty(name);
    }

    public static boolean isPinCode(String pinCode) {
        return pinCode.matches("^\\d{4}$");
    }

    public static boolean isEmail(String mail) {
        // 字母数字下划线
        return mail.matches("^([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+(\\.[a-zA-Z0-9_-]+)+");
    }
    public static String maskPhone(String mobile) {
        // Only 11-character values are masked: 12345678901 becomes 123****8901; null, empty or
        // other lengths come back unchanged.
        if (!Validators.isEmpty(mobile) && mobile.length() == 11) {
            return mobile.substring(0, 3) + "****" + mobile.substring(7);
        }
        return mobile;
    }
}
