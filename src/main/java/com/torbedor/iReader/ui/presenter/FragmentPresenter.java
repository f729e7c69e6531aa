/*
 * Base presenter holding the view it drives, with empty lifecycle hooks that BaseFragment calls.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.view.View;

public class FragmentPresenter<V> {
    protected V mView;

    public FragmentPresenter(V view) {
        mView = view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onDestroy() {
    }
}
