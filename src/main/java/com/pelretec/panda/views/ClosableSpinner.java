package com.pelretec.panda.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that tells its listener when its open popup closes, and that can be closed from
 * outside through onDetachedFromWindow.
 */
public class ClosableSpinner extends Spinner {

    public interface ClosableSpinnerListener {
        void onPopupDismissed();
    }

    private ClosableSpinnerListener mListener;
    private boolean mOpen;

    public ClosableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClosableSpinnerListener(ClosableSpinnerListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        mOpen = true;
        return super.performClick();
    }

    /**
     * The window gets the focus back from the popup when the popup closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            popupClosed();
        }
    }

    /**
     * Dismisses the popup (super does) and tells the listener when it was open.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        popupClosed();
    }

    private void popupClosed() {
        if (mOpen) {
            mOpen = false;
            if (mListener != null) {
                mListener.onPopupDismissed();
            }
        }
    }
}
