/*
 * Turns an incoming push message carrying feed_title and feed_url into a system notification for
 * that feed. onMessageReceived reads the two extras and asks findFeedIdByUrl to match the url
 * against stored feeds; when no feed matches, nothing is posted. Otherwise it builds a tap intent
 * that opens FeedsActivity with the feed url and wraps it in a PendingIntent. It then builds the
 * notification, first creating a channel on Android O and later. The feed's _ID is used as the
 * notification id, so a new message for the same feed replaces its earlier notification.
 */
package bl.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import app.database.FeedDao;

import com.google.android.gms.gcm.GcmListenerService;

import eu.incomedia.dortetor.R;

import ui.FeedsActivity;

public class NotificationIntentService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        Resources resources = getResources();
        String feedUrl;
        String feedTitle ;
        // feedUrl must be non-null past here, because findFeedIdByUrl and the data URI both
        // dereference it.
        try {
            // Bundle.getString returns null for a missing key instead of throwing, so the catch is
            // reached mainly when bundle itself is null; in that case the message is dropped
            // without a notification.
            feedTitle = bundle.getString("feed_title");
            feedUrl = bundle.getString("feed_url");
        }
        catch(Exception ignored){
            return;
        }
        String message = resources.getString(R.string.notification_new_item);
        // -1 means no stored feed link matched.
        int feedId = findFeedIdByUrl(feedUrl);
        if(feedId!=-1) {
            NotificationCompat.Builder mBuilder;
            NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent resultIntent = new Intent(this, FeedsActivity.class);
            resultIntent.putExtra("feed_url", feedUrl);
            long latency = 1000 * 60 * 10;//10 minutes in millis
            // Example: at 1,500,000,300,000 ms with latency 600,000 the key is 2,500,000, and it
            // stays at that value until the next ten-minute boundary.
            long mapKey = System.currentTimeMillis()/latency;//changes every 10 minutes, keeps the data uri distinct
            resultIntent.setData(Uri.parse("custom://" + feedUrl.replace("http://","") + mapKey));
            // The pending intent keeps a copy of the intent, so its flags are set before it is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing pending intent gets
            // this intent's extras instead of a new one being made.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Below O the builder needs no channel; from O on, the channel's settings govern
            // sound, vibration and lights.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(feedTitle)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setSound(alarmSound)
                        .setContentIntent(resultPendingIntent);
            } else {

                String channelId = "eu.incomedia.dortetor.notifications";

                String name = getString(R.string.app_name);

                String description = getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                mChannel.setDescription(description);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100,200,300,400,500,400,300,200,400});
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                // Creating a channel with an id that already exists does not add a second one, so
                // repeating this on every message leaves a single channel.
                mNotifyMgr.createNotificationChannel(mChannel);
                mBuilder = new NotificationCompat.Builder(this, channelId);
                mBuilder.setContentTitle(feedTitle)
                        .setNumber(0)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.orange_feed_ready))
                        .setContentText(message)
                        .setTicker(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                        .setSound(alarmSound)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setChannelId("eu.incomedia.dortetor.notifications")
                        .setContentIntent(resultPendingIntent);

            }

            mNotifyMgr.notify(feedId, mBuilder.build());
        }
    }



    private int findFeedIdByUrl(String url) {
        String feedsLink = url.replaceAll("http[s]?://(www\\.)?","");
        FeedDao feedDao = new FeedDao(this);
        // The first row whose link matches wins, and its _ID becomes the notification id.
        Cursor feedCursor = feedDao.queryOrdered(false);
        try {
            while(feedCursor.moveToNext()){
                String feedUrl = feedCursor.getString(feedCursor.getColumnIndex("link"));
                if(feedUrl.replaceAll("http[s]?://(www\\.)?","").equalsIgnoreCase(feedsLink))
                    return feedCursor.getInt(feedCursor.getColumnIndex("_ID"));//feed id
            }
            return -1;
        } finally {
            // The cursor is closed on both the match return and the no-match return.
            feedCursor.close();
        }
    }


}
