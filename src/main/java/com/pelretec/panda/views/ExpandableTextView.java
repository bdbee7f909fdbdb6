package com.pelretec.panda.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that expands from its line limit (the last setMaxLines) to all its lines and back.
 */
public class ExpandableTextView extends TextView {

    private long mAnimationDuration;
    // Not initialised here: the TextView constructor may already have set it from the layout.
    private int mCollapsedMaxLines;
    private boolean mExpanded;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationDuration(long duration) {
        mAnimationDuration = duration;
    }

    @Override
    public void setMaxLines(int maxLines) {
        mCollapsedMaxLines = maxLines;
        super.setMaxLines(maxLines);
    }

    /**
     * Animates the line limit over the duration; when it ends the limit is Integer.MAX_VALUE
     * (expanded) or the collapsed limit.
     */
    public void toggle() {
        mExpanded = !mExpanded;
        final int endLines = mExpanded ? Integer.MAX_VALUE : mCollapsedMaxLines;
        int lineCount = getLineCount();
        ValueAnimator animator = mExpanded ? ValueAnimator.ofInt(mCollapsedMaxLines, lineCount) : ValueAnimator.ofInt(lineCount, mCollapsedMaxLines);
        animator.setDuration(mAnimationDuration);
        animator.addUpdateListener(animation -> super.setMaxLines((int) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ExpandableTextView.super.setMaxLines(endLines);
            }
        });
        animator.start();
    }
}
