/*
 * LRU cache from row id to ad view that holds at most ten views.
 */
package app.ads;

import android.util.LruCache;
import android.view.View;

public class AdViewCache extends LruCache<Long, View> {
    public AdViewCache() {
        super(10);
    }
}
