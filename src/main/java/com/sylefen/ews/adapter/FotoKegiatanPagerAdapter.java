/*
 * Backs a photo slider by building one slider fragment per photo when the adapter is constructed.
 * getItem hands out those prebuilt fragments by position, and getCount is the size of that list,
 * so the pager shows exactly the photos passed in.
 */
package com.sylefen.ews.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sylefen.ews.fragment.FotoKegiatanSliderFragment;
import com.sylefen.ews.model.FotoKegiatan;

import java.util.ArrayList;
import java.util.List;

public class FotoKegiatanPagerAdapter extends FragmentStatePagerAdapter {
    List<FotoKegiatan> imageData = new ArrayList<>();
    List<FotoKegiatanSliderFragment> mFragments = new ArrayList<>();

    public FotoKegiatanPagerAdapter(FragmentManager fm, List<FotoKegiatan> aData) {
        super(fm);
        setData(aData);
    }

    /**
     * Appends to mFragments rather than replacing it, so the pager shows the fragments from every
     * call in order.
     */
    void setData(List<FotoKegiatan> aData) {
        imageData = aData;
        for (FotoKegiatan item : imageData) {
            FotoKegiatanSliderFragment fragment = (FotoKegiatanSliderFragment)FotoKegiatanSliderFragment.newInstance(item);
            mFragments.add(fragment);
        }
    }

    @Override
    public Fragment getItem(int i) {
        return mFragments.get(i);
    }

    /**
     * Builds the fragment list from imageData only when mFragments is null, then returns the
     * fragment at position i.
     */
    private Fragment getFragment(int i) {
        if (mFragments == null) {
            mFragments = new ArrayList<>();
            if (imageData != null) {
                for (FotoKegiatan item : imageData) {
                    FotoKegiatanSliderFragment fragment = (FotoKegiatanSliderFragment)FotoKegiatanSliderFragment.newInstance(item);
                    mFragments.add(fragment);
                }
            }
        }
        return mFragments.get(i);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
