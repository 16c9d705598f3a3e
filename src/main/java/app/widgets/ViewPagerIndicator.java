/*
 * A row of circle page dots attached to a ViewPager, one dot per adapter page, that fades fill and
 * border between neighboring dots as the pager scrolls. It registers itself as the pager's page
 * listener and turns each scroll position plus offset into a fractional selected page, which
 * triggers a redraw. Its measured size comes from overriding the base class's padding hooks, so
 * the total width and height of the circles are added to the real padding. Sizes default to dip
 * values and can be overridden by XML attributes or setters.
 */
package app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import bratania.android.util.ResourceUtils;

public final class ViewPagerIndicator extends PaintedView implements ViewPager.OnPageChangeListener {

    /**
     * Circle border size, in pixels.
     */
    private float circleBorderSize;

    /**
     * Circle radius, in pixels.
     */
    private float circleRadius;

    /**
     * Circle spacing, in pixels.
     */
    private float circleSpacing;

    private int circleBorderColor = Color.WHITE;

    private int circleSolidColor = Color.WHITE;

    /**
     * -1 means nothing is selected. setSelectedPage accepts only values in the range from 0 up to
     * the page count, so a fraction such as 1.4 means 40% of the way from page 1 to page 2.
     */
    private float selectedPage = -1;

    private ViewPager viewPager;

    public ViewPagerIndicator(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }

    private final void applyAttributes(final Context context, final AttributeSet attrs) {
        // These are pixel defaults. The XML attributes read below may override them, and the
        // one-argument constructor keeps them as they are.
        circleBorderSize = ResourceUtils.dipToPixels(context, 1.25f);
        circleRadius = ResourceUtils.dipToPixels(context, 6.25f);
        circleSpacing = ResourceUtils.dipToPixels(context, 12.5f);

        if (attrs != null) {
            // recycle() must follow the last read.
            TypedArray a = getContext().obtainStyledAttributes(attrs, offline.radio.mexico.R.styleable.ViewPagerIndicator);
            circleBorderColor = a.getColor(offline.radio.mexico.R.styleable.ViewPagerIndicator_circleBorderColor, circleBorderColor);
            circleSolidColor = a.getColor(offline.radio.mexico.R.styleable.ViewPagerIndicator_circleSolidColor, circleSolidColor);
            circleBorderSize = a.getDimension(offline.radio.mexico.R.styleable.ViewPagerIndicator_circleBorderSize, circleBorderSize);
            circleRadius = a.getDimension(offline.radio.mexico.R.styleable.ViewPagerIndicator_circleRadius, circleRadius);
            circleSpacing = a.getDimension(offline.radio.mexico.R.styleable.ViewPagerIndicator_circleSpacing, circleSpacing);
            a.recycle();
        }
    }

    /**
     * Sums n diameters and n-1 gaps, then adds the real padding. For example, 3 pages with radius
     * 10 and spacing 20 give 60 + 40 = 100, and with padding 8 the result is 108, truncated to int
     * after adding. With no pages, only the padding is returned.
     */
    @Override
    protected int getHorizontalPadding() {
        final int pageCount = getPageCount();
        int padding;
        if (pageCount == 0) {
            padding = super.getHorizontalPadding();
        } else {
            float idealWidth = (float) (pageCount * circleRadius * 2)
                    + (circleSpacing * (pageCount - 1));
            padding = (int) (idealWidth + super.getHorizontalPadding());
        }
        return padding;
    }

    @Override
    protected int getVerticalPadding() {
        final int pageCount = getPageCount();
        // Returns one circle's diameter plus top and bottom padding, or the padding alone when
        // there are no pages.
        if (pageCount == 0) return super.getVerticalPadding();
        else return (int) (circleRadius * 2 + super.getVerticalPadding());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int pageCount = getPageCount();
        final float selectedPage = getSelectedPage();

        /*
         * Get start left, and center top, of the circle.
         */
        float left = circleRadius
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? Math.max(getPaddingLeft(), getPaddingStart())
                : getPaddingLeft());
        // Every center sits one radius inside the padding. For example, radius 10 with top padding
        // 4 puts each center at y 14, and the first center is one radius past the larger of left
        // and start padding.
        float top = circleRadius
                + getPaddingTop();

