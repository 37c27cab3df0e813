/*
 * Shows either a web address or inline HTML in a full-size WebView with JavaScript, DOM storage
 * and geolocation on. With webForceScreenTurnOn set, the string is a URL, loaded once the network
 * is up and retried every two seconds until then; otherwise it is HTML loaded as data. A
 * PageLoadListener hears when that content finishes, and a UrlChangeListener, once set, is told of
 * URL changes by a one-second poll. reset() stops both timers and blanks the page.
 */
package app.video;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.branotec.application.MyApplication;

import java.util.Date;

public class WebPageView extends WebView {
    private Handler handler;
    /**
     * Created with the view, so construction must happen on a thread with a Looper; reset() clears
     * its pending retries.
     */
    private Handler onlineHandler = new Handler();
    /**
     * Starts empty, so the first check after a listener is set reports the page already shown.
     */
    private String currentUrl = "";
    private UrlChangeListener eventListener;

    public WebPageView(Context context, String backgroundColor, int width, int height, String url, boolean webForceScreenTurnOn) {
        this(context, backgroundColor, width, height, url, webForceScreenTurnOn, null);
    }

    public WebPageView(Context context, String backgroundColor, int width, int height, String url, boolean webForceScreenTurnOn, final PageLoadListener listener) {
        super(context);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        if(backgroundColor != null && backgroundColor.length() == 6)
            this.setBackgroundColor(Color.parseColor("#" + backgroundColor));

        clearCache(true);
        clearHistory();

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsHidePrompt() {
                super.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin without keeping the choice, so this callback
                // runs again on each request.
                callback.invoke(origin, true, false);
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished( WebView view, String finishedUrl ) {
                super.onPageFinished(view, finishedUrl);

                Log.i("TAG_DEBUG_WEB", "COMPLETED FOR URL: " + finishedUrl);

                // Inline HTML (webForceScreenTurnOn false) finishes as a data URL, never as url.
                if((webForceScreenTurnOn ? TextUtils.equals(url, finishedUrl) : finishedUrl.startsWith("data:")) && listener != null)
                    listener.onPageLoaded();

                // Every finished page, including about:blank from reset() and pages reached by
                // navigation, updates the application's last-updated time.
                MyApplication.getInstance().setLastUpdated(new Date());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.i("TAG_DEBUG_SSL", "ERROR: " + error.toString());
                // Any certificate error cancels the load, so that page is not shown.
                handler.cancel();
            }
        });

        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setSupportMultipleWindows(true);
        setHorizontalScrollBarEnabled(false);
        getSettings().setGeolocationEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        // With a wide viewport and overview mode, an initial scale of 1 lets the page zoom out
        // until its width fits the view.
        setInitialScale(1);
        getSettings().setBuiltInZoomControls(true);

        if(url != null) {
            if(webForceScreenTurnOn) {
                if(isNetworkAvailable(getContext()))
                    loadUrl(url);
                else
                    reloadWhenOnline(url);
            }
            else {
                // Here url holds HTML markup, not an address.
                loadData(url, "text/html; charset=utf-8", "utf-8");
            }
        }
    }

    /**
     * Checks every 2000 ms and loads once the network is up; while offline it keeps checking until
     * reset() clears onlineHandler.
     */
    private void reloadWhenOnline(final String url) {
        onlineHandler.postDelayed(new Runnable() {
            public void run() {
                if(isNetworkAvailable( getContext())) {
                    loadUrl(url);
                    return;
                }
                reloadWhenOnline(url);
            }
        }, 2000);
    }

    /**
     *  Allow you to check network status
     */
    public static boolean isNetworkAvailable(Context context) {
        // True only when there is an active network that is both available and connected.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Polls getUrl() and calls the listener with area "weburl" when the value differs from the
     * last one seen. Each call replaces the Handler, so only one check is pending.
     */
    private void checkUrl() {
        if(handler != null) {
            handler.removeCallbacks(urlChecker);
            handler = null;
        }
        if(!TextUtils.equals(currentUrl, getUrl())) {
            currentUrl = getUrl();
            if(eventListener != null) {
                eventListener.onUrlChanged("weburl", currentUrl);
            }
        }

        handler = new Handler();
        handler.postDelayed(urlChecker, 1000);
    }

    /**
     * Stops URL polling and pending online retries, pauses the WebView, clears history and cache,
     * and loads a blank page.
     */
    public void reset() {
        if(handler != null) {
            handler.removeCallbacks(urlChecker);
            handler = null;
        }
        onlineHandler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            onPause();
        }
        clearHistory();
        clearCache(true);
        loadUrl("about:blank");
    }

    public void setDynamicQRCodeEventListener(UrlChangeListener listener) {
        eventListener = listener;
        // Setting a listener starts polling at once; a second call starts no second loop because
        // checkUrl removes the pending check first.
        checkUrl();
    }

    private Runnable urlChecker = new Runnable() {
        @Override
        public void run() {
            checkUrl();
        }
    };

    public interface PageLoadListener {
        public void onPageLoaded();
    }

    public interface UrlChangeListener {
        public void onUrlChanged(String area, String url);
    }
}
