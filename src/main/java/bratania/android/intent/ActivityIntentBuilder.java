package bratania.android.intent;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Intent builder for starting activities.
 */
public class ActivityIntentBuilder extends IntentBuilder {

    /**
     * Extra keys are prefixed with the class name so they do not clash with extras from other
     * sources.
     */
    private static final String CLASS_NAME     = ActivityIntentBuilder.class.getName();
    public static final  String EXTRA_TITLE    = CLASS_NAME + ".TITLE";
    public static final  String EXTRA_THEME    = CLASS_NAME + ".THEME";
    public static final  String EXTRA_STYLES   = CLASS_NAME + ".STYLES";
    public static final  String EXTRA_ATTR_STYLES   = CLASS_NAME + ".ATTR_STYLES";

    /**
     * Initializes a new instance from an existing {@link android.content.Intent Intent}.
     *
     * @param context   the context.
     * @param intent the intent.
     */
    public ActivityIntentBuilder(Context context, final Intent intent) {
        super(context, intent);
    }

    /**
     * Creates a {@link PendingIntent PendingIntent} from this {@link bratania.android.intent.IntentBuilder IntentBuilder}.
     *
     * @param requestCode requestCode.
     * @param flags       flags.
     * @param options     options. Use with API level {@link Build.VERSION_CODES#JELLY_BEAN JELLY_BEAN} and up.
     * @return {@link PendingIntent PendingIntent}.
     */
    public PendingIntent createPendingIntent(int requestCode, int flags, Bundle options) {
        // This goes through the base class, so the automatic data URI is added when it is enabled.
        return buildActivityPendingIntent(requestCode, flags, options);
    }
    
    /**
     * Creates a {@link PendingIntent PendingIntent} from this {@link bratania.android.intent.IntentBuilder IntentBuilder}.
     *
     * @param requestCode requestCode.
     * @param flags       flags.
     * @return {@link PendingIntent PendingIntent}.
     */
    public PendingIntent createPendingIntent(int requestCode, int flags) {
        return createPendingIntent(requestCode, flags, null);
    }

    /**
     * Launches the activity.
     */
    public void launch() {
        // If the builder's context is not an activity, Android requires FLAG_ACTIVITY_NEW_TASK.
        // See addNewTaskFlags.
        startActivity();
    }

    /**
     * Identical {@link Activity#startActivityForResult(android.content.Intent, int, android.os.Bundle) startActivityForResult()} with
     * {@link IntentBuilder#build() build()} is called to create the intent.
     *
     * @param activity the calling activity.
     * @param requestCode the request code.
     * @param options the options, used with API level {@link Build.VERSION_CODES#JELLY_BEAN JELLY_BEAN} and up.
     */
    public void startActivityForResult(Activity activity, int requestCode, Bundle options) {
        // The options overload exists only from API 16. Below that, options are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            activity.startActivityForResult(build(), requestCode, options);
        else activity.startActivityForResult(build(), requestCode);
    }
    
    public void startActivityForResult(Activity activity, int requestCode) {
        startActivityForResult(activity, requestCode, null);
    }

    /* ********************************************************* */
    /* SETTERS BELOW                                             */
    /* ********************************************************* */

    /**
     * Adds string resource to display in title bar. {@code 0} removes it.
     * @param stringResId string resource ID.
     * @return this builder.
     */
    public <T extends ActivityIntentBuilder> T setTitle(int stringResId) {
        // Zero means no title, so the extra is removed instead of storing 0.
        if (stringResId != 0) getIntent().putExtra(EXTRA_TITLE, stringResId);
        else getIntent().removeExtra(EXTRA_TITLE);

        return (T) this;
    }

    /**
     * Adds the {@link android.content.Intent#FLAG_ACTIVITY_NEW_TASK FLAG_ACTIVITY_NEW_TASK}, {@link
     * android.content.Intent#FLAG_ACTIVITY_CLEAR_TOP FLAG_ACTIVITY_CLEAR_TOP} and {@link
     * android.content.Intent#FLAG_ACTIVITY_CLEAR_TASK FLAG_ACTIVITY_CLEAR_TASK} into the intent.
     *
     * @return this builder.
     */
    public <T extends ActivityIntentBuilder> T addNewTaskFlags() {
        // CLEAR_TASK takes effect only together with NEW_TASK: the existing task is cleared before
        // the activity starts.
        return addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

}
