/*
 * Callback receiving the old and new password typed on the change-by-old-password page.
 */
package com.torbedor.iReader.account.Login.ui;

public interface ChangePwdListener {
    void onChangePwd(String oldpwd, String newpwd);
}
