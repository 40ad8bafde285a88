/*
 * Plain stand-in for Firebase Cloud Messaging's FirebaseMessagingService, written for this project
 * because the push service is not rebuilt here: the real client needs a Firebase project and Google
 * Play services, which no machine here has. Nothing delivers messages, onBind returns null and
 * onMessageReceived does nothing.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
