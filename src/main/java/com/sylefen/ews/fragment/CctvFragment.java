/*
 * Shows a still image from one camera and lets the user reload it. The address arrives in the
 * arguments and is read in onCreateView. onViewCreated rewrites it into a direct image path before
 * the first load. loadImage hands that path to Fresco, and the refresh button calls loadImage
 * again after the cached copy has been dropped.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.sylefen.ews.R;
import com.sylefen.ews.app.Constant;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;

public class CctvFragment extends Fragment {

    Context mContext;
    Activity mContextActivity;
    String mCctvUrlImage="";

    private SimpleDraweeView imgFoto;
    private Button btnRefresh;
    /**
     * The first refresh tap sets this and nothing clears it, so from then on every load drops the
     * cache first.
     */
    private Boolean isRefresh = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        mContextActivity = (Activity) mContext;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cctv, container, false);

        imgFoto = (SimpleDraweeView) rootView.findViewById(R.id.imgFoto);
        btnRefresh = (Button) rootView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefresh = true;
                loadImage();
            }
        });

        Bundle bundle = getArguments();
        // Without arguments the address stays null, and onViewCreated loads nothing.
        mCctvUrlImage = bundle != null ? bundle.getString(Constant.URL_CCTV) : null;

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mCctvUrlImage != null && !mCctvUrlImage.isEmpty()) {

            try {
                // Takes the text between "?ip=" and "&width=". If "&width=" or "index.php" is
                // missing, indexOf gives -1, substring throws, and the catch below runs.
                String linkIpAddress = mCctvUrlImage.substring(mCctvUrlImage.indexOf("?ip=")+4, mCctvUrlImage.indexOf("&width="));
                String linkTemp = mCctvUrlImage.substring(mCctvUrlImage.indexOf("index.php"), mCctvUrlImage.length());
                // Everything from index.php to the end is swapped for the image path, so
                // ".../index.php?ip=X&width=W" becomes ".../cctv/X.jpg".
                mCctvUrlImage = mCctvUrlImage.replace(linkTemp, "cctv/"+linkIpAddress+".jpg");
                loadImage();
            } catch (StringIndexOutOfBoundsException e) {
                // A malformed address only gets a short toast, and the button is hidden because
                // there is nothing to reload.
                Toast.makeText(mContext, "Alamat CCTV tidak ditemukan", Toast.LENGTH_SHORT).show();
                btnRefresh.setVisibility(View.GONE);
            }

        }

    }

    private void loadImage() {

        // The button is hidden while a new request is set up and shown again at the end. Fresco
        // loads in the background, so the button returns before the image arrives.
        btnRefresh.setVisibility(View.GONE);

        if (isRefresh) {
            // first, remove image from cache
            Uri uriImage = Uri.parse(mCctvUrlImage);
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            // Evicting this address makes Fresco fetch a new frame instead of the stored one.
            // clearCaches also empties the caches for every other image.
            imagePipeline.evictFromCache(uriImage);
            imagePipeline.clearCaches();
        }

        // Hierarchy with a progress bar and a placeholder image
        GenericDraweeHierarchyBuilder builder = GenericDraweeHierarchyBuilder.newInstance(getResources())
                .setProgressBarImage(new ProgressBarDrawable())
                .setPlaceholderImage(R.drawable.default_placeholder);
        // Each load builds a fresh hierarchy that shows a progress bar and the placeholder until
        // the image arrives.
        GenericDraweeHierarchy hierarchy = builder.build();

        imgFoto.setHierarchy(hierarchy);
        imgFoto.setImageURI(mCctvUrlImage);
        btnRefresh.setVisibility(View.VISIBLE);
    }

}
