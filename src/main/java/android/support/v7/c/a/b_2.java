/*
 * Resolves color state lists and drawables by resource id for a Context. From API 23 the platform
 * call handles color lists. Below that, lists are inflated from XML against the context's theme
 * and kept in a per-context cache that is checked against the current Configuration. Drawables go
 * straight to AppCompatDrawableManager. The cache is read and written only under the lock object
 * c_3.
 */
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b_2 {
    /**
     * One reusable TypedValue per thread, created on first use by a(). Each getValue call
     * overwrites its contents.
     */
    private static final ThreadLocal<TypedValue> a = new ThreadLocal<>();
    /**
     * Keyed weakly by Context, so a context's entries go once the context is otherwise
     * unreachable. The inner array maps a resource id to its list plus the Configuration in effect
     * when it was stored.
     */
    private static final WeakHashMap<Context, SparseArray<a_2>> b = new WeakHashMap<>(0);
    /**
     * Guards b and the SparseArrays inside it, since a WeakHashMap is not synchronized by itself.
     */
    private static final Object c_3 = new Object();

    public static ColorStateList a(Context context, int resId) {
        ColorStateList colorStateList;
        // From API 23 the platform resolves the list itself and the cache below is bypassed.
        if(Build.VERSION.SDK_INT >= 23) {
            colorStateList = context.getColorStateList(resId);
        } else {
            // A cached entry wins. Otherwise the list is inflated here and cached. If that yields
            // null, ContextCompat.getColorStateList is used without caching.
            colorStateList = d(context, resId);
            if(colorStateList == null) {
                colorStateList = c(context, resId);
                if(colorStateList != null) {
                    a(context, resId, colorStateList);
                } else {
                    colorStateList = android.support.v4.content.ContextCompat.getColorStateList(context, resId);
                }
            }
        }

        return colorStateList;
    }

    public static Drawable b(Context context, int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    private static ColorStateList c(Context context, int resId) {
        ColorStateList colorStateList = null;
        // Plain color values are skipped, so the ContextCompat fallback in a(Context, int) handles
        // them.
        if(!e(context, resId)) {
            Resources resources = context.getResources();
            XmlResourceParser parser = resources.getXml(resId);

            try {
                // Inflation uses the context's theme, which is why results are cached per Context.
                // Any exception is logged and leaves null, so the caller falls back.
                colorStateList = android.support.v4.content.res.ColorStateListInflaterCompat.createFromXml(resources, parser, context.getTheme());
            } catch (Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            }
        }

        return colorStateList;
    }

    private static ColorStateList d(Context context, int resId) {
        synchronized(c_3) {
            SparseArray<a_2> entries = b.get(context);
            if(entries != null && entries.size() > 0) {
                a_2 entry = entries.get(resId);
                if(entry != null) {
                    // A differing configuration makes the stored list stale, so the entry is
                    // dropped and null returned to force a fresh inflation.
                    if(entry.b.equals(context.getResources().getConfiguration())) {
                        return entry.a;
                    }

                    entries.remove(resId);
                }
            }

            return null;
        }
    }

    private static void a(Context context, int resId, ColorStateList colorStateList) {
        synchronized(c_3) {
            SparseArray<a_2> entries = b.get(context);
            if(entries == null) {
                entries = new SparseArray<>();
                b.put(context, entries);
            }

            // append is fastest for ascending ids but also places lower ids correctly, and an
            // existing id is replaced.
            entries.append(resId, new a_2(colorStateList, context.getResources().getConfiguration()));
        }
    }

    // Plain color values (TYPE_FIRST_COLOR_INT..TYPE_LAST_COLOR_INT) are not XML color state lists.
    private static boolean e(Context context, int resId) {
        Resources resources = context.getResources();
        TypedValue value = a();
        // resolveRefs true follows references, so a color alias is judged by the value it finally
        // points to.
        resources.getValue(resId, value, true);
        return value.type >= 28 && value.type <= 31;
    }

    /**
     * Callers must be done with the value before the next call on the same thread, because it is
     * shared.
     */
    private static TypedValue a() {
        TypedValue value = a.get();
        if(value == null) {
            value = new TypedValue();
            a.set(value);
        }

        return value;
    }

    /**
     * Immutable pair of an inflated list and the Configuration that d() compares against.
     */
    private static class a_2 {
        final ColorStateList a;
        final Configuration b;

        a_2(ColorStateList colorStateList, Configuration configuration) {
            this.a = colorStateList;
            this.b = configuration;
        }
    }
}
