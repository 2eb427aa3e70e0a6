/*
 * Robolectric tests drive MainActivity through its WebView and the clients it sets on it. They
 * check the start URL and settings, the permission request at launch, the placeholder swap, back
 * navigation, file picking, alerts, and camera and location grants. JUnit makes a new test
 * instance per method, so the field initialisers give each test a fresh activity; tests that need
 * other starting state build another activity. Client callbacks are called by hand on the clients
 * read back from the WebView's shadow, so no page really loads.
 */
package ch.plugin.csmaisonnex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.plugin.csmaisonnex.clients.BrowserChromeClient;
import ch.plugin.csmaisonnex.clients.BrowserDefaultClient;
import webview.WebViewHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The five runtime permissions in the order the activity is expected to request them;
     * assertArrayEquals makes that order part of what is checked.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA};

    /**
     * setup() takes the activity through create, start and resume, so its WebView and clients are
     * in place before any test reads the fields below.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.findViewById(R.id.web_view);
    /**
     * The shadow records whatever clients MainActivity set, which lets tests call onPageStarted,
     * onShowFileChooser and the other hooks directly.
     */
    private final WebViewClient client = shadowOf(webView).getWebViewClient();
    private final WebChromeClient chromeClient = shadowOf(webView).getWebChromeClient();

    @Test
    public void opensTheHomePortal() {
        assertNotNull(activity.findViewById(R.id.bg_default));
        assertNotNull(webView);
        // With no token stored yet, the token parameter is still sent, just empty.
        assertEquals(MainActivity.HOME_URL + "?token=&device=android", shadowOf(webView).getLastLoadedUrl());
        // The cast works because Robolectric's WebView hands out its own RoboWebSettings.
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getGeolocationEnabled());
        assertTrue(client instanceof BrowserDefaultClient);
        assertTrue(chromeClient instanceof BrowserChromeClient);
    }

    @Test
    public void asksForAllFivePermissionsWhenOneIsMissing() {
        // Granting the first four leaves CAMERA missing, yet the request lists all five with code
        // 1, so the activity asks for the whole set rather than only the absent one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Arrays.copyOf(PERMISSIONS, 4));
        MainActivity oneMissing = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(oneMissing).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals(1, request.requestCode);

        // Once all five are granted, a fresh activity requests nothing, so its shadow has no last
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        MainActivity allGranted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(allGranted).getLastRequestedPermission());
    }

    @Test
    public void showsThePlaceholderUntilTheFirstPageOfEachActivityFinishes() {
        // On the field activity the first page has finished before a second starts, so the later
        // onPageStarted must leave the WebView visible.
        client.onPageFinished(webView, MainActivity.HOME_URL);
        client.onPageStarted(webView, MainActivity.HOME_URL + "next", null);
        assertEquals(View.VISIBLE, webView.getVisibility());

        // A new activity starts over: its placeholder covers the WebView from the first
        // onPageStarted until onPageFinished.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView nextView = next.findViewById(R.id.web_view);
        View placeholder = next.findViewById(R.id.bg_default);
        shadowOf(nextView).getWebViewClient().onPageStarted(nextView, MainActivity.HOME_URL, null);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(View.GONE, nextView.getVisibility());

        shadowOf(nextView).getWebViewClient().onPageFinished(nextView, MainActivity.HOME_URL);
        assertEquals(View.GONE, placeholder.getVisibility());
        assertEquals(View.VISIBLE, nextView.getVisibility());
    }

    @Test
    public void backWalksTheHistoryUntilLogout() {
        // Two history entries let the WebView go back, so the first back press calls goBack once
        // and the activity keeps running.
        shadowOf(webView).pushEntryToHistory(MainActivity.HOME_URL);
        shadowOf(webView).pushEntryToHistory(MainActivity.HOME_URL + "next");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The second press, made from the first entry, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity loggedOut = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView loggedOutView = loggedOut.findViewById(R.id.web_view);
        shadowOf(loggedOutView).pushEntryToHistory(MainActivity.HOME_URL);
        shadowOf(loggedOutView).pushEntryToHistory(MainActivity.HOME_URL + "next");
        // Once the logout URL has started, back finishes the activity even though two history
        // entries remain, and goBack is never called.
        shadowOf(loggedOutView).getWebViewClient().onPageStarted(loggedOutView, MainActivity.HOME_URL + "login/logout", null);
        loggedOut.onBackPressed();
        assertTrue(loggedOut.isFinishing());
        assertEquals(0, shadowOf(loggedOutView).getGoBackInvocations());
    }

    @Test
    public void passesThePickedFileToThePageOnce() throws Exception {
        // FileChooserParams.parseResult goes through WebViewFactory's provider; install() sets one
        // that turns a RESULT_OK intent's data into a one-Uri array and any other result into
        // null.
        WebViewHost.install();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // A second chooser request while the first is pending makes the activity answer the first
        // callback with a single null and keep the second.
        assertTrue(chromeClient.onShowFileChooser(webView, first::add, new GetContentParams()));
        assertTrue(chromeClient.onShowFileChooser(webView, second::add, new GetContentParams()));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        // The request code of the started intent must be REQUEST_SELECT_FILE for onActivityResult
        // to route the picked Uri to the pending callback.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SELECT_FILE, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri picked = Uri.parse("content://files/report.pdf");
        // receiveResult delivers the result once and callOnActivityResult delivers it again, yet
        // the callback ends with one array, so it is answered once and then dropped.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).callOnActivityResult(MainActivity.REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[]{picked}, second.get(0));

        List<Uri[]> cancelled = new ArrayList<>();
        chromeClient.onShowFileChooser(webView, cancelled::add, new GetContentParams());
        // A cancelled result with a null intent still answers the callback, with null.
        shadowOf(activity).callOnActivityResult(MainActivity.REQUEST_SELECT_FILE, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));

        // checkActivities(true) makes starting an intent that no activity resolves throw; with
        // nothing to handle GET_CONTENT, onShowFileChooser must return false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chromeClient.onShowFileChooser(webView, value -> { }, new GetContentParams()));
    }

    @Test
    public void confirmsPageAlertsAtOnce() {
        boolean[] confirmed = {false};
        // The receiver runs when the result is confirmed or cancelled; getResult is true only
        // after confirm, so confirmed[0] shows onJsAlert confirmed the alert itself.
        JsResult result = new JsResult(answered -> confirmed[0] = answered.getResult());
        assertTrue(chromeClient.onJsAlert(webView, MainActivity.HOME_URL, "Saved", result));
        assertTrue(confirmed[0]);
    }

    @Test
    public void grantsOnlyTheCameraToTheHomeOrigin() {
        // Of the two resources asked for, only video capture is granted to this origin; audio is
        // left out.
        CameraRequest home = new CameraRequest("https://app.homeportal.example");
        chromeClient.onPermissionRequest(home);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, home.granted);

        // Any other origin is denied outright and grant is never called, so granted stays null.
        CameraRequest other = new CameraRequest("https://other.example");
        chromeClient.onPermissionRequest(other);
        assertNull(other.granted);
        assertTrue(other.denied);
    }

    @Test
    public void allowsLocationOnlyForTheHomeOriginAndNeverRetains() {
        List<Object> answers = new ArrayList<>();
        // Each prompt appends allow then retain, so the expected list reads: home origin allowed
        // and not retained, other origin refused and not retained.
        GeolocationPermissions.Callback recordAnswer = (origin, allow, retain) -> answers.addAll(Arrays.asList(allow, retain));
        chromeClient.onGeolocationPermissionsShowPrompt("https://app.homeportal.example", recordAnswer);
        chromeClient.onGeolocationPermissionsShowPrompt("https://other.example", recordAnswer);
        assertEquals(Arrays.asList(true, false, false, false), answers);
    }

    /** What a page's file input hands over: a GET_CONTENT intent. */
    private static class GetContentParams extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * The intent carries ACTION_GET_CONTENT, the action the started chooser intent is checked
         * for.
         */
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    /** A page asking for the camera and the microphone. */
    private static class CameraRequest extends PermissionRequest {
        private final Uri origin;
        String[] granted;
        boolean denied;

        CameraRequest(String origin) { this.origin = Uri.parse(origin); }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        /**
         * grant and deny only record the answer, so a test can tell which one the client called.
         */
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
