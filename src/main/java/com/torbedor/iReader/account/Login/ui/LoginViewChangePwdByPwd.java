/*
 * Page for changing the password by the old one: two password fields and a confirm button that
 * hands both values to the listener.
 */
package com.torbedor.iReader.account.Login.ui;

import static com.torbedor.iReader.account.Login.ui.LoginViewPcode.*;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

public class LoginViewChangePwdByPwd extends LinearLayout {
    private ChangePwdListener listener;

    public LoginViewChangePwdByPwd(Context context) {
        super(context);
        setOrientation(VERTICAL);
        EditText oldPwdView = field(this, "原密码", PASSWORD);
        EditText newPwdView = field(this, "新密码", PASSWORD);
        // setListener must run before the user can tap, since the lambda reads listener at click
        // time.
        button(this, "确认修改", v -> listener.onChangePwd(text(oldPwdView),
                text(newPwdView)));
    }

    public void setListener(ChangePwdListener listener) {
        this.listener = listener;
    }
}
