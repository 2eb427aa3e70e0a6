/*
 * Watches page loads in MainActivity's WebView and reports them through WebViewClientCallbacks:
 * logout pages, whether a start is the first one, and each finished load. It shares the static
 * MainActivity.isTheFirstTime flag, so only the first start after that flag is reset counts as
 * first.
 */
package ch.plugin.csmaisonnex.clients;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.plugin.csmaisonnex.MainActivity;

public class BrowserDefaultClient extends WebViewClient {
    private WebViewClientCallbacks callbacks;

    public interface WebViewClientCallbacks {
        void isPageLoadFirstTime(boolean isPageLoad);
        void isUserLogout(boolean isLogoutByUser);
        void pageLoadFinished();
    }

    public BrowserDefaultClient(WebViewClientCallbacks _callbacks) {
        callbacks = _callbacks;
        // Construction resets the owner's logout flag to false.
        callbacks.isUserLogout(false);
    }

    /**
     * Any started URL containing the logout path sets the flag; nothing in this class sets it back
     * to false.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        //Check if logout page was loaded
        if(url.contains("login/logout")){
            callbacks.isUserLogout(true);
        }

        //Check if page was loaded for the first time, then send to MainActivity.java
        if (!MainActivity.isTheFirstTime) {
            MainActivity.isTheFirstTime = true;
            callbacks.isPageLoadFirstTime(true);
        } else {
            callbacks.isPageLoadFirstTime(false);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        MainActivity.isTheFirstTime = true;
        callbacks.pageLoadFinished();
        super.onPageFinished(view, url);
    }
}
