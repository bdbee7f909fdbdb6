package com.pelretec.panda.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that can take the height of all its rows, for use inside a scrolling parent.
 */
public class ContentWrappingGridView extends GridView {

    private boolean mWrapsContent;

    public ContentWrappingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWrapsContent(boolean wrapsContent) {
        mWrapsContent = wrapsContent;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mWrapsContent) {
            // The largest size a spec can hold, so every row fits.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
