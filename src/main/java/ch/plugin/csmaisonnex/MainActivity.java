/*
 * Hosts the web portal in a single WebView, shows the bg_default image while the first page loads,
 * and passes browser events to native file pickers, permissions and back navigation. onCreate
 * drives setup through MainPresenter, which calls straight back into this class as its MainView.
 * In order, it finds the views, loads HOME_URL with the stored push token, asks for runtime
 * permissions, then applies WebView settings and installs both clients. BrowserDefaultClient
 * reports page starts, finished loads and logout pages, and BrowserChromeClient forwards file
 * choosers, alerts and media permission requests. The static isTheFirstTime flag is shared with
 * BrowserDefaultClient to tell the first page start apart from later ones.
 */
package ch.plugin.csmaisonnex;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import ch.plugin.csmaisonnex.clients.BrowserChromeClient;
import ch.plugin.csmaisonnex.clients.BrowserDefaultClient;
import ch.plugin.csmaisonnex.helper.SP;

public class MainActivity extends AppCompatActivity implements MainView, BrowserDefaultClient.WebViewClientCallbacks, BrowserChromeClient.WebChromeClientCallbacks {
    private MainPresenter presenter;
    private Context mContext;
    private WebView webView;
    /**
     * Pending file-chooser callback: set in onShowFileChooser, then answered and cleared in
     * onActivityResult, so at most one chooser is outstanding at a time.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Static, so BrowserDefaultClient can read and set it directly, and it outlives any single
     * activity instance.
     */
    public static boolean isTheFirstTime = false;
    public static final String HOME_URL = "https://app.homeportal.example/";
    private ImageView bgDefault;
    /**
     * Set by isUserLogout, which BrowserDefaultClient calls with false on construction and with
     * true once a URL containing the logout path starts loading.
     */
    public boolean isUserLogout;
    private boolean permissionGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;
        // Reset on every creation so that a new instance shows the background image again on its
        // first page start.
        isTheFirstTime = false;

        presenter = new MainPresenter(this);
        presenter.initView();
        presenter.doLoadUrl(HOME_URL);
        presenter.doRequestPermissions();
        presenter.doLoadWebSettings();
    }

    @Override
    public void initView() {
        webView = findViewById(R.id.web_view);
        bgDefault = findViewById(R.id.bg_default);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean doCheckPermissions() {
        // Below Android M, permissions are granted at install time, so the check passes. Otherwise
        // all five must already be granted, and a single missing one makes the result false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void doRequestPermissions() {
        permissionGranted = presenter.doCheckPermissions();
        // When any permission is missing, the whole set is requested again with request code 1;
        // the system answers asynchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionGranted) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.CAMERA},
                    1);
        }
    }

    @Override
    public void doLoadWebSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(mContext.getFilesDir().getPath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(mContext.getCacheDir().getAbsolutePath());
        webSettings.setSaveFormData(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        //Setup support cookie
        CookieManager.getInstance().acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // The clients are installed after all settings are applied. BrowserDefaultClient's
        // constructor also resets isUserLogout to false here.
        presenter.doSetWebChromeClient();
        presenter.doSetWebDefaultClient();
    }

    @Override
    public void doLoadUrl(String strUrl) {
        // The query is appended directly, so strUrl must not already carry a query string. For
        // example, HOME_URL becomes HOME_URL followed by ?token=, the stored token and
        // &device=android. The token is the one MyFirebaseMessagingService.onNewToken saved under
        // PUSH_TOKEN.
        String urlPush = strUrl + "?token=" + SP.doGetString(mContext, "PUSH_TOKEN") + "&device=android";
        webView.loadUrl(urlPush);
    }

    @Override
    public void doSetWebChromeClient() {
        webView.setWebChromeClient(new BrowserChromeClient(this));
    }

    @Override
    public void doSetWebDefaultClient() {
        webView.setWebViewClient(new BrowserDefaultClient(MainActivity.this));
    }

    @Override
    public void doShowWebview(boolean isShow) {
        if(isShow){
            bgDefault.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }else {
            bgDefault.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
    }

    //On the first page load, the default background is shown instead of the web view
    @Override
    public void isPageLoadFirstTime(boolean isPageLoad) {
        // Only the true case acts; later starts report false and leave visibility alone. After the
        // first onPageFinished shows the WebView, the background therefore stays hidden until
        // onCreate resets the flag.
        if (isPageLoad) {
            presenter.doShowWebview(false);
        }
    }

    @Override
    public void pageLoadFinished() {
        presenter.doShowWebview(true);
    }

    //When user logout
    @Override
    public void isUserLogout(boolean isLogout) {
        isUserLogout = isLogout;
    }

    @Override
    public void onBackPressed() {
        //If user get logout
        if (isUserLogout) {
            // After a logout page has started, back closes the activity without walking the
            // WebView history.
            super.onBackPressed();
            finish();
            //If user still logined
        } else {
            // While not logged out, back steps through the WebView history first and closes the
            // activity only when there is no earlier page.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_SELECT_FILE) {
            // When no chooser is pending, because it was already answered or never started, the
            // result is dropped.
            if (uploadMessage == null)
                return;

            // parseResult turns the picker's result code and intent into the chosen URIs, or null
            // on cancel. The callback is then cleared so it is answered only once.
            uploadMessage.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Cancel any pending callback before starting a new file chooser
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        uploadMessage = valueCallback;
        Intent intent = fileChooserParams.createIntent();
        try {
            startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the picker, the stored callback is dropped, and false tells
            // the WebView that this callback will not be invoked.
            uploadMessage = null;
            return false;
        }

        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Every alert is confirmed at once without showing a dialog, so page scripts continue
        // immediately; returning true marks the alert as handled.
        result.confirm();
        return true;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        runOnUiThread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void run() {
                // Only a HOME_URL origin is granted, and only video capture, whatever other
                // resources the page asked for. Every other origin is denied.
                if (isHomeOrigin(request.getOrigin())) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else {
                    request.deny();
                }
            }
        });
    }

    /**
     * Compares scheme and host case-insensitively and ports exactly. Uri.getPort gives -1 when no
     * port is written, so an origin with an explicit port does not match HOME_URL, which is
     * written without one. A null origin never matches.
     */
    private static boolean isHomeOrigin(Uri origin) {
        Uri home = Uri.parse(HOME_URL);
        return origin != null
                && home.getScheme().equalsIgnoreCase(origin.getScheme())
                && home.getHost().equalsIgnoreCase(origin.getHost())
                && home.getPort() == origin.getPort();
    }
}
