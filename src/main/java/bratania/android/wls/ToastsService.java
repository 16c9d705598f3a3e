package bratania.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Shows toasts. {@link #showToast(Context, int)} may be called from any thread: the toast is shown
 * from this service, on the main thread.
 */
public class ToastsService extends Service {

    private static final String EXTRA_TEXT_RES_ID = ToastsService.class.getName() + ".TEXT_RES_ID";

    /**
     * Shows a short toast.
     *
     * @param context   the context.
     * @param textResId the string resource of the text.
     */
    public static void showToast(Context context, int textResId) {
        context.startService(new Intent(context, ToastsService.class).putExtra(EXTRA_TEXT_RES_ID, textResId));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_TEXT_RES_ID))
            Toast.makeText(getApplicationContext(), intent.getIntExtra(EXTRA_TEXT_RES_ID, 0), Toast.LENGTH_SHORT).show();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
