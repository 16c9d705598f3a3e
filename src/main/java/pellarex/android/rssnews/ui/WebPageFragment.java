/*
 * Sets up the web view of a WebViewFragment once its view exists. It installs a URL-handling
 * client whose hook returns false for every URL, enables JavaScript without automatic window
 * opening, and turns on the application cache in a private app directory.
 */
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
        extends bratania.android.fad7.fragment.WebViewFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final WebView webView = getWebView();
        webView.setWebViewClient( //
                new bratania.android.fad7.fragment.WebViewFragment.UrlHandlingWebViewClient() {

                    @Override
                    protected boolean handleWebUrl(String url) {
                        return false;
                    }
                });

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Scripts may run, but window.open without a user action is blocked.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        /*
         * Cache
         */
        final File cachePath = getContext()
                .getDir("41f21422-ed6f-46d4-8512-c40cc0883c13__WebView-cache", Context.MODE_PRIVATE);
        // getDir creates the directory if it is absent. The path is set before enabling because
        // the application cache needs a path to work.
        settings.setAppCachePath(cachePath.getAbsolutePath());
        settings.setAppCacheEnabled(true);
    }
}
