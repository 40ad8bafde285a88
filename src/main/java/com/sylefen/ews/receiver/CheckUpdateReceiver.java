/*
 * Opens the update dialog screen when it receives the update-exists broadcast, which
 * CheckUpdateService sends after the server flags an update.
 */
package com.sylefen.ews.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylefen.ews.UpdateDialogActivity;

public class CheckUpdateReceiver extends BroadcastReceiver {
	public static final String UPDATE_EXIST = "UPDATE_EXIST";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(UPDATE_EXIST)) {
			Intent updateActivity = new Intent(context, UpdateDialogActivity.class);
			// A receiver's context is not an activity, so the new-task flag is required to start
			// an activity from here.
			updateActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(updateActivity);
		}
	}
}
