package com.h6ah4i.android.widget.verticalseekbar;

/*
 * Stand-in for VerticalSeekBar of h6ah4i's android-verticalseekbar library, which is not served
 * here: a SeekBar laid out, drawn and touched bottom to top (its minimum at the bottom). The app
 * calls only what SeekBar has (setMax, setProgress, setOnSeekBarChangeListener).
 */

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Measured as a horizontal bar as long as the height it may take, then turned.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    /**
     * The track and thumb are laid out along the height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * The SeekBar tracks a touch along its width: the touch's place between the bottom and the top
     * (less the paddings that turned with the track) is handed to it as the same place across the
     * width, so that it tells its listener of a change from the user.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int track = getHeight() - getPaddingLeft() - getPaddingRight();
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float fraction = track > 0 ? (getHeight() - getPaddingLeft() - event.getY()) / track : 0;
        final MotionEvent turned = MotionEvent.obtain(event);
        turned.setLocation(getPaddingLeft() + fraction * width, event.getX());
        try {
            return super.onTouchEvent(turned);
        } finally {
            turned.recycle();
        }
    }
}
