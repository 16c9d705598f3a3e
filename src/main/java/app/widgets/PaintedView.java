/*
 * A base view that sizes itself from its padding and gives subclasses a reusable anti-aliased
 * paint. onMeasure calls measureWidth and measureHeight, which use getHorizontalPadding and
 * getVerticalPadding as the desired size. Subclasses override those padding hooks to add their
 * content's size, and call initPaint before drawing.
 */
package app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class PaintedView extends View {

    /**
     * Created and reset by {@link #initPaint()}.
     */
    protected Paint paint;

    public PaintedView(Context context) {
        super(context);
    }

    public PaintedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaintedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PaintedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Under EXACTLY the spec size is returned unchanged. Otherwise the desired width is the
     * horizontal padding, capped by the spec size under AT_MOST. For example, padding 40 with
     * AT_MOST 30 gives 30, and with UNSPECIFIED it gives 40.
     */
    protected int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = specSize;

        if (specMode != MeasureSpec.EXACTLY) {
            result = getHorizontalPadding();
            if (specMode == MeasureSpec.AT_MOST) result = Math.min(result, specSize);
        }

        return result;
    }

    /**
     * Gets horizontal padding, including start and end.
     *
     * @return horizontal padding
     */
    protected int getHorizontalPadding() {
        // From API 17 on, each side takes the larger of its absolute and relative padding, so left
        // 8 with start 12 counts as 12. Older versions have no start or end padding, so they sum
        // left and right only.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? Math.max(getPaddingLeft(), getPaddingStart())
                + Math.max(getPaddingRight(), getPaddingEnd())
                : getPaddingLeft() + getPaddingRight();
    }

    /**
     * Follows the same rule as measureWidth, applied to the vertical padding.
     */
    protected int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = specSize;

        if (specMode != MeasureSpec.EXACTLY) {
            result = getVerticalPadding();
            if (specMode == MeasureSpec.AT_MOST) result = Math.min(result, specSize);
        }

        return result;
    }

    protected int getVerticalPadding() {
        return getPaddingTop() + getPaddingBottom();
    }

    protected void initPaint() {
        // Allocates the paint once and reuses it across calls. reset clears any color, alpha,
        // style or stroke width left by an earlier draw before anti-aliasing is switched back on.
        if (paint == null) paint = new TextPaint();
        paint.reset();
        paint.setAntiAlias(true);
    }

}
