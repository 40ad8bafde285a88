/*
 * Shows a tabbed pager with one PintuAirContentFragment page per location group, and runs a
 * one-time tap-target walkthrough of the pull-to-refresh gesture. onCreate fills an ordered map of
 * group keys to tab labels. onCreateView turns each entry into a page whose arguments carry the
 * key, then links the pager to the tab strip. onCreateOptionsMenu inflates the menu, passes it to
 * the hosting MainActivity, and starts the walkthrough while a shared-preferences flag is still 0.
 * Finishing or cancelling the walkthrough sets that flag to 1.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylefen.ews.MainActivity;
import com.sylefen.ews.R;
import com.sylefen.ews.adapter.TabsPagerAdapter;
import com.sylefen.ews.app.Constant;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PintuAirFragment extends Fragment {

    private Context mContext;
    private MainActivity mParentActivity;
    private String mPackageName;
    private SharedPreferences mSharedPref;
    /**
     * Insertion order decides the tab order. Each key is the group name passed to a page, and each
     * value is the label shown on its tab.
     */
    private LinkedHashMap<String, String> mTabs;
    TabsPagerAdapter mPagerAdapter;
    ViewPager mViewPager;
    View mView;

    //region LIFECYCLE
    public PintuAirFragment() {
        // The map is created here so it already exists when onCreate fills it. Repeated puts
        // replace the existing entries, so they never add duplicate tabs.
        mTabs = new LinkedHashMap<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        // This cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        mParentActivity = (MainActivity) mContext;
        mPackageName = mContext.getPackageName();
        mSharedPref = mContext.getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
        mTabs.put("Semua", "Semua");
        mTabs.put("Ciliwung", "Ciliwung");
        mTabs.put("Krukut", "Krukut");
        mTabs.put("Sunter", "Sunter");
        // The key and the label can differ: the page receives "Cipinang Hulu" while its tab shows
        // "Cipinang".
        mTabs.put("Cipinang Hulu", "Cipinang");
        mTabs.put("Angke", "Angke");
        mTabs.put("Pesanggrahan", "Pesanggrahan");
        mTabs.put("Banjir Kanal Barat", "Kanal Banjir Brt");
        mTabs.put("Banjir Kanal Timur", "Kanal Banjir Tmr");
        mTabs.put("Laut", "TMA Laut");
        mTabs.put("Kali Baru Timur", "Kali Baru Timur");
        mTabs.put("Kali Duri", "Kali Duri");
        // Without this call, onCreateOptionsMenu would never be invoked, so neither the menu nor
        // the walkthrough would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.main, menu);
        mParentActivity.setMenu(menu);
        mParentActivity.updateNotifBadgeValue();

        // The flag is read with a default of 0, so the walkthrough runs until a sequence callback
        // stores 1 under the same package-prefixed key.
        if (mSharedPref.getInt(mPackageName + "." +
                Constant.SHAREDPREF_SHOW_DEMO_PINTUAIR, 0) == 0) {
            showcasingApp();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pintu_air, container, false);

        mViewPager = view.findViewById(R.id.pager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);

        // The child fragment manager makes this fragment own the page fragments.
        mPagerAdapter = new TabsPagerAdapter(getChildFragmentManager());

        for (Map.Entry<String, String> entry : mTabs.entrySet()) {
            String groupName = entry.getKey(); // Use the key
            String prettyName = entry.getValue(); // Use the value as the display name

            Bundle args = new Bundle();
            args.putString(Constant.LOCATION_TAG, groupName); // Pass the key to the arguments
            PintuAirContentFragment fragment = new PintuAirContentFragment();
            fragment.setArguments(args);
            mPagerAdapter.addFragment(fragment, prettyName); // Use the prettyName for the display
        }

        mViewPager.setAdapter(mPagerAdapter);

        // The tab titles come from the adapter, so they show the display labels rather than the
        // group keys.
        tabLayout.setupWithViewPager(mViewPager);

        // showcasingApp uses this view to find its target. If the menu is created before the view
        // exists, the walkthrough is skipped and the flag stays 0, so it is tried again on the
        // next menu creation.
        mView = view;
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    //endregion

    private void showcasingApp() {
        if (mView == null)
            return;

        final View rootView = mView.getRootView();

        List<TapTarget> showcases = new ArrayList<>();

        // The current page's list may not be inflated yet. In that case the pager itself becomes
        // the target, with the same text.
        if (rootView.findViewById(R.id.recyclerView) != null)
        {
            showcases.add(TapTarget.forView(rootView.findViewById(R.id.recyclerView),
                    "Refresh status Pintu Air", "Geser daftar ke bawah untuk memperbarui data")
                    .icon(getResources().getDrawable(R.drawable.gesture_swipe_down))
                    .cancelable(true)
                    .dimColor(android.R.color.darker_gray));
        } else
        {
            showcases.add(TapTarget.forView(rootView.findViewById(R.id.pager),
                    "Refresh status Pintu Air", "Geser daftar ke bawah untuk memperbarui data")
                    .icon(getResources().getDrawable(R.drawable.gesture_swipe_down))
                    .cancelable(true)
                    .dimColor(android.R.color.darker_gray));
        }

        // TapTargetSequence needs an Activity, so the context obtained in onCreate is cast to one.
        TapTargetSequence seqShowcase = new TapTargetSequence((Activity) mContext)
                .targets(showcases);
        seqShowcase.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                // Finishing and cancelling both store 1, so either outcome stops the walkthrough
                // from showing again. Individual steps store nothing.
                mSharedPref.edit().putInt(mPackageName + "." +
                        Constant.SHAREDPREF_SHOW_DEMO_PINTUAIR, 1).apply();
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                mSharedPref.edit().putInt(mPackageName + "." +
                        Constant.SHAREDPREF_SHOW_DEMO_PINTUAIR, 1).apply();
            }
        }).start();
    }

}
