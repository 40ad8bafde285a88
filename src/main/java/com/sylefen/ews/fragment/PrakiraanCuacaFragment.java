/*
 * Hosts two weather-forecast tabs in a ViewPager. Each tab is a PrakiraanCuacaContentFragment
 * whose argument is the tab label, and that label also picks the download URL.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.List;

public class PrakiraanCuacaFragment extends Fragment {
    Context mContext;
    Activity mContextActivity;
    /**
     * Each string is both a tab title and the WAKTU_PRAKIRAAN_CUACA argument; the content fragment
     * uses the today URL only for "Hari Ini" and the tomorrow URL for anything else.
     */
    List<String> mTabContent = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mContextActivity = (Activity)mContext;
        mTabContent.add("Hari Ini");
        mTabContent.add("Besok");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prakiraan_cuaca, container, false);

        //initialize views
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        //Initialize TabsPagerAdapter and set to viewPager
        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());

        //Add fragment, data, and title to the TabsPagerAdapter
        for(String item : mTabContent) {
            //Create bundle and pass data to this fragment
            Bundle args = new Bundle();
            args.putString(Constant.WAKTU_PRAKIRAAN_CUACA, item);
            PrakiraanCuacaContentFragment fragment = new PrakiraanCuacaContentFragment();
            fragment.setArguments(args);

            //add the fragment and the tab title to the TabsPagerAdapter
            adapter.addFragment(fragment, item);
        }

        viewPager.setAdapter(adapter);
        // Creates one tab per adapter page, labelled with the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }
}
