/*
 * Asks the web service once for the app update status. Work happens only for intents carrying the
 * start action, and only while App reports a network connection. When the first record has status
 * 1 and a VERSION different from the string hard-coded below, it broadcasts the update-exists
 * action to CheckUpdateReceiver, which opens the update dialog.
 */
package com.sylefen.ews.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.sylefen.ews.app.App;
import com.sylefen.ews.receiver.CheckUpdateReceiver;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateService extends IntentService {
	public static final String START_CHECK_UPDATE = "START_CHECK_UPDATE";
	
	public CheckUpdateService() {
		super(CheckUpdateService.class.getSimpleName());
	}
	
	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (START_CHECK_UPDATE.equals(action)) {
				processCheckUpdate();
			}
		}
	}
	
	private void processCheckUpdate() {
		boolean isNetworkConnected = App.isNetworkConnected(getApplicationContext());
		if (isNetworkConnected) {
			String urlCheckUpdate = App.SERVICE_URL_3 + "/M_APP_UPDATE_STATUS/?$format=json";
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(urlCheckUpdate).build();
			// enqueue runs the request on OkHttp's own thread and returns at once, so the response
			// is handled after onHandleIntent has finished.
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					// do nothing
				}
				
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.isSuccessful() && response.code() == 200) {
						String jsonData = response.body().string();
						try {
							JSONObject jsonObject = new JSONObject(jsonData);
							String d = jsonObject.getString("d");
							// The "d" field is read as a string and then parsed a second time, so
							// the server must send the array as text inside that field; only the
							// first element is used.
							JSONArray jsonArray = new JSONArray(d);
							if (jsonArray.length() > 0) {
								JSONObject updateStatusJsonObject = jsonArray.getJSONObject(0);
								int status = updateStatusJsonObject.getInt("APP_UPDATE_STATUS");
								String version = updateStatusJsonObject.getString("VERSION");
								
								// Example: status 1 with VERSION "3.7.0" sends the broadcast,
								// while status 1 with the hard-coded string, or any status other
								// than 1, sends nothing.
								if (status == 1 && !version.equals("3.6.0")) {
									Intent updateIntent = new Intent(getApplicationContext(), CheckUpdateReceiver.class);
									updateIntent.setAction(CheckUpdateReceiver.UPDATE_EXIST);
									sendBroadcast(updateIntent);
								}
							}
						} catch (JSONException e) {
							// do nothing
						}
					} else {
						response.close();
					}
				}
			});
		}
	}
}
