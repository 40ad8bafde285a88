/*
 * Shows a list of PintuAir items, taken first from a JSON list cached in SharedPreferences and
 * otherwise downloaded as XML from App.XML_PINTU_AIR. downloadData is the only way data is
 * fetched, and it is triggered from onCreateView when the cache is empty, by a swipe refresh or by
 * the retry button. The request runs on an OkHttp background thread, and each callback posts its
 * view work to the activity's UI thread and first checks isAdded. A successful parse replaces
 * mDataItems, rebuilds the adapter, toggles the list or empty text and broadcasts the item count
 * to NotificationServiceReceiver. Every failure path goes through showError, and mRequestStatus
 * keeps a swipe from starting a second request.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylefen.ews.R;
import com.sylefen.ews.adapter.ListPintuAirAdapter;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.model.PintuAir;
import com.sylefen.ews.receiver.NotificationServiceReceiver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PintuAirSiagaFragment extends Fragment {
    Context mContext;
    Activity mContextActivity;

    private SwipeRefreshLayout mRvSwipeLayout;
    RecyclerView mRecyclerView;
    private TextView mTvEmptyList;
    private TextView mTvMsg;
    private ProgressBar mProgressBar;
    private LinearLayout mLayoutMsg;

    /**
     * Starts empty and is replaced either by the cached list in onCreate or by a successfully
     * parsed list; onCreateView uses its emptiness to decide whether to download.
     */
    List<PintuAir> mDataItems = new ArrayList<>();

    /**
     * Set to REQUEST_HAS_STARTED only after the network check passes, and reset to
     * REQUEST_HASNT_STARTED on every outcome (no connection, failure or any response), so the next
     * swipe can start a new request.
     */
    int mRequestStatus;
    static final int REQUEST_HASNT_STARTED = 0;
    static final int REQUEST_HAS_STARTED = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        // The cast assumes the host context is an Activity, because the callbacks later need
        // runOnUiThread and sendBroadcast from it.
        mContextActivity = (Activity)mContext;

        //Load data from SharedPreferences
        String packageName = mContext.getPackageName();
        SharedPreferences settings = mContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        // The preferences file is named after the package, and the key is the package name plus
        // "." plus the constant; with no saved list the default null leaves mDataItems as the
        // empty list.
        String strJsonList = settings.getString(packageName + "." + Constant.SHAREDPREF_LAST_PA_SIAGA, null);
        if(strJsonList != null) {
            // The TypeToken keeps the generic element type, so Gson builds PintuAir objects
            // instead of generic maps.
            Type type = new TypeToken<List<PintuAir>>(){}.getType();
            mDataItems = new Gson().fromJson(strJsonList, type);
        }

        mRequestStatus = REQUEST_HASNT_STARTED;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_pintu_air_siaga, container, false);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        mRvSwipeLayout= (SwipeRefreshLayout) view.findViewById(R.id.rvSwipeLayout);
        mTvEmptyList = (TextView)view.findViewById(R.id.tvEmptyList);
        mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        mLayoutMsg = (LinearLayout)view.findViewById(R.id.messageLayout);
        mTvMsg = (TextView)view.findViewById(R.id.tvMessage);
        Button btnRetry = (Button)view.findViewById(R.id.btnRetry);

        //Jika user melakukan swipe pada RecyclerView, maka tampilkan
        //Progress dan load/initialize data
        mRvSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While a request is in flight the swipe is ignored, and the spinner keeps turning
                // until that request's success path or showError stops it.
                if (mRequestStatus == REQUEST_HASNT_STARTED) {
                    downloadData();
                }
            }
        });

        //Jika user mengklik tombol tryAgain, maka tampilkan
        //ProgressBar dan load data dari web service
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadData();
            }
        });

        //Cek apakah mDataItems sudah berisi
        if(!mDataItems.isEmpty()) {
            //Create adapter and specify this adapter to RecyclerView
            ListPintuAirAdapter adapter = new ListPintuAirAdapter(mContext, mDataItems);
            // Cached items are shown at once without a network call, and a swipe can still refresh
            // them.
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

            //Sembunyikan ProgressBar
            mProgressBar.setVisibility(View.GONE);
            //Sembunyikan TvEmptyList
            mTvEmptyList.setVisibility(View.GONE);
            //Tampilkan RecyclerView
            mRecyclerView.setVisibility(View.VISIBLE);

            //Jika mRvSwipeLayout sedang diload, maka setRefreshing ke false
            if(mRvSwipeLayout.isRefreshing()) {
                mRvSwipeLayout.setRefreshing(false);
            }
        }
        else { //Jika mDataItems kosong, maka download data
            // With no cache, or a cached empty list, a download starts every time the view is
            // created.
            downloadData();
        }

        return view;
    }

    private void downloadData() {
        //Cek koneksi internet
        if(!App.isNetworkConnected(mContext)) {
            // No request is made here, so the status is reset right away and a later swipe or
            // retry can try again.
            showError(getString(R.string.error_no_connection));
            mRequestStatus = REQUEST_HASNT_STARTED;
            return;
        }
        mRequestStatus = REQUEST_HAS_STARTED;

        //Sembunyikan layoutMsg
        mLayoutMsg.setVisibility(View.GONE);
        //Tampilkan pregressBar
        mProgressBar.setVisibility(View.VISIBLE);

        //Jika Koneksi internet berhasil, maka download file
        //Make network call on a background thread
        OkHttpClient client = new OkHttpClient();
        // A plain GET on a fresh client for every call; OkHttp performs the request off the main
        // thread.
        Request request = new Request.Builder()
                .url(App.XML_PINTU_AIR)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mRequestStatus = REQUEST_HASNT_STARTED;
                mContextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached before the response arrived, and
                        // getString needs an attached fragment, so the work is dropped in that
                        // case.
                        if(!isAdded()) return;
                        showError(getString(R.string.error_when_connecting));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reset before the body is inspected, so both the success path and the error path
                // leave the fragment ready for another request.
                mRequestStatus = REQUEST_HASNT_STARTED;
                //Variable response mengikat isi file atau pesan error jika ada
                if (response.isSuccessful() && response.code() == 200) {
                    // The body is read here on the background thread; only the finished string
                    // crosses to the UI thread.
                    final String responseStr = response.body().string();
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Same detach guard as the failure path; parsing then runs on the UI
                            // thread inside this runnable.
                            if(!isAdded()) return;
                            //Parse the returned string in a new variable
                            App.ParsedDataPintuAir parsedData = App.parseXmlPintuAir(responseStr, true);

                            //lakukan pengecekan jika parsedData sukses barulah kita akan mendisplay data
                            //pada RecyclerView. selain itu panggil fungsi showError()
                            if(parsedData.mIsSuccess) {
                                //Ganti nilai mDataItems dengan data yang sudah diload/initialize
                                mDataItems = parsedData.mResultList;

                                //Create adapter and specify this adapter to RecyclerView
                                ListPintuAirAdapter adapter = new ListPintuAirAdapter(mContext, mDataItems);
                                // A new adapter is built for each successful load instead of
                                // updating the old one.
                                mRecyclerView.setAdapter(adapter);
                                mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

                                //Sembunyikan ProgressBar
                                mProgressBar.setVisibility(View.GONE);

                                //Jika mRvSwipeLayout sedang diload, maka setRefreshing ke false
                                if(mRvSwipeLayout.isRefreshing()) {
                                    mRvSwipeLayout.setRefreshing(false);
                                }

                                //Jika mDataItems kosong, maka tampilkan TvEmptyList, selain itu
                                //tampilkan RecyclerView dan sembunyikan TvEmptyList
                                if(mDataItems.isEmpty()) {
                                    // An empty parse result hides both the list and the error
                                    // layout and shows only the empty-list text.
                                    mRecyclerView.setVisibility(View.GONE);
                                    mLayoutMsg.setVisibility(View.GONE);
                                    mTvEmptyList.setVisibility(View.VISIBLE);
                                }
                                else {
                                    mTvEmptyList.setVisibility(View.GONE);
                                    mLayoutMsg.setVisibility(View.GONE);
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                }

                                //send broadcast to notification service receiver
                                Intent intent = new Intent(mContext, NotificationServiceReceiver.class);
                                intent.setAction(NotificationServiceReceiver.ACTION_NOTIF_RECEIVED);
                                // The count is sent even when it is zero, for example an empty
                                // result broadcasts PARAM_NOTIF_COUNT = 0.
                                intent.putExtra(NotificationServiceReceiver.PARAM_NOTIF_COUNT, mDataItems.size());
                                mContextActivity.sendBroadcast(intent);
                            }
                            else {
                                // mDataItems keeps its previous contents, but showError hides the
                                // list.
                                showError(parsedData.mErrorMsg);
                            }
                        }
                    });
                }
                else { //Cek error di web server
                    // The body is never read on this path, so the response is closed explicitly.
                    response.close();
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isAdded()) return;
                            // Shows the HTTP reason phrase, for example "Not Found" for a 404.
                            showError(response.message());
                        }
                    });
                }
            }
        });
    }

    /**
     * Swaps the list and progress bar for the message layout that holds the retry button, and
     * stops the swipe spinner so the user can swipe again.
     */
    private void showError(String msg) {
        mTvMsg.setText(msg);
        mRecyclerView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mLayoutMsg.setVisibility(View.VISIBLE);
        if(mRvSwipeLayout != null && mRvSwipeLayout.isRefreshing()) {
            mRvSwipeLayout.setRefreshing(false);
        }
    }
}
