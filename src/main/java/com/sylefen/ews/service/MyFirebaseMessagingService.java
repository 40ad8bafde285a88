/*
 * Receives Firebase Cloud Messaging messages and does nothing with them, since onMessageReceived
 * has an empty body.
 */
package com.sylefen.ews.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// tidak digunakan
	}
}
