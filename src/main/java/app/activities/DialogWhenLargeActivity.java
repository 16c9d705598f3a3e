/*
 * Declares an empty final activity that takes all its behavior from BaseAdsActivity.
 */
package app.activities;

public final class DialogWhenLargeActivity extends BaseAdsActivity {
}
