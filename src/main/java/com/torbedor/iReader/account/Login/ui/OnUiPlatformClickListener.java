/*
 * Holds only the enum of third-party platforms that LoginPresenter.loginByPlatform accepts.
 */
package com.torbedor.iReader.account.Login.ui;

public interface OnUiPlatformClickListener {
    enum Platform { weixin, qq, sina }
}
