/*
 * Shows a camera snapshot for the item whose ID_PINTU_AIR comes in the arguments. getCctvUrl sends
 * a JSON query for that id's CCTV_URL to App.SERVICE_URL_3. It takes the text between "?ip=" and
 * "&width=" and builds mCctvUrlImage as App.URL_PATH_CCTV + that text + ".jpg". loadCctvImage then
 * downloads the snapshot with Picasso. The two methods call each other: loadCctvImage falls back
 * to a lookup when no URL is known, and a successful lookup hands back to loadCctvImage on the UI
 * thread. Every failure path shows the placeholder, and it toasts only once the refresh button has
 * set isRefresh.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sylefen.ews.R;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.app.GlobalHttpClient;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PintuAirCctvFragment extends Fragment {

    Context mContext;
    Activity mContextActivity;
    int mIdPintuAir;
    /**
     * Snapshot URL. It is null until a lookup succeeds and then stays set on this instance, so a
     * view created again, or a refresh, skips the lookup.
     */
    String mCctvUrlImage;

    Button mBtnRefresh;
    ImageView mImgvPhoto;
    ProgressBar mProgressBar;
    /**
     * Starts false and is only ever set to true, by the refresh button. The automatic first load
     * therefore fails silently, while every failure after the first refresh shows a toast.
     */
    Boolean isRefresh = false;

    public PintuAirCctvFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        // Kept so the OkHttp callbacks, which run off the main thread, can post UI work through
        // runOnUiThread.
        mContextActivity = (Activity) mContext;

        // The arguments bundle must be present. A missing id reads as 0, which onCreateView treats
        // as no camera lookup.
        mIdPintuAir = getArguments().getInt(Constant.ID_PINTU_AIR, 0);
        // Null forces the first getCctvUrl call to query the server instead of loading straight
        // away.
        mCctvUrlImage = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pintu_air_cctv, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Hidden until loadCctvImage starts a download.
        mProgressBar.setVisibility(View.GONE);

        mImgvPhoto = (ImageView) rootView.findViewById(R.id.imgvPhoto);

        // With id 0 no request is made, so the image view keeps whatever the layout gives it until
        // refresh is pressed.
        if (mIdPintuAir != 0) {
            getCctvUrl();
        }

        mBtnRefresh = (Button) rootView.findViewById(R.id.btnRefresh);
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before loading so this load, and every later one, reports failures with a
                // toast.
                isRefresh = true;
                loadCctvImage();
            }
        });

        return rootView;
    }

    /**
     * Runs on the UI thread: it is called from onCreateView, from loadCctvImage and from a
     * runOnUiThread block. When a URL is known it only delegates. Otherwise it starts one
     * asynchronous request, and every outcome either loads the image or falls back to
     * setDefaultPhoto.
     */
    private void getCctvUrl(){
        // If the URL is already known, e.g. when the view is made again, no lookup is made and the
        // snapshot is loaded.
        if(mCctvUrlImage != null && !TextUtils.isEmpty(mCctvUrlImage)){
            loadCctvImage();
        } else {
            if(App.isNetworkConnected(mContext)){
                // For id 5 this gives ".../M_PINTU_AIR/?$filter=ID_PINTU_AIR eq
                // 5&$select=CCTV_URL&$format=json", so only the CCTV_URL column of the matching
                // row comes back.
                String url = App.SERVICE_URL_3 + "/M_PINTU_AIR/?$filter=ID_PINTU_AIR eq "+ mIdPintuAir +"&$select=CCTV_URL&$format=json";
                GlobalHttpClient globalHttpClient = new GlobalHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Call call = globalHttpClient.getHttpClient().build().newCall(request);

                // Both callbacks run on OkHttp's worker thread. UI work is posted to the main
                // thread and checks isAdded first, because the fragment may have been detached
                // while the request was in flight.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        mContextActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!isAdded()) return;
                                setDefaultPhoto();
                                if(isRefresh){
                                    Toast.makeText(mContext, "Gagal terhubung ke server", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a 200 reply is parsed. Any other status goes to the else branch,
                        // which closes the unread body.
                        if(response.isSuccessful() && response.code() == 200){
                            String responseStr = response.body().string();
                            try {
                                JSONObject jsonBody = new JSONObject(responseStr);
                                // The "d" value is read as text and parsed as an array. Only its
                                // first row is used.
                                String dataStr = jsonBody.getString("d");
                                JSONArray dataJson = new JSONArray(dataStr);
                                if(dataJson.length() > 0){
                                    JSONObject cctvData = dataJson.getJSONObject(0);
                                    String urlCctv = cctvData.getString("CCTV_URL");

                                    // A JSON null, which getString returns as the text "null", or
                                    // a literal "null" string is treated as no camera.
                                    if(urlCctv.equalsIgnoreCase("null")){
                                        urlCctv = null;
                                    }

                                    if(urlCctv != null && !TextUtils.isEmpty(urlCctv)){
                                        String ipCctv = urlCctv.substring(urlCctv.indexOf("?ip=") + 4, urlCctv.indexOf("&width="));
                                        mCctvUrlImage = App.URL_PATH_CCTV + ipCctv + ".jpg";

                                        // Now that mCctvUrlImage is set, loadCctvImage goes
                                        // straight to the download instead of calling back here.
                                        mContextActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(!isAdded()) return;
                                                loadCctvImage();
                                            }
                                        });
                                    } else {
                                        // The row exists but has no usable CCTV_URL.
                                        mContextActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(!isAdded()) return;
                                                setDefaultPhoto();
                                                if(isRefresh){
                                                    Toast.makeText(mContext, getString(R.string.error_cctv), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // No row matches the id.
                                    mContextActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(!isAdded()) return;
                                            setDefaultPhoto();
                                            if(isRefresh){
                                                Toast.makeText(mContext, getString(R.string.error_cctv), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            } catch (JSONException | StringIndexOutOfBoundsException e) {
                                // Reached for malformed JSON or for a CCTV_URL that lacks the
                                // expected markers.
                                mContextActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!isAdded()) return;
                                        setDefaultPhoto();
                                        if(isRefresh){
                                            Toast.makeText(mContext, getString(R.string.error_cctv), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }

                        } else {
                            // The body was never read, so it is closed here. response.message() is
                            // still available for the toast below.
                            response.close();
                            mContextActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!isAdded()) return;
                                    setDefaultPhoto();
                                    if(isRefresh){
                                        Toast.makeText(mContext, getString(R.string.error_cctv) + ". Error: " + response.message(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                });

            } else {
                // Offline: no request is sent, and the placeholder is shown at once on the calling
                // thread.
                setDefaultPhoto();
                if(isRefresh){
                    Toast.makeText(mContext, "Tidak terhubung ke jaringan", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * When a URL is known, the progress bar is shown and the refresh button hidden for the whole
     * download, and both are restored on either outcome. Without a URL it falls back to
     * getCctvUrl, so pressing refresh after a failed lookup retries the lookup.
     */
    private void loadCctvImage() {
        if(mCctvUrlImage != null && !TextUtils.isEmpty(mCctvUrlImage)){
            mProgressBar.setVisibility(View.VISIBLE);
            mBtnRefresh.setVisibility(View.GONE);
            Picasso.with(mContext)
                    .load(mCctvUrlImage)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(R.drawable.default_placeholder)
                    .error(R.drawable.default_placeholder)
                    .fit()
                    .centerInside()
                    .into(mImgvPhoto, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            mProgressBar.setVisibility(View.GONE);
                            mBtnRefresh.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            // Only the error path checks isAdded before using getString and the
                            // context.
                            if(!isAdded()) return;
                            if(isRefresh){
                                Toast.makeText(mContext, getString(R.string.error_cctv), Toast.LENGTH_LONG).show();
                            }
                            mProgressBar.setVisibility(View.GONE);
                            mBtnRefresh.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            getCctvUrl();
        }
    }

    /**
     * Used by every failed-lookup path. It shows the same drawable Picasso uses as placeholder and
     * error image.
     */
    void setDefaultPhoto(){
        mImgvPhoto.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_placeholder));
    }
}
