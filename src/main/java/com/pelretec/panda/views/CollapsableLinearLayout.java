package com.pelretec.panda.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that hides and shows itself by animating its height.
 */
public class CollapsableLinearLayout extends LinearLayout {

    private long mAnimationDuration;

    public CollapsableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationDuration(long duration) {
        mAnimationDuration = duration;
    }

    /**
     * A visible layout shrinks to no height and turns GONE; a hidden one turns VISIBLE and grows
     * to its measured height. Its own height setting is restored at the end.
     */
    public void toggleGone() {
        final boolean collapse = getVisibility() == VISIBLE;
        final int layoutHeight = getLayoutParams().height;
        int fullHeight = getHeight();
        if (!collapse) {
            // Hidden, so measured at its last width to find its full height.
            measure(MeasureSpec.makeMeasureSpec(getWidth(), getWidth() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            fullHeight = getMeasuredHeight();
            getLayoutParams().height = 0;
            setVisibility(VISIBLE);
        }
        ValueAnimator animator = ValueAnimator.ofInt(collapse ? fullHeight : 0, collapse ? 0 : fullHeight);
        animator.setDuration(mAnimationDuration);
        animator.addUpdateListener(animation -> {
            getLayoutParams().height = (int) animation.getAnimatedValue();
            requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                getLayoutParams().height = layoutHeight;
                setVisibility(collapse ? GONE : VISIBLE);
                requestLayout();
            }
        });
        animator.start();
    }
}
