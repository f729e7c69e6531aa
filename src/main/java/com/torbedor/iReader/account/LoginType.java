/*
 * Kinds of login that LoginPresenter.login dispatches on: SMS code, password or platform token.
 */
package com.torbedor.iReader.account;

public enum LoginType {
    PCODE, PASSWORD, PLATFORM
}
