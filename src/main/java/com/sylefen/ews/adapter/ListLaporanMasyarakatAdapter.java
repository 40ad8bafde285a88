/*
 * Lists public reports showing the reporter and the report text, and on a tap opens the report's
 * detail screen in MainActivity. The detail is pushed with its own title as the tag and the report
 * list's title as the back stack name, so MainActivity.onBackPressed restores the list title when
 * returning. When the adapter is hosted by any other activity, a tap does nothing.
 */
package com.sylefen.ews.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylefen.ews.MainActivity;
import com.sylefen.ews.R;
import com.sylefen.ews.fragment.LapMasyarakatDetailFragment;
import com.sylefen.ews.model.LaporanMasyarakat;

import java.util.List;

public class ListLaporanMasyarakatAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private Activity mContextActivity;
    private List<LaporanMasyarakat> mDataItems;

    /**
     * The context must be an Activity, because the cast throws ClassCastException for any other
     * context.
     */
    public ListLaporanMasyarakatAdapter(Context context, List<LaporanMasyarakat> items) {
        mContext = context;
        mContextActivity = (Activity) context;
        mDataItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentView, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_layout_laporan_masyarakat, null);
        return new ListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final LaporanMasyarakat dataItem = mDataItems.get(position);
        ListItemViewHolder holder = (ListItemViewHolder) viewHolder;
        // The reporter's name is shown with a fixed "Pelapor: " prefix; a null name appears as the
        // text "null".
        holder.tvNamaPelapor.setText("Pelapor: " + dataItem.getNamaPelapor());
        holder.tvLaporan.setText(dataItem.getLaporan());
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContextActivity instanceof MainActivity) {
                    // Built from the whole report object through newInstance rather than from
                    // separate arguments.
                    LapMasyarakatDetailFragment fragment = LapMasyarakatDetailFragment.newInstance(dataItem);
                    ((MainActivity) mContextActivity).addBackStackFragment(fragment, mContext.getString(R.string.title_detail_laporan_masyarakat), mContext.getString(R.string.title_laporan_masyarakat));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataItems.size();
    }

    private static class ListItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        TextView tvNamaPelapor;
        TextView tvLaporan;
        /**
         * Looked up for each row but never set in onBindViewHolder; its content comes from the row
         * layout alone.
         */
        ImageView imgvNext;

        ListItemViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.itemLayout);
            tvNamaPelapor = view.findViewById(R.id.tvNamaPelapor);
            tvLaporan = view.findViewById(R.id.tvLaporan);
            imgvNext = view.findViewById(R.id.imgvNext);
        }
    }
}
