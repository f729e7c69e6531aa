/*
 * Stand-in for the weixin, weibo and qq sign-in services, which can't be had here: each grant is a
 * fresh token for the user signed in to that platform on this device.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.account.Login.ui.OnUiPlatformClickListener.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlatformAuth {
    private static final Map<String, String> grants = new HashMap<>();

    public static String getToken(Platform platform) {
        String token = UUID.randomUUID().toString();
        grants.put(token, platform.name());
        return token;
    }

    static String userOf(String token) {
        return grants.remove(token);
    }
}
