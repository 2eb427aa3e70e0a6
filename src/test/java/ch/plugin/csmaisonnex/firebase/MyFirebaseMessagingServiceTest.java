/*
 * Robolectric tests call MyFirebaseMessagingService's callbacks directly and check what follows: a
 * new token appears in the URL loaded by the next MainActivity, a message with a notification part
 * posts one notification that a later message replaces, and a data-only message posts nothing.
 * RemoteMessage objects are built from raw Bundles, and the system NotificationManager's shadow is
 * read back to inspect what was posted.
 */
package ch.plugin.csmaisonnex.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import ch.plugin.csmaisonnex.MainActivity;
import ch.plugin.csmaisonnex.R;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * setupService creates the service and runs onCreate, so its callbacks can be called without
     * any Firebase connection.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager system = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void aNewTokenReachesTheNextHomePortal() {
        service.onNewToken("token-42");
        // No activity exists when the token arrives, so the token has to persist until the next
        // activity builds its URL.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(MainActivity.HOME_URL + "?token=token-42&device=android", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPushMessageReplacesTheShownNotification() {
        service.onMessageReceived(message("Meeting", "Tonight at 8"));
        service.onMessageReceived(message("Laundry", "Room 2 is free"));
        // getNotification(0) looks up by id, so both messages are posted under id 0 and the second
        // replaced the first.
        ShadowNotificationManager manager = shadowOf(system);
        assertEquals(1, manager.getAllNotifications().size());
        Notification notification = manager.getNotification(0);
        assertEquals("Pluginch2021", notification.getChannelId());
        // The channel must be registered with the manager, not only named on the notification.
        assertNotNull(system.getNotificationChannel("Pluginch2021"));
        assertEquals("Laundry", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Room 2 is free", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open MainActivity, read from the intent saved in the
        // PendingIntent's shadow.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aDataOnlyMessageShowsNothing() {
        // Without the notification keys the message carries data only, and the service posts
        // nothing.
        Bundle bundle = new Bundle();
        bundle.putString("news", "The pool opens on Monday");
        service.onMessageReceived(new RemoteMessage(bundle));
        assertEquals(0, shadowOf(system).getAllNotifications().size());
    }

    private static RemoteMessage message(String title, String body) {
        Bundle bundle = new Bundle();
        // These keys make RemoteMessage report a notification part with this title and body.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        return new RemoteMessage(bundle);
    }
}
