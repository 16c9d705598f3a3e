package app.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerEx extends ViewPager {

    /**
     * Swiping is allowed until setHorizontalScrollEnabled(false) is called.
     */
    private boolean scrollEnabled = true;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {

        // This is the position to return to while scrolling is disabled. It starts at 0 and is
        // updated only when isFakeDragging() is false.
        int selectedPosition = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            // This runs only with an adapter set, and only when selectedPosition is below that
            // adapter's getCount().
            if (!scrollEnabled && ViewPagerEx.this.getAdapter() != null)
                if (selectedPosition < ViewPagerEx.this.getAdapter().getCount())
                    ViewPagerEx.this.setCurrentItem(selectedPosition, false);
        }

        @Override
        public void onPageSelected(int position) {
            if (!isFakeDragging())
                selectedPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    };

    public ViewPagerEx(Context context) {
        super(context);
        addPageListener();
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        addPageListener();
    }

    private final void addPageListener() {
        // Both constructors call this, so pageListener is always registered.
        addOnPageChangeListener(pageListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, touches are never intercepted, so child views still receive them.
        if (scrollEnabled)
            return super.onInterceptTouchEvent(ev);
        else
            return false;
    }

    public void setHorizontalScrollEnabled(boolean enabled) {
        if (scrollEnabled != enabled)
            scrollEnabled = enabled;
    }

}
