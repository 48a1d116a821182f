/*
 * Handles incoming push messages from one configured sender. Each message that carries a
 * contentText is saved to the inbox, shown as a system notification, broadcast to the running UI
 * and recorded in the "takeaway" shared preferences, in that order. onMessageReceived filters by
 * sender and hands the message to processTakeawayMessage, which calls storeNotification (inbox and
 * badge) and then sendNotification. The "takeaway" preferences are shared state. sendNotification
 * keeps a running count and the last message text there so later notifications stack, and
 * processTakeawayMessage writes the latest message and its receive time.
 */
package com.telvinor.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.ad4screen.sdk.A4S;
import com.google.android.gms.gcm.GcmListenerService;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.content.inbox.InboxRepository;
import com.telvinor.android.activity.content.inbox.model.TakeawayMessage;
import com.telvinor.android.activity.content.inbox.repository.TakeawayInboxDataSource;
import com.telvinor.android.externals.Tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TakeawayGcmListenerService extends GcmListenerService {

    /**
     * (int)(Math.random() * 1000) is 0 to 999 before doubling, so the id is an even number from 0
     * to 1998, picked once when the class loads; every notification this service posts reuses it
     * and so replaces the previous one.
     */
    public static final int NOTIFICATION_ID = (int) (Math.random() * 1000) * 2;
    public static final String NOTIFICATION_GROUP = "TAKEAWAY_NOTIFICATIONS";
    private static final String NOTIFICATION_CHANNEL_ID = "TAKEAWAY_NOTIFICATIONS_CHANNEL";
    private static final String NOTIFICATION_CHANNEL_NAME = "Takeaway channel";

    private NotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Messages from any sender other than the one in tk_gcm_id are dropped without effect.
        if(from.equals(getString(R.string.tk_gcm_id))) {
            processTakeawayMessage(data);
        }
    }

    private void processTakeawayMessage(Bundle extras) {
        // contentText decides whether anything happens: without it the message is not stored,
        // shown, broadcast or recorded.
        String foodtrackerMessage = extras.getString("contentText");

        if (foodtrackerMessage != null) {
            // Store message
            storeNotification(extras);

            // Send notification
            sendNotification(extras);

            // Sending intent for UI
            String s = getPackageName() != null ? getPackageName() : "";
            // The broadcast action is the package name followed by ".foodtracker", or just
            // ".foodtracker" if no package name is returned; receivers get the text under
            // "contentText".
            Intent i = new Intent(s + ".foodtracker").putExtra("contentText",
                    foodtrackerMessage);
            sendBroadcast(i);

            // Store message and receive time in shared prefs
            SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putString("foodtrackerMessage", foodtrackerMessage);
            // The time is written as yyyy-MM-dd HH:mm:ss in the device's default time zone; it is
            // the time of receipt, not of sending.
            DateFormat dfmcomplex = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String currentDate = dfmcomplex.format(new Date());
            editor.putString("foodtrackerTime", currentDate);
            // commit writes synchronously, so both keys are saved before this method returns.
            editor.commit();
        }
    }

    private void storeNotification(Bundle extras) {
        TakeawayMessage message = parseTakeawayMessage(extras);

        TakeawayInboxDataSource dataSource = new TakeawayInboxDataSource(this);
        // The message is stored before the unread count is read, so the badge already includes it.
        dataSource.storeMessage(message);
        // The app icon's badge counts the unread messages.
        Tools.setBadgeCount(this, InboxRepository.getInstance(A4S.get(this), dataSource).getTakeawayUnreadMessagesCount());
    }

    private TakeawayMessage parseTakeawayMessage(Bundle extras) {
        // The received time is the moment of parsing, not a time carried in the payload.
        Calendar receivedTime = Calendar.getInstance();
        String messageText = extras.getString("contentText");
        String titleText = extras.getString("tickerText");
        // Inbox does not distinct between foodtracker, title, body
        return new TakeawayMessage(-1, receivedTime, false, messageText, titleText, messageText, false);
    }


    private void sendNotification(Bundle extras) {
        // A missing tickerText becomes an empty ticker rather than null.
        String tickerText = extras.getString("tickerText") != null ? extras.getString("tickerText") : "";

        // set message
        final String message = extras.getString("contentText");

        // An empty or missing text posts nothing and leaves the stored count and text unchanged,
        // even though processTakeawayMessage still stores and broadcasts an empty text.
        if (message == null || message.length() == 0) {
            return;
        }
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping opens RestaurantListActivity with the latest message as notificationMessage;
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of stacking a new one, and
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0, so the extra
        // is never stale.
        Intent notificationIntent = new Intent(this, RestaurantListActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("notificationMessage", message);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Get App icon for large notification graphic
        Resources res = getResources();
        int largeIconWidth = (int) res
                .getDimension(android.R.dimen.notification_large_icon_width);
        int largeIconHeight = (int) res
                .getDimension(android.R.dimen.notification_large_icon_height);

        // R.drawable.logo is the fallback; it is replaced by the app's manifest icon and kept only
        // if the package lookup throws NameNotFoundException.
        int iconId = R.drawable.logo;
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getPackageInfo(
                    getPackageName(), 0).applicationInfo;
            iconId = applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Bitmap largeIconSource = BitmapFactoryInstrumentation.decodeResource(getResources(),
                iconId);
        // The icon is scaled without filtering to the platform's large-icon size, read in pixels
        // and truncated to int.
        largeIconSource = Bitmap.createScaledBitmap(largeIconSource,
                largeIconWidth, largeIconHeight, false);

        // Android reads this as a 500 ms wait, then alternating 500 ms on and off: on, off, on,
        // off.
        long[] mVibratePattern = new long[]{500, 500, 500, 500, 500};
        Uri sound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Style notificationStyle = null;
        String title;

        SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        // prepare notifications
        int notificationCount = mySharedPreferences.getInt("notification_count", 0) + 1;
        // notification_count becomes the number of notifications including this one;
        // current_notification holds only the previous message text, so a stacked notification
        // shows at most the new and the last message.
        String previous_notifications = mySharedPreferences.getString("current_notification", "");

        // Example: with a stored count of 2, notificationCount is 3. The title replaces
        // $notifications with "3", the inbox lists this message, the previous one and the "more"
        // line, and the notification becomes a group summary. With no stored count it is 1, giving
        // the app-name title, BigTextStyle and plain content text.
        if (notificationCount > 1) {
            title = getString(R.string.notification_center_messages)
                    .replace("$notifications", Integer.toString(notificationCount));
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                    .addLine(message)
                    .addLine(previous_notifications)
                    .setBigContentTitle(title)
                    .setSummaryText(getString(R.string.app_name));
            if (notificationCount > 2) {
                inboxStyle.addLine(getString(R.string.notification_center_more));
            }
            notificationStyle = inboxStyle;
        } else {
            title = getString(R.string.app_name);
            notificationStyle = new NotificationCompat.BigTextStyle().bigText(message);
        }

        // Channels exist only from Android O; the builder still sets the channel id on older
        // versions, where NotificationCompat ignores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

            mChannel.setDescription("Channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(res.getColor(R.color.primary_color));
            mChannel.setVibrationPattern(mVibratePattern);
            mChannel.enableVibration(true);

            mNotificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.notificationicon)
                .setLargeIcon(largeIconSource)
                .setStyle(notificationStyle)
                .setGroup(NOTIFICATION_GROUP)
                .setContentIntent(contentIntent)
                .setLights(res.getColor(R.color.primary_color), 500, 500)
                .setVibrate(mVibratePattern)
                .setSound(sound)
                .setTicker(tickerText)
                .setAutoCancel(true)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setGroupSummary(notificationCount > 1);

        if (notificationCount == 1) {
            mBuilder.setContentText(message);
        }

        // Posting under the fixed NOTIFICATION_ID replaces whatever this service showed before
        // instead of adding a new entry.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        // Count and text are saved only after the post, so the next message stacks onto this one.
        editor.putInt("notification_count", notificationCount);
        String lSep = System.getProperty("line.separator");
        editor.putString("current_notification", message + lSep);
        editor.commit();
    }

    /**
     * Masks screenLayout to its size bits and returns true when they equal SCREENLAYOUT_SIZE_LARGE
     * or the value 4; the message path above does not call it.
     */
    public boolean isTablet() {
        Context mContext = getApplicationContext();
        boolean xlarge = ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

}
