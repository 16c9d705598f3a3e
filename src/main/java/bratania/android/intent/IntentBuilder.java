package bratania.android.intent;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Intent builder.
 * <p/>
 * Notice: when created, {@link bratania.android.intent.IntentBuilder#isAutoBuildUriForPendingIntent()} is {@code false}.
 */
public class IntentBuilder {
    /**
     * Extra keys are prefixed with the class name so they do not clash with other extras.
     */
    private static final String CLASSNAME                   = IntentBuilder.class.getName();
    public static final  String EXTRA_CALLER_ATTACHMENT     = CLASSNAME + ".CALLER_ATTACHMENT";
    public static final  String EXTRA_MESSENGERS            = CLASSNAME + ".MESSENGERS";
    public static final  String EXTRA_POST_PENDING_INTENTS  = CLASSNAME + ".POST_PENDING_INTENTS";

    /**
     * Gets the messengers stored in {@link IntentBuilder#EXTRA_MESSENGERS}.
     *
     * @param intent intent.
     * @return array of messengers, or {@code null} if there is none <code>({@link IntentBuilder#EXTRA_MESSENGERS} is
     * not being set OR set with {@code null})</code>.
     */
    public static ArrayList<Messenger> getMessengers(final Intent intent) {
        return intent.getParcelableArrayListExtra(EXTRA_MESSENGERS);
    }

    /**
     * Adds messengers to current extra.
     * @param intent intent.
     * @param messengers messengers to add.
     * @see IntentBuilder#getMessengers(android.content.Intent)
     */
    public static void addMessengers(final Intent intent, final Messenger... messengers) {
        final ArrayList<Messenger> arrayList = getMessengers(intent);
        // The merge goes through a set, so duplicates under Messenger equality collapse, but the
        // stored order afterwards follows the HashSet rather than call order. A null messengers
        // array throws.
        final HashSet<Messenger> messengerHashSet = new HashSet<Messenger>(arrayList != null ? arrayList : new ArrayList<Messenger>());
        Collections.addAll(messengerHashSet, messengers);
        // A new list is always written back, even when nothing new was added.
        intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, new ArrayList<Messenger>(messengerHashSet));
    }

    /**
     * Removes messengers to current extra.
     * @param intent intent.
     * @param messengers messengers to remove.
     * @see IntentBuilder#getMessengers(android.content.Intent)
     */
    public static void removeMessengers(final Intent intent, final Messenger... messengers) {
        final ArrayList<Messenger> arrayList = getMessengers(intent);
        // With no list or an empty list there is nothing to remove, and the intent is left
        // untouched.
        if (arrayList != null && !arrayList.isEmpty()) {
            // Each remove drops only the first equal entry. Messengers not present are ignored.
            for (final Messenger messenger : messengers) arrayList.remove(messenger);
            // The list is written back so the removal sticks whether or not the returned list is
            // the stored one.
            intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, arrayList);
        }
    }

    /**
     * Clears all messengers.
     * @param intent intent.
     * @see IntentBuilder#getMessengers(android.content.Intent)
     */
    public static void clearMessengers(final Intent intent) {
        intent.removeExtra(EXTRA_MESSENGERS);
    }

    /**
     * Gets the pending intents stored in {@link IntentBuilder#EXTRA_POST_PENDING_INTENTS}.
     *
     * @param intent intent.
     * @return array of pending intents, or {@code null} if there is none <code>({@link IntentBuilder#EXTRA_POST_PENDING_INTENTS} is
     * not being set OR set with {@code null})</code>.
     */
    public static ArrayList<PendingIntent> getPostPendingIntents(final Intent intent) {
        return intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
    }

    /**
     * Adds post pending intents to current extra.
     * @param intent intent.
     * @param pendingIntents pending intents to add.
     * @see IntentBuilder#getPostPendingIntents(android.content.Intent)
     */
    public static void addPostPendingIntents(final Intent intent, final PendingIntent... pendingIntents) {
        ArrayList<PendingIntent> arrayList = getPostPendingIntents(intent);
        if (arrayList == null) arrayList = new ArrayList<PendingIntent>();
        // Unlike messengers, pending intents keep duplicates and call order, and they are sent in
        // that order.
        Collections.addAll(arrayList, pendingIntents);
        intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, arrayList);
    }

    /**
     * Removes post pending intents to current extra.
     * @param intent intent.
     * @param pendingIntents pending intents to remove.
     * @see IntentBuilder#getPostPendingIntents(android.content.Intent)
     */
    public static void removePostPendingIntents(final Intent intent, final PendingIntent... pendingIntents) {
        final ArrayList<PendingIntent> arrayList = getPostPendingIntents(intent);
        if (arrayList != null && !arrayList.isEmpty()) {
            // Each remove drops only the first equal entry. Intents not present are ignored.
            for (final PendingIntent pendingIntent : pendingIntents) arrayList.remove(pendingIntent);
            intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, arrayList);
        }
    }

    /**
     * Clears all pending intents.
     * @param intent intent.
     * @see IntentBuilder#getPostPendingIntents(android.content.Intent)
     */
    public static void clearPostPendingIntents(final Intent intent) {
        intent.removeExtra(EXTRA_POST_PENDING_INTENTS);
    }

    /**
     * Sends intent. This method will act as {@link IntentBuilder#sendPostPendingIntents(android.content.Intent,
     * boolean) sendPostPendingIntents(intent, <i>ignoreErrors=true</i>)}.
     * @param intent intent.
     * @return {@code true} if and only if all pending intents are sent, otherwise {@code false}.
     */
    public static boolean sendPostPendingIntents(final Intent intent) {
        return sendPostPendingIntents(intent, true);
    }
    /**
     * Sends intent.
     * @param intent intent.
     * @param ignoreErrors ignore error if set to {@code true}.
     * @return {@code true} if and only if all pending intents are sent, otherwise {@code false}.
     * @throws RuntimeException if and only if {@code ignoreErrors} is {@code false} and any error occurred.
     */
    public static boolean sendPostPendingIntents(final Intent intent, final boolean ignoreErrors) throws RuntimeException {
        // This stays false when there is nothing to send, even though nothing failed.
        boolean result = false;
        final ArrayList<PendingIntent> pendingIntents = getPostPendingIntents(intent);
        if (pendingIntents != null && !pendingIntents.isEmpty()) {
            Throwable error = null;
            // Intents are sent in list order.
            for (final PendingIntent pendingIntent : pendingIntents) {
                try {
                    pendingIntent.send();
                } catch (Throwable e) {
                    // With ignoreErrors set, every failure is logged and sending goes on. Only the
                    // last failure is kept and the result is false. Without it, the first failure
                    // stops the loop, later intents are not sent, and the error is rethrown
                    // wrapped.
                    error = e;
                    if (!ignoreErrors) break;
                    Log.e("RES_F869B0AB_9.5.0", e.getMessage(), e);
                }
            }
            // true only when every intent was sent without an exception.
            if (error == null) result = true;
            else if (!ignoreErrors) throw new RuntimeException(error);
        }

        return result;
    }

    private final Context context;
    private final Intent  intent;

    /**
     * Off by default, so pending intents get no generated data URI unless it is enabled.
     */
    private boolean autoBuildUriForPendingIntent = false;

    public IntentBuilder(Context context, Intent intent) {
        this.context = context;
        // The intent is held by reference. Every setter changes the caller's intent directly.
        this.intent = intent;
    }

    /**
     * @param context the context.
     */
    public IntentBuilder(Context context) {
        this(context, new Intent());
    }

    /**
     * @return the context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return inner {@link android.content.Intent Intent}.
     */
    public Intent getIntent() {
        return intent;
    }

    /**
     * @param autoBuildUriForPendingIntent {@code true} to set a auto-generated {@link android.content.Intent#setData(android.net.Uri) URI}.
     */
    public final void setAutoBuildUriForPendingIntent(boolean autoBuildUriForPendingIntent) {
        this.autoBuildUriForPendingIntent = autoBuildUriForPendingIntent;
    }

    /**
     * @return {@code true} if and only if intent will be attached a unique URI. Default is {@code false}.
     */
    public final boolean isAutoBuildUriForPendingIntent() {
        return autoBuildUriForPendingIntent;
    }

    /**
     * Creates the {@link android.content.Intent Intent} after all setters are called.
     *
     * @return {@link android.content.Intent Intent}.
     */
    public Intent build() {
        // This returns the same instance on every call, not a copy. Setter calls made later also
        // change intents already returned.
        return intent;
    }

    /**
     * Creates a {@link PendingIntent PendingIntent} from this {@link IntentBuilder IntentBuilder}.
     *
     * @param requestCode requestCode.
     * @param flags       flags.
     * @param options     options, used with API level {@link Build.VERSION_CODES#JELLY_BEAN JELLY_BEAN} and up.
     * @return {@link PendingIntent PendingIntent}.
     */
    protected PendingIntent buildActivityPendingIntent(final int requestCode, final int flags, final Bundle options) {
        // This must run before getActivity. PendingIntent identity uses Intent.filterEquals, which
        // compares data but ignores extras. Without a distinct URI, intents that differ only in
        // extras map to one PendingIntent.
        if (isAutoBuildUriForPendingIntent()) IntentUtils.withDataUri(context, intent, "res");
        // The options overload exists only from API 16. Below that, options are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return PendingIntent.getActivity(context, requestCode, build(), flags, options);
        } else {
            return PendingIntent.getActivity(context, requestCode, build(), flags);
        }
    }

    /**
     * Creates a {@link PendingIntent PendingIntent} from this {@link IntentBuilder IntentBuilder}.
     *
     * @param requestCode requestCode.
     * @param flags       flags.
     * @return {@link PendingIntent PendingIntent}.
     */
    protected PendingIntent buildActivityPendingIntent(final int requestCode, final int flags) {
        return buildActivityPendingIntent(requestCode, flags, null);
    }

    /**
     * Creates a service {@link android.app.PendingIntent PendingIntent} from this {@link bratania.android.intent.IntentBuilder IntentBuilder}.
     *
     * @param requestCode requestCode.
     * @param flags       flags.
     * @return {@link android.app.PendingIntent PendingIntent}.
     */
    protected PendingIntent buildServicePendingIntent(int requestCode, int flags) {
        // This must run before getService, for the same filterEquals reason as in
        // buildActivityPendingIntent.
        if (isAutoBuildUriForPendingIntent()) IntentUtils.withDataUri(context, intent, "res");

        return PendingIntent.getService(context, requestCode, build(), flags);
    }

    /**
     * Creates a broadcast {@link android.app.PendingIntent PendingIntent} from this {@link bratania.android.intent.IntentBuilder IntentBuilder}.
     *
     * @param requestCode requestCode.
     * @param flags       flags.
     * @return {@link android.app.PendingIntent PendingIntent}.
     */
    protected PendingIntent buildBroadcastPendingIntent(final int requestCode, final int flags) {
        // This must run before getBroadcast, for the same filterEquals reason as in
        // buildActivityPendingIntent.
        if (isAutoBuildUriForPendingIntent()) IntentUtils.withDataUri(context, intent, "res");

        return PendingIntent.getBroadcast(context, requestCode, build(), flags);
    }

    /* ********************************************************* */
    /* SETTERS BELOW                                             */
    /* ********************************************************* */

    /**
     * Adds a custom attachment, which will be returned to caller (via
     * {@link Activity#setResult(int,android.content.Intent) setResult()}).
     * <p/>
     * All {@code setXxx()} methods for primitive types and their arrays are supported. Uses
     * {@link android.os.Bundle Bundle}.
     * <p/>
     * Note: {@link android.os.Bundle Bundle#putCharSequenceArray(String,CharSequence[])} is not
     * supported below API level 8.
     *
     * @param attachment attachment.
     * @return this builder.
     * @throws java.lang.IllegalArgumentException if the attachment type is not supported, or it is a
     *                                            {@code CharSequence[]} below API level 8.
     */
    public <T extends IntentBuilder> T setCallerAttachment(Object attachment) {
        //@formatter:off
        if (attachment instanceof Character) {
            // The order of these type tests matters. A null attachment matches none of them and
            // ends in IllegalArgumentException.
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Character) attachment).charValue());
        } else if (attachment instanceof char[]) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (char[]) attachment);
        } else if (attachment instanceof String) {
            // String must be tested before CharSequence and Serializable so it is stored as a
            // plain string extra.
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String) attachment);
        } else if (attachment instanceof String[]) {
            // String[] is also a CharSequence[] through array covariance, so it must be tested
            // first.
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String[]) attachment);
        } else if (attachment instanceof CharSequence) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence) attachment);
        } else if (attachment instanceof CharSequence[]) {
            // FROYO is API 8. Below it this type is rejected.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
                throw new IllegalArgumentException("CharSequence[] is not supported for current API level: " + Build.VERSION.SDK_INT);
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence[]) attachment);
        } else if (attachment instanceof Boolean) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Boolean) attachment).booleanValue());
        } else if (attachment instanceof boolean[]) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (boolean[]) attachment);
        } else if (attachment instanceof Byte) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Byte) attachment).byteValue());
        } else if (attachment instanceof byte[]) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (byte[]) attachment);
        } else if (attachment instanceof Short) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Short) attachment).shortValue());
        } else if (attachment instanceof short[]) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (short[]) attachment);
        } else if (attachment instanceof Integer) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Integer) attachment).intValue());
        } else if (attachment instanceof int[]) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (int[]) attachment);
        } else if (attachment instanceof Long) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Long) attachment).longValue());
        } else if (attachment instanceof long[]) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (long[]) attachment);
        } else if (attachment instanceof Float) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Float) attachment).floatValue());
        } else if (attachment instanceof float[]) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (float[]) attachment);
        } else if (attachment instanceof Double) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Double) attachment).doubleValue());
        } else if (attachment instanceof double[]) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (double[]) attachment);
        } else if (attachment instanceof Serializable) {
            // Boxed primitives, String and primitive arrays are all Serializable, so this branch
            // must stay after them. Otherwise they would come back only through
            // getSerializableExtra. An object that is both Serializable and Parcelable lands here.
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Serializable) attachment);
        } else if (attachment instanceof Bundle) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Bundle) attachment);
        } else if (attachment instanceof Parcelable[]) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Parcelable[]) attachment);
        } else if (attachment instanceof Parcelable) {
            intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Parcelable) attachment);
        } else throw new IllegalArgumentException("Unsupported attachment: " + attachment);
        //@formatter:on

        return (T) this;
    }

    /**
     * Calls {@link android.content.Intent#addCategory(String) addCategory()}.
     *
     * @param categories categories to add.
     * @return this builder.
     */
    public <T extends IntentBuilder> T addCategories(String... categories) {
        // categories must not be a null array.
        for (final String category : categories) intent.addCategory(category);

        return (T) this;
    }

    /**
     * Calls {@link android.content.Intent#removeCategory(String) removeCategory()}.
     *
     * @param categories categories to remove.
     * @return this builder.
     */
    public <T extends IntentBuilder> T removeCategories(String... categories) {
        // categories must not be a null array.
        for (final String category : categories) intent.removeCategory(category);

        return (T) this;
    }

    /**
     * Calls {@link android.content.Intent#setAction(String) setAction()}.
     *
     * @param action action.
     * @return this builder.
     */
    public <T extends IntentBuilder> T setAction(String action) {
        intent.setAction(action);

        return (T) this;
    }

    /**
     * Calls {@link android.content.Intent#setData(android.net.Uri) setData()}.
     *
     * @param data data.
     * @return this builder.
     */
    public <T extends IntentBuilder> T setData(Uri data) {
        intent.setData(data);

        return (T) this;
    }

    /**
     * Calls {@link android.content.Intent#addFlags(int) addFlags()}.
     *
     * @param flags flags.
     * @return this builder.
     */
    public <T extends IntentBuilder> T addFlags(int flags) {
        intent.addFlags(flags);

        return (T) this;
    }

    /**
     * Adds messengers. This is a helper method, which is above {@link IntentBuilder#addMessengers(android.content.Intent,
     * android.os.Messenger...) addMessengers()}.
     * @param messengers messengers to add.
     * @return this builder.
     * @see IntentBuilder#getMessengers(android.content.Intent)
     */
    public <T extends IntentBuilder> T addMessengers(final Messenger... messengers) {
        addMessengers(intent, messengers);
        return (T) this;
    }

    /**
     * Removes messengers. This is a helper method, which is above {@link IntentBuilder#removeMessengers(android.content.Intent,
     * android.os.Messenger...) removeMessengers()}.
     * @param messengers messengers to remove.
     * @return this builder.
     * @see IntentBuilder#getMessengers(android.content.Intent)
     */
    public <T extends IntentBuilder> T removeMessengers(final Messenger... messengers) {
        removeMessengers(intent, messengers);
        return (T) this;
    }

    /**
     * Clears all messengers. This is a helper method, which is above {@link IntentBuilder#clearMessengers(android.content.Intent)
     * clearMessengers()}.
     * @return this builder.
     * @see IntentBuilder#getMessengers(android.content.Intent)
     */
    public <T extends IntentBuilder> T clearMessengers() {
        clearMessengers(intent);
        return (T) this;
    }

    /**
     * Adds Pending Intents. This is a helper method, which is above {@link IntentBuilder#addPostPendingIntents(android.content.Intent,
     * android.app.PendingIntent...) addPostPendingIntents()}.
     * @param pendingIntents Pending Intents to add.
     * @return this builder.
     * @see IntentBuilder#getPostPendingIntents(android.content.Intent)
     */
    public <T extends IntentBuilder> T addPostPendingIntents(final PendingIntent... pendingIntents) {
        addPostPendingIntents(intent, pendingIntents);
        return (T) this;
    }

    /**
     * Removes Pending Intents. This is a helper method, which is above {@link IntentBuilder#removePostPendingIntents(android.content.Intent,
     * android.app.PendingIntent...) removePostPendingIntents()}.
     * @param pendingIntents Pending Intents to remove.
     * @return this builder.
     * @see IntentBuilder#getPostPendingIntents(android.content.Intent)
     */
    public <T extends IntentBuilder> T removePostPendingIntents(final PendingIntent... pendingIntents) {
        removePostPendingIntents(intent, pendingIntents);
        return (T) this;
    }

    /**
     * Clears all Pending Intents. This is a helper method, which is above {@link IntentBuilder#clearPostPendingIntents(android.content.Intent)
     * clearPostPendingIntents()}.
     * @return this builder.
     * @see IntentBuilder#getPostPendingIntents(android.content.Intent)
     */
    public <T extends IntentBuilder> T clearPostPendingIntents() {
        clearPostPendingIntents(intent);
        return (T) this;
    }

    /**
     * Gets a copy of the message stored in the intent extra {@code key}.
     * @param key key.
     * @return cloned message.
     */
    public Message cloneMessage(String key) {
        return IntentUtils.getMessageExtra(intent, key);
    }

    /**
     * Calls directly {@link android.content.Context#startActivity(android.content.Intent) Context.startActivity()}
     */
    public void startActivity() {
        // If the context is not an activity, FLAG_ACTIVITY_NEW_TASK must be set or the start
        // fails.
        context.startActivity(build());
    }

    /**
     * Calls directly {@link android.content.Context#startService(android.content.Intent) Context.startService()}
     */
    public ComponentName startService() {
        // Returns the started component, or null when no service matches.
        return context.startService(build());
    }
}
