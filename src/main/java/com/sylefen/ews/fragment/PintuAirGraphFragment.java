/*
 * Shows the water-level history of one gate as a line chart. The gate id, latest status and height
 * come from the fragment arguments, and onActivityCreated and the retry button both call
 * downloadData, which requests that gate's records ordered by ID ascending. The OkHttp callback
 * parses the records on a background thread into the shared fields mYValue, mXValue, the three
 * threshold levels and the start and end labels. It then posts to the UI thread, which fills the
 * legend and calls setupChart. Every failure path ends in showError, and after the first chart
 * with points a one-time swipe hint is shown, tracked by a SharedPreferences flag.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylefen.ews.R;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.app.GlobalHttpClient;
import com.sylefen.ews.helper.ChartDataValueFormatter;
import com.sylefen.ews.helper.ChartMarkerView;
import com.sylefen.ews.helper.ChartXAxisValueFormatter;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PintuAirGraphFragment extends Fragment {

    /**
     * Taken from getContext in onCreate and cast, so the host must be an Activity; it is used to
     * post network results to the UI thread and to host the hint overlay.
     */
    Activity mContextActivity;
    Context mContext;
    String mPackageName;
    /**
     * Preferences file named after the package; here it only holds the hint flag, which the UI
     * runnable reads and showcasingApp writes.
     */
    SharedPreferences mSharedPref;

    private ProgressBar mProgressBar;
    private LinearLayout mLayoutMsg;
    private TextView mTvMsg;

    /**
     * Inserted unquoted into the OData $filter, so the server compares it as a number; it reads as
     * 0 if the argument is missing.
     */
    int mIdPintuAir;
    String mNamaPintuAir;
    /**
     * mStatus and mTinggi only feed the fixed status line built in onCreateView; downloads never
     * refresh them.
     */
    private String mStatus;
    private int mTinggi;

    TextView tvPintuAir;
    LinearLayout layoutLegend1;
    LinearLayout layoutLegend2;
    TextView tvNormal;
    TextView tvSiaga1;
    TextView tvSiaga2;
    TextView tvSiaga3;
    TextView tvStatus;
    TextView tvTime;

    /**
     * Replaced with new lists on each downloadData call and filled on the network thread. The two
     * lists always grow together, so the label at position k belongs to the entry whose x is k.
     */
    List<String> mXValue;
    ArrayList<Entry> mYValue;
    LineChart mChart;

    /**
     * Built from the first and the last record; the UI runnable joins them as start " s/d " end.
     */
    String mStartTime;
    String mEndTime;
    /**
     * Taken from the first record. The legend texts treat them as rising from mSiaga3 to mSiaga1,
     * e.g. 100, 150 and 200 give "< 100 cm (Normal)" up to "> 200 cm (Siaga 1)".
     */
    int mSiaga1;
    int mSiaga2;
    int mSiaga3;

    /**
     * Kept so showcasingApp can find the horizontal scroll container for the hint.
     */
    View mView;

    /**
     * getArguments must not return null here; an int argument that is missing reads as 0.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        mContextActivity = (Activity) mContext;
        mPackageName = mContext.getPackageName();
        mSharedPref = mContext.getSharedPreferences(mPackageName, Context.MODE_PRIVATE);

        Bundle extras = getArguments();
        mIdPintuAir = extras.getInt(Constant.ID_PINTU_AIR);
        mStatus = extras.getString(Constant.STATUS_PINTU_AIR);
        mTinggi = extras.getInt(Constant.TINGGI_PINTU_AIR);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_pintu_air_graph, container, false);

        tvPintuAir = (TextView) rootView.findViewById(R.id.tvPintuAir);
        layoutLegend1 = (LinearLayout) rootView.findViewById(R.id.layoutLegend1);
        layoutLegend2 = (LinearLayout) rootView.findViewById(R.id.layoutLegend2);
        tvNormal = (TextView) rootView.findViewById(R.id.tvNormal);
        tvSiaga1 = (TextView) rootView.findViewById(R.id.tvSiaga1);
        tvSiaga2 = (TextView) rootView.findViewById(R.id.tvSiaga2);
        tvSiaga3 = (TextView) rootView.findViewById(R.id.tvSiaga3);
        tvStatus = (TextView) rootView.findViewById(R.id.tvStatus);
        tvTime = (TextView) rootView.findViewById(R.id.tvTime);
        mLayoutMsg = (LinearLayout) rootView.findViewById(R.id.messageLayout);
        mTvMsg = (TextView) rootView.findViewById(R.id.tvMessage);
        Button btnRetry = (Button) rootView.findViewById(R.id.btnRetry);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mChart = (LineChart) rootView.findViewById(R.id.chart);

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry runs the whole download again, which discards the previous lists before
                // the new request.
                downloadData();
            }
        });

        Drawable img = ContextCompat.getDrawable(mContext, R.mipmap.ic_access_time_black_18dp);
        // setCompoundDrawables, unlike setCompoundDrawablesWithIntrinsicBounds, draws the drawable
        // with the bounds it already has, so they are set here to 40 by 40 pixels.
        img.setBounds(0, 0, 40, 40); //Left, top, right, bottom
        tvTime.setCompoundDrawablePadding(6);
        tvTime.setCompoundDrawables(img, null, null, null);

        // Built once from the arguments rather than from the downloaded records.
        tvStatus.setText("Status Terakhir: " + mTinggi + " cm (" + mStatus + ")");

        mView = rootView;

        return rootView;
    }

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started only once the host activity exists, because every callback result is posted
        // through mContextActivity.
        downloadData();
    }

    /**
     * Returns at once: it checks connectivity, swaps the message for the progress bar, resets the
     * lists and enqueues the request, and all results arrive later through the callback.
     */
    void downloadData() {
        // With no connection no request is made, and the lists from any earlier run are left as
        // they were.
        if (!App.isNetworkConnected(mContext)) {
            showError(getString(R.string.error_no_connection));
            return;
        }

        String url = App.SERVICE_URL_3 +
                "/T_GRAPH_TINGGI_AIR_LAST_STATUS" +
                "/?$filter=ID_PINTU_AIR eq " + mIdPintuAir +
                "&$orderby=ID asc" +
                "&$format=json";

        mLayoutMsg.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        // Fresh lists, so a retry never appends to the points of an earlier run.
        mYValue = new ArrayList<>();
        mXValue = new ArrayList<>();

        GlobalHttpClient globalHttpClient = new GlobalHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue runs the call on an OkHttp worker thread, so both callbacks hand every view
        // change to runOnUiThread.
        globalHttpClient.getHttpClient()
                .build()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // Only status 200 counts as success; any other code, including other 2xx
                        // codes, takes the else branch.
                        if (response.isSuccessful() && response.code() == 200) {
                            // string() reads the whole body and closes it, so this path needs no
                            // separate close.
                            String responseString = response.body().string();
                            try {
                                JSONObject responseJson = new JSONObject(responseString);
                                // The records sit in the "d" property. If it is missing or not an
                                // array, a JSONException is thrown and its message is shown to the
                                // user.
                                String data = responseJson.getString("d");

                                JSONArray jsonArray = new JSONArray(data);
                                if (jsonArray.length() > 0) {
                                    // Next x position on the chart; it moves only when a record
                                    // becomes a point, so the x values run 0, 1, 2 without gaps.
                                    int sumbuX = 0;

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                                        // Today and yesterday are recomputed for each record from
                                        // the current clock in the default time zone, and only
                                        // pick the label prefix.
                                        LocalDate dateYesterday = new DateTime().withTimeAtStartOfDay().minusDays(1).toLocalDate();
                                        LocalDate dateToday = new DateTime().withTimeAtStartOfDay().toLocalDate();

                                        String timestamp = jsonObject.getString("TANGGAL_WAKTU");
                                        // Removing the "/Date(" and ")/" wrappers leaves the
                                        // millisecond count that Long.parseLong reads below.
                                        timestamp = timestamp.replace("/Date(", "").replace(")/", "");

                                        // shift the server timestamp back by 7 hours
                                        DateTime dateTime = new DateTime(Long.parseLong(timestamp)).minusHours(7);
                                        LocalDate thisDate = dateTime.toLocalDate();

                                        DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm");
                                        String timeOnly = fmt.print(dateTime);

                                        // Stays 1 when this record adds no point; set to 0 when it
                                        // adds one, which advances sumbuX at the end of the loop.
                                        int skipData = 1;

                                        // Even indices add a point unless they are the last
                                        // record, and the last record adds one below. With 5
                                        // records, indices 0, 2 and 4 become x 0, 1 and 2; with 4
                                        // records, indices 0, 2 and 3 do.
                                        if (i == 0 || i % 2 == 0) {
                                            // skip data kecuali pada record index pertama dan setiap record index kelipatan 2 di list array
                                            if (i + 1 != jsonArray.length()) {
                                                // jika datanya bukan data paling akhir
                                                mYValue.add(new Entry(sumbuX, jsonObject.getInt("TINGGI_AIR")));
                                                // Added right after its entry, so the label and
                                                // point positions stay paired.
                                                mXValue.add(timeOnly);

                                                skipData = 0;
                                            }
                                        }

                                        // The thresholds come from the first record only. A
                                        // single record is also the last one, so it takes the
                                        // last-record branch below as well.
                                        if (i == 0) {
                                            mSiaga1 = jsonObject.getInt("SIAGA_1");
                                            mSiaga2 = jsonObject.getInt("SIAGA_2");
                                            mSiaga3 = jsonObject.getInt("SIAGA_3");

                                            // For a record dated yesterday the label reads
                                            // "Kemarin, " plus the time, e.g. "Kemarin, 08:30".
                                            // Any date other than today or yesterday is printed as
                                            // dd/MM/yyyy before the time, and today gets the "Hari
                                            // Ini, " prefix.
                                            if (thisDate.isEqual(dateYesterday)) {
                                                mStartTime = "Kemarin, " + timeOnly;
                                            } else if (!thisDate.isEqual(dateToday)) {
                                                fmt = DateTimeFormat.forPattern("dd/MM/yyyy");
                                                mStartTime = fmt.print(dateTime) + " " + timeOnly;
                                            } else {
                                                mStartTime = "Hari Ini, " + timeOnly;
                                            }
                                        }
                                        // The last record always adds exactly one point, because
                                        // the even-index branch excludes it. With a single record
                                        // this gives one point at x 0, and the start and end
                                        // labels come from the same record.
                                        if (i + 1 == jsonArray.length()) {
                                            // data paling akhir
                                            skipData = 0;

                                            mYValue.add(new Entry(sumbuX, jsonObject.getInt("TINGGI_AIR")));
                                            mXValue.add(timeOnly);

                                            if (thisDate.isEqual(dateYesterday)) {
                                                mEndTime = "Kemarin, " + timeOnly;
                                            } else if (!thisDate.isEqual(dateToday)) {
                                                fmt = DateTimeFormat.forPattern("dd/MM/yyyy");
                                                mEndTime = fmt.print(dateTime) + " " + timeOnly;
                                            } else {
                                                mEndTime = "Hari Ini, " + timeOnly;
                                            }
                                        }

                                        if (skipData == 0) {
                                            sumbuX++;
                                        }
                                    }

                                    // Views may only be changed on the UI thread; the fields
                                    // filled above are read here, after the loop has finished.
                                    mContextActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The fragment may have been detached while the
                                            // request ran. getString would then throw, and the
                                            // views would belong to a fragment no longer shown, so
                                            // the result is dropped.
                                            if (!isAdded()) return;
                                            String totalTime = mStartTime + " s/d " + mEndTime;
                                            tvTime.setVisibility(View.VISIBLE);
                                            layoutLegend1.setVisibility(View.VISIBLE);
                                            layoutLegend2.setVisibility(View.VISIBLE);
                                            tvTime.setText(totalTime);
                                            tvNormal.setText("< " + mSiaga3 + " cm (Normal)");
                                            tvSiaga3.setText(mSiaga3 + " - " + mSiaga2 + " cm (Siaga 3)");
                                            tvSiaga2.setText(mSiaga2 + " - " + mSiaga1 + " cm (Siaga 2)");
                                            tvSiaga1.setText("> " + mSiaga1 + " cm (Siaga 1)");
                                            // Called after the legend is set, with the lists and
                                            // thresholds already filled by the loop.
                                            setupChart();

                                            mProgressBar.setVisibility(View.GONE);

                                            // showcasing App
                                            boolean shouldShowDemo = mSharedPref.getInt(mPackageName + "." + Constant.SHAREDPREF_SHOW_DEMO_GRAPH, 0) == 0;
                                            // The hint needs at least one point on the chart, so
                                            // it is not shown for an empty chart.
                                            if (shouldShowDemo && mYValue != null &&
                                                    !mYValue.isEmpty() && mYValue.size() > 0) {
                                                // show demo cuma sekali
                                                showcasingApp();
                                            }
                                        }
                                    });
                                } else {
                                    // An empty record array shows a fixed message instead of an
                                    // empty chart.
                                    mContextActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isAdded()) return;
                                            showError("Update data grafik tidak ditemukan");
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
                            // On this path the body is never read, so it is closed here to release
                            // the connection; the status message is read afterwards from the
                            // response.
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

                    @Override
                    public void onFailure(Call call, IOException e) {
                        mContextActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                showError(getString(R.string.error_when_connecting));
                            }
                        });
                    }
                });
    }

    /**
     * Must run on the UI thread after mYValue, mXValue and the thresholds are filled; it builds
     * one data set and sets up the axes, limit lines and marker.
     */
    void setupChart() {
        LineDataSet set = new LineDataSet(mYValue, "Tinggi Muka Air (dalam cm)");
        set.setValueFormatter(new ChartDataValueFormatter());
        set.setColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        set.setCircleColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        set.setCircleRadius(5f);
        set.setDrawCircleHole(true);
        set.setLineWidth(2f);
        set.setValueTextSize(10f);
        set.setDrawFilled(true);
        set.setDrawHighlightIndicators(true);
        set.setHighLightColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        set.setHighlightEnabled(true);

        LineData data = new LineData(set);
        mChart.setData(data);

        Description description = mChart.getDescription();
        description.setEnabled(false);

        mChart.setDrawGridBackground(true);
        mChart.getAxisRight().setEnabled(false);
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setPinchZoom(true);

        // X axis
        XAxis xAxis = mChart.getXAxis();
        // A step of 1 keeps x labels on whole positions, which match the indexes of mXValue.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new ChartXAxisValueFormatter(mXValue));
        // Asks for one label per point, e.g. 3 points give 3 labels.
        xAxis.setLabelCount(mYValue.size());
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        xAxis.enableGridDashedLine(10f, 10f, 10f);
        xAxis.setAxisLineColor(Color.GRAY);
        xAxis.setAxisLineWidth(1f);

        // limit lines for the alert levels
        LimitLine siaga1 = new LimitLine(mSiaga1, "Siaga 1");
        siaga1.setLineColor(ContextCompat.getColor(mContext, R.color.siaga1BgList));
        siaga1.setLineWidth(8f);
        siaga1.enableDashedLine(10f, 10f, 0f);
        siaga1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        siaga1.setTextSize(10f);

        LimitLine siaga2 = new LimitLine(mSiaga2, "Siaga 2");
        siaga2.setLineColor(ContextCompat.getColor(mContext, R.color.siaga2BgList));
        siaga2.setLineWidth(8f);
        siaga2.enableDashedLine(10f, 10f, 0f);
        siaga2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        siaga2.setTextSize(10f);

        LimitLine siaga3 = new LimitLine(mSiaga3, "Siaga 3");
        siaga3.setLineColor(ContextCompat.getColor(mContext, R.color.siaga3BgList));
        siaga3.setLineWidth(8f);
        siaga3.enableDashedLine(10f, 10f, 0f);
        siaga3.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        siaga3.setTextSize(10f);

        // A threshold gets a limit line only if it lies above the left axis minimum read after
        // setData; e.g. with a minimum of 120 and thresholds 100, 150 and 200, only Siaga 2 and
        // Siaga 1 are drawn.
        float axisLeftMinimum = mChart.getAxisLeft().getAxisMinimum();
        YAxis leftAxis = mChart.getAxisLeft();
        // Clears earlier limit lines, so repeated calls after a retry do not stack duplicates.
        leftAxis.removeAllLimitLines();

        if (mSiaga1 > axisLeftMinimum) {
            leftAxis.addLimitLine(siaga1);
        }
        if (mSiaga2 > axisLeftMinimum) {
            leftAxis.addLimitLine(siaga2);
        }
        if (mSiaga3 > axisLeftMinimum) {
            leftAxis.addLimitLine(siaga3);
        }

        // Y axis
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        // Draws the threshold lines under the data line, so the line and its values stay visible.
        leftAxis.setDrawLimitLinesBehindData(true);
        leftAxis.setAxisLineColor(Color.GRAY);
        leftAxis.setAxisLineWidth(1f);
        leftAxis.setGranularity(1);
        leftAxis.setGranularityEnabled(true);

        Legend legend = mChart.getLegend();
        legend.setForm(Legend.LegendForm.LINE);

        mChart.animateX(2500);

        // Given the same label list, so the marker for a touched point can use the label at that
        // point's position.
        ChartMarkerView mv = new ChartMarkerView(mContext, mXValue);
        mv.setChartView(mChart);
        mChart.setMarker(mv);
    }

    /**
     * Hides the progress bar, time and legends and shows the message with the retry button; the
     * chart view itself is left as it was.
     */
    private void showError(String message) {
        mTvMsg.setText(message);
        mProgressBar.setVisibility(View.GONE);
        mLayoutMsg.setVisibility(View.VISIBLE);
        tvTime.setVisibility(View.GONE);
        layoutLegend1.setVisibility(View.GONE);
        layoutLegend2.setVisibility(View.GONE);
    }

    /**
     * Points the hint at the horizontal scroll container. Each of the five listener callbacks
     * stores 1, so the hint is marked as shown however it ends.
     */
    private void showcasingApp() {
        String title = "Sentuh dan geser grafik";
        String desc = "Sentuh dan geser gambar grafik secara horizontal untuk melihat keseluruhan grafik";
        TapTarget target = TapTarget.forView(mView.findViewById(R.id.hScrollView), title, desc)
                .cancelable(true)
                .icon(ContextCompat.getDrawable(mContext, R.drawable.gesture_swipe_horizontal))
                .dimColor(R.color.colorPrimary);
        TapTargetView.showFor(mContextActivity, target, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);

                // apply writes the flag in the background; the UI runnable reads it the next time
                // a download succeeds.
                mSharedPref.edit()
                        .putInt(mPackageName + "." + Constant.SHAREDPREF_SHOW_DEMO_GRAPH, 1)
                        .apply();
            }

            @Override
            public void onOuterCircleClick(TapTargetView view) {
                super.onOuterCircleClick(view);

                mSharedPref.edit()
                        .putInt(mPackageName + "." + Constant.SHAREDPREF_SHOW_DEMO_GRAPH, 1)
                        .apply();
            }

            @Override
            public void onTargetCancel(TapTargetView view) {
                super.onTargetCancel(view);

                mSharedPref.edit()
                        .putInt(mPackageName + "." + Constant.SHAREDPREF_SHOW_DEMO_GRAPH, 1)
                        .apply();
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                super.onTargetDismissed(view, userInitiated);

                mSharedPref.edit()
                        .putInt(mPackageName + "." + Constant.SHAREDPREF_SHOW_DEMO_GRAPH, 1)
                        .apply();
            }

            @Override
            public void onTargetLongClick(TapTargetView view) {
                super.onTargetLongClick(view);

                mSharedPref.edit()
                        .putInt(mPackageName + "." + Constant.SHAREDPREF_SHOW_DEMO_GRAPH, 1)
                        .apply();
            }
        });
    }
}
