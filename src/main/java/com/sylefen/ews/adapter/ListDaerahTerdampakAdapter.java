/*
 * Shows the names of affected areas and reports row taps to an optional listener. The listener
 * given to the constructor is copied into each holder when it is bound, and a tap passes that
 * holder and the row's item to it. With no listener, taps do nothing.
 */
package com.sylefen.ews.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylefen.ews.R;
import com.sylefen.ews.model.DaerahTerdampak;

import java.util.List;

public class ListDaerahTerdampakAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private final List<DaerahTerdampak> mDataItems;

    /**
     * Stays null when the two-argument constructor is used.
     */
    ListItemViewHolder.OnActionListener mOnActionListener;

    public ListDaerahTerdampakAdapter(Context context, List<DaerahTerdampak> items) {
        mContext = context;
        mDataItems = items;
    }

    public ListDaerahTerdampakAdapter(Context context, List<DaerahTerdampak> items, @Nullable ListItemViewHolder.OnActionListener listener) {
        mContext = context;
        mDataItems = items;
        mOnActionListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentView, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_layout_daerah_terdampak, null);
        return new ListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final DaerahTerdampak dataItem = mDataItems.get(position);
        final ListItemViewHolder holder = (ListItemViewHolder) viewHolder;
        // The listener is set again on every bind, so a recycled holder always carries the
        // adapter's current listener.
        holder.mOnActionListener = mOnActionListener;
        holder.tvNamaWilayah.setText(dataItem.getNamaWilayah());
        // The item is captured per bind, so a tap reports the entry shown at the time of binding.
        holder.relContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.mOnActionListener != null)
                    holder.mOnActionListener.onItemClicked(holder, dataItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataItems.size();
    }

    /**
     * Public so that listener implementations outside the adapter can receive the holder.
     */
    public static class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvNamaWilayah;
        RelativeLayout relContent;
        OnActionListener mOnActionListener;

        ListItemViewHolder(View view) {
            super(view);
            tvNamaWilayah = view.findViewById(R.id.tvNamaWilayah);
            relContent = view.findViewById(R.id.content);
        }

        /**
         * Gets both the holder and the tapped area, so the caller can act on the row's views as
         * well as its data.
         */
        public interface OnActionListener {
            void onItemClicked(ListItemViewHolder vh, DaerahTerdampak data);
        }
    }
}
