/*
 * Downloads the camera list from a web service and shows it in a list. The other states are a
 * progress bar, an empty-list text and an error panel with a retry button. downloadData runs from
 * onCreateView and from retry. It checks the in-flight flag and the network, then queues an OkHttp
 * request. The callbacks parse the JSON into mCctvList on a worker thread and switch to the UI
 * thread to change views. The two flags are shared by all of these paths.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylefen.ews.R;
import com.sylefen.ews.adapter.ListCctvAdapter;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.GlobalHttpClient;
import com.sylefen.ews.model.Cctv;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CctvListFragment extends Fragment {

    private Context mContext;
    private Activity mContextActivity;

    private XRecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private TextView mTvEmptyMsg;
    private TextView mTvMsg;
    private LinearLayout mLayoutMsg;
    /**
     * isDownloading keeps a second request from starting while one is in flight. isLatestDownload
     * records that a download has already run, so the list is cleared before the next one.
     */
    boolean isDownloading;
    boolean isLatestDownload;

    /**
     * Built once in onCreate and reused when the view is re-created. It is filled on the network
     * thread and then given to the adapter on the UI thread.
     */
    List<Cctv> mCctvList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        mContextActivity = (Activity) getContext();
        mCctvList = new ArrayList<>();
        // Both flags start false, so the first view creation downloads without clearing anything.
        isDownloading = false;
        isLatestDownload = false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cctv_list, container, false);

        // Configure RecyclerView. Loading more and pull-to-refresh are disabled.
        mRecyclerView = (XRecyclerView) rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLoadingMoreEnabled(false);
        mRecyclerView.setPullRefreshEnabled(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        // Single TextView to show empty page / error message
        mTvEmptyMsg = (TextView) rootView.findViewById(R.id.tvEmptyList);
        // ProgressBar for loading indicator
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Error text and its layout
        mLayoutMsg = (LinearLayout) rootView.findViewById(R.id.messageLayout);
        mTvMsg = (TextView) rootView.findViewById(R.id.tvMessage);

        Button btnRetry = (Button) rootView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry goes through the same checks, so a tap while a request is running is
                // ignored.
                downloadData();
            }
        });

        // Clear list to prevent from duplicate data (if the list already downloaded before but in same session)
        if (isLatestDownload) {
            mCctvList.clear();
        }

        downloadData();

        return rootView;
    }

    /**
     * Each call starts at most one GET request. Results arrive later through the callbacks, which
     * reset isDownloading and update the views.
     */
    private void downloadData() {

        // Clear list to prevent from duplicate data (if the list already downloaded before but in same session)
        if (isLatestDownload && mCctvList != null) {
            mCctvList.clear();
        }

        // Check if we are in the middle of downloading...
        if (isDownloading) {
            // Do nothing
            return;
        }
        else {
            // Check if network connection is available
            if (App.isNetworkConnected(mContext)) {
                // Set a flag to indicates we are downloading...
                isDownloading = true;
                // Hide message (if currently being showed)
                mLayoutMsg.setVisibility(View.GONE);
                // Show ProgressBar
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                // Network not available!
                showError(getString(R.string.error_no_connection));
                isDownloading = false;
                // Returning here leaves the error panel showing, and no request is made until
                // retry.
                return;
            }
        }

        // The query asks the service for JSON with the rows sorted by NAMA_LOKASI in ascending
        // order.
        String url = App.SERVICE_URL_3 + "/M_CCTV/?$format=json&$orderby=NAMA_LOKASI asc";

        // Shared HTTP client
        GlobalHttpClient globalHttpClient = new GlobalHttpClient();

        // A plain GET request. OkHttp's enqueue runs it on a background thread and calls back on
        // that thread.
        Request request = new Request.Builder()
                .url(url)
                .build();

        // Asynchronously
        globalHttpClient.getHttpClient().build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // The flag is cleared before anything else, so a retry can run even if the UI
                // update below is skipped.
                isDownloading = false;

                mContextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been removed while the request ran. getString
                        // would throw on a detached fragment, so the error is dropped.
                        if (!isAdded()) return;
                        showError(getString(R.string.error_when_connecting));
                    }
                });

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                isDownloading = false;

                // isSuccessful alone accepts any 2xx code, so also requiring 200 sends, for
                // example, a 204 reply to the error branch.
                if (response.isSuccessful() && response.code() == 200 && response.body() != null) {
                    // string() reads and closes the body, so the body can be read only once.
                    final String responseString = response.body().string();

                    try {
                        JSONObject jsonObj = new JSONObject(responseString);
                        // The array sits under the key "d" of the top object. It is read as text
                        // and then parsed a second time.
                        String data = jsonObj.getString("d");
                        JSONArray jsonArray = new JSONArray(data);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);

                                Cctv cctv = new Cctv();
                                // Any missing field throws JSONException and the catch shows its
                                // message, but rows added before that stay in mCctvList.
                                cctv.setId(obj.getInt("ID_CCTV"));
                                cctv.setNamaLokasi(obj.getString("NAMA_LOKASI"));
                                cctv.setDeskripsi(obj.getString("DESKRIPSI"));
                                cctv.setLatitude(obj.getString("LATITUDE"));
                                cctv.setLongitude(obj.getString("LONGITUDE"));
                                cctv.setUrlCctv(obj.getString("URL_CCTV"));

                                // Rows are added in the server's order, which is by location name.
                                mCctvList.add(cctv);
                            }

                            // Views may only be touched on the UI thread, so the finished list is
                            // passed there and wrapped in a new adapter.
                            mContextActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Set adapter to recyclerview
                                    mRecyclerView.setAdapter(new ListCctvAdapter(mContext, mCctvList));
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    mProgressBar.setVisibility(View.GONE);
                                    mLayoutMsg.setVisibility(View.GONE);
                                }
                            });

                        }
                        else {
                            // An empty array is a valid answer: the progress bar and the list
                            // hide, and the empty-list text shows.
                            mContextActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.setVisibility(View.GONE);
                                    mRecyclerView.setVisibility(View.GONE);
                                    mTvEmptyMsg.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    } catch (final JSONException e) {
                        mContextActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showError(e.getMessage());
                            }
                        });
                    }

                } else {
                    // The response is closed here because its body is never read, and its status
                    // message becomes the error text.
                    response.close();
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(response.message());
                        }
                    });
                }

            }
        });

        // These lines run right after enqueue, before either callback fires. isDownloading is reset
        // by the callbacks, when the request has ended.
        mRecyclerView.refreshComplete();
        // Marks that a download has run, so the next downloadData or onCreateView clears the list
        // before refilling it.
        isLatestDownload = true;
    }

    /**
     * Replaces the list and the progress bar with the error panel showing the given text.
     */
    private void showError(String errorMessage) {
        mTvMsg.setText(errorMessage);
        mRecyclerView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mLayoutMsg.setVisibility(View.VISIBLE);
        mRecyclerView.refreshComplete();
    }

}
