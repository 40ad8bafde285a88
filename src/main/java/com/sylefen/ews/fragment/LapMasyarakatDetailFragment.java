/*
 * Shows one public report handed in through newInstance. The report travels as a Serializable
 * argument under the key "item", and onCreateView reads it back before filling the reporter, text,
 * formatted date and photo views. The photo is loaded through Picasso. The placeholder shows while
 * it loads, when loading fails, and when the report has no photo.
 */
package com.sylefen.ews.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylefen.ews.R;
import com.sylefen.ews.app.App;
import com.sylefen.ews.model.LaporanMasyarakat;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One public report: reporter, date, text and photo.
 */
public class LapMasyarakatDetailFragment extends Fragment {
    /**
     * Set only in onCreateView from the arguments, so it is null until the view is first created.
     */
    private LaporanMasyarakat mLaporan;

    /**
     * The report is kept in the arguments, as FotoKegiatanSliderFragment does, so a fragment the
     * system recreates still has it.
     */
    public static LapMasyarakatDetailFragment newInstance(LaporanMasyarakat laporan) {
        LapMasyarakatDetailFragment fragment = new LapMasyarakatDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", laporan);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needs the fragment to have been built by newInstance, the only shown code that puts the
        // "item" argument.
        mLaporan = (LaporanMasyarakat) getArguments().getSerializable("item");
        View rootView = inflater.inflate(R.layout.fragment_lap_masyarakat_detail, container, false);

        ((TextView) rootView.findViewById(R.id.tvNamaPelapor)).setText("Pelapor: " + mLaporan.getNamaPelapor());
        ((TextView) rootView.findViewById(R.id.tvLaporan)).setText(mLaporan.getLaporan());

        // CREATED_DATE comes as "/Date(millis)/".
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
        ((TextView) rootView.findViewById(R.id.tvTanggal)).setText(sdf.format(App.parseJSONDate(mLaporan.getTglLapor())));

        // A JSON null read with getString arrives as the text "null", so it counts as no photo.
        ImageView imgvPhoto = (ImageView) rootView.findViewById(R.id.imgvPhoto);
        String photo = mLaporan.getPhoto();
        // The placeholder is set directly here, so no request is made for a missing photo.
        if (TextUtils.isEmpty(photo) || photo.equalsIgnoreCase("null")) {
            imgvPhoto.setImageResource(R.drawable.default_placeholder);
        } else {
            // The stored file name is appended to the base photo URL. The placeholder covers the
            // view while loading and stays if the download fails.
            Picasso.with(getContext())
                    .load(App.URL_PHOTO_LAP_MASY + photo)
                    .placeholder(R.drawable.default_placeholder)
                    .error(R.drawable.default_placeholder)
                    .into(imgvPhoto);
        }

        return rootView;
    }
}
