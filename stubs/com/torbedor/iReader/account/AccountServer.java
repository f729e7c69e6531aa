/*
 * Stand-in for the account server, which can't be had here. Accounts live in memory by phone;
 * each code "sent by SMS" is written to the log, where a user or a test reads it.
 */
package com.torbedor.iReader.account;

import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {
    public static class Refusal extends Exception {
        public final boolean wrongCode;

        Refusal(String message, boolean wrongCode) {
            super(message);
            this.wrongCode = wrongCode;
        }
    }

    /** Phone to password, once one is set. */
    private static final Map<String, String> accounts = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void sendCode(String phone) throws Refusal {
        if (!phone.matches("1\\d{10}"))
            throw new Refusal("手机号有误", false);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        Log.i("SMS", phone + " 验证码 " + code);
    }

    public static void verifyCode(String phone, String code) throws Refusal {
        if (!code.equals(codes.get(phone)))
            throw new Refusal("验证码错误", true);
        codes.remove(phone);
    }

    public static void loginByPassword(String phone, String pwd) throws Refusal {
        if (pwd.isEmpty() || !pwd.equals(accounts.get(phone)))
            throw new Refusal("密码错误", false);
    }

    public static String loginByToken(String token) throws Refusal {
        String user = PlatformAuth.userOf(token);
        if (user == null)
            throw new Refusal("授权失败", false);
        return user;
    }

    public static void changePassword(String phone, String oldPwd, String newPwd) throws Refusal {
        loginByPassword(phone, oldPwd);
        accounts.put(phone, newPwd);
    }

    public static void resetPassword(String phone, String code, String newPwd) throws Refusal {
        verifyCode(phone, code);
        accounts.put(phone, newPwd);
    }
}
