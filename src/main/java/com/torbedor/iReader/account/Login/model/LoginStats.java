/*
 * Reports login-screen analytics: each public hook turns a tab index and an action into an account
 * event and logs it. One check decides whether the small-screen layout hides the bottom area.
 */
package com.torbedor.iReader.account.Login.model;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

public class LoginStats {
    /** By tab; 2 is changing the password by the old one. */
    private static final String[] TAB_NAMES = { "验证码登录", "账号密码登录", "原密码修改" };

    public static void onTabShow(int tab) {
        event(tab, "show");
    }

    public static void onUserAgreementClick(int tab) {
        event(tab, "user_agreement");
    }

    public static void onPrivacyPolicyClick(int tab) {
        event(tab, "privacy_policy");
    }

    public static void onChangePwdTab(int tab) {
        event(tab, "show");
    }

    public static boolean shouldHideBottomLayout() {
        // Uses the system configuration, not an activity's, so it reflects the device's screen
        // size bucket.
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    private static void event(int tab, String type) {
        EventMapData data = new EventMapData();
        data.page_type = "account";
        // tab must be 0 to 2, otherwise the lookup throws ArrayIndexOutOfBoundsException.
        data.page_name = TAB_NAMES[tab];
        data.cli_res_type = type;
        Util.showEvent(data);
    }
}
