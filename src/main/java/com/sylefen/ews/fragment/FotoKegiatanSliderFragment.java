/*
 * Renders one FotoKegiatan item as a pager page. newInstance stores the item as a serializable
 * argument, and onCreateView reads it back and looks up the views. onViewCreated then loads the
 * image from App.BASE_URL_FOTO_KEGIATAN plus the item's image path into a Fresco SimpleDraweeView,
 * and fills in the title and a formatted date.
 */
package com.sylefen.ews.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylefen.ews.R;
import com.sylefen.ews.app.App;
import com.sylefen.ews.model.FotoKegiatan;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FotoKegiatanSliderFragment extends Fragment {
    private SimpleDraweeView imgFoto;
    private FotoKegiatan mFotoKegiatan;
    private TextView tvTitle, tvErrorMessage, tvDate;
    private ProgressBar progressBarImg;

    /**
     * The item is kept in the arguments, so a fragment the system recreates still has it when
     * onCreateView reads it back.
     */
    public static Fragment newInstance(FotoKegiatan fotoKegiatan) {
        FotoKegiatanSliderFragment fragment = new FotoKegiatanSliderFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", fotoKegiatan);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The item is read from the "item" argument written by newInstance, before any view is
        // bound to it.
        mFotoKegiatan = (FotoKegiatan) getArguments().getSerializable("item");
        View view = inflater.inflate(R.layout.fragment_foto_kegiatan_slider, container, false);

        imgFoto = (SimpleDraweeView) view.findViewById(R.id.imgFoto);
        tvTitle = (TextView) view.findViewById(R.id.tvImgTitle);
        tvDate = (TextView) view.findViewById(R.id.tvDate);
        progressBarImg = (ProgressBar) view.findViewById(R.id.progressBarImg);
        tvErrorMessage = (TextView) view.findViewById(R.id.tvErrorMsg);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A progress drawable is drawn while the image downloads, and the placeholder is drawn
        // until it arrives.
        GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(getResources())
                .setProgressBarImage(new ProgressBarDrawable())
                .setPlaceholderImage(R.drawable.default_placeholder)
                .build();

        imgFoto.setHierarchy(hierarchy);

        // The item's image URL is a path appended to the base URL, not a full address.
        Uri uri = Uri.parse(App.BASE_URL_FOTO_KEGIATAN + mFotoKegiatan.getImageUrl());
        imgFoto.setImageURI(uri);

        tvTitle.setText(mFotoKegiatan.getTitle());

        // A null date hides the date view instead of showing an empty one.
        if (mFotoKegiatan.getDate() != null) {
            // App.parseJSONDate converts the service's date string, and the result is rewritten as
            // day/month/year in the device's default locale.
            Date dt = App.parseJSONDate(mFotoKegiatan.getDate());
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            String dateText = sdf.format(dt);
            tvDate.setVisibility(View.VISIBLE);
            tvDate.setText(dateText);
        } else {
            tvDate.setVisibility(View.GONE);
        }
    }
}
