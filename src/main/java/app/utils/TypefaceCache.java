/*
 * Caches one Typeface per asset path, so each font file is loaded from assets once and then
 * shared. The map sits behind an AtomicReferenceFieldUpdater subclass, and getTypeface uses its
 * get and compareAndSet calls to add entries without replacing one that is already stored.
 */
package app.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class TypefaceCache {

    // Map-backed updater keyed by asset path, used only for its get/compareAndSet contract.
    private static final AtomicReferenceFieldUpdater<String, Typeface> typefaceCache
            = new AtomicReferenceFieldUpdater<String, Typeface>() {

        // Guarded by the updater's own monitor. Every read and write goes through a synchronized
        // method, including lazySet and weakCompareAndSet, which delegate.
        private final Map<String, Typeface> cache = new HashMap<>();

        @Override
        public synchronized Typeface get(String key) {
            return cache.get(key);
        }

        @Override
        public synchronized void set(String key, Typeface value) {
            cache.put(key, value);
        }

        @Override
        public void lazySet(String key, Typeface value) {
            set(key, value);
        }

        @Override
        public synchronized boolean compareAndSet(String key, Typeface expect, Typeface update) {
            // Compares by identity. With expect == null it succeeds only while the path has no
            // entry, because HashMap.get returns null for absent keys.
            if (cache.get(key) != expect) return false;
            cache.put(key, update);
            return true;
        }

        @Override
        public boolean weakCompareAndSet(String key, Typeface expect, Typeface update) {
            return compareAndSet(key, expect, update);
        }

    };

    public static Typeface getTypeface(Context context, String assetPath) {
        Typeface result = typefaceCache.get(assetPath);
        if (result == null) {
            result = Typeface.createFromAsset(context.getAssets(), assetPath);
            // Two threads can both create a Typeface for one path. The one that loses the
            // compareAndSet drops its own and returns the stored instance.
            if (!typefaceCache.compareAndSet(assetPath, null, result))
                result = typefaceCache.get(assetPath);
        }
        return result;
    }

}
