package com.h6ah4i.android.widget.verticalseekbar;

/*
 * Stand-in for VerticalSeekBar of h6ah4i's android-verticalseekbar library, which is not served
 * here: a SeekBar turned upright, its minimum at the bottom. It is laid out as a horizontal bar as
 * long as its place is high and turned about the place's centre, so the framework turns what it
 * draws and the touches it gets. The app calls only what SeekBar has (setMax, setProgress,
 * setOnSeekBarChangeListener).
 */

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setRotation(270);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        final int centerX = (l + r) / 2, centerY = (t + b) / 2, halfLength = (b - t) / 2, halfThickness = (r - l) / 2;
        super.layout(centerX - halfLength, centerY - halfThickness, centerX + halfLength, centerY + halfThickness);
    }
}
