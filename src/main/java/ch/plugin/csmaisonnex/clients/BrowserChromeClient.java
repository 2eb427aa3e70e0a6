/*
 * Passes WebView chrome events for file choosers, JavaScript alerts and media permission requests
 * to a WebChromeClientCallbacks owner, which is MainActivity. It answers geolocation prompts
 * itself, allowing location only for pages whose origin matches MainActivity.HOME_URL by scheme,
 * host and port.
 */
package ch.plugin.csmaisonnex.clients;

import android.net.Uri;
import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import ch.plugin.csmaisonnex.MainActivity;

public class BrowserChromeClient extends WebChromeClient {
    public WebChromeClientCallbacks callbacks;

    public BrowserChromeClient(WebChromeClientCallbacks callbacks){
        this.callbacks = callbacks; //callbacks send to MainActivity.java
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The owner's return value decides whether the WebView waits for filePathCallback to be
        // invoked.
        return this.callbacks.onShowFileChooser(mWebView, filePathCallback, fileChooserParams);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return this.callbacks.onJsAlert(view, url, message, result);
    }

    /**
     * The false retain argument stops the WebView from remembering the decision, so every prompt
     * is checked against the home origin again.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        //Enable the location permission for the app's own origin
        callback.invoke(origin, isHomeOrigin(origin), false);
    }

    /**
     * Applies the same scheme, host and port test as MainActivity.isHomeOrigin, but to the origin
     * string. A null origin is refused before parsing, and an unwritten port parses as -1.
     */
    private static boolean isHomeOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        Uri home = Uri.parse(MainActivity.HOME_URL);
        Uri uri = Uri.parse(origin);
        return home.getScheme().equalsIgnoreCase(uri.getScheme())
                && home.getHost().equalsIgnoreCase(uri.getHost())
                && home.getPort() == uri.getPort();
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        this.callbacks.onPermissionRequest(request);
    }

    public interface WebChromeClientCallbacks{
        boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams);
        boolean onJsAlert(WebView view, String url, String message, JsResult result);
        void onPermissionRequest(PermissionRequest request);
    }
}
