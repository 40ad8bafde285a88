/*
 * Shows one camera as two tabs under its location name. onCreate copies the camera's id, name,
 * coordinates and image address out of the arguments. onCreateView then gives the address alone to
 * a CctvFragment and the name with both coordinates to a CctvMapFragment. A ViewPager tied to a
 * TabLayout pages between the two.
 */
package com.sylefen.ews.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylefen.ews.R;
import com.sylefen.ews.adapter.TabsPagerAdapter;
import com.sylefen.ews.app.Constant;

public class CctvDetailFragment extends Fragment {

    Context mContext;
    int mIdCctv;
    String mNamaLokasi = "";
    String mCctvUrl;
    String mLat;
    String mLong;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();

        // Arguments must be set before this fragment is created, because a null bundle throws on
        // the next line.
        Bundle bundle = getArguments();
        // An absent id falls back to 0, while absent strings come back null and are passed on as
        // null.
        mIdCctv = bundle.getInt(Constant.ID_CCTV, 0);
        mNamaLokasi = bundle.getString(Constant.NAMA_CCTV);
        mLat = bundle.getString(Constant.LAT_CCTV);
        mLong = bundle.getString(Constant.LONG_CCTV);
        mCctvUrl = bundle.getString(Constant.URL_CCTV);

        setHasOptionsMenu(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cctv_detail, container, false);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        TextView tvNamaLokasi = (TextView) rootView.findViewById(R.id.tvNamaLokasi);
        tvNamaLokasi.setText(mNamaLokasi);

        // Prepare view pager
        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());

        // Fragment CCTV
        Bundle bundle = new Bundle();
        bundle.putString(Constant.URL_CCTV, mCctvUrl);
        Fragment cctvFragment = new CctvFragment();
        cctvFragment.setArguments(bundle);

        // Fragment map
        Bundle bundleMap = new Bundle();
        bundleMap.putString(Constant.NAMA_CCTV, mNamaLokasi);
        bundleMap.putString(Constant.LAT_CCTV, mLat);
        bundleMap.putString(Constant.LONG_CCTV, mLong);
        Fragment cctvMapFragment = new CctvMapFragment();
        cctvMapFragment.setArguments(bundleMap);

        // Add fragments
        adapter.addFragment(cctvFragment, "CCTV");
        adapter.addFragment(cctvMapFragment, "PETA");
        // Fixed mode spreads both tabs across the full width instead of letting them scroll.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        viewPager.setAdapter(adapter);
        // This runs after setAdapter so the tab layout finds the pages and builds one tab for each
        // page.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

}