        /*
         * Don't need verify padding with circle width, because we've done it in
         * #getHorizontalPadding() and #getVerticalPadding().
         */
        initPaint();
        // Set on each draw because initPaint's reset clears the stroke width.
        paint.setStrokeWidth(circleBorderSize);
        for (int i = 0; i < pageCount; ++i) {
            /*
             * Design standard:
             * === Completely solid ===
             *      If this page is showed (selectedPage is Integer value)
             * === Border only ===
             *      If this and selected pages have distance of 1 or more
             * === Something "between" ===
             *      If distance is less than 1
             */
            float distance;
            // Exact float equality holds only when the scroll offset is zero. For example,
            // selectedPage 2.0 fills circle 2 fully.
            if (selectedPage == i) {
                paint.setColor(circleSolidColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(left, top, circleRadius, paint);
            } else if ((distance = Math.abs(selectedPage - i)) < 1) {
                /*
                 * Draw solid circle background.
                 */
                paint.setColor(circleSolidColor);
                // For selectedPage 1.25, circle 1 has distance 0.25 and gets 75% of the solid
                // color's alpha for its fill and 25% of the border color's alpha for its border.
                // Circle 2, at distance 0.75, gets the reverse.
                paint.setAlpha((int) ((1 - distance) * Color.alpha(circleSolidColor)));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(left, top, circleRadius, paint);
                /*
                 * Draw border.
                 */
                paint.setColor(circleBorderColor);
                // setAlpha must come after setColor, because setColor replaces the alpha with the
                // color's own.
                paint.setAlpha((int) (distance * Color.alpha(circleBorderColor)));
                paint.setStyle(Paint.Style.STROKE);
                // The stroke is centered on a path shrunk by the full border size, so the ring's
                // outer edge sits half a stroke inside the fill's edge.
                canvas.drawCircle(left, top, circleRadius - circleBorderSize, paint);
            } else {
                // Circles a page or more away get only the border. While selectedPage is -1, every
                // circle falls here, since circle 0 is exactly 1 away.
                paint.setColor(circleBorderColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(left, top, circleRadius - circleBorderSize, paint);
            }
            // Steps one diameter plus spacing, matching the width summed in getHorizontalPadding.
            left += (circleRadius * 2 + circleSpacing);
        }
    }

    /**
     * Returns 0 when there is no pager or no adapter. onDraw then draws nothing and measuring
     * falls back to plain padding.
     */
    public int getPageCount() {
        if (viewPager != null) {
            final PagerAdapter a = viewPager.getAdapter();
            if (a != null) return a.getCount();
        }
        return 0;
    }

    public void setSelectedPage(float page) {
        // Out-of-range values are dropped without notice. The upper bound depends on the current
        // adapter, so with no adapter nothing can be selected.
        if (selectedPage != page && page >= 0 && page < getPageCount()) {
            selectedPage = page;
            invalidate();
        }
    }

    public float getSelectedPage() {
        return selectedPage;
    }

    public void setCircleRadius(float radius) {
        // The radius and border size change the measured size, so they request layout as well as a
        // redraw. The color setters only redraw.
        if (circleRadius != radius) {
            circleRadius = radius;
            requestLayout();
            invalidate();
        }
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleBorderSize(float borderSize) {
        if (circleBorderSize != borderSize) {
            circleBorderSize = borderSize;
            requestLayout();
            invalidate();
        }
    }

    public float getCircleBorderSize() {
        return circleBorderSize;
    }

    public void setCircleSolidColor(int circleColor) {
        if (circleSolidColor != circleColor) {
            circleSolidColor = circleColor;
            invalidate();
        }
    }

    public int getCircleSolidColor() {
        return circleSolidColor;
    }

    public void setCircleBorderColor(int circleColor) {
        if (circleBorderColor != circleColor) {
            circleBorderColor = circleColor;
            invalidate();
        }
    }

    public int getCircleBorderColor() {
        return circleBorderColor;
    }

    public void setViewPager(final ViewPager viewPager) {
        // Unregisters from the previous pager first, so it no longer drives this indicator.
        // Passing null only detaches.
        if (this.viewPager != null) this.viewPager.removeOnPageChangeListener(this);
        this.viewPager = viewPager;
        if (this.viewPager != null) {
            this.viewPager.addOnPageChangeListener(this);
            // Syncs at once to the pager's current item. This is ignored if the pager has no
            // adapter yet, because the page count is then 0.
            setSelectedPage(viewPager.getCurrentItem());
        }
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // For example, position 1 with offset 0.4 gives 1.4.
        setSelectedPage(position + positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        // Snaps to the whole page number, which draws that circle fully solid.
        setSelectedPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
