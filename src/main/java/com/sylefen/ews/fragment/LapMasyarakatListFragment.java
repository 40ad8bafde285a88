/*
 * Loads the community reports approved in the last month from a JSON web service and shows them in
 * a pull-to-refresh list, newest first. onCreateView wires up the views and starts downloadData.
 * The swipe gesture and the retry button call downloadData again. OkHttp delivers the response on
 * a background thread, where it is parsed into mLaporanMasyarakatList; view updates are then
 * posted back with runOnUiThread. The isDownloading and isLatestDownload flags are shared between
 * those threads and decide whether a call starts a request and whether the list is reset first.
 * The report button pushes the report form onto MainActivity's back stack.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.sylefen.ews.MainActivity;
import com.sylefen.ews.R;
import com.sylefen.ews.adapter.ListLaporanMasyarakatAdapter;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.GlobalHttpClient;
import com.sylefen.ews.model.LaporanMasyarakat;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LapMasyarakatListFragment extends Fragment {

    private Context mContext;
    private Activity mContextActivity;

    /**
     * Filled on the OkHttp callback thread and handed whole to a new adapter on the UI thread.
     */
    List<LaporanMasyarakat> mLaporanMasyarakatList;
    /**
     * Set true just before a request is enqueued and false at the start of either callback, so
     * overlapping requests are not started.
     */
    boolean isDownloading;
    /**
     * Becomes true once a request has been enqueued; from then on, each new download starts from
     * an empty list instead of appending to the previous results.
     */
    boolean isLatestDownload;

    RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRvSwipeLayout;
    private TextView mTvEmptyMsg;
    private ProgressBar mProgressBar;
    private LinearLayout mLayoutMsg;
    private TextView mTvMsg;

    Button mBtnLaporKejadian;

    public LapMasyarakatListFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        // The network callbacks need the Activity to post work to the UI thread; this cast assumes
        // the host context is an Activity.
        mContextActivity = (Activity) getContext();

        mLaporanMasyarakatList = new ArrayList<>();
        isDownloading = false;
        isLatestDownload = false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_list_lap_masyarakat, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        mRvSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.rvSwipeLayout);
        mRvSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe while a request is still running is ignored.
                if (!isDownloading) {
                    downloadData();
                }
            }
        });

        mTvEmptyMsg = (TextView) rootView.findViewById(R.id.tvEmptyList);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        mLayoutMsg = (LinearLayout) rootView.findViewById(R.id.messageLayout);
        mTvMsg = (TextView) rootView.findViewById(R.id.tvMessage);
        Button btnRetry = (Button) rootView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No guard is needed here because downloadData itself returns early while
                // isDownloading is true.
                downloadData();
            }
        });

        mBtnLaporKejadian = (Button) rootView.findViewById(R.id.btnLaporKejadian);
        mBtnLaporKejadian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a MainActivity host can push the form; under any other host the click does
                // nothing.
                if (mContextActivity instanceof MainActivity) {
                    ((MainActivity) mContextActivity).addBackStackFragment(new LapMasyarakatFragment(),
                            getString(R.string.btn_laporkan_kejadian),
                            getString(R.string.title_laporan_masyarakat));
                }
            }
        });

        // When the view is created again, for example on returning from the back stack, the old
        // items are dropped so the new download does not duplicate them.
        if (isLatestDownload) mLaporanMasyarakatList.clear();
        downloadData();

        return rootView;
    }

    private void downloadData() {

        // The list is replaced rather than cleared, so the adapter already bound keeps its own
        // list until setAdapter swaps in a new one.
        if (isLatestDownload) {
            if (mLaporanMasyarakatList != null) {
                mLaporanMasyarakatList = new ArrayList<>();
            }
        }

        if (isDownloading) return;


        // Without a connection the error layout is shown and isDownloading stays false, so retry
        // and swipe can try again.
        if (App.isNetworkConnected(mContext)) {
            isDownloading = true;
        } else {
            showError(getString(R.string.error_no_connection));
            isDownloading = false;
            return;
        }

        mLayoutMsg.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        Date now = new Date();
        // Builds a filter of the form APPROVAL_STATUS eq 1 and CREATED_DATE gt
        // Datetime'yyyy-MM-ddTHH:mm:ss', where the time is exactly one month before now.
        String filter = "APPROVAL_STATUS eq 1 " +
                "and CREATED_DATE gt Datetime'" + convertDateToEdm(new DateTime(now)
                .minusMonths(1).toDate()) + "'";

        String url = App.SERVICE_URL_3 +
                "/T_LAPORAN_MASYARAKAT/?$format=json&$filter=" + filter + "&$orderby=CREATED_DATE desc";

        GlobalHttpClient globalHttpClient = new GlobalHttpClient();
        final Request request = new Request.Builder().url(url).build();
        OkHttpClient client = globalHttpClient.getHttpClient().build();

        Call httpCall = client.newCall(request);

        // Both callbacks run on an OkHttp worker thread; every UI step is posted to the UI thread
        // and first checks isAdded(), because the fragment may have been detached while the
        // request was in flight.
        httpCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                isDownloading = false;
                mContextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        showError(getString(R.string.error_when_connecting));
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                isDownloading = false;

                // Success needs status 200 and a body; string() reads the whole body and closes
                // it.
                if (response.isSuccessful() && response.code() == 200 && response.body() != null) {

                    String responseStr = response.body().string();

                    try {

                        JSONObject jObj = new JSONObject(responseStr);
                        // getString returns the "d" value as text whatever its JSON form, and the
                        // text is then parsed as an array; a missing "d" key or a missing field in
                        // any item throws JSONException, which is shown as an error.
                        String d = jObj.getString("d");
                        JSONArray jsonArray = new JSONArray(d);
                        if (jsonArray.length() > 0) {

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                LaporanMasyarakat laporanMasyarakat = new LaporanMasyarakat();
                                laporanMasyarakat.setId(object.getInt("ID"));
                                laporanMasyarakat.setNamaPelapor(object.getString("NAME"));
                                laporanMasyarakat.setLaporan(object.getString("REPORT_DESC"));
                                laporanMasyarakat.setPhoto(object.getString("PHOTO"));
                                laporanMasyarakat.setTglLapor(object.getString("CREATED_DATE"));
                                mLaporanMasyarakatList.add(laporanMasyarakat);
                            }

                            mContextActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    // A new adapter over the whole list is set on every successful
                                    // load rather than notifying the old one.
                                    mRecyclerView.setAdapter(new ListLaporanMasyarakatAdapter(mContext, mLaporanMasyarakatList));
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    mTvEmptyMsg.setVisibility(View.GONE);

                                    mProgressBar.setVisibility(View.GONE);
                                    mLayoutMsg.setVisibility(View.GONE);
                                }
                            });

                        } else {

                            // An empty array shows the empty-list message instead of the error
                            // layout.
                            mContextActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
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
                                if (!isAdded()) return;
                                showError(e.getMessage());
                            }
                        });
                    }

                } else {

                    // The connection is released here because the body is never read on this path;
                    // the HTTP reason phrase becomes the error text.
                    response.close();
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            showError(response.message());
                        }
                    });

                }
            }
        });

        // set swipe layout to not refreshing
        if (mRvSwipeLayout.isRefreshing()) {
            mRvSwipeLayout.setRefreshing(false);
        }

        // Set only after a request has actually been enqueued; the no-connection and
        // already-downloading returns leave it unchanged.
        isLatestDownload = true;

    }

    /**
     * Formats the date in the device's default time zone as date and 24-hour time joined by "T",
     * with no milliseconds or zone offset.
     */
    private String convertDateToEdm(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(date) + "T" + stf.format(date);
    }

    /**
     * Runs on the UI thread, either directly from downloadData or posted from the callbacks; it
     * leaves the empty-list message untouched and stops any swipe indicator.
     */
    private void showError(String errMsg) {

        mTvMsg.setText(errMsg);

        mRecyclerView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mLayoutMsg.setVisibility(View.VISIBLE);

        if (mRvSwipeLayout != null && mRvSwipeLayout.isRefreshing()) {
            mRvSwipeLayout.setRefreshing(false);
        }

    }
}
