/*
 * Handles Firebase Cloud Messaging events. Each new registration token is saved under PUSH_TOKEN
 * for MainActivity to add to its start URL, and each message with a notification part is shown as
 * a system notification that reopens MainActivity when tapped. On Android O and later, the channel
 * is created just before posting, because the builder's channel id must name an existing channel
 * for the notification to appear.
 */
package ch.plugin.csmaisonnex.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ch.plugin.csmaisonnex.MainActivity;
import ch.plugin.csmaisonnex.R;
import ch.plugin.csmaisonnex.helper.L;
import ch.plugin.csmaisonnex.helper.SP;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Turns each received message that has a notification part into a notification that opens
 * MainActivity.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getCanonicalName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        L.info("onMessageReceived");
        sendNotification(remoteMessage.getNotification(), remoteMessage.getData());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        L.error("Token ---> received");

        // MainActivity.doLoadUrl reads the stored token, so a new token reaches the portal only on
        // the next URL load.
        SP.doSetString(getApplicationContext(), "PUSH_TOKEN", token);
    }

    private void sendNotification(RemoteMessage.Notification remoteMessageNotification, Map<String, String> remoteMessageData) {
        // A data-only message has no notification part, so there is nothing to show.
        if(remoteMessageNotification == null){
            return;
        }
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification);

        Intent intent = new Intent(this, MainActivity.class);
        // Clears any activities above an existing MainActivity in the task instead of stacking
        // another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_ONE_SHOT, the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_ONE_SHOT);


        // The builder and the channel created below use this same id, and they must match for the
        // notification to post on Android O and later.
        String channelId = "Pluginch2021";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(remoteMessageNotification.getTitle())
                .setContentText(remoteMessageNotification.getBody())
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setLargeIcon(icon)
				.setLights(Color.BLUE, 1000, 300)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_notification);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The id also serves as the channel's visible name.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager systemNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationChannel.setDescription("Homeportal Application");
            notificationChannel.setShowBadge(true);
            notificationChannel.canShowBadge();
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            systemNotificationManager.createNotificationChannel(notificationChannel);
        }
        // The fixed id 0 makes each new notification replace the previous one instead of adding
        // another.
        notificationManager.notify(0, builder.build());
    }
}
