/*
 * Shows the list of PintuAir records whose lokasi matches the LOCATION_TAG argument. The records
 * live in a list held by App and shared by all instances. loadDataPintuAir binds from that list
 * when it is non-empty; otherwise it downloads App.XML_PINTU_AIR. After a download,
 * App.parseXmlPintuAir parses the reply, and the result is stored in App and filtered into the
 * RecyclerView. Its mJmlSiaga count is broadcast to NotificationServiceReceiver. mRequestStatus
 * keeps swipe-to-refresh and the retry button from starting overlapping downloads, and onDestroy
 * empties the shared list so the next load downloads again.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PintuAirContentFragment extends Fragment {

    private Context mContext;
    private Activity mContextActivity;
    private String mPackageName;

    /**
     * Filter key for bindDataPintuAirToList, also set as the RecyclerView's tag.
     */
    private String mLocationTag;
    private TextView mTvMsg;
    private LinearLayout mLayoutMsg;

    SwipeRefreshLayout mRvSwipeLayout;
    RecyclerView mRecyclerView;
    TextView mTvEmptyMsg;
    ProgressBar mProgressBar;

    /**
     * mRequestStatus holds one of these two values. It is set before a request is enqueued and
     * reset when the request finishes, whether it succeeds or fails.
     */
    static final int REQUEST_HAS_STARTED = 1;
    static final int REQUEST_HASNT_STARTED = 0;
    int mRequestStatus;

    int mJmlSiaga;

    public PintuAirContentFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        mContextActivity = (Activity) mContext;
        mPackageName = mContext.getPackageName();
        // The tag is expected to be present, because bindDataPintuAirToList calls equalsIgnoreCase
        // on it for every item.
        mLocationTag = getArguments().getString(Constant.LOCATION_TAG, null);

        mRequestStatus = REQUEST_HASNT_STARTED;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pintu_air_content, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mRvSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.rvSwipeLayout);
        mTvEmptyMsg = (TextView) rootView.findViewById(R.id.tvEmptyList);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mLayoutMsg = (LinearLayout) rootView.findViewById(R.id.messageLayout);
        mTvMsg = (TextView) rootView.findViewById(R.id.tvMessage);
        Button btnRetry = (Button) rootView.findViewById(R.id.btnRetry);

        mRecyclerView.setTag(mLocationTag);

        mRvSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If a download is already running, the swipe spinner keeps spinning until that
                // request ends in bindDataPintuAirToList or showError, both of which stop it.
                if(mRequestStatus == REQUEST_HASNT_STARTED){
                    downloadDataPintuAir();
                }
            }
        });

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry relies on the guard at the top of downloadDataPintuAir, so repeated taps
                // start at most one request.
                downloadDataPintuAir();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so every view that bind and showError touch already exists.
        loadDataPintuAir();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared list is replaced rather than cleared, which makes the next instance's
        // loadDataPintuAir download fresh data.
        App.setPintuAirList(new ArrayList<PintuAir>());
    }

    private void loadDataPintuAir(){
        List<PintuAir> listPintuAir = App.getPintuAirList();
        // A non-empty list, left by an earlier download, is only filtered, so switching between
        // tags needs no new request.
        if(listPintuAir.isEmpty()){
            downloadDataPintuAir();
        } else {
            bindDataPintuAirToList();
        }
    }

    private void downloadDataPintuAir(){
        // Drops the call while a request is in flight.
        if(mRequestStatus == REQUEST_HAS_STARTED){
            return;
        }

        // Offline: the error message is shown without a request, and the status stays idle so a
        // later retry can proceed.
        if(!App.isNetworkConnected(mContext)){
            showError(getString(R.string.error_no_connection));
            mRequestStatus = REQUEST_HASNT_STARTED;
            return;
        }

        // Set before the request is enqueued so that swipes and retries during the request are
        // ignored.
        mRequestStatus = REQUEST_HAS_STARTED;
        mLayoutMsg.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(App.XML_PINTU_AIR)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reset on the worker thread before posting, so a new download is allowed even if
                // the fragment has since been detached.
                mRequestStatus = REQUEST_HASNT_STARTED;
                mContextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isAdded()) return;
                        showError(getString(R.string.error_when_connecting));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mRequestStatus = REQUEST_HASNT_STARTED;
                if(response.isSuccessful() && response.code() == 200){
                    // The body is read on the worker thread. Parsing and binding happen on the UI
                    // thread below.
                    final String responseStr = response.body().string();
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isAdded()) return;
                            App.ParsedDataPintuAir parsedData = App.parseXmlPintuAir(responseStr, false);

                            // On success the shared list is replaced and rebound, and
                            // parsedData.mJmlSiaga is sent with ACTION_NOTIF_RECEIVED in an
                            // explicit broadcast to NotificationServiceReceiver.
                            if(parsedData.mIsSuccess){
                                App.setPintuAirList(parsedData.mResultList);
                                bindDataPintuAirToList();

                                Intent broadcastIntent = new Intent(mContext, NotificationServiceReceiver.class);
                                broadcastIntent.setAction(NotificationServiceReceiver.ACTION_NOTIF_RECEIVED);
                                broadcastIntent.putExtra(NotificationServiceReceiver.PARAM_NOTIF_COUNT, parsedData.mJmlSiaga);
                                mContextActivity.sendBroadcast(broadcastIntent);
                            } else {
                                // A reply that fails to parse is shown with the parser's own
                                // message in the error layout.
                                showError(parsedData.mErrorMsg);
                            }
                        }
                    });
                } else {
                    // A non-200 reply is closed unread, and its status message becomes the error
                    // text.
                    response.close();
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isAdded()) return;
                            showError(response.message());
                        }
                    });
                }
            }
        });
    }

    /**
     * Rebuilds the visible list from the shared App list each time it is called, so a refresh
     * replaces rather than appends.
     */
    private void bindDataPintuAirToList(){
        List<PintuAir> listUnfiltered = App.getPintuAirList();
        List<PintuAir> filteredList = new ArrayList<>();

        for(PintuAir item : listUnfiltered){
            String lokasi = item.getLokasi();
            // Comparisons ignore case, so tag "sunter" keeps an item whose lokasi is "SUNTER
            // TIMUR". && binds tighter than ||, so each tag/lokasi pair forms its own alternative.
            if(mLocationTag.equalsIgnoreCase("Semua") || mLocationTag.equalsIgnoreCase(lokasi) ||
                    mLocationTag.equalsIgnoreCase("Laut") && (lokasi.equalsIgnoreCase("Tanjungan") || lokasi.equalsIgnoreCase("Pasar Ikan")) ||
                    mLocationTag.equalsIgnoreCase("Sunter") && (lokasi.equalsIgnoreCase("Sunter Timur"))){
                //if locatag is all or equal to current lokasi or (locatag is laut and lokasi is tanjungan or pasar ikan) or (locatag is sunter and lokasi is sunter timur)
                filteredList.add(item);
            }
        }

        // Later binds reuse the existing adapter and swap its contents. Only the first bind
        // creates the adapter and the layout manager.
        if(mRecyclerView.getAdapter() != null){
            ListPintuAirAdapter adapter = (ListPintuAirAdapter) mRecyclerView.getAdapter();
            adapter.clear();
            adapter.addAll(filteredList);
        } else {
            ListPintuAirAdapter listPintuAirAdapter = new ListPintuAirAdapter(mContext, filteredList, this);
            mRecyclerView.setAdapter(listPintuAirAdapter);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            mRecyclerView.setLayoutManager(linearLayoutManager);
        }

        // Stops the swipe spinner when this bind was triggered by a pull-to-refresh.
        if(mRvSwipeLayout.isRefreshing()){
            mRvSwipeLayout.setRefreshing(false);
        }

        mProgressBar.setVisibility(View.GONE);
        // An empty filter result shows the empty-list text, not the error layout, because the
        // download itself succeeded.
        if(filteredList.isEmpty()){

            mRecyclerView.setVisibility(View.GONE);
            mLayoutMsg.setVisibility(View.GONE);
            mTvEmptyMsg.setVisibility(View.VISIBLE);
        } else {

            mTvEmptyMsg.setVisibility(View.GONE);
            mLayoutMsg.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the list with the message layout. This covers offline, request failure, a non-200
     * reply and a parse error.
     */
    private void showError(String errMsg){
        mTvMsg.setText(errMsg);

        mRecyclerView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mLayoutMsg.setVisibility(View.VISIBLE);

        if(mRvSwipeLayout != null && mRvSwipeLayout.isRefreshing()){
            mRvSwipeLayout.setRefreshing(false);
        }
    }
}
