/*
 * Loads a list of FotoKegiatan items (id, date, title, image URL) from a JSON web service and
 * pages through them in a ViewPager. onActivityCreated and the retry button both call
 * downloadData. It checks the network, shows the progress bar and queues an OkHttp request. The
 * callback parses the reply into mFotoKegiatanList on a background thread, then posts the view
 * updates back to the main thread. On success a FotoKegiatanPagerAdapter is built on the child
 * fragment manager, and the prev/next buttons and the page listener move through the pages and
 * keep the position label current. Every failure path ends in showError, which swaps the content
 * for the message layout.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylefen.ews.R;
import com.sylefen.ews.adapter.FotoKegiatanPagerAdapter;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.GlobalHttpClient;
import com.sylefen.ews.model.FotoKegiatan;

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

public class FotoKegiatanFragment extends Fragment {

    private ViewPager mViewPager;
    Context mContext;
    private TextView mTvItemPosition;
    private TextView mTvMsg;
    private LinearLayout mLayoutMsg;
    private View mMainContent;
    /**
     * The host as an Activity, used only to post network callback results back to the main thread
     * with runOnUiThread.
     */
    private Activity mContextActivity;
    private ProgressBar mProgressBar;
    /**
     * Captured in onCreateView and passed to each new pager adapter, so the page fragments are
     * managed under this fragment.
     */
    private FragmentManager mChildFragmentManager;

    /**
     * Filled on the OkHttp callback thread, then handed to a new adapter on the main thread. It is
     * cleared before each refill, so a retry does not append duplicates.
     */
    List<FotoKegiatan> mFotoKegiatanList;
    private RelativeLayout btnPrev, btnNext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is cast to Activity, so this fragment must be hosted by an Activity.
        mContext = getContext();
        mContextActivity = (Activity) mContext;
        mFotoKegiatanList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_foto_kegiatan, container, false);
        mMainContent = view.findViewById(R.id.linMainContent);
        mViewPager = (ViewPager) view.findViewById(R.id.imgPager);
        mTvItemPosition = (TextView) view.findViewById(R.id.tvPosition);
        mLayoutMsg = (LinearLayout) view.findViewById(R.id.messageLayout);
        mTvMsg = (TextView) view.findViewById(R.id.tvMessage);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        mChildFragmentManager = getChildFragmentManager();

        // Retry reruns the whole download, including the connectivity check.
        Button btnRetry = (Button) view.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadData();
            }
        });

        btnPrev = (RelativeLayout) view.findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prevFragment();
            }
        });

        btnNext = (RelativeLayout) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextFragment();
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (mViewPager.getAdapter() != null) {
                    int itemCount = mViewPager.getAdapter().getCount();
                    // The label is one-based: selecting position 2 of 5 pages shows "3 dari 5".
                    mTvItemPosition.setText((position + 1) + " dari " + itemCount);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    /**
     * Advances one page and wraps to the first after the last. With 5 pages and the current item
     * at 4, newPosition is 5, which equals the count, so the pager goes to 0.
     */
    private void nextFragment() {
        int currentItem = mViewPager.getCurrentItem();

        int itemCount = 0;
        if (mViewPager.getAdapter() != null) {
            itemCount = mViewPager.getAdapter().getCount();
        }

        int newPosition = currentItem + 1;
        if (newPosition == itemCount) {
            mViewPager.setCurrentItem(0, true);
        } else {
            mViewPager.setCurrentItem(newPosition, true);
        }

    }

    /**
     * Steps back one page and wraps from the first page to the last. With 5 pages and the current
     * item at 0, the pager goes to 4.
     */
    private void prevFragment() {
        int currentItem = mViewPager.getCurrentItem();

        int itemCount = 0;
        if (mViewPager.getAdapter() != null) {
            itemCount = mViewPager.getAdapter().getCount();
        }

        if (currentItem == 0) {
            mViewPager.setCurrentItem(itemCount - 1, true);
        } else {
            mViewPager.setCurrentItem((currentItem - 1), true);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here rather than in onCreate because downloadData touches views that only
        // exist after onCreateView.
        downloadData();
    }

    private void downloadData() {
        // Without a connection no request is made and the error layout is shown at once.
        if (!App.isNetworkConnected(mContext)) {
            showError(getString(R.string.error_no_connection));
            return;
        }

        mLayoutMsg.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        // The query asks for JSON, newest DT_IMAGES first, and only rows whose FLAG_ALWAYS_SHOW
        // and RECORD_STATUS are both '1'.
        String strUrl = App.SERVICE_URL_3 + "/M_IMAGES_SLIDER_KEGIATAN?$format=json&$orderby=DT_IMAGES desc&$filter=FLAG_ALWAYS_SHOW eq '1' and RECORD_STATUS eq '1'";

        GlobalHttpClient httpClient = new GlobalHttpClient();

        Request request = new Request.Builder()
                .url(strUrl)
                .build();

        // The call runs asynchronously, and its callbacks arrive on an OkHttp thread, not the main
        // thread.
        Call call = httpClient.getHttpClient().build().newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                mContextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may be detached by the time the callback runs. getString
                        // and the views need it attached, so in that case the update is dropped.
                        if (!isAdded()) return;
                        showError(getString(R.string.error_when_connecting));
                    }
                });
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull final Response response) throws IOException {
                if (response.isSuccessful() && response.code() == 200 && response.body() != null) {
                    // string() reads the whole body and closes it, so this branch needs no
                    // explicit close.
                    String responseString = response.body().string();
                    try {
                        JSONObject jsonData = new JSONObject(responseString);
                        // The array sits under "d". It is read as text and parsed again as a
                        // JSONArray.
                        String arrData = jsonData.getString("d");
                        JSONArray jsonArray = new JSONArray(arrData);
                        mFotoKegiatanList.clear();

                        if (jsonArray.length() > 0) {
                            for (int x = 0; x < jsonArray.length(); x++) {
                                JSONObject jObj = jsonArray.getJSONObject(x);

                                // All four keys are required. A missing key or a non-numeric id
                                // throws JSONException and lands in the catch below.
                                int id = jObj.getInt("PK_M_IMAGES_ID");
                                String date = jObj.getString("DT_IMAGES");
                                String title = jObj.getString("IMAGES_TITLE");
                                String imageUrl = jObj.getString("IMAGES_URL");

                                FotoKegiatan fotoKegiatan = new FotoKegiatan();
                                fotoKegiatan.setId(id);
                                fotoKegiatan.setDate(date);
                                fotoKegiatan.setTitle(title);
                                fotoKegiatan.setImageUrl(imageUrl);

                                mFotoKegiatanList.add(fotoKegiatan);
                            }

                            mContextActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    // A new adapter is set on every successful load, so the pager
                                    // always reflects the latest list.
                                    FotoKegiatanPagerAdapter adapter = new FotoKegiatanPagerAdapter(mChildFragmentManager, mFotoKegiatanList);
                                    mViewPager.setAdapter(adapter);

                                    mMainContent.setVisibility(View.VISIBLE);
                                    mProgressBar.setVisibility(View.GONE);
                                    mLayoutMsg.setVisibility(View.GONE);
                                    if (mFotoKegiatanList.size() > 0) {
                                        btnNext.setClickable(true);
                                        btnPrev.setClickable(true);
                                        // The label starts at the first item, for example "1 dari
                                        // 4" for four photos.
                                        mTvItemPosition.setText("1 dari " + mFotoKegiatanList.size());
                                    }
                                }
                            });

                        } else {
                            // An empty array shows the message layout without changing its text.
                            mContextActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    mProgressBar.setVisibility(View.GONE);
                                    mMainContent.setVisibility(View.GONE);
                                    mLayoutMsg.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    } catch (final JSONException e) {
                        mContextActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                // The parser's exception message is shown as it is.
                                showError(e.getMessage());
                            }
                        });
                    }
                } else {
                    // The unread body is closed to release the connection. The HTTP reason phrase
                    // from response.message() becomes the error text.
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
    }

    /**
     * Puts the same text in both the message view and the position label, hides content and
     * progress, and shows the message layout. It touches views, so callers run it on the main
     * thread.
     */
    private void showError(String message) {
        mTvMsg.setText(message);
        mTvItemPosition.setText(message);
        mMainContent.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mLayoutMsg.setVisibility(View.VISIBLE);
    }
}
