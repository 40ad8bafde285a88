/*
 * Re-creates the repeating notification alarm for any broadcast it receives, without checking the
 * action.
 */
package com.sylefen.ews.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NotificationServiceStarterReceiver
        extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationServiceReceiver.setupAlarm(context);
    }
}
