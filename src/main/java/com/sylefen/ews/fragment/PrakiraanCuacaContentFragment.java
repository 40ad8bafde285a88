package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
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
import com.sylefen.ews.adapter.ListPrakiraanCuacaAdapter;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.model.PrakiraanCuaca;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One forecast tab. mWaktu from the arguments chooses today's or tomorrow's XML. Nothing is
 * cached, so data is downloaded each time the fragment's activity is created.
 */
public class PrakiraanCuacaContentFragment extends Fragment {
    public Context mContext;
    public Activity mContextActivity;
    public String mWaktu;
    private SwipeRefreshLayout mRvSwipeLayout;
    RecyclerView mRecyclerView;
    private TextView mTvEmpty;
    private TextView mTvMsg;
    private ProgressBar mProgressBar;
    private LinearLayout mLayoutMsg;

    private List<PrakiraanCuaca> mDataItems = new ArrayList<>();

    int mRequestStatus;
    static final int REQUEST_HASNT_STARTED = 0;
    static final int REQUEST_HAS_STARTED = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mContextActivity = (Activity)mContext;
        // The arguments must be set by whoever creates this fragment, as PrakiraanCuacaFragment
        // does. A missing value leaves mWaktu null, which downloadData cannot handle.
        mWaktu = getArguments().getString(Constant.WAKTU_PRAKIRAAN_CUACA, null);

        mRequestStatus = REQUEST_HASNT_STARTED;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prakiraan_cuaca_content, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRvSwipeLayout= (SwipeRefreshLayout) view.findViewById(R.id.rvSwipeLayout);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTvEmpty= (TextView) view.findViewById(R.id.tvEmptyList);
        mLayoutMsg = (LinearLayout)view.findViewById(R.id.messageLayout);
        mTvMsg = (TextView)view.findViewById(R.id.tvMessage);
        Button btnRetry = (Button)view.findViewById(R.id.btnRetry);

        //assign mWaktu ke setTag agar kita bisa mengidentifikasi setiap recycler view berasal
        //dari 'hari ini' atau 'besok'
        mRecyclerView.setTag(mWaktu);

        //Jika user melakukan swipe pada RecyclerView, maka tampilkan
        //Progress dan load/initialize data
        mRvSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mRequestStatus == REQUEST_HASNT_STARTED) {
                    downloadData();
                }
            }
        });

        //Jika user mengklik tombol tryAgain, maka tampilkan ProgressBar
        //dan load data dari web service
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadData();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The download runs here, after onCreateView has bound every view that downloadData and
        // showError touch.
        downloadData();
    }

    private void downloadData() {
        //Cek koneksi internet
        if(!App.isNetworkConnected(mContext)) {
            showError(getString(R.string.error_no_connection));
            mRequestStatus = REQUEST_HASNT_STARTED;
            return;
        }
        mRequestStatus = REQUEST_HAS_STARTED;

        //Sembunyikan layoutMsg
        mLayoutMsg.setVisibility(View.GONE);
        //Tampilkan pregressBar
        mProgressBar.setVisibility(View.VISIBLE);

        //Konfigurasi URL berdasarkan mWaktu
        String url = mWaktu.equalsIgnoreCase("Hari Ini") ? App.XML_CUACA_HARIINI : App.XML_CUACA_BESOK;

        //Jika Koneksi internet berhasil, maka download file
        //Make network call on a background thread
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url) //location of the file
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mRequestStatus = REQUEST_HASNT_STARTED;
                mContextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isAdded()) return;
                        showError(getString(R.string.error_when_connecting));
                    }
                });
            }

            //Variable response mengikat isi file
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mRequestStatus = REQUEST_HASNT_STARTED;
                // Only code 200 is read as forecast data. Any other code shows response.message().
                if (response.isSuccessful() && response.code() == 200) {
                    // The body is read on the background thread before posting, because string()
                    // blocks and can be called only once.
                    final String responseStr = response.body().string();
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isAdded()) return;
                            //Parse the returned string
                            mDataItems = parseXML(responseStr);
                            if(mDataItems == null) return;

                            //Create adapter and specify this adapter to RecyclerView
                            ListPrakiraanCuacaAdapter adapter = new ListPrakiraanCuacaAdapter(mContext, mDataItems);
                            mRecyclerView.setAdapter(adapter);
                            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

                            //Jika mDataItems tidak ada (kosong), maka tampilkan mTvEmpty, selain itu
                            //tampilkan RecyclerView
                            if(mDataItems.isEmpty()) {
                                mTvEmpty.setVisibility(View.VISIBLE);
                                mRecyclerView.setVisibility(View.GONE);
                                mLayoutMsg.setVisibility(View.GONE);
                            }
                            else {
                                mTvEmpty.setVisibility(View.GONE);
                                mLayoutMsg.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                            }

                            //Jika mRvSwipeLayout sedang diload, maka setRefreshing ke false
                            if(mRvSwipeLayout.isRefreshing()) {
                                mRvSwipeLayout.setRefreshing(false);
                            }

                            //Sembunyikan ProgressBar
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
                else { //Cek error di web server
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
     * Reads the Row elements under the first Isi element, in document order. Each Row gives one
     * PrakiraanCuaca from its Daerah, Pagi, Siang and Malam text. A parse failure shows its error
     * and returns null.
     */
    private List<PrakiraanCuaca> parseXML(String xml) {
        List<PrakiraanCuaca> newDataItems = new ArrayList<>();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        //Refuse DOCTYPE declarations so no external entities get resolved
        try {
            // Refuses DOCTYPE declarations. If the parser does not support that feature, it falls
            // back to not expanding entity references.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e) {
            dbf.setExpandEntityReferences(false);
        }
        try {
            // The string is passed to the parser as UTF-8 bytes.
            InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            Document document = dbf.newDocumentBuilder().parse(is);

            Element rootElement = document.getDocumentElement();
            // getElementsByTagName matches descendants at any depth, not only direct children.
            NodeList nlIsi = rootElement.getElementsByTagName("Isi");
            if(nlIsi != null) {
                //Specify the element for specific data
                Element elementIsi = (Element)nlIsi.item(0);

                //Create a nodelist for the rows
                NodeList nlRows = elementIsi.getElementsByTagName("Row");
                if(nlRows != null) {
                    for(int i = 0; i < nlRows.getLength(); i++) {
                        Element elementRow = (Element)nlRows.item(i);

                        //Get the value/text by inserting the name of the nodes in getElementsByTagName
                        String daerah = elementRow.getElementsByTagName("Daerah").item(0).getTextContent();
                        String pagi = elementRow.getElementsByTagName("Pagi").item(0).getTextContent();
                        String siang = elementRow.getElementsByTagName("Siang").item(0).getTextContent();
                        String malam = elementRow.getElementsByTagName("Malam").item(0).getTextContent();

                        //add data to PrakiraanCuaca object
                        PrakiraanCuaca item = new PrakiraanCuaca();
                        item.setWilayah(daerah);
                        item.setPagi(pagi);
                        item.setSiang(siang);
                        item.setMalam(malam);

                        //add the object to the list
                        newDataItems.add(item);
                    }
                }
            }
        }
        catch (ParserConfigurationException | SAXException | IOException | NullPointerException e) {
            // An unsupported encoding also lands here, because it is an IOException. A missing
            // Isi element or child of a Row is a NullPointerException.
            showError(e.getMessage());
            return null;
        }

        return newDataItems;
    }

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
