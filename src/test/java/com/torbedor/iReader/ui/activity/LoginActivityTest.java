/*
 * Robolectric tests that drive LoginActivity through its views. Helpers find views by class, text
 * or hint, type into them, tap them and idle the main looper, then read titles, pages, logs,
 * toasts, started intents and the activity result. Codes are read back from the SMS log written
 * when a code is sent, and accounts are set up directly through AccountServer. Each test starts
 * its own activity, either with a mode and phone as extras or with no extras for plain login.
 */
package com.torbedor.iReader.ui.activity;

import static android.view.MotionEvent.*;
import static com.torbedor.iReader.ui.presenter.LoginPresenter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.account.AccountServer;
import com.torbedor.iReader.account.Login.ui.*;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Labels and hints matched by find; the two tab names equal the page names LoginStats logs.
     */
    private static final String PHONE = "手机号", CODE = "验证码", PWD_TAB = "账号密码登录", PCODE_TAB = "验证码登录";

    private static LoginActivity start(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * mode and phone become intent extras, which LoginActivity passes to
     * LoginFragment.newInstance.
     */
    private static LoginActivity start(int mode, String phone) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        return start(intent.putExtra("mode", mode).putExtra("phone", phone));
    }

    /**
     * Depth-first, pre-order search from the content view: a Class key matches any instance, and
     * any other key matches a TextView whose text or hint equals it. The first hit wins, so an
     * earlier view hides later ones with the same label.
     */
    private static <T extends View> T find(Object in, Object key) {
        View view = in instanceof Activity ? ((Activity) in).findViewById(android.R.id.content) : (View) in;
        if (key instanceof Class ? ((Class<?>) key).isInstance(view) : view instanceof TextView
                && (key.equals(((TextView) view).getText().toString()) || key.equals(((TextView) view).getHint())))
            return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), key);
            if (found != null)
                return found;
        }
        return null;
    }

    private static String text(Object in, Object key) {
        return ((TextView) find(in, key)).getText().toString();
    }

    private static void type(Object in, String hint, String text) {
        ((TextView) find(in, hint)).setText(text);
    }

    private static void tap(Object in, Object key) {
        ((View) find(in, key)).performClick();
        // Idling runs whatever the click posted for now, so the screen has settled before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Activity activity) {
        return ((Toolbar) find(activity, Toolbar.class)).getTitle().toString();
    }

    private static int page(Activity activity) {
        return ((ZYViewPager) find(activity, ZYViewPager.class)).getCurrentItem();
    }

    private static String getCode(Activity activity) {
        tap(activity, "获取验证码");
        return lastCode();
    }

    private static String lastCode() {
        // Takes the newest message under tag SMS and keeps its last six characters as the code.
        String sms = ShadowLog.getLogsForTag("SMS").stream().reduce((a, b) -> b).get().msg;
        return sms.substring(sms.length() - 6);
    }

    private static String events() {
        // Joins every Event log message, each followed by a newline, in logging order.
        return ShadowLog.getLogsForTag("Event").stream().map(item -> item.msg + "\n").reduce("", String::concat);
    }

    private static String started(Activity activity) {
        // Data URI of the next activity the screen started, used to check which page was opened.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private static void drag(View view, float fromX, float toX) {
        // Five events 10 ms apart: down, three moves, up. x reaches the target at the third step
        // and stays there, so 300 to 10 gives 300, 203.3, 106.7, 10, 10; y sits 5 px above the
        // bottom.
        for (int i = 0; i <= 4; i++)
            view.dispatchTouchEvent(obtain(0, 10 * i, i == 0 ? ACTION_DOWN : i == 4 ? ACTION_UP : ACTION_MOVE,
                    fromX + (toX - fromX) * Math.min(i, 3) / 3, view.getHeight() - 5, 0));
    }

    private static String signedInAs(Activity activity) {
        // Signed in only when the activity is finishing with RESULT_OK; the phone extra is then
        // the account it reports.
        boolean ok = activity.isFinishing() && shadowOf(activity).getResultCode() == Activity.RESULT_OK;
        return ok ? shadowOf(activity).getResultIntent().getStringExtra("phone") : null;
    }

    private static LoginActivity signInByPassword(String phone, String pwd) {
        // Starts plain login with no extras, then switches to the password tab before typing.
        LoginActivity activity = start(null);
        tap(activity, PWD_TAB);
        View page = find(activity, LoginViewPassword.class);
        type(page, PHONE, phone);
        type(page, "密码", pwd);
        tap(page, "登录");
        return activity;
    }

    private static void createAccount(String phone, String pwd) throws Exception {
        // Sends a code and resets the password with it, which the sign-in tests treat as creating
        // the account.
        AccountServer.sendCode(phone);
        AccountServer.resetPassword(phone, lastCode(), pwd);
    }

    @Test
    public void opensLoginScreen() {
        LoginActivity activity = start(null);
        assertEquals(PCODE_TAB, title(activity));
        assertEquals(0, page(activity));
        assertNotNull(find(activity, PWD_TAB));
        assertTrue(find(activity, "微信").isShown());
        assertTrue(find(activity, "微博").isShown());
        assertFalse(find(activity, "QQ").isShown());
        assertTrue(find(activity, "用户协议").isShown());

        // With the small size qualifier, the agreement link is expected to be hidden.
        RuntimeEnvironment.setQualifiers("small");
        assertFalse(find(start(null), "用户协议").isShown());
    }

    @Test
    public void fillsPhoneFromDevice() {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // The shadowed line number is what PhoneInfoUtil.getPhoneNum returns.
        shadowOf(telephony).setLine1Number("13800000001");
        LoginActivity activity = start(null);
        assertEquals("13800000001", text(activity, PHONE));
        type(activity, PHONE, "13900000002");
        // Switching tabs away and back must keep the edited number rather than refill it from the
        // device.
        tap(activity, PWD_TAB);
        tap(activity, PCODE_TAB);
        assertEquals("13900000002", text(activity, PHONE));

        // The literal Unknown must leave the field empty rather than show up as a number.
        shadowOf(telephony).setLine1Number("Unknown");
        assertEquals("", text(start(null), PHONE));
    }

    @Test
    public void switchesBetweenPcodeAndPasswordPages() {
        LoginActivity activity = start(null);
        // A leftward drag across the pager is expected to stay on page 0, so swiping is off.
        drag(find(activity, ZYViewPager.class), 300, 10);
        assertEquals(0, page(activity));

        type(activity, PHONE, "13800000003");
        tap(activity, PWD_TAB);
        assertEquals(1, page(activity));
        assertEquals(PWD_TAB, title(activity));
        // The phone typed on the code page is expected on the password page too.
        assertEquals("13800000003", text(find(activity, LoginViewPassword.class), PHONE));

        tap(activity, PCODE_TAB);
        assertEquals(0, page(activity));
    }

    @Test
    public void opensAgreementAndPrivacyPages() {
        LoginActivity activity = start(null);
        tap(activity, "用户协议");
        assertEquals("https://example.com/agreement", started(activity));
        tap(activity, "隐私政策");
        assertEquals("https://example.com/privacy", started(activity));
    }

    @Test
    public void backKeyAndNavigationButtonClose() {
        LoginActivity activity = start(null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = start(null);
        tap(activity, ImageButton.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsPasswordPage() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        tap(controller.get(), PWD_TAB);
        // recreate goes through saved state, where LoginActivity skips adding a fresh fragment, so
        // the restored one keeps its page.
        controller.recreate();
        assertEquals(1, page(controller.get()));
    }

    @Test
    public void logsTabShowsAndClicks() {
        LoginActivity activity = start(null);
        tap(activity, PWD_TAB);
        tap(activity, "用户协议");
        tap(activity, "隐私政策");
        // Expected order: the first code-tab show, then the password-tab show, then both clicks
        // attributed to the password tab.
        assertEquals("account 验证码登录 show\naccount 账号密码登录 show\naccount 账号密码登录 user_agreement\n"
                + "account 账号密码登录 privacy_policy\n", events());
    }

    @Test
    public void getCodeCountsDownOrShowsRefusal() {
        LoginActivity activity = start(null);
        type(activity, PHONE, "13800000010");
        getCode(activity);
        // Right after sending, the button reads 60s and is disabled.
        TextView getCode = find(activity, "60s");
        assertFalse(getCode.isEnabled());
        // Advancing 60 seconds runs every countdown step down to zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());

        // An invalid phone is refused, and the test expects the server's message as a toast and
        // the wrong-code label shown.
        type(activity, PHONE, "123");
        tap(activity, "获取验证码");
        assertEquals("手机号有误", ShadowToast.getTextOfLatestToast());
        assertTrue(find(activity, "验证码错误").isShown());
    }

    @Test
    public void signsInBySmsCode() {
        LoginActivity activity = start(null);
        type(activity, PHONE, "13800000011");
        String code = getCode(activity);
        // A five-digit entry cannot equal the six-digit code, so this attempt must fail without
        // finishing.
        type(activity, CODE, "12345");
        tap(activity, "登录");
        assertTrue(find(activity, "验证码错误").isShown());
        assertFalse(activity.isFinishing());

        type(activity, CODE, code);
        tap(activity, "登录");
        assertEquals("13800000011", signedInAs(activity));
    }

    @Test
    public void incomingSmsSubmitsCode() {
        LoginActivity activity = start(null);
        type(activity, PHONE, "13800000012");
        String code = getCode(activity);
        // An SMS-DELIVER PDU from 10086 with a UCS-2 body
        byte[] body = ("验证码" + code + "，5分钟内有效").getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[] { 0, 4, 5, (byte) 0x81, 1, (byte) 0x80, (byte) 0xF6, 0, 8, 0x62, 0x21, 0x21, 0, 0, 0, 0 });
        // write keeps only the low eight bits, so this length byte is correct only while the body
        // stays under 256 bytes; here it is 16 characters, or 32 bytes.
        pdu.write(body.length);
        pdu.writeBytes(body);
        activity.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"));
        // Idling delivers the broadcast to LoginPresenter's receiver, which extracts the code and
        // submits it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13800000012", signedInAs(activity));
    }

    @Test
    public void signsInByPassword() throws Exception {
        createAccount("13800000013", "secret");
        // A wrong password must toast the server message and keep the screen open.
        assertFalse(signInByPassword("13800000013", "wrong").isFinishing());
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("13800000013", signedInAs(signInByPassword("13800000013", "secret")));
    }

    @Test
    public void forgotPasswordFillsReturnedPhone() {
        LoginActivity login = start(null);
        tap(login, PWD_TAB);
        tap(login, "忘记密码");
        // The forgot-password tap starts LoginActivity for a result, and that same intent is
        // started here as the second screen.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        LoginActivity forgot = start(request);
        type(forgot, PHONE, "13800000020");
        type(forgot, CODE, getCode(forgot));
        type(forgot, "新密码", "found");
        tap(forgot, "确认修改");
        assertEquals("13800000020", signedInAs(forgot));

        // Handing the result back to the first screen is expected to fill the phone field on its
        // password page.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(forgot).getResultIntent());
        assertEquals("13800000020", text(find(login, LoginViewPassword.class), PHONE));
    }

    @Test
    public void changesPasswordByOldPassword() throws Exception {
        createAccount("13800000021", "old");
        // Change-password mode with the phone passed in; this path checks the old password instead
        // of a code.
        LoginActivity activity = start(MODE_CHANGE_PWD, "13800000021");
        tap(activity, "通过验证原密码修改");
        View page = find(activity, LoginViewChangePwdByPwd.class);
        type(page, "新密码", "new");
        type(page, "原密码", "bad");
        tap(page, "确认修改");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        type(page, "原密码", "old");
        tap(page, "确认修改");
        assertEquals("13800000021", signedInAs(activity));
        // The new password must work for a fresh password sign-in.
        assertEquals("13800000021", signedInAs(signInByPassword("13800000021", "new")));
    }

    @Test
    public void resetsPasswordBySmsCode() {
        LoginActivity activity = start(MODE_CHANGE_PWD, "13800000022");
        // The passed-in phone is expected to lock the phone field, as initForChangePwd does for a
        // filled field.
        assertFalse(find(activity, PHONE).isEnabled());
        type(activity, CODE, getCode(activity));
        type(activity, "新密码", "reset");
        tap(activity, "确认修改");
        assertEquals("13800000022", signedInAs(activity));
        assertEquals("13800000022", signedInAs(signInByPassword("13800000022", "reset")));
    }

    @Test
    public void bindsPhone() {
        // Bind mode gets no phone, and the typed number is expected as the result.
        LoginActivity activity = start(MODE_BIND_PHONE, null);
        assertEquals("绑定手机号", title(activity));
        type(activity, PHONE, "13800000023");
        type(activity, CODE, getCode(activity));
        tap(activity, "确定");
        assertEquals("13800000023", signedInAs(activity));
    }

    @Test
    public void identifiesPhone() {
        LoginActivity activity = start(MODE_IDENTIFY_PHONE, "13800000024");
        assertEquals("验证手机号", title(activity));
        assertFalse(find(activity, PHONE).isEnabled());
        assertTrue(find(activity, "您在新设备上登录").isShown());
        assertTrue(find(activity, "请验证账号绑定的手机号").isShown());
        // Only the identify screen's show event is expected, with its own page type.
        assertEquals("account_code 验证码校验账号 show\n", events());
        tap(activity, "手机号已丢失？");
        assertEquals("https://example.com/phone_lost", started(activity));

        type(activity, CODE, getCode(activity));
        tap(activity, "确定");
        assertEquals("13800000024", signedInAs(activity));
    }

    @Test
    public void checksPhone() {
        LoginActivity activity = start(MODE_CHECK_PHONE, null);
        assertTrue(find(activity, "请绑定手机号").isShown());
        assertEquals("account_phone 手机号校验账号 show\n", events());
    }

    @Test
    public void flingClosesIdentifyAndCheckScreensOnly() {
        // Each mode gets the same rightward drag on the content view; login mode is included to
        // check that it stays open.
        for (int mode : new int[] { MODE_IDENTIFY_PHONE, MODE_CHECK_PHONE, MODE_LOGIN }) {
            LoginActivity activity = start(mode, "13800000025");
            drag(activity.findViewById(android.R.id.content), 10, 300);
            assertEquals(mode != MODE_LOGIN, activity.isFinishing());
        }
    }

    @Test
    public void signsInWithWeixinAndWeibo() {
        LoginActivity weixin = start(null);
        // Each platform needs its own activity, since a successful login finishes it.
        weixin.findViewById(R.id.account_block_threeplatform_weixin).performClick();
        LoginActivity weibo = start(null);
        weibo.findViewById(R.id.account_block_threeplatform_sina_weibo).performClick();
        // The expected phone is the platform enum name, as reported back by the token login.
        assertEquals("weixin", signedInAs(weixin));
        assertEquals("sina", signedInAs(weibo));
    }
}
