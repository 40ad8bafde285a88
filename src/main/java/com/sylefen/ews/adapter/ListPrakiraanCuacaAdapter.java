/*
 * Shows weather forecasts per region as RecyclerView rows, each with morning, midday and evening
 * text and a matching icon. onBindViewHolder reads the three forecast strings from a
 * PrakiraanCuaca and passes each one through selectIcon, which maps a known forecast phrase to a
 * drawable. Rows have no click handling.
 */
package com.sylefen.ews.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylefen.ews.R;
import com.sylefen.ews.model.PrakiraanCuaca;

import java.util.List;

public class ListPrakiraanCuacaAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private List<PrakiraanCuaca> mDataItems;
    private Activity mContextActivity;

    /**
     * The context must be an Activity, because the cast below throws ClassCastException otherwise.
     * The list is kept by reference, not copied.
     */
    public ListPrakiraanCuacaAdapter(Context mContext, List<PrakiraanCuaca> nDataItems) {
        this.mContext = mContext;
        mContextActivity = (Activity) this.mContext;
        this.mDataItems = nDataItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_layout_prakiraan_cuaca, null);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PrakiraanCuaca item = mDataItems.get(position);

        String wilayah = item.getWilayah();
        String pagi = item.getPagi();
        String siang = item.getSiang();
        String malam = item.getMalam();

        final MyViewHolder myViewHolder = (MyViewHolder) holder;
        myViewHolder.tvWilayah.setText(wilayah);
        myViewHolder.tvPagi.setText(pagi);
        myViewHolder.tvSiang.setText(siang);
        myViewHolder.tvMalam.setText(malam);
        // All three periods share one lookup, so an unknown phrase shows its text with no icon,
        // while other periods in the same row still get theirs.
        myViewHolder.imgvPagi.setImageResource(selectIcon(pagi));
        myViewHolder.imgvSiang.setImageResource(selectIcon(siang));
        myViewHolder.imgvMalam.setImageResource(selectIcon(malam));
    }

    @DrawableRes
    private int selectIcon(String cuaca) {
        @DrawableRes int res = 0;

        if(cuaca.equalsIgnoreCase("Berawan")) {
            res = R.drawable.cuaca_berawan;
        } else if(cuaca.equalsIgnoreCase("Cerah")) {
            res = R.drawable.cuaca_cerah;
        } else if(cuaca.equalsIgnoreCase("Cerah Berawan")) {
            res = R.drawable.cuaca_cerah_berawan;
        } else if(cuaca.equalsIgnoreCase("Hujan Ringan")) {
            res = R.drawable.cuaca_hujan_ringan;
        } else if(cuaca.equalsIgnoreCase("Hujan Sedang")) {
            res = R.drawable.cuaca_hujan_sedang;
        } else if(cuaca.equalsIgnoreCase("Hujan Lebat")) {
            res = R.drawable.cuaca_hujan_lebat;
        }

        return res;
    }

    @Override
    public int getItemCount() {
        return mDataItems.size();
    }

    /**
     * Looks up the seven child views once per inflated row so that binding only sets text and
     * images.
     */
    private static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvWilayah;
        TextView tvPagi;
        TextView tvSiang;
        TextView tvMalam;
        ImageView imgvPagi;
        ImageView imgvSiang;
        ImageView imgvMalam;

        MyViewHolder(View v) {
            super(v);
            tvWilayah = (TextView) v.findViewById(R.id.tvWilayah);
            tvPagi = (TextView) v.findViewById(R.id.tvPagi);
            tvSiang = (TextView) v.findViewById(R.id.tvSiang);
            tvMalam = (TextView) v.findViewById(R.id.tvMalam);
            imgvPagi = (ImageView) v.findViewById(R.id.imgvPagi);
            imgvSiang = (ImageView) v.findViewById(R.id.imgvSiang);
            imgvMalam = (ImageView) v.findViewById(R.id.imgvMalam);
        }
    }
}
