/*
 * Lazily loads two title typefaces from asset paths named in string resources and keeps each in
 * its own static AtomicReference, so later calls from any thread reuse one instance. The two
 * getters follow the same steps and share no state.
 */
package pellarex.android.rssnews.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import pellarex.android.rssnews.R;

import java.util.concurrent.atomic.AtomicReference;

public final class TypefaceCache {
    /**
     * Null until the first successful load, then set once by compareAndSet and never written
     * again.
     */
    private static final AtomicReference<Typeface>
        feedTypefaceRef = new AtomicReference<Typeface>();
    private static final AtomicReference<Typeface>
        newspaperTypefaceRef = new AtomicReference<Typeface>();
    
    public static Typeface getNewspaperTypeface(Context context) {
        Typeface result = newspaperTypefaceRef.get();
        if (result == null) {
            String assetPath = context.getString(
                R.string.rn__650a8c99__asset_path__typeface__newspaper_title);
            // An empty path returns null and stores nothing, so the string resource is read again
            // on the next call.
            if (TextUtils.isEmpty(assetPath)) {
                result = null;
            } else {
                result = Typeface.createFromAsset(context.getAssets(), assetPath);
                // If two threads race, both may build a Typeface, but only the first compareAndSet
                // stores its own; the other returns the stored one, so all callers get the same
                // instance.
                if (!newspaperTypefaceRef.compareAndSet(null, result)) {
                    result = newspaperTypefaceRef.get();
                }
            }
        }
        return result;
    }
    
    public static Typeface getFeedTypeface(Context context) {
        Typeface result = feedTypefaceRef.get();
        if (result == null) {
            String assetPath = context.getString(
                R.string.rn__650a8c99__asset_path__typeface__feed_title);
            if (TextUtils.isEmpty(assetPath)) {
                result = null;
            } else {
                result = Typeface.createFromAsset(context.getAssets(), assetPath);
                // Same race handling as the newspaper getter.
                if (!feedTypefaceRef.compareAndSet(null, result)) {
                    result = feedTypefaceRef.get();
                }
            }
        }
        return result;
    }
}
