/*
 * Builds and posts the app's status bar notifications: the foreground service notice, new
 * messages, missed calls, and incoming and running calls, all on one channel whose id is the
 * package name. One shared instance keeps the first context, a default person bitmap and the
 * NotificationManager. Each show method first calls setNotificationContent to write the shared
 * icon, title, text and large icon fields, which the builder code then reads, so these calls must
 * not overlap across threads. Each kind posts under its own fixed id, which the cancel methods
 * reuse.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public final class NotificationHelper {

    private static NotificationHelper instance;
    private NotificationManager notificationManager;
    /**
     * Set by createNotificationChannel in the constructor, before any builder reads it.
     */
    private String channelId;

    /**
     * iconResId, title, text and largeIcon hold the content of the notification being built, as
     * left by the most recent setNotificationContent call.
     */
    private int iconResId;
    private String title;
    private Spannable text;
    private Bitmap largeIcon = null;
    private Context context;

    private Bitmap defaultIcon;

    private NotificationHelper(Context context){
        this.context = context;
        defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.person);

        notificationManager = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        createNotificationChannel(notificationManager, this.context.getPackageName());
    }

    /**
     * Not synchronized. The context given on the first call is kept for every later notification,
     * and later contexts are ignored.
     */
    public static NotificationHelper getInstance(Context context){
        if (instance == null)
            instance = new NotificationHelper(context);

        return instance;
    }

    // notificationType is 0 for messages and 1 for missed calls; it is also the PendingIntent's request code
    private Notification buildNotification(int notificationType){
        Intent intent = new Intent(context, RootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The extra marks the intent as a message or a missed call for RootActivity. The request
        // code taken from notificationType keeps the two PendingIntents separate, and
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
        if (notificationType == 0){
            intent.putExtra("hi", "im");
        } else {
            intent.putExtra("missed", "missed");
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationType, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        NotificationCompat.Builder notificationBuilder;

        notificationBuilder = new NotificationCompat.Builder(context, channelId);
        // The two builder chains are the same, except that the first also sets the large icon when
        // one is present.
        if(largeIcon != null) notificationBuilder.setContentIntent(pendingIntent).setLargeIcon(largeIcon).
            setSmallIcon(iconResId).
            setContentTitle(title).
            setContentText(text).
            setTicker(title + " : " + text).
            setColor(context.getResources().getColor(R.color.appGreen)).
            setLights(Color.GREEN, 1000, 1000);
        else
            notificationBuilder.setContentIntent(pendingIntent).setSmallIcon(iconResId).
                setContentTitle(title).
                setContentText(text).
                setTicker(title + " : " + text).
                setColor(context.getResources().getColor(R.color.appGreen)).
                setLights(Color.GREEN, 1000, 1000);

        Notification notification = notificationBuilder.build();
        // Sound and vibration come from the system defaults, FLAG_AUTO_CANCEL removes the
        // notification when it is tapped, and FLAG_SHOW_LIGHTS turns on the green light set above.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        return notification;
    }

    /**
     * Keeps the given service in the foreground with a notice posted under id 10001, which is also
     * its PendingIntent request code. It overwrites the shared content fields with the app name,
     * fixed text and no large icon.
     */
    public void startForegroundNotification(Service service){
        String notificationTitle = context.getString(R.string.app_name);
        String notificationText = "Application Running";

        Notification notification;
        {

                setNotificationContent(notificationTitle,notificationText,null);

                Intent notificationIntent = new Intent(context, RootActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                PendingIntent pendingCallIntent = PendingIntent.getActivity(context, 10001,
                        notificationIntent, PendingIntent.FLAG_IMMUTABLE);



                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
                notificationBuilder.setContentIntent(pendingCallIntent).
                        setSmallIcon(iconResId).
                        setContentTitle(title).
                        setContentText(text).
                        setColor(context.getResources().getColor(R.color.appGreen)).
                        setLights(Color.GREEN, 1000, 1000);
                notification = notificationBuilder.build();
                // FLAG_ONGOING_EVENT stops the user from dismissing the notice while the service
                // runs.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                service.startForeground(10001, notification);

        }

    }

    /**
     * Titled with the sender's contact name, or with the number when none is found. The contact
     * photo, or the default bitmap, is cropped to a circle, and if the crop yields null the
     * uncropped default is used. Because every message uses id 10002, a new message replaces the
     * previous one.
     */
    public void showMessageNotification(String phoneNumber, String message){
        String callerName = ContactHelper.getContactName(context, phoneNumber);
        Bitmap callerIcon = ContactHelper.getContactPhoto(context, phoneNumber);
        callerIcon = ImageUtil.circleCrop(callerIcon == null? defaultIcon : callerIcon);
        // EmoticonReplacer converts the message and toString turns it back into plain text, then
        // setNotificationContent converts it once more.
        setNotificationContent(callerName != null ? callerName : phoneNumber,
                EmoticonReplacer.toEmoticonSpannable(context, message).toString(),
                callerIcon != null ? callerIcon : defaultIcon);
        notificationManager.notify(10002, buildNotification
                (0));
    }

    /**
     * The title is the missed_call string and the text is the caller's name or number. Id 10003
     * means a newer missed call replaces the earlier one, and cancelMissedCallNotification removes
     * it.
     */
    public void showMissedCallNotification(String phoneNumber){
        String callerName = ContactHelper.getContactName(context, phoneNumber);
        Bitmap callerIcon = ContactHelper.getContactPhoto(context, phoneNumber);
        callerIcon = ImageUtil.circleCrop(callerIcon == null? defaultIcon : callerIcon);
        setNotificationContent(context.getString(R.string.missed_call),
                callerName != null ? callerName : phoneNumber, callerIcon != null ? callerIcon :
                        defaultIcon);
        notificationManager.notify(10003, buildNotification
                (1));
    }


    /**
     * Posts an ongoing notice under id 40006 with dismiss and accept actions, both opening
     * CallFrameGUIActivity, and tapping the body counts as accept. The cropped photo is passed as
     * is, so a null crop leaves no large icon.
     */
    public void showIncomingCallNotification(String phoneNumber) {
        String callerName = ContactHelper.getContactName(context, phoneNumber);
        Bitmap callerIcon = ContactHelper.getContactPhoto(context, phoneNumber);
        callerIcon = ImageUtil.circleCrop(callerIcon == null? defaultIcon : callerIcon);

        final NotificationManager notificationManager = this.notificationManager;
        setNotificationContent(callerName != null ? callerName : phoneNumber,
                context.getString(R.string.incoming_call),
                callerIcon);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        Intent intent_dismissCall = new Intent(context, CallFrameGUIActivity.class);
        Intent intent_acceptCall = new Intent(context, CallFrameGUIActivity.class);

        // The two intents differ only in the incoming_call extra, and PendingIntents that differ
        // only in extras count as one. The separate request codes 1005 and 1004 keep dismiss and
        // accept apart.
        intent_dismissCall.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent_dismissCall.putExtra("app.intent.incoming_call", "dismiss");
        PendingIntent dismissCallAction = PendingIntent.getActivity(context, 1005, intent_dismissCall,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        intent_acceptCall.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent_acceptCall.putExtra("app.intent.incoming_call", "accept");
        PendingIntent acceptCallAction = PendingIntent.getActivity(context, 1004, intent_acceptCall,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (largeIcon != null)
            builder.setLargeIcon(largeIcon);
        // setOngoing stops the notice from being swiped away while the call rings, and
        // setOnlyAlertOnce stops a re-post under the same id from alerting again.
        builder.
                setSmallIcon(iconResId).
                setContentTitle(title).
                setContentText(text).
                addAction(R.drawable.ic_end_call, context.getString(R.string.button_cancel), dismissCallAction).
                addAction(R.drawable.ic_call, context.getString(R.string.accept_button), acceptCallAction).
                setContentIntent(acceptCallAction).
                setOngoing(true).
                setOnlyAlertOnce(true).
                setColor(context.getResources().getColor(R.color.appGreen));
        Log.d("marlow", "buildIncomingCallNotification()");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
        }

        // BigTextStyle shows the full text when the notice is expanded.
        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle.setBigContentTitle(title);
        notificationStyle.bigText(text);
        builder.setStyle(notificationStyle);
        Notification notification = builder.build();

        Log.d("marlow", "buildIncomingCallNotification()");
        notificationManager.notify(40006, notification);
    }

    /**
     * Same layout as the incoming notice but posted under id 40007, with only a dismiss action and
     * a body tap that returns to the call screen. The running_call extra key and request codes
     * 1006 and 1007 differ from the incoming ones, so both notices can hold live PendingIntents at
     * once.
     */
    public void showRunningCallNotification(final String phoneNumber) {
        String name = ContactHelper.getContactName(context, phoneNumber);
        Bitmap callerIcon = ContactHelper.getContactPhoto(context, phoneNumber);
        callerIcon = ImageUtil.circleCrop(callerIcon == null? defaultIcon : callerIcon);
        if(name != null)
            setNotificationContent(name,context.getString(R.string.ongoing_call),callerIcon);
        else
            setNotificationContent(phoneNumber,context.getString(R.string.ongoing_call),callerIcon);

        final NotificationManager notificationManager = this.notificationManager;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        Intent intent_returnCall = new Intent(context, CallFrameGUIActivity.class);
        Intent intent_dismissCall = new Intent(context, CallFrameGUIActivity.class);

        intent_returnCall.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent_returnCall.putExtra("app.intent.running_call", "accept");
        PendingIntent returnCallAction = PendingIntent.getActivity(context, 1006, intent_returnCall,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        intent_dismissCall.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent_dismissCall.putExtra("app.intent.running_call", "dismiss");
        PendingIntent dismissCallAction = PendingIntent.getActivity(context, 1007, intent_dismissCall,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (largeIcon != null)
            builder.setLargeIcon(largeIcon);
        // A vibration pattern with a single zero entry waits zero milliseconds and never vibrates.
        builder.
                setSmallIcon(iconResId).
                setContentTitle(title).
                setContentText(text).
                addAction(R.drawable.ic_end_call, context.getString(R.string.button_cancel), dismissCallAction).
                setOngoing(true).
                setContentIntent(returnCallAction).
                setOnlyAlertOnce(true).
                setColor(context.getResources().getColor(R.color.appGreen)).
                setVibrate(new long[]{0});

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
        }

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle.setBigContentTitle(title);
        notificationStyle.bigText(text);
        builder.setStyle(notificationStyle);

        Notification notification = builder.build();
        // Only the default light setting is added, and unlike buildNotification, no default sound
        // or vibration flags are set.
        notification.defaults |= Notification.DEFAULT_LIGHTS;



        notificationManager.notify(40007, notification);
        Log.d("marlow", "CustomNotification showRunningCallNotification() end");
    }

    /**
     * Each cancel method removes the id its show method posts under: 40007 for running calls,
     * 40006 for incoming calls and 10003 for missed calls.
     */
    public void cancelRunningCallNotification(){
        notificationManager.cancel(40007);
    }

    public void cancelIncomingCallNotification(){
        notificationManager.cancel(40006);
    }

    public void cancelMissedCallNotification(){
        notificationManager.cancel(10003);
    }

    /**
     * The small icon is always the favicon, and the text is stored as the Spannable from
     * EmoticonReplacer.toEmoticonSpannable. A null icon clears any large icon left by the previous
     * call.
     */
    private void setNotificationContent(String title, String text, Bitmap icon) {
        this.iconResId     = R.drawable.favicon;
        this.title    = title;
        this.largeIcon = icon;
        this.text          = EmoticonReplacer.toEmoticonSpannable(context, text);
    }

    /**
     * From Android O on, notifications need a channel, so one is created with the package name as
     * id, high importance, a green light and private lock screen visibility. Older versions only
     * pass the id to the compat builder.
     */
    private void createNotificationChannel(final NotificationManager notificationManager , final String notificationChannelIdPostfix) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.channelId = notificationChannelIdPostfix;
            final NotificationChannel mChannel = new NotificationChannel(
                    notificationChannelIdPostfix,
                    "Notification", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        } else {
            this.channelId = notificationChannelIdPostfix;
        }
    }
}
