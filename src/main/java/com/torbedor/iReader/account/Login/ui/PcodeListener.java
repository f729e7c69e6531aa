/*
 * Callback asking for an SMS code to be sent to a phone; the code page always passes state 0.
 */
package com.torbedor.iReader.account.Login.ui;

public interface PcodeListener {
    void onGetPcode(String phoneNum, int state);
}
