/*
 * Collects a reporter name, report text and optional photo, validates them, asks for confirmation,
 * then sends them in up to three chained requests. doSend reads the form and the photo bytes on
 * the UI thread. A successful photo upload starts sendLaporan, whose success yields the new row's
 * ID for sendEmail. Every request goes through enqueue, which keeps the latest call in mCall so
 * the progress dialog's button can cancel whichever step is running. Results arrive on OkHttp
 * threads and are posted to the UI thread, where isAdded() guards against a detached fragment.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.ImageView;

import com.sylefen.ews.R;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.GlobalHttpClient;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The new-report form. After confirmation it uploads the chosen photo (if any), POSTs the report
 * to T_LAPORAN_MASYARAKAT and asks the web server to mail the office about it. The report waits
 * for the admin's approval before the list shows it.
 */
public class LapMasyarakatFragment extends Fragment {
    /**
     * Ties the picker's result in onActivityResult to the picker launched by the photo button.
     */
    private static final int REQUEST_PICK_PHOTO = 1;

    Context mContext;
    /**
     * Cast from getContext() in onCreate, so the host must be an Activity. It is used for
     * runOnUiThread from the OkHttp callbacks.
     */
    private Activity mContextActivity;
    private EditText mInputName;
    private EditText mInputLaporan;
    private ImageView mImgvPhoto;
    /**
     * Content URI of the chosen photo, or null when there is none. It survives view rebuilds and
     * is cleared only after a report is fully sent.
     */
    private Uri mPhotoUri;
    private AlertDialog mProgressDialog;
    /**
     * Holds only the most recent call of the chain. enqueue overwrites it at each step, so Batal
     * cancels the step that is currently running.
     */
    private Call mCall;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getContext();
        mContextActivity = (Activity) mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lap_masyarakat, container, false);
        mInputName = (EditText) rootView.findViewById(R.id.inputName);
        mInputLaporan = (EditText) rootView.findViewById(R.id.inputLaporan);
        mImgvPhoto = (ImageView) rootView.findViewById(R.id.imgvPhoto);
        ((Button) rootView.findViewById(R.id.btnPilihFoto)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_PICK_PHOTO);
                    }
                });
        ((Button) rootView.findViewById(R.id.btnSend)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptSend();
                    }
                });
        // A rebuilt view (back from another screen) shows the photo chosen before.
        showPhoto();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, leaves any earlier photo in place.
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            mPhotoUri = data.getData();
            showPhoto();
        }
    }

    private void showPhoto() {
        if (mPhotoUri == null) {
            mImgvPhoto.setVisibility(View.GONE);
        } else {
            mImgvPhoto.setVisibility(View.VISIBLE);
            // Scaled to the view, so a large camera photo is not decoded at full size.
            Picasso.with(mContext).load(mPhotoUri).fit().centerInside().into(mImgvPhoto);
        }
    }

    /**
     * Validates the form and sends nothing until the user confirms with OK.
     */
    private void attemptSend() {
        mInputName.setError(null);
        mInputLaporan.setError(null);

        String name = mInputName.getText().toString();
        String laporan = mInputLaporan.getText().toString();

        // Both fields are checked before returning, so each empty field gets its error marker at
        // once. The name check runs last, so focus lands on the name field when both are empty.
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(laporan)) {
            mInputLaporan.setError(getString(R.string.error_field_required));
            focusView = mInputLaporan;
            cancel = true;
        }

        if (TextUtils.isEmpty(name)) {
            mInputName.setError(getString(R.string.error_field_required));
            focusView = mInputName;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else if (!App.isNetworkConnected(mContext)) {
            App.showSimpleDialog(mContext, null, getString(R.string.error_no_connection));
        } else {
            new AlertDialog.Builder(mContext)
                    .setTitle("Konfirmasi")
                    .setMessage("Anda yakin akan mengirimkan laporan ini?")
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
                                    // Runs on the UI thread, which doSend needs in order to read
                                    // the fields and show the progress dialog.
                                    doSend();
                                }
                            })
                    .create()
                    .show();
        }
    }

    private void doSend() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setMessage("Mengirim data...");
        // "Batal" cancels the call in flight, and with it the steps after it.
        dialogBuilder.setPositiveButton("Batal", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is shown and the first request is enqueued in the same UI-thread
                // turn, so mCall is already set by the time this button can be tapped.
                mCall.cancel();
                dialog.dismiss();
            }
        });
        mProgressDialog = dialogBuilder.create();
        mProgressDialog.show();

        // Read here on the UI thread; the steps after the upload run on OkHttp threads.
        final String name = mInputName.getText().toString();
        final String laporan = mInputLaporan.getText().toString();
        // Without a photo the upload step is skipped and PHOTO is sent as an empty string.
        if (mPhotoUri == null) {
            sendLaporan(name, laporan, "");
            return;
        }

        // The server keeps the photo under the name the app gives it, and the report refers to it.
        final String fileName = "lapmasy_" + System.currentTimeMillis() + ".jpg";
        byte[] bytes;
        try {
            // The whole photo is read into memory on the UI thread. If the URI cannot be opened
            // (FileNotFoundException is an IOException), the send ends here with the exception's
            // message and no request is made.
            InputStream is = mContext.getContentResolver().openInputStream(mPhotoUri);
            bytes = Okio.buffer(Okio.source(is)).readByteArray();
            is.close();
        } catch (IOException e) {
            mProgressDialog.dismiss();
            App.showSimpleDialog(mContext, null, e.getMessage());
            return;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName,
                        RequestBody.create(MediaType.parse("image/jpeg"), bytes))
                .build();
        Request request = new Request.Builder()
                .url(App.URL_UPLOAD_PHOTO_LAP_MASY)
                .post(body)
                .build();
        enqueue(request, new Step() {
            @Override
            void onSuccess(String responseBody) {
                // Runs on an OkHttp thread. name and laporan were captured as finals on the UI
                // thread, so no view is read here.
                sendLaporan(name, laporan, fileName);
            }
        });
    }

    /**
     * POSTs the report as JSON, with the same headers as FeedbackFragment, then mails the office
     * about the new row's ID.
     */
    private void sendLaporan(String name, String laporan, String photo) {
        // CREATED_DATE uses the "/Date(millis)/" form that the detail screen parses back; for
        // example, millis 1000 gives "/Date(1000)/".
        long millis = System.currentTimeMillis();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // A HashMap, so the key order in the JSON body is not fixed. APPROVAL_STATUS is an Integer
        // and is written as a JSON number.
        Map<String, Object> vals = new HashMap<>();
        vals.put("NAME", name);
        vals.put("REPORT_DESC", laporan);
        vals.put("PHOTO", photo);
        vals.put("CREATED_DATE", "/Date(" + millis + ")/");
        // 0 = not yet approved; the list shows only APPROVAL_STATUS 1.
        vals.put("APPROVAL_STATUS", 0);
        RequestBody body = RequestBody.create(JSON, new JSONObject(vals).toString());
        Request request = new Request.Builder()
                .url(App.SERVICE_URL_3 + "/T_LAPORAN_MASYARAKAT")
                .addHeader("Accept", "application/json;odata=verbose")
                .addHeader("Content-Type", "application/json")
                .addHeader("DataServiceVersion", "1.0")
                .post(body)
                .build();
        enqueue(request, new Step() {
            @Override
            void onSuccess(String responseBody) throws JSONException {
                // The answer is the created row: {"d": {"ID": n, ...}}.
                JSONObject jObj = new JSONObject(responseBody);
                // getString on the nested object returns its JSON text, which is parsed again to
                // read ID. A missing "d" or "ID" throws JSONException, which enqueue shows as a
                // failure.
                int id = new JSONObject(jObj.getString("d")).getInt("ID");
                sendEmail(id);
            }
        });
    }

    private void sendEmail(int id) {
        // A GET with the ID in the query; for example, ID 42 gives "...?id=42". Only the 2xx
        // status matters, and the body is not examined.
        Request request = new Request.Builder()
                .url(App.URL_SEND_EMAIL_LAP_MASY + "?id=" + id)
                .build();
        enqueue(request, new Step() {
            @Override
            void onSuccess(String responseBody) {
                // The fields are cleared only here, so after a failure the user can send again
                // without retyping.
                mContextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The callback may arrive after the user has left this screen. Without
                        // this check the views would be updated and a dialog shown for a detached
                        // fragment.
                        if (!isAdded()) return;
                        mProgressDialog.dismiss();
                        mInputName.setText("");
                        mInputLaporan.setText("");
                        mPhotoUri = null;
                        showPhoto();
                        App.showSimpleDialog(mContext,
                                "Laporan Terkirim",
                                "Laporan berhasil dikirim dan menunggu persetujuan admin.");
                    }
                });
            }
        });
    }

    /**
     * What a step does after a 2xx answer. It runs on an OkHttp worker thread.
     */
    private abstract static class Step {
        /**
         * May throw JSONException so that a step can parse the body directly; enqueue turns that
         * into a failure dialog.
         */
        abstract void onSuccess(String responseBody) throws JSONException;
    }

    /**
     * Runs one step. A failure ends the chain with its message in a dialog; a cancelled call ends
     * it quietly.
     */
    private void enqueue(Request request, final Step step) {
        // Each step gets a client built from the shared client's builder, so it keeps that
        // client's timeouts and connection pool.
        mCall = new GlobalHttpClient().getHttpClient().build().newCall(request);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cancelling makes OkHttp report a failure as well. Checking isCanceled keeps the
                // Batal button from producing an error dialog.
                if (!call.isCanceled()) {
                    showFailure(null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Stops the chain if Batal was pressed before this callback ran.
                if (call.isCanceled()) {
                    return;
                }
                if (response.isSuccessful()) {
                    try {
                        // string() reads and closes the body. An IOException while reading is
                        // shown the same way as a parse error.
                        step.onSuccess(response.body().string());
                    } catch (JSONException | IOException e) {
                        showFailure(e.getMessage());
                    }
                } else {
                    // The unused body is closed to release the connection before the HTTP reason
                    // phrase is shown.
                    response.close();
                    showFailure(response.message());
                }
            }
        });
    }

    /**
     * A null message means the server could not be reached.
     */
    private void showFailure(final String message) {
        // Posted to the UI thread because every caller runs on an OkHttp thread. getString needs
        // the fragment attached, hence the isAdded check first.
        mContextActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                mProgressDialog.dismiss();
                App.showSimpleDialog(mContext, null,
                        message != null ? message : getString(R.string.error_when_connecting));
            }
        });
    }
}
