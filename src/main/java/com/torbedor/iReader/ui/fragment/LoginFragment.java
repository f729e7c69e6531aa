/*
 * Hosts the account screen by filling one stub in a shared layout with the login form, the
 * change-password form or the phone bind form, as the presenter asks through the show...View
 * methods. Form events reach a LoginPresenter through the listener fields. Login and
 * change-password modes put two prebuilt page views in a pager that cannot be swiped, and one
 * switch text view flips between them. A PageChangeListener keeps that text and the toolbar title
 * in step with the page shown. The phone identify and check modes reuse the bind form and add
 * tips, a locked number or a lost-phone link, and the pager index is saved and restored when the
 * fragment is recreated.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Login.model.LoginStats;
import com.torbedor.iReader.account.Login.ui.ChangePwdListener;
import com.torbedor.iReader.account.Login.ui.ForgetPasswordListener;
import com.torbedor.iReader.account.Login.ui.LoginListener;
import com.torbedor.iReader.account.Login.ui.LoginViewChangePwdByPwd;
import com.torbedor.iReader.account.Login.ui.LoginViewPassword;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.OnUiPlatformClickListener;
import com.torbedor.iReader.account.Login.ui.PcodeListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.tools.PhoneInfoUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginPresenter;

import java.util.ArrayList;

public class LoginFragment extends BaseFragment<LoginPresenter>
{
    /**
     * Page indices in the login pager. The code view is added first and the password view second,
     * so these values must match that order in showLoginView.
     */
    public static final int TAB_PCODE = 0;
    public static final int TAB_PASSWORD = 1;
    
    /** 登录状态下的Tab选项，如验证码模式或密码模式 */
    private int currentTab;
    
    /**
     * The views below are looked up or built by the show...View methods, so they stay null until
     * one of those runs, and which ones get set depends on the mode shown.
     */
    private TextView switchLoginTypeView;
    private LinearLayout bottomLayout;
    private View threePlatformLayout;
    
    /**
     * passwordView is built only in login mode and changePwdView only in change-password mode.
     * pcodeView is set in every mode: it is built in code for login and change-password, and taken
     * from the inflated layout for the phone modes.
     */
    private LoginViewPassword passwordView;
    private LoginViewPcode pcodeView;
    private LoginViewChangePwdByPwd changePwdView;
    
    private ImageView weixinView;
    private ImageView weiboView;
    private ImageView qqView;
    private View rootView;
    private ZYViewPager contentPager;
    private TextView newDeviceTip;
    private TextView newDeviceVerifyTip;
    private TextView phoneLostView;
    
    /**
     * Returned by enableGesture. Only the phone identify and phone check modes turn it on.
     */
    private boolean gestureEnabled = false;
    
    /**
     * Copies the given bundle into a new one before setting it as the arguments, so later puts on
     * the caller's bundle do not reach the fragment. A null bundle leaves the arguments unset.
     */
    public static LoginFragment newInstance(Bundle bundle)
    {
        LoginFragment fragment = new LoginFragment();

        if (bundle != null) {
            Bundle arg = new Bundle();
            arg.putAll(bundle);
            fragment.setArguments(arg);

        }

        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The presenter is built on attach, so it exists before the view is made and before any
        // show...View method passes it to the forms.
        setPresenter(new LoginPresenter(this));
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the root's own layout params are not applied. The
        // mode-specific content is added later by filling the stub in this layout.
        rootView = inflater.inflate(R.layout.account_main, null);
        
        return rootView;
    }

    @Override
    public void onNavigationClick(View v)
    {
        mPresenter.onNavigationClick();
    }
    
    /** 账号登录 */
    public void showLoginView()
    {
        mToolbar.setTitle(R.string.login_with_pcode);
        
        // A ViewStub can be inflated only once, because inflating replaces it in the hierarchy. A
        // second show...View call on the same view would therefore find no stub.
        ViewStub stub = rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_login);
        stub.inflate();
        stub.requestFocus();

        // Tabs
        pcodeView = new LoginViewPcode(getActivity());
        // Only the code view gets the presenter here. The password view reaches it through the
        // listeners set below.
        pcodeView.setPresenter(mPresenter);
        
        passwordView = new LoginViewPassword(getActivity());
        
        contentPager = rootView.findViewById(R.id.login_content);
        // Swiping is off, so pages change only through the switch text, whose handler keeps
        // currentTab and the bottom layout up to date.
        contentPager.setCanScroll(false);
        
        ArrayList<View> views = new ArrayList<View>();
        views.add(pcodeView);
        views.add(passwordView);
        contentPager.setAdapter(new ViewListAdapter(views));

        // 三方平台
        weixinView = rootView.findViewById(R.id.account_block_threeplatform_weixin);
		weiboView = rootView.findViewById(R.id.account_block_threeplatform_sina_weibo);
		qqView = rootView.findViewById(R.id.account_block_threeplatform_tencent_qq);
        weixinView.setOnClickListener(platformClickListener);
        weiboView.setOnClickListener(platformClickListener);
        qqView.setOnClickListener(platformClickListener);
        
        // The platform list is a fixed string checked with contains. With "weixin,weibo" the
        // weixin and weibo entries stay, and the qq entry's parent is hidden. All three buttons
        // still get the click listener above.
        String support = "weixin,weibo";
        if(!support.contains("weixin")){
        	((View)weixinView.getParent()).setVisibility(View.GONE);
        }
        if(!support.contains("weibo")){
        	((View)weiboView.getParent()).setVisibility(View.GONE);
        }
        if(!support.contains("qq")){
        	((View)qqView.getParent()).setVisibility(View.GONE);
        }
        
        switchLoginTypeView = rootView.findViewById(R.id.account_main_switchlogintype);
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        
        // 密码登录界面监听器
        passwordView.setLoginListener(loginListener);
        passwordView.setForgetPasswordListener(forgetPasswordListener);
        
        // 在验证码/密码之间切换
        switchLoginTypeView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 切换界面
                currentTab = contentPager.getCurrentItem() == TAB_PCODE ? TAB_PASSWORD : TAB_PCODE;
                contentPager.setCurrentItem(currentTab, true);
                
                // 填充手机号
                if (pcodeView != null) {
                    setPasswordPhoneNum(pcodeView.getPhoneNum());
                }
                
                updateBottomLayout();
                // Records the page just shown. The first page is recorded separately below, when
                // the form is built.
                LoginStats.onTabShow(currentTab);
            }
        });
        // true puts the listener in login mode, which updates both the label and the title. The
        // change-password mode passes false.
        contentPager.setOnPageChangeListener(new PageChangeListener(true));
        // Set by hand because the page listener fires only on a page change, not for the first
        // page.
        switchLoginTypeView.setText("账号密码登录");// 刷新按钮显示
        
        LoginStats.onTabShow(TAB_PCODE);
        
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        threePlatformLayout = rootView.findViewById(R.id.threeplatform_layout);
        TextView userAgreement = rootView.findViewById(R.id.useAgreement);
        // setFlags replaces every paint flag with the underline flag, so anti-aliasing has to be
        // turned back on in the next call.
        userAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userAgreement.getPaint().setAntiAlias(true);
        TextView privacyPolicy = rootView.findViewById(R.id.privacyPolicy);
        privacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicy.getPaint().setAntiAlias(true);
        // 使用协议
        userAgreement.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LoginStats.onUserAgreementClick(currentTab);
                mPresenter.showUserAgreement();
            }
        });
        // 隐私政策
        privacyPolicy.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LoginStats.onPrivacyPolicyClick(currentTab);
                mPresenter.showPrivacyPolicy();
            }
        });
        
        // Called last because it needs bottomLayout and threePlatformLayout, which are looked up
        // just above.
        updateBottomLayout();
    }
    
    /**
     * Needs showLoginView to have run, since bottomLayout and threePlatformLayout are set only
     * there. On the code tab with the bottom layout hidden, the platform block is also pinned to
     * the parent's bottom with a 23 dp margin. The password tab only toggles visibility.
     */
    public void updateBottomLayout()
    {
        switch (currentTab)
        {
            case TAB_PCODE:
                if (LoginStats.shouldHideBottomLayout())
                {
                    bottomLayout.setVisibility(View.GONE);
                    
                    // The cast requires the platform block to sit in a RelativeLayout. The params
                    // are set back so the new rule and margin take effect.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) threePlatformLayout
                            .getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.bottomMargin = Util.dipToPixel2(getActivity(), 23);
                    threePlatformLayout.setLayoutParams(params);
                }
                else
                {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                break;
            
            case TAB_PASSWORD:
                if (LoginStats.shouldHideBottomLayout())
                {
                    bottomLayout.setVisibility(View.GONE);
                }
                else
                {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                break;
            
            default:
                break;
        }
    }
    
    /** 自动填充手机号码 */
    public void autoFillPhoneNum()
    {
        // 验证码登录，自动填充手机号码
        String phoneNum = PhoneInfoUtil.getPhoneNum(getActivity());
        // Fills the code view only when the device gives a real number (not empty and not
        // "Unknown" in any letter case) and the field is still empty, so a number the user typed
        // is never overwritten.
        if (!TextUtils.isEmpty(phoneNum) 
                && !phoneNum.equalsIgnoreCase("Unknown"))
        {
            if (pcodeView != null && TextUtils.isEmpty(pcodeView.getPhoneNum()))
            {
                pcodeView.setPhoneNum(phoneNum);
            }
        }
    }
    
    /** 修改密码 */
    public void showChangePwdView(String phone)
    {
        mToolbar.setTitle("修改密码");
        
        ViewStub stub = rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_changepwd);
        stub.inflate();
        stub.requestFocus();
        
        // Builds the same two-page pager as login mode, but the second page is the
        // change-by-old-password view. The phone passed in is preset, and initForChangePwd
        // prepares the code view for this flow.
        pcodeView = new LoginViewPcode(getActivity());
        changePwdView = new LoginViewChangePwdByPwd(getActivity());
        
        contentPager = rootView.findViewById(R.id.login_content);
        contentPager.setCanScroll(false);
        
        ArrayList<View> views = new ArrayList<View>();
        views.add(pcodeView);
        views.add(changePwdView);
        contentPager.setAdapter(new ViewListAdapter(views));
        
        switchLoginTypeView = rootView.findViewById(R.id.account_main_switchlogintype);
        pcodeView.setPhoneNum(phone);
        pcodeView.initForChangePwd();
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        changePwdView.setListener(changePwdListener);
        
        switchLoginTypeView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 切换界面
                contentPager.setCurrentItem(contentPager.getCurrentItem() == 0 ? 1 : 0, true);
            }
        });
        contentPager.setOnPageChangeListener(new PageChangeListener(false));
        switchLoginTypeView.setText("通过验证原密码修改");// 刷新按钮显示
    }
    
    /** 手机绑定 */
    public void showPhoneBindView()
    {
        mToolbar.setTitle(getResources().getString(R.string.account_phone_bind));
        
        ViewStub stub = rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_bindphone);
        stub.inflate();
        
        // Here the code view is taken from the bind layout rather than built, and no pager is set
        // up in this method.
        pcodeView = rootView.findViewById(R.id.login_pcode);
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        pcodeView.setSubmitName(getResources().getString(R.string.btn_ok));
        // These tip and lost-phone views are only looked up here. The identify and check modes,
        // which call this method first, make them visible.
        newDeviceTip = rootView.findViewById(R.id.login_new_divice_tip);
        newDeviceVerifyTip = rootView.findViewById(R.id.login_new_divice_verify_tip);
        phoneLostView = rootView.findViewById(R.id.login_phone_lost);
    }
    
    /** 手机识别 */
    public void showPhoneIdentifyView(String phone)
    {
        // Builds the bind form first, then changes the title, locks the number field and shows the
        // extra tips and the lost-phone link. A null or empty phone becomes an empty field.
        showPhoneBindView();
        
        mToolbar.setTitle(getResources().getString(R.string.account_phone_identify));
        
        pcodeView.setPhoneNum(TextUtils.isEmpty(phone) ? "" : phone);
        pcodeView.setNameEditable(false);
        gestureEnabled = true;
        
        newDeviceTip.setVisibility(View.VISIBLE);
        newDeviceVerifyTip.setVisibility(View.VISIBLE);
        newDeviceVerifyTip.setText(getResources().getString(R.string.account_safe_identify_tip));
        phoneLostView.setVisibility(View.VISIBLE);
        phoneLostView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPresenter.onPhoneLost();
            }
        });

        // Reports a show event for this page through Util.showEvent.
        EventMapData params = new EventMapData();
        params.page_type = "account_code";
        params.page_name = "验证码校验账号";
        params.cli_res_type = "show";
        Util.showEvent(params);
    }
    
    /** 手机校验 */
    public void showPhoneCheckView()
    {
        // Same bind form as identify mode, but the number stays editable and the lost-phone link
        // is not made visible.
        showPhoneBindView();
        
        newDeviceTip.setVisibility(View.VISIBLE);
        newDeviceVerifyTip.setVisibility(View.VISIBLE);
        newDeviceVerifyTip.setText(getResources().getString(R.string.account_safe_bind_tip));
        gestureEnabled = true;

        EventMapData params = new EventMapData();
        params.page_type = "account_phone";
        params.page_name = "手机号校验账号";
        params.cli_res_type = "show";
        Util.showEvent(params);
    }
    
    /** 填充手机号，当进入密码登录界面时会进行手机号填充 */
    public void setPasswordPhoneNum(String phoneNum)
    {
        // Does nothing outside login mode, where passwordView is never built.
        if (passwordView != null)
        {
            passwordView.setPhoneNum(phoneNum);
        }
    }
    
    /** 填充短信验证码并提交 */
    public void submitSmsCode(String validate)
    {
        // Fills the code, hides the get-code control (clickable, with empty text), then submits.
        // pcodeView must already exist from one of the show...View methods.
        pcodeView.setSMSCode(validate);
        // The code is filled before submit, so the submitted form already holds it.
        pcodeView.setGetCode(false, true, "");
        pcodeView.submit();
    }
    
    /** 显示验证码失败提示，并调整内容区高度 */
    public void adjustPcodeLayoutHeight()
    {
        // When the bottom layout is hidden and a pager exists, the pager gets a fixed 260 dp
        // height. The cast requires the pager's parent to be a LinearLayout. Where no pager was
        // set up, only the failure hint changes.
        pcodeView.setCodeFailVisible(View.VISIBLE);
        
        if (LoginStats.shouldHideBottomLayout() && contentPager != null)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentPager.getLayoutParams();
            params.height = Util.dipToPixel2(260);
            contentPager.setLayoutParams(params);
        }
    }
    
    /**
     * 更新获取验证码业务状态
     * 
     * @param visibility
     *            获取验证码的可见性
     * @param clickable
     *            是否可点击
     * @param vcodeText
     *            显示的文字
     */
    public void updateGetCode(boolean visibility, boolean clickable, String vcodeText)
    {
        // Passes straight to the code view, so it must be called after a show...View method has
        // set pcodeView.
        pcodeView.setGetCode(visibility, clickable, vcodeText);
    }
    
    @Override
    public boolean onBackPress()
    {
        // The presenter decides whether the back press is consumed.
        return mPresenter.onBackPress();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Saves the current page under "index". Modes without a pager save nothing.
        if (contentPager != null)
            outState.putInt("index", contentPager.getCurrentItem());
    }
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null)
            return;
        
        // 有旋转等操作，重置viewpager状态
        if (contentPager != null)
            contentPager.setCurrentItem(savedInstanceState.getInt("index"), false);
    }
    
    /**
     * Serves a fixed list of prebuilt views. Each page object is the view itself, so
     * instantiateItem adds and returns the same object and isViewFromObject compares by identity.
     */
    private class ViewListAdapter extends PagerAdapter {
        private ArrayList<View> views;

        public ViewListAdapter(ArrayList<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
    
    /** ViewPager事件监听 */
    private class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        /**
         * true means the code/password login pager, and false means the code/old-password change
         * pager.
         */
        private boolean loginMode;
        
        public PageChangeListener(boolean mode)
        {
            this.loginMode = mode;
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }
        
        @Override
        public void onPageSelected(int index)
        {
            // 刷新按钮显示
            if (loginMode)
            {
                // Label and title swap the same two texts, so the label always names the page that
                // is not shown and the title names the page that is.
                switchLoginTypeView.setText(index == TAB_PCODE ? "账号密码登录" : getResources().getString(R.string.login_with_pcode));
                mToolbar.setTitle(index == TAB_PCODE ? getResources().getString(R.string.login_with_pcode) : "账号密码登录");
                if (index == TAB_PCODE)
                {
                    // Only the code page is told that it was shown.
                    pcodeView.onTabShown();
                }
            }
            else
            {
                // In change-password mode only the label changes, and the title stays as set in
                // showChangePwdView.
                switchLoginTypeView.setText(index == 0 ? "通过验证原密码修改" : "手机号找回密码");
                
                if (index == 1)
                {
                    // Only the move to the old-password page is reported, with the fixed value 2.
                    LoginStats.onChangePwdTab(2);
                }
            }
        }
        
        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    }
    
    /** 验证码和密码监听 */
    private LoginListener loginListener = new LoginListener()
    {
        @Override
        public void onLogin(LoginType type, String pwd, String vcode)
        {
            // Logins from both the code form and the password form reach the presenter with an
            // empty fourth argument.
            mPresenter.login(type, pwd, vcode, "");
        }
    };
    
    /** 忘记密码监听 */
    private ForgetPasswordListener forgetPasswordListener = new ForgetPasswordListener() 
    {
		
		@Override
		public void onForgetPassword() 
		{
			mPresenter.onForgetPassword();
		}
	};

    /** 获取验证码监听 */
    private PcodeListener pcodeListener = new PcodeListener()
    {
        @Override
        public void onGetPcode(String phoneNum, int state)
        {
            // The form's state value is passed through unchanged, with false as the last argument.
            mPresenter.getPhoneCode(phoneNum, state, false);// 获取验证码
        }
    };
    
    /** 三方平台监听 */
    private OnClickListener platformClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Buttons are told apart by identity, so these fields must hold the same views the
            // listener was attached to. A view that matches none of them does nothing.
            if (v == weixinView)
            {
                mPresenter.loginByPlatform(OnUiPlatformClickListener.Platform.weixin);
            }
            else if (v == qqView)
            {
                mPresenter.loginByPlatform(OnUiPlatformClickListener.Platform.qq);
            }
            else if (v == weiboView)
            {
                mPresenter.loginByPlatform(OnUiPlatformClickListener.Platform.sina);
            }
        }
    };
    
    /** 修改密码监听 */
    private ChangePwdListener changePwdListener = new ChangePwdListener()
    {
        @Override
        public void onChangePwd(String oldpwd, String newpwd)
        {
            mPresenter.changePassword(oldpwd, newpwd);
        }
    };
    
    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data)
    {
        // Any result that carries an intent fills the password view's number from its "phone"
        // extra, whatever the request or result code. Outside login mode nothing happens.
        if (data != null && passwordView != null) {
            passwordView.setPhoneNum(data.getStringExtra("phone"));
        }
    }
    
    @Override
    protected boolean enableGesture()
    {
        return gestureEnabled;
    }
}
