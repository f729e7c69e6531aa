/*
 * Base fragment that wires the toolbar's navigation button and a fling-to-go-back gesture, then
 * hands lifecycle calls to its presenter. Subclasses change behaviour by overriding the hook
 * methods, which by default do nothing. setPresenter must run before onViewCreated, because it and
 * onDestroyView call the presenter unguarded.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toolbar;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

public class BaseFragment<P extends FragmentPresenter> extends Fragment {
    protected P mPresenter;
    protected Toolbar mToolbar;

    public void setPresenter(P presenter) {
        mPresenter = presenter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain a view with id toolbar; otherwise the next line throws
        // NullPointerException.
        mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(this::onNavigationClick);
        GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Counts only a mostly horizontal fling to the right: positive X speed larger than
                // the vertical speed's magnitude.
                if (enableGesture() && velocityX > Math.abs(velocityY))
                    getActivity().onBackPressed();
                return true;
            }
        });
        // ACTION_DOWN must be consumed so the view keeps getting the rest of the gesture; the
        // detector needs those events to see a fling.
        view.setOnTouchListener((v, event) -> detector.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN);
        mPresenter.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Called before super so the presenter can still reach the fragment's activity, for
        // example to unregister a receiver.
        mPresenter.onDestroy();
        super.onDestroyView();
    }

    public void onNavigationClick(View v) {
    }

    public boolean onBackPress() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onFragmentResult(requestCode, resultCode, data);
    }

    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
    }

    protected boolean enableGesture() {
        return false;
    }
}
