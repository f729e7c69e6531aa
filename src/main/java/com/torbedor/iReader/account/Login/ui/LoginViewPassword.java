/*
 * Password login page built from LoginViewPcode's helpers: phone and password fields, then a
 * forgot-password button and a login button, stacked in that order. Each button forwards to a
 * listener that is set after construction.
 */
package com.torbedor.iReader.account.Login.ui;

import static com.torbedor.iReader.account.Login.ui.LoginViewPcode.*;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torbedor.iReader.account.LoginType;

public class LoginViewPassword extends LinearLayout {
    private final EditText phoneView;
    private LoginListener loginListener;
    private ForgetPasswordListener forgetPasswordListener;

    public LoginViewPassword(Context context) {
        super(context);
        setOrientation(VERTICAL);
        phoneView = field(this, "手机号", InputType.TYPE_CLASS_PHONE);
        EditText pwdView = field(this, "密码", PASSWORD);
        button(this, "忘记密码", v -> forgetPasswordListener.onForgetPassword());
        // Reads both fields at tap time and reports them as a PASSWORD login; both listeners must
        // be set before any tap.
        button(this, "登录", v -> loginListener.onLogin(LoginType.PASSWORD,
                text(phoneView), text(pwdView)));
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public void setForgetPasswordListener(ForgetPasswordListener listener) {
        forgetPasswordListener = listener;
    }

    /**
     * Overwrites whatever the user has typed in the phone field.
     */
    public void setPhoneNum(String phone) {
        phoneView.setText(phone);
    }
}
