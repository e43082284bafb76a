/*
 * Runs on the IntentService worker thread for each delivered push intent, classifies it with
 * GoogleCloudMessaging and posts a notification through NotificationManagerCompat only for
 * ordinary messages that carry alert text. Send-error and deleted message types, other actions and
 * messages without alert text pass through with no effect. Each path that returns normally ends by
 * telling GcmBroadcastReceiver that the wakeful intent is complete.
 */
package com.garrelia.wgpush;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ch.talvotro.app.R;
import ch.talvotro.app.activity.TalvotroActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles GCM receive intents and turns each message with a non-empty "alert" extra into a
 * notification that opens TalvotroActivity.
 */
public class GcmIntentService extends IntentService {

    private NotificationManagerCompat mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent.getAction() != null && intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // An absent extra and an empty one are treated alike, because getString falls
                    // back to the given default.
                    if(!extras.getString("alert", "").isEmpty()) {
                        String msgTitle = getString(R.string.app_name);
                        String msgText = extras.getString("alert", "");

                        Intent notifyIntent = new Intent(this, TalvotroActivity.class);
                        // An existing TalvotroActivity is brought to the front instead of a new one
                        // being stacked on top.
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 0 with no flags, so all notifications share the same
                        // PendingIntent; the intent carries no extras that would differ between
                        // them.
                        PendingIntent pIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_launcher)
                                        .setContentTitle(msgTitle)
                                        .setContentText(msgText);
                        // Tapping the notification removes it as well as opening the activity.
                        mBuilder.setAutoCancel(true);
                        mBuilder.setContentIntent(pIntent);

                        // Using the current time as the id lets successive notifications sit side
                        // by side instead of replacing one another. The cast keeps only the low 32
                        // bits, so the id can be negative.
                        int mId = (int) System.currentTimeMillis();
                        mNotificationManager = NotificationManagerCompat.from(this);
                        mNotificationManager.notify(mId, mBuilder.build());
                    }
                }
            }
        }
        // Reached whatever the action or message type, so the wakeful start is completed even for
        // intents that were ignored.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
