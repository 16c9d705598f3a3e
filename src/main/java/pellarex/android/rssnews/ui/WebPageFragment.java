package pellarex.android.rssnews.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

/**
 * A fragment to display a web page.
 */
public final class WebPageFragment
        extends bratania.android.fad7.a.b_2 {

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        final WebView webView = am();
        webView.setWebViewClient( //
                new bratania.android.fad7.a.b_2.b_3() {

                    @Override
                    protected boolean a(String url) {
                        return false;
                    }
                });

        final WebSettings settings = webView.getSettings();
        // Scripts run, but a page cannot open windows by itself.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        /*
         * Cache
         */
        final File cachePath = o()
                .getDir("41f21422-ed6f-46d4-8512-c40cc0883c13__WebView-cache", Context.MODE_PRIVATE);
        settings.setAppCachePath(cachePath.getAbsolutePath());
        settings.setAppCacheEnabled(true);
    }
}
