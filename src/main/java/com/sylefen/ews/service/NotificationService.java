/*
 * Fetches the water-gate XML feed, takes the list returned by App.parseXmlPintuAir, and posts one
 * notification only when that list's JSON differs from the JSON saved last time. Starts arrive
 * from NotificationServiceReceiver through createIntentStartNotificationService. After a changed
 * list, the service saves the new JSON, broadcasts the count back to that receiver for the badge,
 * and then builds the notification, whose dismissal sends the delete action through the same
 * receiver. The network callback writes mJmlSiaga and mDataPintuAirSiaga before showNotification
 * reads them, so that order must hold.
 */
package com.sylefen.ews.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.sylefen.ews.MainActivity;
import com.sylefen.ews.R;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.model.PintuAir;
import com.sylefen.ews.receiver.NotificationServiceReceiver;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NotificationService extends IntentService {
    /**
     * Every notify call uses this same id, so a new alert replaces the previous notification
     * instead of stacking; it is also the request code of the tap pending intent.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_DELETE = "ACTION_DELETE";
    /**
     * Count of entries in mDataPintuAirSiaga, set together with the list; showNotification
     * branches on it.
     */
    private int mJmlSiaga;
    private List<PintuAir> mDataPintuAirSiaga = new ArrayList<>();

    public NotificationService() {
        super(NotificationService.class.getSimpleName());
    }

    public static Intent createIntentStartNotificationService(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        // With FLAG_NO_CREATE, getService returns null when no matching pending intent exists, and
        // only then is the start action set; otherwise the intent has no action and onHandleIntent
        // ignores it.
        if (PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE) == null) {
            intent.setAction(ACTION_START);
        }
        return intent;
    }

    public static Intent createIntentDeleteNotification(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                processStartNotification();
            }
            if (ACTION_DELETE.equals(action)) {
                processDeleteNotification(intent);
            }
        } finally {
            // Placed in finally so the wakeful release is attempted for every intent, whatever its
            // action and whether or not processing throws.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Process the start of the notifications. This involves checking with the
     * available data and updating the notifications if needed.
     */
    private void processStartNotification() {
        boolean isNetworkConnected = App.isNetworkConnected(getApplicationContext());
        if (isNetworkConnected) {
            OkHttpClient clientXML = new OkHttpClient();
            Request requestXmlPA = new Request.Builder().url(App.XML_PINTU_AIR).build();
            // The callback runs on an OkHttp thread after onHandleIntent has returned.
            clientXML.newCall(requestXmlPA).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // do nothing
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && response.code() == 200) {
                        String xmlData = response.body().string();
                        App.ParsedDataPintuAir parsedDataPintuAir = App.parseXmlPintuAir(xmlData, true);
                        // If the parse fails, nothing is stored, broadcast or shown, and the
                        // previously saved list stays.
                        if (parsedDataPintuAir.mIsSuccess) {
                            mDataPintuAirSiaga = parsedDataPintuAir.mResultList;
                            mJmlSiaga = mDataPintuAirSiaga.size();

                            // check sama ngga list pintu air siaga, kalau sama yaudah ngga usah bikin
                            // notifikasi lagi
                            String pintuAirJSON = new Gson().toJson(mDataPintuAirSiaga);
                            // The preferences file is named after the package, and the key is
                            // prefixed with it; lastPA is null until a list has first been saved,
                            // and it is passed to App.isPintuAirListEqual as it is.
                            String packageName = getApplicationContext().getPackageName();
                            SharedPreferences sharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE);
                            String sharedPrefKey = packageName + "." + Constant.SHAREDPREF_LAST_PA_SIAGA;
                            String lastPA = sharedPreferences.getString(sharedPrefKey, null);
                            boolean isListEqual = App.isPintuAirListEqual(pintuAirJSON, lastPA);
                            if (!isListEqual) {
                                // Saving before notifying makes the next poll compare against this
                                // list; apply writes in the background.
                                sharedPreferences.edit().putString(sharedPrefKey, pintuAirJSON).apply();
                                // update badge
                                Intent updateNotifBadgeIntent = new Intent(getApplicationContext(), NotificationServiceReceiver.class);
                                updateNotifBadgeIntent.setAction(NotificationServiceReceiver.ACTION_NOTIF_RECEIVED);
                                // NotificationServiceReceiver receives this broadcast, stores the
                                // count in App and rebroadcasts the badge update; the count can be
                                // 0.
                                updateNotifBadgeIntent.putExtra(NotificationServiceReceiver.PARAM_NOTIF_COUNT, mJmlSiaga);
                                sendBroadcast(updateNotifBadgeIntent);

                                // show notification
                                showNotification();
                            }
                        }
                    } else {
                        response.close();
                    }
                }
            });
        }
    }

    /**
     * Posts nothing when the count is 0. Example: one gate gives its name as the title and "dalam
     * kondisi" plus its status as the text; two gates give "A dan B"; five gates give the title "5
     * pintu air dalam kondisi siaga" and the text "A, B dan 3 lainnya".
     */
    private void showNotification() {
        // notification title
        String title;

        // notification content
        String content = "";
        if (mJmlSiaga > 0) {
            PintuAir dataFirst = mDataPintuAirSiaga.get(0);
            if (mJmlSiaga == 1) {
                title = dataFirst.getName();
                content = "dalam kondisi " + dataFirst.getStatus();
            } else {
                title = mJmlSiaga + " pintu air dalam kondisi siaga";
                // 2 data teratas
                int max = 2;
                int counter = 0;
                // Appends at most two names; after the first name it adds ", " when more than two
                // gates exist, or " dan " when there are exactly two.
                for (PintuAir item : mDataPintuAirSiaga) {
                    if (counter < max) {
                        content += item.getName();
                        if (counter == 0) {
                            if (mJmlSiaga > 2) {
                                content += ", ";
                            } else {
                                content += " dan ";
                            }
                        }
                    } else {
                        break;
                    }
                    counter++;
                }
                if (mJmlSiaga > 2) {
                    // The remainder is the total minus the two names already shown.
                    content += " dan " + (mJmlSiaga - max) + " lainnya";
                }
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true);
            // intent start app when tapped
            Intent showAppIntent = new Intent(this, MainActivity.class);
            // The extra tells MainActivity that the launch came from a notification;
            // FLAG_UPDATE_CURRENT updates the extras of any existing matching pending intent.
            showAppIntent.putExtra(Constant.FLAG_CALL_FROM_NOTIF, true);
            PendingIntent showAppPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, showAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(showAppPendingIntent);
            // Swiping the notification away broadcasts the delete action to
            // NotificationServiceReceiver, which starts this service with ACTION_DELETE.
            builder.setDeleteIntent(NotificationServiceReceiver.getDeleteIntent(this));
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // show notif
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private void processDeleteNotification(Intent intent) {
    }
}
