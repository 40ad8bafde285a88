/*
 * Hosts the detail screen for one record. onCreate copies the record's fields from the arguments,
 * and onCreateView builds four child fragments. Each child gets only the fields it reads, in its
 * own bundle: the graph page gets id, height and status; the map page gets name, status, lokasi
 * and coordinates; the CCTV page gets the id only; and the affected-area list gets id, name,
 * coordinates, status and lokasi. The pages sit in a ViewPager with the tabs Grafik, Peta, CCTV
 * and Daerah Terdampak, in that order.
 */
package com.sylefen.ews.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylefen.ews.R;
import com.sylefen.ews.adapter.TabsPagerAdapter;
import com.sylefen.ews.app.Constant;

public class PintuAirDetailFragment extends Fragment {

    Context mContext;
    int mIdPintuAir;
    String mName;
    String mLokasi;
    int mTinggiPintuAir;
    String mStatusPintuAir;
    String mLat;
    String mLong;
    String mCctvUrl;

    public PintuAirDetailFragment(){
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();

        // The arguments must be present. getInt without a default gives 0 for a missing id or
        // height, and missing strings are null.
        Bundle args = getArguments();
        mIdPintuAir = args.getInt(Constant.ID_PINTU_AIR);
        mName = args.getString(Constant.NAMA_PINTU_AIR);
        mLokasi = args.getString(Constant.LOKASI_PINTU_AIR);
        mTinggiPintuAir = args.getInt(Constant.TINGGI_PINTU_AIR);
        mStatusPintuAir = args.getString(Constant.STATUS_PINTU_AIR);
        mLat = args.getString(Constant.LAT_PINTU_AIR);
        mLong = args.getString(Constant.LONG_PINTU_AIR);
        // The CCTV tab receives only the id and looks up its snapshot URL itself.
        mCctvUrl = args.getString(Constant.CCTV_URL_PINTU_AIR);

        // This fragment adds nothing to the options menu.
        setHasOptionsMenu(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pintu_air_detail, container, false);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        // The child fragment manager nests the tab pages in this fragment's lifecycle rather than
        // the activity's.
        TabsPagerAdapter tabsAdapter = new TabsPagerAdapter(getChildFragmentManager());

        Bundle bundleGraph = new Bundle();
        bundleGraph.putInt(Constant.ID_PINTU_AIR, mIdPintuAir);
        bundleGraph.putInt(Constant.TINGGI_PINTU_AIR, mTinggiPintuAir);
        bundleGraph.putString(Constant.STATUS_PINTU_AIR, mStatusPintuAir);
        Fragment fragGraph = new PintuAirGraphFragment();
        fragGraph.setArguments(bundleGraph);

        Bundle bundleMap = new Bundle();
        bundleMap.putString(Constant.NAMA_PINTU_AIR, mName);
        bundleMap.putString(Constant.STATUS_PINTU_AIR, mStatusPintuAir);
        bundleMap.putString(Constant.LOKASI_PINTU_AIR, mLokasi);
        bundleMap.putString(Constant.LAT_PINTU_AIR, mLat);
        bundleMap.putString(Constant.LONG_PINTU_AIR, mLong);
        Fragment fragMap = new PintuAirMapFragment();
        fragMap.setArguments(bundleMap);

        Bundle bundleCctv = new Bundle();
        bundleCctv.putInt(Constant.ID_PINTU_AIR, mIdPintuAir);
        Fragment fragCctv = new PintuAirCctvFragment();
        fragCctv.setArguments(bundleCctv);

        // The order of addFragment calls sets the tab order and the page index.
        tabsAdapter.addFragment(fragGraph, "Grafik");
        tabsAdapter.addFragment(fragMap, "Peta");
        tabsAdapter.addFragment(fragCctv, "CCTV");

        // Scrollable mode lets the four titles, including the long last one, overflow the screen
        // width instead of shrinking.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        Bundle bundleList = new Bundle();
        bundleList.putInt(Constant.ID_PINTU_AIR, mIdPintuAir);
        bundleList.putString(Constant.NAMA_PINTU_AIR, mName);
        bundleList.putString(Constant.LAT_PINTU_AIR, mLat);
        bundleList.putString(Constant.LONG_PINTU_AIR, mLong);
        bundleList.putString(Constant.STATUS_PINTU_AIR, mStatusPintuAir);
        bundleList.putString(Constant.LOKASI_PINTU_AIR, mLokasi);

        Fragment fragDaerahTerdampak = new DrhTerdampakListFragment();
        fragDaerahTerdampak.setArguments(bundleList);
        tabsAdapter.addFragment(fragDaerahTerdampak, "Daerah Terdampak");

        // The adapter is set before setupWithViewPager, so the tabs are built from its pages and
        // stay in step when the pages are swiped.
        viewPager.setAdapter(tabsAdapter);
        tabLayout.setupWithViewPager(viewPager);
        return rootView;
    }

}
