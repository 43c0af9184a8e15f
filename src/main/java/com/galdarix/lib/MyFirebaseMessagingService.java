/*
 * Turns incoming push messages into a single notification. Tapping it opens the URL from the
 * message's "link" data entry or, when there is none, the splash screen. onMessageReceived pulls
 * out the link and the notification body and hands them to showNotification. showNotification
 * builds the tap intent, makes sure the channel exists and posts the notification. openLink is a
 * separate static helper that an activity can call with its launch intent to open a "link" extra
 * in a viewer.
 */
package com.galdarix.lib;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.galdarix.sasel.SplashActivity;
import com.galdarix.sasel.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {



    /**
     * Returns without doing anything when the intent, its extras or a non-empty "link" extra is
     * missing; otherwise it starts an ACTION_VIEW activity for the URL.
     */
    public static void openLink(Activity activity, Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle bundlePushMessage = intent.getExtras();
        if (bundlePushMessage == null)
            return;

        String url = bundlePushMessage.getString("link");

        if (url == null || TextUtils.isEmpty(url)) {
            return;
        }

        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setData(Uri.parse(url));

        activity.startActivity(launchIntent);
    }

    private void showNotification(String message, String link) {
        boolean linkEmpty = TextUtils.isEmpty(link);
        // A null or empty link falls back to the splash screen: link "" gives a SplashActivity
        // intent with no data, while a URL gives a VIEW intent carrying it.
        Intent intent = linkEmpty ? new Intent(this, SplashActivity.class) : new Intent(Intent.ACTION_VIEW);
        if (!linkEmpty) {
            intent.setData(Uri.parse(link));
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager notificationManager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent clickIntent = new Intent(this, SplashActivity.class);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0,
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        // Must match the id given to the builder below; creating the channel again on every
        // message is harmless, because the system keeps an existing channel as it is.
        String channelId = "sasel-channel";
        //Notification channels exist from API 26 on
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //Creating an Android Notification Channel
            NotificationChannel channel = new NotificationChannel(channelId, "Sasel", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Sasel");
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this, channelId);
        mNotifyBuilder
                .setSmallIcon(R.drawable.ic_star_white_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Only affects devices below API 26; from 26 on, the channel's low importance decides how
        // the notification is shown.
        mNotifyBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        // A fixed id, so each new message replaces any notification from this service that is
        // still showing.
        notificationManager.notify(8766, mNotifyBuilder.build());

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String link = "";
        // link stays "" unless getData() has entries. showNotification treats a null link the same
        // as an empty one.
        if (message.getData().size() > 0)
            link = message.getData().get("link");

        showNotification(message.getNotification().getBody(), link);
    }
}
