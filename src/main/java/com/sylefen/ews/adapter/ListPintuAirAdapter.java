/*
 * Shows a list of water gates as RecyclerView rows and opens a detail screen when one is tapped.
 * onBindViewHolder derives everything visible from one PintuAir: the status string picks the icons
 * and colours, comparing the current and previous water height picks the trend arrow and the "cm
 * to next level" note, and the epoch-millisecond timestamp picks a relative or full time label.
 * Taps resolve the row position through the parent RecyclerView and pass that item to onClickItem,
 * which pushes a PintuAirDetailFragment through MainActivity. The adapter keeps the caller's list
 * itself, so clear and addAll change that same list before asking for a full redraw.
 */
package com.sylefen.ews.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylefen.ews.MainActivity;
import com.sylefen.ews.R;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.fragment.PintuAirDetailFragment;
import com.sylefen.ews.model.PintuAir;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class ListPintuAirAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private List<PintuAir> mDataItems;
    private Activity mContextActivity;
    private Fragment mFragment;

    /**
     * The context must be an Activity, because the cast below throws ClassCastException otherwise.
     */
    public ListPintuAirAdapter(Context mContext, List<PintuAir> mDataItems) {
        this.mContext = mContext;
        mContextActivity = (Activity) this.mContext;
        this.mDataItems = mDataItems;
    }

    public ListPintuAirAdapter(Context mContext, List<PintuAir> mDataItems, Fragment fragment) {
        this.mContext = mContext;
        mContextActivity = (Activity) this.mContext;
        this.mFragment = fragment;
        this.mDataItems = mDataItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_layout_pintu_air, null);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // parent is cast to RecyclerView, so this adapter only works when it is attached
                // to a RecyclerView; the layout position then indexes mDataItems.
                final int itemPosition = ((RecyclerView) parent).getChildLayoutPosition(view);
                onClickItem(mDataItems.get(itemPosition));
            }
        });
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PintuAir item = mDataItems.get(position);
        final String status = item.getStatus();

        // Status matching ignores case. Normal and Siaga 3 get their own icons, and every other
        // string, including Siaga 1, Siaga 2 or unknown text, falls through to status_alert.
        @DrawableRes int iconStatus = status.equalsIgnoreCase("Normal") ? R.drawable.status_normal
                : status.equalsIgnoreCase("Siaga 3") ? R.drawable.status_alert_black : R.drawable.status_alert;

        final int tinggiAir = item.getTinggiAir();
        final int tinggiAirPrev = item.getTinggiAirPrev();

        @DrawableRes int iconProgress;
        // A higher previous reading means the level fell. The black arrows go with Normal and
        // Siaga 3, and the white arrows with every other status, matching the white text set below
        // for Siaga 1 and Siaga 2.
        if(tinggiAirPrev > tinggiAir) {
            iconProgress = status.equalsIgnoreCase("Normal") || status.equalsIgnoreCase("Siaga 3") ? R.drawable.trending_down_black : R.drawable.trending_down_white;
        } else if(tinggiAirPrev < tinggiAir) {
            iconProgress = status.equalsIgnoreCase("Normal") || status.equalsIgnoreCase("Siaga 3") ? R.drawable.trending_up_black : R.drawable.trending_up_white;
        } else {
            iconProgress = status.equalsIgnoreCase("Normal") || status.equalsIgnoreCase("Siaga 3") ? R.drawable.trending_flat_black : R.drawable.trending_flat_white;
        }

        // note is reset to empty on every bind, so a recycled row never keeps the text of an
        // earlier item.
        String note = "";
        int selisih = 0;
        String statusSelanjutnya = "";

        String statusNormal = "Normal";
        String statusSiaga3 = "Siaga 3";
        String statusSiaga2 = "Siaga 2";
        String statusSiaga1 = "Siaga 1";
        int siaga1 = item.getSiaga1();
        int siaga2 = item.getSiaga2();
        int siaga3 = item.getSiaga3();
        // The distance to the next threshold is only shown while the water is rising. For example,
        // with status Normal, siaga3 = 150 and tinggiAir = 120, selisih is 30 and the note reads
        // "30 cm lagi menuju Siaga 3". Siaga 1 and unknown statuses leave statusSelanjutnya empty,
        // so no note is shown.
        if(tinggiAirPrev < tinggiAir) {
            if(status.equalsIgnoreCase(statusNormal)) {
                selisih = siaga3 - tinggiAir;
                statusSelanjutnya = statusSiaga3;
            } else if(status.equalsIgnoreCase(statusSiaga3)) {
                selisih = siaga2 - tinggiAir;
                statusSelanjutnya = statusSiaga2;
            } else if(status.equalsIgnoreCase(statusSiaga2)) {
                selisih = siaga1 - tinggiAir;
                statusSelanjutnya = statusSiaga1;
            }

            if(!statusSelanjutnya.isEmpty())
                note = selisih + " cm lagi menuju " + statusSelanjutnya;
        }

        @ColorRes int colorSideLine = R.color.colorPrimary;
        @ColorRes int colorSecondaryText = R.color.secondaryText;
        @DrawableRes int iconNext = R.drawable.ic_navigate_next_black_18dp;
        @ColorRes int colorPrimaryText;
        @ColorRes int colorContainer;

        // The chained assignment gives the container and side line the same colour for Siaga
        // levels. In the final branch the side line keeps colorPrimary while the container uses
        // bgList.
        if(status.equalsIgnoreCase(statusSiaga1)) {
            colorContainer = colorSideLine = R.color.siaga1BgList;
            colorSecondaryText = R.color.white;
            colorPrimaryText = R.color.white;
            iconNext = R.drawable.ic_navigate_next_white_18dp;
        } else if(status.equalsIgnoreCase(statusSiaga2)) {
            colorContainer = colorSideLine = R.color.siaga2BgList;
            colorSecondaryText = R.color.white;
            colorPrimaryText = R.color.white;
            iconNext = R.drawable.ic_navigate_next_white_18dp;
        } else if(status.equalsIgnoreCase(statusSiaga3)) {
            colorContainer = colorSideLine = R.color.siaga3BgList;
            colorPrimaryText = R.color.primaryText;
        } else {
            colorSecondaryText = R.color.secondaryText;
            colorContainer = R.color.bgList;
            colorPrimaryText = R.color.primaryText;
        }

        final MyViewHolder myViewHolder = (MyViewHolder) holder;
        myViewHolder.sideLine.setBackgroundColor(mContext.getResources().getColor(colorSideLine));
        myViewHolder.layoutContainer.setBackgroundColor(mContext.getResources().getColor(colorContainer));
        myViewHolder.tvName.setText(item.getName());
        myViewHolder.tvName.setTextColor(mContext.getResources().getColor(colorPrimaryText));
        myViewHolder.tvLokasi.setText(item.getLokasi());
        myViewHolder.tvLokasi.setTextColor(mContext.getResources().getColor(colorSecondaryText));
        myViewHolder.tvStatus.setText(status);
        myViewHolder.tvStatus.setTextColor(mContext.getResources().getColor(colorPrimaryText));
        myViewHolder.imgvStatus.setImageResource(iconStatus);
        myViewHolder.tvTinggiAir.setText(tinggiAir + "");
        myViewHolder.tvTinggiAir.setTextColor(mContext.getResources().getColor(colorPrimaryText));
        myViewHolder.imgvProgress.setImageResource(iconProgress);
        myViewHolder.tvLabelCm.setTextColor(mContext.getResources().getColor(colorSecondaryText));
        myViewHolder.tvNote.setText(note);
        myViewHolder.tvNote.setTextColor(mContext.getResources().getColor(colorSecondaryText));

        final DateTime dateNow = new DateTime().withTimeAtStartOfDay();
        final LocalDate dateToday = dateNow.toLocalDate();
        final LocalDate dateYesterday = dateNow.minusDays(1).toLocalDate();

        final String tanggal = item.getTanggal();
        // tanggal must be a decimal epoch-millisecond string, because Long.parseLong throws
        // NumberFormatException otherwise. Both the conversion and the comparisons use the
        // device's default time zone.
        final DateTime dateTimeTanggal = new DateTime(Long.parseLong(tanggal));
        final LocalDate dateTanggal = dateTimeTanggal.toLocalDate();

        // The label is "HH:mm" for today and "Kemarin, HH:mm" for yesterday. Any other day,
        // including a future one, gets the full "dd/MM/yyyy HH:mm" form.
        String time = DateTimeFormat.forPattern("HH:mm").print(dateTimeTanggal);
        if(dateTanggal.isEqual(dateYesterday)) {
            time = "Kemarin, " + time;
        } else if(!dateTanggal.isEqual(dateToday)) {
            time = DateTimeFormat.forPattern("dd/MM/yyyy").print(dateTimeTanggal) + " " + time;
        }

        myViewHolder.tvTime.setText(time);
        myViewHolder.tvTime.setTextColor(mContext.getResources().getColor(colorSecondaryText));
        myViewHolder.imgvNext.setImageResource(iconNext);
    }

    private void onClickItem(PintuAir pintuAir) {
        // Only a MainActivity context can host the detail screen, so any other context makes the
        // tap do nothing.
        if(mContext == null) return;

        if(mContext instanceof MainActivity) {
            // The detail fragment receives a copy of the item's fields as arguments under the
            // Constant keys, not the PintuAir object itself.
            Bundle bundle = new Bundle();
            bundle.putInt(Constant.ID_PINTU_AIR, pintuAir.getId());
            bundle.putString(Constant.NAMA_PINTU_AIR, pintuAir.getName());
            bundle.putString(Constant.LOKASI_PINTU_AIR, pintuAir.getLokasi());
            bundle.putString(Constant.STATUS_PINTU_AIR, pintuAir.getStatus());
            bundle.putInt(Constant.TINGGI_PINTU_AIR, pintuAir.getTinggiAir());
            bundle.putString(Constant.LAT_PINTU_AIR, pintuAir.getLat());
            bundle.putString(Constant.LONG_PINTU_AIR, pintuAir.getLong());
            bundle.putString(Constant.CCTV_URL_PINTU_AIR, pintuAir.getCctvUrl());

            Fragment fragment = new PintuAirDetailFragment();
            fragment.setArguments(bundle);

            if(mContext instanceof MainActivity) {
                ((MainActivity) mContext).addBackStackFragment(fragment, pintuAir.getName(), mContext.getString(R.string.title_status_pintu_air));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataItems.size();
    }

    /**
     * Looks up each child view once when the row is created, so binding only sets values.
     */
    private static class MyViewHolder extends RecyclerView.ViewHolder {

        View sideLine;
        RelativeLayout layoutContainer;
        TextView tvName;
        TextView tvLokasi;
        ImageView imgvStatus;
        TextView tvStatus;
        TextView tvTinggiAir;
        ImageView imgvProgress;
        ImageView imgvNext;
        TextView tvLabelCm;
        TextView tvNote;
        TextView tvTime;

        MyViewHolder(View v) {
            super(v);
            sideLine = v.findViewById(R.id.sideLine);
            layoutContainer = (RelativeLayout) v.findViewById(R.id.layoutContainer);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvLokasi = (TextView) v.findViewById(R.id.tvLokasi);
            imgvStatus = (ImageView) v.findViewById(R.id.imgvStatus);
            tvStatus = (TextView) v.findViewById(R.id.tvStatus);
            tvTinggiAir = (TextView) v.findViewById(R.id.tvTinggiAir);
            imgvProgress = (ImageView) v.findViewById(R.id.imgvProgress);
            imgvNext = (ImageView) v.findViewById(R.id.imgvNext);
            tvLabelCm = (TextView) v.findViewById(R.id.tvLabelCm);
            tvNote = (TextView) v.findViewById(R.id.tvNote);
            tvTime = (TextView) v.findViewById(R.id.tvTime);
        }
    }

    /**
     * These methods mutate the list passed to the constructor, so the caller sees the change too,
     * and then redraw every row.
     */
    public void clear() {
        mDataItems.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<PintuAir> newDataItems) {
        mDataItems.addAll(newDataItems);
        notifyDataSetChanged();
    }
}
