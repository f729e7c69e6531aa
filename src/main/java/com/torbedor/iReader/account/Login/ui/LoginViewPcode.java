/*
 * SMS-code page built in code: phone, code, a get-code button, a hidden wrong-code label and a
 * submit button, stacked vertically in that order. Its static helpers create, configure and append
 * views and are shared by the other login pages. Buttons forward to listeners and the presenter
 * set after construction. initForChangePwd turns the same page into the reset form by inserting a
 * new-password field above the submit button.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.ui.presenter.LoginPresenter;

public class LoginViewPcode extends LinearLayout {
    /**
     * Text input with the password variation so characters are masked; the other pages import it
     * statically.
     */
    static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    private final EditText phoneView, codeView;
    private final Button getCodeView, submitView;
    private final TextView codeFailView;
    /**
     * Null unless initForChangePwd has run, and submit uses that to tell the two forms apart.
     */
    private EditText newPwdView;
    private LoginPresenter presenter;
    private LoginListener loginListener;
    private PcodeListener pcodeListener;

    public LoginViewPcode(Context context) {
        this(context, null);
    }

    public LoginViewPcode(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        phoneView = field(this, "手机号", InputType.TYPE_CLASS_PHONE);
        codeView = field(this, "验证码", InputType.TYPE_CLASS_NUMBER);
        // Reads the phone at tap time; pcodeListener must be set before a tap.
        getCodeView = button(this, context.getString(R.string.get_code), v -> pcodeListener.onGetPcode(getPhoneNum(), 0));
        codeFailView = new TextView(context);
        codeFailView.setText("验证码错误");
        codeFailView.setTextColor(0xFFD32F2F);
        // GONE rather than INVISIBLE, so the label takes no space until shown.
        codeFailView.setVisibility(GONE);
        addView(codeFailView);
        submitView = button(this, "登录", v -> submit());
    }

    /**
     * Each helper appends to parent at once, so the order of calls fixes the vertical order of the
     * views.
     */
    static EditText field(ViewGroup parent, String hint, int inputType) {
        EditText field = new EditText(parent.getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        parent.addView(field);
        return field;
    }

    static Button button(ViewGroup parent, String text, OnClickListener onClick) {
        Button button = new Button(parent.getContext());
        button.setText(text);
        button.setOnClickListener(onClick);
        parent.addView(button);
        return button;
    }

    static String text(EditText field) {
        return field.getText().toString();
    }

    public void setPresenter(LoginPresenter presenter) {
        this.presenter = presenter;
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public void setPcodeListener(PcodeListener listener) {
        pcodeListener = listener;
    }

    public String getPhoneNum() {
        return text(phoneView);
    }

    public void setPhoneNum(String phone) {
        phoneView.setText(phone);
    }

    public void setNameEditable(boolean editable) {
        phoneView.setEnabled(editable);
    }

    public void setSubmitName(String name) {
        submitView.setText(name);
    }

    public void initForChangePwd() {
        // Locks the phone field only when it is already filled, so setPhoneNum must come before
        // this call; an empty field stays editable.
        setNameEditable(getPhoneNum().isEmpty());
        // Submit is removed and re-added so the new field lands above it and the button stays
        // last.
        removeView(submitView);
        newPwdView = field(this, "新密码", PASSWORD);
        addView(submitView);
        setSubmitName("确认修改");
    }

    public void setSMSCode(String code) {
        codeView.setText(code);
    }

    public void setGetCode(boolean visibility, boolean clickable, String text) {
        // INVISIBLE, not GONE, so the hidden button still keeps its space.
        getCodeView.setVisibility(visibility ? VISIBLE : INVISIBLE);
        getCodeView.setEnabled(clickable);
        getCodeView.setText(text);
    }

    public void setCodeFailVisible(int visibility) {
        codeFailView.setVisibility(visibility);
    }

    public void onTabShown() {
        // Requires setPresenter to have been called first.
        presenter.autoFillPhoneNum();
    }

    /** On the change-password screen the new password takes the phone's place. */
    public void submit() {
        loginListener.onLogin(LoginType.PCODE, newPwdView == null ? getPhoneNum() : text(newPwdView), text(codeView));
    }
}
