/*
 * Drives the login fragment. On view creation it reads the mode and phone from the fragment
 * arguments, picks the screen and starts listening for incoming SMS. Page requests go to
 * AccountServer: a refusal becomes a toast or a code-layout change, and success ends the activity
 * with the phone as its result. mMode and mPhone are shared state set in onViewCreated, and mPhone
 * is set again when a code is sent, so login and changePassword rely on onViewCreated having run.
 */
package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony.Sms.Intents;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Toast;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.account.AccountServer;
import com.torbedor.iReader.account.Login.ui.OnUiPlatformClickListener.Platform;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.PlatformAuth;
import com.torbedor.iReader.ui.activity.LoginActivity;
import com.torbedor.iReader.ui.fragment.LoginFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginPresenter extends FragmentPresenter<LoginFragment> {
    public static final int MODE_LOGIN = 0, MODE_CHANGE_PWD = 1, MODE_BIND_PHONE = 2, MODE_IDENTIFY_PHONE = 3,
            MODE_CHECK_PHONE = 4;

    /**
     * Six digits not flanked by other digits: in "code 123456, valid 5 min" it matches 123456,
     * while a run of seven digits yields no match.
     */
    private static final Pattern SMS_CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

    private int mMode;
    /** The screen's phone; sending a code makes its phone the screen's. */
    private String mPhone;

    private final BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Submits the first match found across all message parts and stops; messages with no
            // match are ignored.
            for (SmsMessage sms : Intents.getMessagesFromIntent(intent)) {
                Matcher code = SMS_CODE.matcher(sms.getMessageBody());
                if (code.find()) {
                    mView.submitSmsCode(code.group());
                    return;
                }
            }
        }
    };

    public LoginPresenter(LoginFragment view) {
        super(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Missing arguments read as an empty bundle, so the mode defaults to MODE_LOGIN and the
        // phone to null.
        Bundle args = mView.getArguments() == null ? Bundle.EMPTY : mView.getArguments();
        mMode = args.getInt("mode", MODE_LOGIN);
        mPhone = args.getString("phone");
        // Any mode value outside the four named ones falls through to the plain login screen.
        if (mMode == MODE_CHANGE_PWD)
            mView.showChangePwdView(mPhone);
        else if (mMode == MODE_BIND_PHONE)
            mView.showPhoneBindView();
        else if (mMode == MODE_IDENTIFY_PHONE)
            mView.showPhoneIdentifyView(mPhone);
        else if (mMode == MODE_CHECK_PHONE)
            mView.showPhoneCheckView();
        else {
            mView.showLoginView();
            mView.autoFillPhoneNum();
        }
        // Registered in every mode and paired with the unregister in onDestroy, which BaseFragment
        // calls from onDestroyView.
        mView.getActivity().registerReceiver(mSmsReceiver, new IntentFilter(Intents.SMS_RECEIVED_ACTION));
    }

    @Override
    public void onDestroy() {
        mView.getActivity().unregisterReceiver(mSmsReceiver);
    }

    public void autoFillPhoneNum() {
        mView.autoFillPhoneNum();
    }

    /**
     * Only phone is used. On success the phone becomes mPhone and a 60-second countdown starts; on
     * refusal the server message is toasted and the code layout adjusted.
     */
    public void getPhoneCode(String phone, int state, boolean flag) {
        try {
            AccountServer.sendCode(phone);
            mPhone = phone;
            countDown(60);
        } catch (AccountServer.Refusal refusal) {
            toast(refusal.getMessage());
            mView.adjustPcodeLayoutHeight();
        }
    }

    private void countDown(int seconds) {
        // Stops the chain once the fragment's view is gone, so no update touches a destroyed view.
        if (mView.getView() == null)
            return;
        // Disabled with a seconds label while counting and re-enabled with the get_code string at
        // zero. Each step reposts itself one second later, so countDown(60) shows 60s down to 1s
        // and finishes 60 seconds later.
        mView.updateGetCode(true, seconds == 0, seconds == 0 ? mView.getString(R.string.get_code) : seconds + "s");
        if (seconds > 0)
            mView.getView().postDelayed(() -> countDown(seconds - 1), 1000);
    }

    /** name and secret: phone (the new password on the change-password screen) and code, or phone and password. */
    public void login(LoginType type, String name, String secret, String token) {
        try {
            String phone = name;
            // On the reset path secret is the code, name is the new password and mPhone is the
            // account. Bind, identify and check screens always verify a code; in login mode the
            // type picks code, password or token login.
            if (mMode == MODE_CHANGE_PWD)
                AccountServer.resetPassword(phone = mPhone, secret, name);
            else if (mMode != MODE_LOGIN || type == LoginType.PCODE)
                AccountServer.verifyCode(name, secret);
            else if (type == LoginType.PASSWORD)
                AccountServer.loginByPassword(name, secret);
            else
                phone = AccountServer.loginByToken(token);
            // Every branch reports phone: the typed name, mPhone on reset, or the phone the token
            // login returned.
            finish(phone);
        } catch (AccountServer.Refusal refusal) {
            // A wrong code adjusts the code layout instead of toasting; every other refusal shows
            // its message.
            if (refusal.wrongCode)
                mView.adjustPcodeLayoutHeight();
            else
                toast(refusal.getMessage());
        }
    }

    public void changePassword(String oldPwd, String newPwd) {
        try {
            // mPhone comes from the arguments or from the last phone a code was sent to, and it is
            // also the phone reported on success.
            AccountServer.changePassword(mPhone, oldPwd, newPwd);
            finish(mPhone);
        } catch (AccountServer.Refusal refusal) {
            toast(refusal.getMessage());
        }
    }

    public void loginByPlatform(Platform platform) {
        // Platform logins carry no name or secret, only the token obtained for the platform.
        login(LoginType.PLATFORM, "", "", PlatformAuth.getToken(platform));
    }

    public void onForgetPassword() {
        // Opens a second login activity in change-password mode with request code 0; its result
        // comes back through onActivityResult.
        mView.startActivityForResult(new Intent(mView.getActivity(), LoginActivity.class).putExtra("mode", MODE_CHANGE_PWD), 0);
    }

    public void showUserAgreement() {
        open(R.string.user_agreement_url);
    }

    public void showPrivacyPolicy() {
        open(R.string.privacy_policy_url);
    }

    public void onPhoneLost() {
        open(R.string.phone_lost_url);
    }

    public boolean onBackPress() {
        return false;
    }

    public void onNavigationClick() {
        mView.getActivity().onBackPressed();
    }

    private void open(int url) {
        mView.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mView.getString(url))));
    }

    private void toast(String message) {
        Toast.makeText(mView.getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void finish(String phone) {
        Activity activity = mView.getActivity();
        // The caller reads the phone extra from this result.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("phone", phone));
        activity.finish();
    }
}
