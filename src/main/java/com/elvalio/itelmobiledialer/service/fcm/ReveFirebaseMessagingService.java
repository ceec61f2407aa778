/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. For a data message it reads title,
 * link and body, stores them as a notification entry in the database, and opens DialogActivity to
 * show them. It also posts a system notification that opens NotificationActivity, with an extra
 * "open" action when a link is present. Every received message then starts DialerService with
 * "got_push" set, as long as no exception interrupts the handler first. New tokens are saved in
 * the "MobileDialer" preferences under "gcm_registration_id", the same key GcmRegistration writes.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.NotificationEntry;
import com.elvalio.itelmobiledialer.dialer.NotificationActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public class ReveFirebaseMessagingService extends FirebaseMessagingService {
    long lastMessageTime = 0L;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // Any exception while parsing, storing, showing or notifying is logged and swallowed.
        // Because startService sits inside the try, an earlier failure also skips starting
        // DialerService.
        try {
            if (remoteMessage.getData().size() > 0) {
                // Missing keys become empty strings, so later calls never receive null for these
                // three values.
                final String title = remoteMessage.getData().containsKey("title") ? remoteMessage.getData().get("title") : "";
                final String link = remoteMessage.getData().containsKey("link") ? remoteMessage.getData().get("link") : "";
                final String message = remoteMessage.getData().containsKey("body") ? remoteMessage.getData().get("body") : "";
                Log.i("FCM_PUSH", "From: " + remoteMessage.getFrom() + " message: " + message + " title: " + title + " link: " + link);

                Log.i("FCM_PUSH", "Going to create message entry!!");
                NotificationEntry notificationEntry = new NotificationEntry();
                notificationEntry.messageContent = message;
                // The title is stored in the entry's number field. messageType is 1 when a link is
                // present and 0 otherwise.
                notificationEntry.number = title;
                notificationEntry.date = System.currentTimeMillis();
                notificationEntry.notification = 0;
                if (!TextUtils.isEmpty(link)) {
                    notificationEntry.messageType = 1;
                } else {
                    notificationEntry.messageType = 0;
                }

                DataHelper.getInstance(ReveFirebaseMessagingService.this).insertNotification(notificationEntry);
                Log.i("FCM_PUSH", "message entry created");

                Log.i("FCM_PUSH", "Going to create alert dialog");
                Intent alertIntent = new Intent(ReveFirebaseMessagingService.this, DialogActivity.class);
                // NEW_TASK is needed to start an activity from a service; REORDER_TO_FRONT brings
                // an existing DialogActivity forward instead of stacking another.
                alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alertIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                alertIntent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM);
                alertIntent.putExtra("KEY_DIALOG_MESSAGE", message);
                alertIntent.putExtra("KEY_DIALOG_TITLE", title);
                if (!TextUtils.isEmpty(link)) {
                    alertIntent.putExtra("KEY_DIALOG_LINK", link);
                }


                startActivity(alertIntent);
                Log.i("FCM_PUSH", "alert dialog created");

                Log.i("FCM_PUSH", "Going to create notification");
                NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                // A fresh id per message gives each push its own notification instead of replacing
                // the previous one.
                int id = ThemeHelper.generateNotificationId();
                // The fixed request code 1202 and the same plain intent mean every notification
                // shares one PendingIntent to NotificationActivity; FLAG_IMMUTABLE is required for
                // PendingIntents from API 31.
                PendingIntent pi = PendingIntent.getActivity(ReveFirebaseMessagingService.this, 1202, new Intent(ReveFirebaseMessagingService.this, NotificationActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O notifications need a channel. Creating "default" again on
                    // each message leaves an existing channel's importance unchanged.
                    nm.createNotificationChannel(new NotificationChannel("default", getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ReveFirebaseMessagingService.this, "default");
                notificationBuilder
                        .setContentIntent(pi)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setColor(Color.RED);

                if (!TextUtils.isEmpty(link)) {
                    // The action hands the link to whatever app handles ACTION_VIEW for that URI.
                    Intent openIntent = new Intent(Intent.ACTION_VIEW);
                    openIntent.setData(Uri.parse(link));
                    PendingIntent openPi = PendingIntent.getActivity(this, 1245, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    notificationBuilder.addAction(R.drawable.ic_action_open, "open", openPi);
                }

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(title);
                bigTextStyle.setSummaryText("Update");
                bigTextStyle.bigText(message);
                notificationBuilder.setStyle(bigTextStyle);
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setPriority(Notification.PRIORITY_MAX);

                Notification notification = notificationBuilder.build();
                // Sound and vibration defaults and the lights flag are OR-ed in, keeping whatever
                // the builder already set; from Android O the channel's settings govern these
                // instead.
                notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
                notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
                notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;

                nm.notify(id, notification);
                Log.i("FCM_PUSH", "notification created");
            }
            // Runs for messages without data too, so every push that reaches this line starts the
            // dialer service.
            startService(new Intent(this, DialerService.class).putExtra("got_push", true));
        } catch (Exception e) {
            Log.e("FCM_PUSH", "Exception parsing notification", e);
            e.printStackTrace();
        }
    }

    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);

        Log.e("FCM_PUSH", "New Token: " + token);

        // A null token is not stored, an unchanged token is not rewritten, and apply() saves
        // asynchronously.
        if (token != null) {
            if (!getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("gcm_registration_id", "").equals(token)) {
                getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("gcm_registration_id", token).apply();
            }
        }

        Log.e("FCM_PUSH", "sendRegistrationToServer: " + token);
    }
}
