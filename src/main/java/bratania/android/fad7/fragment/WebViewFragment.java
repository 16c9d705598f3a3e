/*
 * Hosts a WebView with a thin progress bar and routes link clicks. onCreateView() inflates the
 * layout. onViewCreated() installs a chrome client that feeds page progress to the bar, a view
 * client that handles links, the optional background colour and the bar's drawable.
 * onActivityCreated() then loads the target from the arguments. A clicked link that matches a
 * command URI from the arguments becomes a message passed to sendMessage(); mailto, tel and web
 * links go to other apps, and only links none of these claim load inside the WebView. Pause and
 * resume are passed on to the WebView, by reflection on old API levels.
 */
package bratania.android.fad7.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;

import bratania.android.fad7.BaseFragment;
import bratania.android.fad7.res.Attrs;
import bratania.android.fad7.res.Ids;
import bratania.android.fad7.res.Layouts;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.util.ResourceUtils;
import bratania.android.intent.EmailIntentBuilder;

/**
 * Fragment that handles a {@link WebView}.
 */
public class WebViewFragment extends BaseFragment {

    @SuppressWarnings("unused")
    private static final String TAG = WebViewFragment.class.getName();

    /**
     * Specify page to load, which can be:
     *
     * <ul>
     * <li>A {@link Uri}.</li>
     * <li>A CharSequence: an {@code http://} or {@code https://} URL, or else HTML content.</li>
     * </ul>
     */
    public static final String TARGET_KEY = TAG + ".TARGET";

    /**
     * Use with a list of {@link Uri}s, called Command URIs.
     * If the fragment runs into a Command URI, a message with {@code what} 99 is sent and the Command
     * URI is put into its data under {@link #COMMAND_URI_KEY}.
     */
    public static final String COMMAND_URIS_KEY = TAG + ".COMMAND_URIS";

    /**
     * Use with key of Parcelable.
     * @see #COMMAND_URIS_KEY
     */
    public static final String COMMAND_URI_KEY = TAG + ".COMMAND_URI";

    /**
     * Use with an int color, set as background color of {@link #getWebView()}.
     */
    public static final String WEB_VIEW_BACKGROUND_COLOR_KEY = TAG + ".WEB_VIEW_BACKGROUND_COLOR";

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Set target for the {@link #getWebView() WebView} of this fragment.
     */
    public <T extends WebViewFragment> T setTarget(CharSequence target) {
        // Stored under TARGET_KEY in the arguments and read in onActivityCreated(). The unchecked cast returns
        // this as the caller's type for chaining.
        getArguments().putCharSequence(TARGET_KEY, target);
        return (T) this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dialog mode, if shouldInflateView() declines, nothing is inflated and both view
        // fields stay null.
        if (getShowsDialog() && !shouldInflateView(inflater))
            return null;

        View v = inflater.inflate(Layouts.fad7_f5f48ccd__fragment__web_view, container, false);
        webView = (WebView) ViewUtils.findView(v, Ids.fad7_f5f48ccd__web);
        progressBar = (ProgressBar) ViewUtils.findView(v, Ids.fad7_f5f48ccd__progress_bar);

        return v;
    }// onCreateView()

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setWebChromeClient(new ProgressWebChromeClient());
        webView.setWebViewClient(new UrlHandlingWebViewClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Only an explicitly given colour is applied; without the key the WebView keeps its own
        // background.
        if (getArguments().containsKey(WEB_VIEW_BACKGROUND_COLOR_KEY))
            webView.setBackgroundColor(getArguments().getInt(WEB_VIEW_BACKGROUND_COLOR_KEY, 0));

        // Three layers: a transparent background, a transparent secondary-progress layer, and a
        // progress layer in getProgressColor(). Each layer clips horizontally from the start edge
        // according to its level. With the bar's default maximum of 100, progress 40 sets level
        // 4000 of 10000 and shows 40% of the coloured layer.
        @SuppressWarnings("ConstantConditions")
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{
                new ColorDrawable(Color.TRANSPARENT),
                new ClipDrawable(new ColorDrawable(Color.TRANSPARENT), Gravity.START, ClipDrawable.HORIZONTAL),
                new ClipDrawable(new ColorDrawable(getProgressColor()), Gravity.START, ClipDrawable.HORIZONTAL)});
        // ProgressBar finds the layers it drives by these ids, so each index must keep its id.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        //noinspection ConstantConditions
        progressBar.setProgressDrawable(layerDrawable);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read untyped so that either a Uri or a CharSequence target is accepted; a missing or
        // other-typed target throws.
        Object target = getArguments().get(TARGET_KEY);
        if (target instanceof Uri) {
            webView.loadUrl(target.toString());
        } else if (target instanceof CharSequence) {
            String s = target.toString();
            if (s.matches("^https?://.+$"))
                webView.loadUrl(s);
            else
                webView.loadDataWithBaseURL(null, s, "text/html", Charset.defaultCharset().toString(), null);
        } else//
            throw new IllegalArgumentException("Unknown target type: " + (target != null ? target.getClass() : null));
    }// onActivityCreated()

