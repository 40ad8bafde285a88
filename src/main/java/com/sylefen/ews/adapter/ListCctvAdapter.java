/*
 * Shows a list of CCTV locations by name and, on a tap, opens the camera's detail screen inside
 * MainActivity. Each row's data is copied into the detail fragment's arguments, and the screen is
 * pushed onto the activity's back stack with the CCTV title. When the adapter is hosted by any
 * other activity, a tap does nothing.
 */
package com.sylefen.ews.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylefen.ews.MainActivity;
import com.sylefen.ews.R;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.fragment.CctvDetailFragment;
import com.sylefen.ews.model.Cctv;

import java.util.List;

public class ListCctvAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private Activity mContextActivity;
    private List<Cctv> mDataItems;

    /**
     * The context must be an Activity, because the cast throws ClassCastException for any other
     * context.
     */
    public ListCctvAdapter(Context context, List<Cctv> items) {
        mContext = context;
        mContextActivity = (Activity) context;
        mDataItems = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parentView, int i) {
        // Inflating with a null parent means the root's layout parameters from the XML are not
        // applied, and the RecyclerView supplies its own.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_layout_cctv, null);
        return new ListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final Cctv dataItem = mDataItems.get(position);
        ListItemViewHolder holder = (ListItemViewHolder) viewHolder;
        holder.tvNamaLokasi.setText(dataItem.getNamaLokasi());
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same context is cast to MainActivity below, so the instanceof check guards
                // that cast.
                if (mContextActivity instanceof MainActivity) {
                    Bundle args = new Bundle();
                    args.putInt(Constant.ID_CCTV, dataItem.getId());
                    args.putString(Constant.NAMA_CCTV, dataItem.getNamaLokasi());
                    args.putString(Constant.LAT_CCTV, dataItem.getLatitude());
                    args.putString(Constant.LONG_CCTV, dataItem.getLongitude());
                    // Id, name, coordinates and stream URL travel as arguments, so the detail
                    // fragment keeps them when the system recreates it.
                    args.putString(Constant.URL_CCTV, dataItem.getUrlCctv());

                    Fragment fragment = new CctvDetailFragment();
                    fragment.setArguments(args);
                    ((MainActivity) mContext).addBackStackFragment(fragment, mContext.getString(R.string.title_cctv), mContext.getString(R.string.title_cctv));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataItems.size();
    }

    /**
     * Holds the clickable row and the location name label looked up once per inflated row.
     */
    private static class ListItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        TextView tvNamaLokasi;

        ListItemViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.itemLayout);
            tvNamaLokasi = view.findViewById(R.id.tvNamaLokasi);
        }
    }
}
