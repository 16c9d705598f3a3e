package bratania.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Some utilities for resources.
 */
public final class ResourceUtils {

    /**
     * Resolves a theme attribute identifier and returns the resource ID. This method uses
     * {@link TypedValue#resourceId}. Users are supposed to be well-informed before use this method.
     *
     * @param context      application context.
     * @param attr         attribute identifier.
     * @param defaultValue the default value.
     * @return the resource ID, or the default value if the attribute is not defined in the theme.
     * @throws NotFoundException if a resource lookup fails.
     */
    public static int resolveThemeAttribute(Context context, int attr, int defaultValue) throws NotFoundException {
        TypedValue temp = new TypedValue();
        // With resolveRefs true, references are followed to the end. An attribute holding an
        // inline value rather than a resource resolves with resourceId 0, so 0 is returned, not
        // defaultValue.
        final boolean resolved = context.getTheme().resolveAttribute(attr, temp, true);
        return resolved ? temp.resourceId : defaultValue;
    }

    /**
     * This method will act as {@link bratania.android.util.ResourceUtils#resolveThemeAttribute(android.content.Context, int,
     * int) resolveThemeAttribute(context, attr, 0)}.
     *
     * @param context application context.
     * @param attr    attribute identifier.
     * @return the resource ID, or {@code 0}.
     * @throws NotFoundException if a resource lookup fails.
     */
    public static int resolveThemeAttribute(Context context, int attr) throws NotFoundException {
        return resolveThemeAttribute(context, attr, 0);
    }

    /**
     * Gets a color by its resource ID, with {@link Context#getColor(int)} on API level 23 and up, else with
     * {@link Resources#getColor(int)}.
     *
     * @param context     the context.
     * @param colorResId  resource ID to a color.
     * @return A single color value in the form 0xAARRGGBB.
     * @throws NotFoundException if the given ID does not exist.
     */
    public static int getColor(Context context, int colorResId) throws NotFoundException {
        // Context.getColor exists only from API 23. Older releases use the Resources method.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getColor
                (colorResId) : context.getResources().getColor(colorResId);
    }

    /**
     * Helper method of {@link bratania.android.util.ResourceUtils#resolveThemeAttribute(android.content.Context, int)
     * } and {@link bratania.android.util.ResourceUtils#getColor(android.content.Context, int
     * )}
     *
     * @param context      the context.
     * @param colorAttr    color attribute. (e.g. {@code android.R.attr.colorForeground})
     * @param defaultColor the default color if not found.
     * @return A single color value in the form 0xAARRGGBB.
     * @throws NotFoundException if the resolved color resource does not exist.
     */
    public static int getThemeColor(Context context, int colorAttr, int defaultColor) throws NotFoundException {
        // The default of 0 serves as the not-found mark here.
        final int resourceId = resolveThemeAttribute(context, colorAttr);
        // Zero means unresolved or an inline value. Either way defaultColor is returned instead of
        // reading a resource.
        return resourceId != 0 ? getColor(context, resourceId) : defaultColor;
    }

    /* ********************************************************* */
    /* VALUE CONVERTERS BELOW                                    */
    /* ********************************************************* */

    /**
     * Converts DIPs to Pixels.
     * <p>
     * This method will act as {@link bratania.android.util.ResourceUtils#dipToPixels(android.content.res.Resources,
     * float) dipToPixels(context.getResources(), dipValue)}.
     *
     * @param context the context.
     * @param dipValue DIP value.
     * @return the pixel value.
     */
    public static float dipToPixels(Context context, float dipValue) {
        // Uses the display metrics of the context's resources.
        return dipToPixels(context.getResources(), dipValue);
    }

    /**
     * Converts DIPs to Pixels.
     * <p>
     * This method will act as {@link bratania.android.util.ResourceUtils#dipToPixels(android.util.DisplayMetrics,
     * float) dipToPixels(resources.getDisplayMetrics(), dipValue)}.
     *
     * @param resources the resources.
     * @param dipValue DIP value.
     * @return the pixel value.
     */
    public static float dipToPixels(Resources resources, float dipValue) {
        return dipToPixels(resources.getDisplayMetrics(), dipValue);
    }

    /**
     * Converts DIPs to Pixels.
     *
     * @param metrics the metrics.
     * @param dipValue DIP value.
     * @return the pixel value.
     */
    public static float dipToPixels(DisplayMetrics metrics, float dipValue) {
        // The result is not rounded. For example, 16 dip at density 2.0 gives 32.0 px. Callers
        // that need whole pixels must round.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Checks if 2 resources are same value by their IDs.
     *
     * @param context context.
     * @param intRes1 integer resource {@code 1}.
     * @param intRes2 integer resource {@code 2}.
     * @return {@code true} if {@code intRes1} and {@code intRes2} are same value.
     * @throws Resources.NotFoundException if either resource doesn't exist.
     */
    public static boolean areIntegersEqual(Context context, int intRes1, int intRes2) throws NotFoundException {
        return areIntegersEqual(context.getResources(), intRes1, intRes2);
    }

    /**
     * Checks if 2 resources are same value by their IDs.
     *
     * @param resources resources.
     * @param intRes1   integer resource {@code 1}.
     * @param intRes2   integer resource {@code 2}.
     * @return {@code true} if {@code intRes1} and {@code intRes2} are same value.
     * @throws Resources.NotFoundException if either resource doesn't exist.
     */
    public static boolean areIntegersEqual(Resources resources, int intRes1, int intRes2) throws NotFoundException {
        // Compares the stored values, not the IDs. Two different IDs holding the same value are
        // equal. Either lookup throws if its ID does not exist.
        return resources.getInteger(intRes1) == resources.getInteger(intRes2);
    }
}
