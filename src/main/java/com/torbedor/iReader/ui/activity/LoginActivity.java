/*
 * Hosts the login fragment in the content area and lets it veto back presses.
 */
package com.torbedor.iReader.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the FragmentManager restores the fragment itself, so adding again would
        // stack a second one.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, LoginFragment.newInstance(getIntent().getExtras())).commit();
    }

    @Override
    public void onBackPressed() {
        // The content fragment must exist and be a BaseFragment; a false return falls through to
        // the default handling, which finishes the activity.
        if (!((BaseFragment<?>) getFragmentManager().findFragmentById(android.R.id.content)).onBackPress())
            super.onBackPressed();
    }
}
