/*
 * Callback fired when the user taps the forgot-password button on the password page.
 */
package com.torbedor.iReader.account.Login.ui;

public interface ForgetPasswordListener {
    void onForgetPassword();
}
