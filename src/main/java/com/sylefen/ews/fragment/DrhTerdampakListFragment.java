/*
 * Lists the regions linked to one gate and opens a map for the region the user taps. onCreate
 * reads the gate's id, name, location, status and coordinates from the arguments. onCreateView
 * wires up the list, spinner, message views and retry button, then downloads the rows, or shows
 * them again without a request when the list already holds rows. downloadData fills
 * mDaerahTerdampakList from the service reply and attaches a new ListDaerahTerdampakAdapter, or it
 * shows the empty text or an error with the retry button. A row tap reaches onItemClicked, which
 * passes the region id and the gate details to a DrhTerdampakMapFragment pushed onto the back
 * stack.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sylefen.ews.MainActivity;
import com.sylefen.ews.R;
import com.sylefen.ews.adapter.ListDaerahTerdampakAdapter;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.app.GlobalHttpClient;
import com.sylefen.ews.model.DaerahTerdampak;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own row-tap listener and hands itself to every adapter it creates.
 */
public class DrhTerdampakListFragment extends Fragment implements
        ListDaerahTerdampakAdapter.ListItemViewHolder.OnActionListener{

    Context mContext;
    Activity mContextActivity;
    /**
     * Holds this fragment so the anonymous callbacks, where this means the callback, can pass it
     * to the adapter.
     */
    ListDaerahTerdampakAdapter.ListItemViewHolder.OnActionListener itemViewActionListener;

    int mIdPintuAir;
    /**
     * Gate details from the arguments, kept only to pass on to the map fragment when a row is
     * tapped.
     */
    String mNamaPintuAir, mLokasiPintuAir;
    String mLatStrPintuAir, mLongStrPintuAir;
    String mStatusPintuAir;

    RecyclerView mRecyclerView;
    ProgressBar mProgressBar;
    TextView mTvEmptyMsg;
    LinearLayout mLayoutMsg;
    TextView mTvErrorMsg;
    Button mBtnRetry;

    /**
     * Kept across onDestroyView, so a view built again on the same instance shows the same rows.
     */
    List<DaerahTerdampak> mDaerahTerdampakList;

    GlobalHttpClient globalHttpClient;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mContextActivity = (Activity) mContext;

        itemViewActionListener = this;

        if(mDaerahTerdampakList == null) {
            mDaerahTerdampakList = new ArrayList<DaerahTerdampak>();
        }

        //get extra from previous fragment
        Bundle b = getArguments();
        if (b != null) {
            mIdPintuAir = b.getInt(Constant.ID_PINTU_AIR, 0);
            mNamaPintuAir = b.getString(Constant.NAMA_PINTU_AIR, null);
            mLatStrPintuAir = b.getString(Constant.LAT_PINTU_AIR, null);
            mLongStrPintuAir = b.getString(Constant.LONG_PINTU_AIR, null);
            mStatusPintuAir = b.getString(Constant.STATUS_PINTU_AIR, null);
            mLokasiPintuAir = b.getString(Constant.LOKASI_PINTU_AIR, null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Shares its layout with the map fragment; this class reads only the list, spinner and
        // message views from it.
        View view = inflater.inflate(R.layout.fragment_daerah_terdampak, container, false);

        //setup RecyclerView
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTvEmptyMsg = (TextView) view.findViewById(R.id.tvEmptyList);
        mLayoutMsg = (LinearLayout) view.findViewById(R.id.messageLayout);
        mTvErrorMsg = (TextView) view.findViewById(R.id.tvMessage);
        mBtnRetry = (Button) view.findViewById(R.id.btnRetry);
        // Retry runs the whole download again; once a non-empty answer arrives it replaces the
        // earlier rows.
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadData();
            }
        });

        // An empty list means nothing has been loaded yet; otherwise the rows already held are
        // shown again through a new adapter, with no request.
        if(mDaerahTerdampakList != null && mDaerahTerdampakList.size() < 1) {
            downloadData();
        }else{
            mRecyclerView.setAdapter(new ListDaerahTerdampakAdapter(mContext, mDaerahTerdampakList, itemViewActionListener));
            mRecyclerView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mLayoutMsg.setVisibility(View.GONE);
        }

        return view;
    }

    private void downloadData() {
        // Unlike the map fragment's query, this one has no $select, so each row also brings
        // NAMA_WILAYAH; for gate 7 the filter is FK_ID_PINTU_AIR eq 7.
        String url = App.SERVICE_URL_3 + "/T_DAERAH_TERDAMPAK/?$filter=FK_ID_PINTU_AIR" +
                " eq " + mIdPintuAir + "&$format=json";

        // Hides any earlier error and shows the spinner while the request runs.
        mLayoutMsg.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        //send data
        globalHttpClient = new GlobalHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .build();

        OkHttpClient.Builder httpClientBuilder = globalHttpClient.getHttpClient();
        // The callbacks run on an OkHttp worker thread, so every view change is posted to the UI
        // thread.
        httpClientBuilder.build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mContextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getString needs an attached fragment, so the error is dropped once the
                        // fragment is detached.
                        if(!isAdded()) return;
                        showError(getString(R.string.error_when_connecting));
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response)
                    throws IOException {
                // Any status other than 200, or a missing body: the response is closed, and its
                // status message is shown with the retry button.
                if (!response.isSuccessful() || response.code() != 200 || response.body() == null) {
                    response.close();
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(response.message());
                        }
                    });
                    return;
                }

                String data = response.body().string();

                try {
                    JSONObject jObject = new JSONObject(data);
                    // The rows sit under the "d" key; its value is read as text and then parsed
                    // again as an array.
                    String results = jObject.getString("d");

                    JSONArray jArray = new JSONArray(results);
                    if (jArray.length() > 0) {
                        // Rows left by an earlier, partly parsed answer are dropped first, so a
                        // retry does not add them twice.
                        mDaerahTerdampakList.clear();
                        // Extract data from json and store into ArrayList as class objects
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject resultObject = jArray.getJSONObject(i);

                            int idWilayah = resultObject.getInt("FK_ID_WILAYAH");
                            // A row missing either field throws JSONException, and the error
                            // layout replaces the list.
                            String namaWilayah = resultObject.getString("NAMA_WILAYAH");

                            DaerahTerdampak daerahTerdampak = new DaerahTerdampak();
                            daerahTerdampak.setIdWilayah(idWilayah);
                            daerahTerdampak.setNamaWilayah(namaWilayah);

                            mDaerahTerdampakList.add(daerahTerdampak);
                        }

                        // Each successful answer gets a new adapter over the filled list instead
                        // of notifying the old one.
                        mContextActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRecyclerView.setAdapter(new ListDaerahTerdampakAdapter(mContext,mDaerahTerdampakList, itemViewActionListener));
                                mRecyclerView.setVisibility(View.VISIBLE);
                                mProgressBar.setVisibility(View.GONE);
                                mLayoutMsg.setVisibility(View.GONE);
                            }
                        });

                    } else {
                        // An empty answer hides the list and spinner and shows the empty text.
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
                    // Shows the parser's message in the error layout so the user can retry.
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Replaces the list and spinner with the message layout, whose button calls downloadData
     * again.
     */
    private void showError(String error) {
        mTvErrorMsg.setText(error);
        mRecyclerView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mLayoutMsg.setVisibility(View.VISIBLE);
    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the map fragment's arguments from the tapped row's region id plus the gate details
     * read in onCreate, so the map can show the gate again; the row's region name and the gate
     * name go to addBackStackFragment.
     */
    @Override
    public void onItemClicked(ListDaerahTerdampakAdapter.ListItemViewHolder holder, DaerahTerdampak item) {
        //show the selected area on the map
        Bundle bundle = new Bundle();
        bundle.putInt(Constant.ID_DAERAH_TERDAMPAK, item.getIdWilayah());
        bundle.putString(Constant.NAMA_PINTU_AIR, mNamaPintuAir);
        bundle.putString(Constant.LOKASI_PINTU_AIR, mLokasiPintuAir);
        bundle.putString(Constant.STATUS_PINTU_AIR, mStatusPintuAir);
        bundle.putString(Constant.LAT_PINTU_AIR, mLatStrPintuAir);
        bundle.putString(Constant.LONG_PINTU_AIR, mLongStrPintuAir);

        Fragment fragment = new DrhTerdampakMapFragment();
        // The host must be MainActivity, because the next call casts the context to it.
        fragment.setArguments(bundle);
        ((MainActivity) mContext).addBackStackFragment(fragment,item.getNamaWilayah(),mNamaPintuAir);

    }
}
