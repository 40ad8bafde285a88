/*
 * Plain stand-in for Firebase Cloud Messaging's RemoteMessage, written for this project because the
 * push service is not rebuilt here (see FirebaseMessagingService). The app only names the type.
 */
package com.google.firebase.messaging;

public class RemoteMessage {
}
