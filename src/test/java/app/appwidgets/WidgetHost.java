package app.appwidgets;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part for the widget tests: places widgets (bound ids, as a host binds one
 * before it starts the configure screen), waits on the main looper, clicks list items.
 */
public final class WidgetHost {

    public final ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    private int nextId = 1;

    public int place(Class<? extends AppWidgetProvider> provider) {
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), provider);
        manager.addBoundWidget(nextId, info);
        return nextId++;
    }

    /** The text a widget's view shows, or {@code null} while it has none. */
    public CharSequence text(int widgetId, int viewId) {
        final TextView text = (TextView) view(widgetId, viewId);
        return text == null ? null : text.getText();
    }

    /** The widget's view of that id (null while the widget has not been drawn). */
    public View view(int widgetId, int viewId) {
        final View view = manager.getViewFor(widgetId);
        return view == null ? null : view.findViewById(viewId);
    }

    /** The resource the widget's image view of that id was drawn from. */
    public int imageResource(int widgetId, int viewId) {
        final ImageView image = (ImageView) view(widgetId, viewId);
        return image == null || image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper until the condition answers non-null (at most 10 s). */
    public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final T result = condition.call();
            if (result != null) return result;
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
        return null;
    }

    /** Clicks the item of the screen's list that shows the text (case ignored). */
    public static void clickItem(final View root, final String text) throws Exception {
        waitFor(text, new Callable<View>() {
            @Override
            public View call() {
                final RecyclerView list = find(root, RecyclerView.class, null);
                if (list != null)
                    for (int i = 0; i < list.getChildCount(); i++)
                        if (find(list.getChildAt(i), TextView.class, text) != null)
                            return list.getChildAt(i);
                return null;
            }
        }).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <V extends View> V find(View view, Class<V> cls, String text) {
        if (cls.isInstance(view) && view.isShown()
                && (text == null || ((TextView) view).getText().toString().equalsIgnoreCase(text)))
            return cls.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final V found = find(((ViewGroup) view).getChildAt(i), cls, text);
                if (found != null) return found;
            }
        return null;
    }
}