    @Override
    public void onPause() {
        super.onPause();

        //Treat onPause()

        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.onPause();
        else//
            try {
                // The looked-up method is cached per instance; if the lookup returns null, it is
                // tried again on the next pause.
                if (onPauseMethod == null)//
                    onPauseMethod = findMethod(WebView.class, "onPause");
                if (onPauseMethod != null)//
                    onPauseMethod.invoke(webView);
            } catch (Throwable t) {
                // A reflective failure is logged and does not stop the pause.
                Log.e("FAD7_F5F48CCD_39.2.0", t.getMessage(), t);
            }
    }// onPause()

    @Override
    public void onResume() {
        super.onResume();

        //Treat onResume()

        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.onResume();
        else//
            try {
                // Same reflective path as in onPause(), cached separately for onResume.
                if (onResumeMethod == null)//
                    onResumeMethod = findMethod(WebView.class, "onResume");
                if (onResumeMethod != null)//
                    onResumeMethod.invoke(webView);
            } catch (Throwable t) {
                Log.e("FAD7_F5F48CCD_39.2.0", t.getMessage(), t);
            }
    }// onResume()

    private Method onPauseMethod;

    /**
     * Before GINGERBREAD it scans the public methods for one with this name and no parameters;
     * later levels call getMethod(name) directly. Any failure is logged and null is returned,
     * which callers treat as nothing to invoke.
     */
    private static Method findMethod(Class<?> clazz, String name) {
        try {
            Method method = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                Method[] methods = clazz.getMethods();
                for (Method m : methods)
                    if (name.equals(m.getName()) && m.getParameterTypes().length == 0) {
                        method = m;
                        break;
                    }
            } else
                method = clazz.getMethod(name);

            // setAccessible(true) lets invoke() run even where access checks would refuse it.
            if (method != null) method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            Log.e("FAD7_F5F48CCD_39.2.0", t.getMessage(), t);
        }
        return null;
    }// findMethod()

    private Method onResumeMethod;

    /**
     * Get the {@link WebView} managed by this fragment.
     * It's used to set {@link WebView#setWebChromeClient(WebChromeClient)} and {@link WebView#setWebViewClient(WebViewClient)}.
     *
     * @return the {@link WebView} managed by this fragment.
     */
    public WebView getWebView() {
        // Null before onCreateView() has inflated the layout.
        return webView;
    }

    /**
     * Gets the color of the progress bar.
     */
    protected int getProgressColor() {
        // Colour of the progress layer built in onViewCreated(); subclasses can override it. Reads
        // the theme's colorAccent and passes Color.TRANSPARENT as the fallback argument.
        return ResourceUtils.getThemeColor(getContext(), Attrs.colorAccent, Color.TRANSPARENT);
    }

    public class ProgressWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // newProgress runs from 0 to 100, the same range as the bar's default maximum, so it
            // is passed on unchanged.
            progressBar.setProgress(newProgress);
        }
    }

    public class UrlHandlingWebViewClient extends WebViewClient {

        final String TAG = UrlHandlingWebViewClient.class.getName();

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The bar is shown when each page starts and hidden when that page finishes.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Returning true keeps the WebView from loading the URL; false lets it load. Handlers are
         * tried in order: command URIs, then mailto, tel and web links, and the first one that
         * claims the URL ends the search.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //Check for command URIs first
            if (getArguments().containsKey(COMMAND_URIS_KEY)) {
                ArrayList<Uri> uris = getArguments().getParcelableArrayList(COMMAND_URIS_KEY);
                Uri uri = Uri.parse(url);
                // Matching uses Uri equality on the whole parsed URL, so a query or fragment that
                // differs from the listed URI gives no match.
                if (uris.contains(uri)) {
                    // The message has no target Handler; the command URI goes in its data bundle
                    // under COMMAND_URI_KEY.
                    Message message = Message.obtain(null, 99);
                    message.getData().putParcelable(COMMAND_URI_KEY, uri);
                    sendMessage(message);
                    return true;
                }
            }
            return handleMailto(url) || handleTel(url) || handleWebUrl(url);
        }// shouldOverrideUrlLoading()

        protected boolean handleMailto(String url) {
            if (TextUtils.isEmpty(url)
                    || !url.toLowerCase().startsWith("mailto:"))//
                return false;

            if (!Uri.parse(url).isOpaque()
                    || url.length() <= "mailto".length() + 1)
                return false;

            new EmailIntentBuilder(getContext())
                    .addRecipients(url.substring("mailto".length() + 1, url.length()))
                    .launch();
            return true;
        }// handleMailto()

        protected boolean handleWebUrl(String url) {
            if (TextUtils.isEmpty(url)
                    || !url.matches("(?si)^(https?|ftp|smb)://.+$"))//
                return false;

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.e("FAD7_F5F48CCD_39.2.0", e.getMessage(), e);
            }
            // The URL counts as handled even when no app can open it, so the WebView does not load
            // it either.
            return true;
        }// handleWebUrl()

        protected boolean handleTel(String url) {
            // Unlike the mailto test, this prefix is case-sensitive: "TEL:123" is not claimed.
            // ACTION_DIAL opens a dialer with the number filled in rather than placing the call.
            if (TextUtils.isEmpty(url)
                    || !url.startsWith("tel:"))//
                return false;

            try {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.e("FAD7_F5F48CCD_39.2.0", e.getMessage(), e);
            }
            return true;
        }// handleTel()
    }// UrlHandlingWebViewClient

    /*
     * CONSTRUCTORS
     ****************************************************************************************/

    public WebViewFragment() {
    }
}
