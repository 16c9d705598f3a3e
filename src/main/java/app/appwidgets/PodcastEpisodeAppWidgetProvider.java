/*
 * Handles home-screen events for podcast episode widgets. Updates pass the widget ids to
 * PodcastEpisodeAppWidgetsUpdaterService through its intent builder. Deletions remove each
 * widget's stored row from RadioChannelsProvider's podcast episode widget table in one CPOExecutor
 * batch.
 */
package app.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import app.providers.RadioChannelsProvider;
import app.services.PodcastEpisodeAppWidgetsUpdaterService;

import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.OperationBuilders;

public final class PodcastEpisodeAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        PodcastEpisodeAppWidgetsUpdaterService.WidgetUpdateIntentBuilder
                .create(context, appWidgetIds)
                .start();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Removes the stored rows of the deleted widgets
        Uri uri = SimpleProviderUtils.getContentUri(context,
                RadioChannelsProvider.class,
                RadioChannelsProvider.PodcastEpisodeAppWidgetTable.class);
        CPOExecutor.IntentBuilder executor = CPOExecutor.IntentBuilder.newInstance(context, null, uri.getAuthority());
        // Each delete targets the table URI with the widget id appended, so a widget's id is also
        // its row id in that table.
        for (int id : appWidgetIds) {
            executor.addOperation(
                    OperationBuilders.newDelete(ContentUris.withAppendedId(uri, id)).build());
        }
        // Operations are only collected until this call, which sends the whole batch of deletes
        // together.
        executor.start();
    }
}
