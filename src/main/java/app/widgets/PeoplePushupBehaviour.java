/*
 * A coordinator layout behavior that follows any Snackbar layout, translating its child by the
 * same upward offset and padding the child's top by that amount. When the Snackbar is removed, the
 * padding is cleared and the child animates back to zero translation.
 */
package app.widgets;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pushes the child up while a Snackbar is shown.
 */
public final class PeoplePushupBehaviour extends CoordinatorLayout.Behavior<View> {

    public PeoplePushupBehaviour() {
        super();
    }

    public PeoplePushupBehaviour(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // For a Snackbar of height 48 that is fully shown (translation 0), this gives -48. While
        // it slides in at translation 48, it gives 0. The min clamp means the child only ever
        // moves up.
        final float depMinY = ViewCompat.getTranslationY(dependency) - dependency.getHeight();
        final float trans = Math.min(0, depMinY);
        // Cancels any return animation left over from an earlier removal, so it does not fight the
        // direct translation.
        ViewCompat.animate(child).cancel();
        ViewCompat.setTranslationY(child, trans);
        // The top padding equals the upward shift, for example 48 when trans is -48.
        child.setPadding(0, -Math.round(trans), 0, 0);
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        child.setPadding(0, 0, 0, 0);
        ViewCompat.animate(child)
                .translationY(0)
                .start();
    }
}
