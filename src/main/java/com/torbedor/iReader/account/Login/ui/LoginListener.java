/*
 * Callback receiving a login attempt: its type plus a name and secret whose meaning depends on the
 * page.
 */
package com.torbedor.iReader.account.Login.ui;

import com.torbedor.iReader.account.LoginType;

public interface LoginListener {
    void onLogin(LoginType type, String name, String secret);
}
