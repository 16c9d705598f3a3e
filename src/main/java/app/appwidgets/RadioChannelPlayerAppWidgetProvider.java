/*
 * Handles radio channel player widgets. onUpdate passes the widget ids to
 * RadioChannelPlayerAppWidgetsUpdaterService through its request builder. onDeleted sends one
 * batch to CPOExecutor with a clear-channel operation for each deleted widget.
 */
package app.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.utils.AppWidgetsSettings;

import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.services.CPOExecutor;

public class RadioChannelPlayerAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(final Context context,
            final AppWidgetManager app_widget_manager,
            final int[] app_widget_ids) {
        super.onUpdate(context, app_widget_manager, app_widget_ids);

        RadioChannelPlayerAppWidgetsUpdaterService.WidgetUpdateRequest
                .create(context, app_widget_ids)
                .start();
    }

    @Override
    public void onDeleted(final Context context, final int[] app_widget_ids) {
        super.onDeleted(context, app_widget_ids);

        // The authority comes from AppWidgetsSettings, the same class that builds the operations
        // below, so the whole batch goes to that one provider.
        final CPOExecutor.IntentBuilder executor
                = CPOExecutor.IntentBuilder.newInstance(context,
                        null,
                        SimpleProviderUtils.getAuthority(context, AppWidgetsSettings.class));
        // Each deleted widget id gets its own clear operation, and start() sends them all at once.
        for (final int id : app_widget_ids)
            executor.addOperation(AppWidgetsSettings.buildClearRadioChannelOperation(context, id));
        executor.start();
    }
}
