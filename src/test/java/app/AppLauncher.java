package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.activities.MainActivity;
import app.activities.SplashActivity;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.LocalServer;

/**
 * Starts the app as its host does: the local server standing in for the app's own servers, the
 * launcher activity (SplashActivity), the services it starts, and the main screen it opens. Prints
 * the texts the main screen shows and writes a screenshot to target/main-screen.png. Run it with
 * {@code mvn -q test -Dtest=AppLauncher}; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        final LocalServer server = LocalServer.startAsProxy();
        try {
            final ServiceRunner services = new ServiceRunner();
            services.get(RadioChannelsUpdaterService.class);
            services.get(RadioChannelPlayerService.class);

            final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            services.runStartedServices(RadioChannelPlayerService.class);
            Intent next = null;
            // The splash screen waits for an interstitial ad (none comes here) before it opens the
            // main screen.
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
                next = shadowOf(splash).getNextStartedActivity();
            }
            System.out.println("Splash opened: " + next);

            final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            services.runStartedServices(RadioChannelPlayerService.class);
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

            final View screen = main.getWindow().getDecorView();
            System.out.println("The main screen shows:");
            printTexts(screen);
            final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            final File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
