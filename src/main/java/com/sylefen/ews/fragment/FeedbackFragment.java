/*
 * Collects a name, email address and feedback text, checks them, asks for confirmation and then
 * POSTs them as JSON to a feedback endpoint. attemptSend marks field errors or opens the
 * confirmation dialog, whose OK button calls doSend. doSend builds the body with a timestamp,
 * shows a sending dialog with a cancel button and enqueues the request. The callback then
 * dismisses that dialog on the UI thread and either clears the form with a thank-you message or
 * shows an error.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.sylefen.ews.R;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.GlobalHttpClient;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FeedbackFragment extends Fragment {

    Context mContext;
    private Activity mContextActivity;
    private EditText mInputName;
    private EditText mInputEmail;
    private EditText mInputFeedback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getContext();
        // The context is cast to Activity so that network callbacks can reach the UI thread.
        mContextActivity = (Activity) mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        mInputName = (EditText) rootView.findViewById(R.id.inputName);
        mInputEmail = (EditText) rootView.findViewById(R.id.inputEmail);
        mInputFeedback = (EditText) rootView.findViewById(R.id.inputFeedback);
        ((Button) rootView.findViewById(R.id.btnSend)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptSend();
                    }
                });
        return rootView;
    }

    /**
     * Later checks overwrite focusView, so focus goes to the last failing field in check order.
     * For example, with empty feedback and an empty name, both fields get errors but focus lands
     * on the name field.
     */
    private void attemptSend() {
        // Reset errors.
        mInputEmail.setError(null);
        mInputName.setError(null);
        mInputFeedback.setError(null);

        // Store values at the time of the send attempt.
        String email = mInputEmail.getText().toString();
        String name = mInputName.getText().toString();
        String feedback = mInputFeedback.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid feedback message.
        if (TextUtils.isEmpty(feedback)) {
            mInputFeedback.setError(getString(R.string.error_field_required));
            focusView = mInputFeedback;
            cancel = true;
        }

        // Check for a valid email address.
        if (!TextUtils.isEmpty(name) && !isEmailValid(email)) {
            mInputEmail.setError(getString(R.string.error_invalid_email));
            focusView = mInputEmail;
            cancel = true;
        }

        // Check that a name was entered.
        if (TextUtils.isEmpty(name)) {
            mInputName.setError(getString(R.string.error_field_required));
            focusView = mInputName;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
        } else {
            new AlertDialog.Builder(mContext)
                    .setTitle("Konfirmasi")
                    .setMessage("Anda yakin akan mengirimkan saran/masukan ini?")
                    .setNegativeButton(getString(R.string.action_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    doSend();
                                }
                            })
                    .create()
                    .show();
        }
    }

    /**
     * The only test is for an '@' anywhere in the text, so "a@" passes and an empty string fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private void doSend() {
        // Timestamp.toString gives the local time as yyyy-mm-dd hh:mm:ss.fffffffff, and that text
        // is sent as INSERT_DATE.
        Timestamp ts = new Timestamp(Calendar.getInstance().getTimeInMillis());
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The map keys become the JSON property names of the posted record.
        Map<String, String> vals = new HashMap<>();
        vals.put("NAME", mInputName.getText().toString());
        vals.put("EMAIL", mInputEmail.getText().toString());
        vals.put("FEEDBACK", mInputFeedback.getText().toString());
        vals.put("INSERT_DATE", ts.toString());
        RequestBody body = RequestBody.create(JSON, new JSONObject(vals).toString());
        // The JSON body is sent with OData verbose accept and service-version headers.
        Request request = new Request.Builder()
                .url(App.SERVICE_URL_3 + "/T_USER_FEEDBACK")
                .addHeader("Accept", "application/json;odata=verbose")
                .addHeader("Content-Type", "application/json")
                .addHeader("DataServiceVersion", "1.0")
                .post(body)
                .build();
        GlobalHttpClient globalHttpClient = new GlobalHttpClient();
        final Call call = globalHttpClient.getHttpClient().build().newCall(request);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setMessage("Mengirim data...");
        // Pressing "Batal" cancels the call; OkHttp then reports onFailure, which is why that path
        // checks isAdded before touching the fragment.
        dialogBuilder.setPositiveButton("Batal", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                call.cancel();
                dialog.dismiss();
            }
        });
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mContextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getString needs the fragment to be attached, so nothing is shown once it
                        // has been removed.
                        if (!isAdded()) return;
                        alertDialog.dismiss();
                        App.showSimpleDialog(mContext,
                                null,
                                getString(R.string.error_when_connecting));
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // Closing releases the unread body, while the status and message used below stay
                // available on the Response object.
                response.close();
                // Any 2xx status counts as success; the form is cleared only in this branch, so a
                // failed send keeps the user's input.
                if (response.isSuccessful()) {
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                            mInputName.setText("");
                            mInputEmail.setText("");
                            mInputFeedback.setText("");
                            App.showSimpleDialog(mContext,
                                    "Pesan Terkirim",
                                    "Terima kasih atas saran dan masukan anda.");
                        }
                    });
                } else {
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                            App.showSimpleDialog(mContext, null, response.message());
                        }
                    });
                }
            }
        });
    }
}
