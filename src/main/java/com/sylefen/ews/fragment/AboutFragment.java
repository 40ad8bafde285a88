package com.sylefen.ews.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylefen.ews.R;
import com.sylefen.ews.app.App;

public class AboutFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        // Set texts
        TextView tvAppVersion = (TextView) rootView.findViewById(R.id.tvAppVersion);
        TextView tvCopyright = (TextView) rootView.findViewById(R.id.tvCopyright);
        // The version text is a literal, not read from the installed package, so it only changes
        // when this line does.
        tvAppVersion.setText("Versi 3.6.0");
        tvCopyright.setText(String.format(getResources().getString(R.string.app_info_copyright), App.COPYRIGHT_YEAR));

        return rootView;
    }
}
