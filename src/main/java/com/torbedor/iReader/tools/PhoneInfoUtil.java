/*
 * Reads the device's own line number, returning "Unknown" when it is null or the phone permission
 * is missing (SecurityException).
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneInfoUtil {
    public static String getPhoneNum(Context context) {
        try {
            String num = context.getSystemService(TelephonyManager.class).getLine1Number();
            return num == null ? "Unknown" : num;
        } catch (SecurityException e) {
            return "Unknown";
        }
    }
}
