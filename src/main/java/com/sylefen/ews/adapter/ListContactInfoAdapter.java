/*
 * Lists contact entries (phone, e-mail, Twitter) with an icon and display address, and turns a tap
 * into the matching intent. The click listener is attached once per created view and looks up the
 * row's data only when it is tapped, so recycled views always act on the entry they currently
 * show. A Twitter link that no installed app can open falls back to the web page.
 */
package com.sylefen.ews.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylefen.ews.R;
import com.sylefen.ews.fragment.ContactFragment;

import java.util.List;
import java.util.Locale;

public class ListContactInfoAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private Activity mContextActivity;
    private List<ContactFragment.ContactInfo> mDataItems;

    /**
     * The context must be an Activity, because the cast throws ClassCastException for any other
     * context.
     */
    public ListContactInfoAdapter(Context context, List<ContactFragment.ContactInfo> items) {
        mContext = context;
        mContextActivity = (Activity) mContext;
        mDataItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_layout_contact_info, null);
        MyViewHolder vh = new MyViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = null;
                String action = null;
                // The position is read at click time rather than captured, because the same view
                // is rebound to other entries as the list scrolls.
                int itemPosition = ((RecyclerView) parent).getChildLayoutPosition(view);
                ContactFragment.ContactInfo info = mDataItems.get(itemPosition);
                String type = info.getType();
                String address = info.getAddress();
                // Matching ignores case, like selectIcon. An unknown type leaves action and uri
                // null.
                switch (type.toLowerCase(Locale.ROOT)) {
                    case "tel":
                        action = Intent.ACTION_CALL;
                        // ACTION_CALL places the call directly instead of opening the dialer with
                        // the number filled in.
                        uri = Uri.parse("tel:" + address);
                        break;
                    case "mailto":
                        action = Intent.ACTION_SENDTO;
                        // fromParts encodes the address as the scheme-specific part, so characters
                        // that are special in a URI are escaped.
                        uri = Uri.fromParts("mailto", address, null);
                        break;
                    case "twitter":
                        uri = Uri.parse("twitter://user?screen_name=" + address);
                        action = Intent.ACTION_VIEW;
                        break;
                }
                Intent intent = new Intent(action, uri);
                // If starting the Twitter app URI throws, for example because no app handles that
                // scheme, the same screen name is opened as a web URL instead.
                if (info.getType().equalsIgnoreCase("twitter")) {
                    try {
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://twitter.com/#!/" + address)));
                    }
                }
                else
                    mContext.startActivity(intent);
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The address shown can differ from the one used to build the intent, which comes from
        // getAddress.
        ContactFragment.ContactInfo dataItem = mDataItems.get(position);
        MyViewHolder holder = (MyViewHolder) viewHolder;
        holder.tvName.setText(dataItem.getName());
        holder.tvAddress.setText(dataItem.getAddressDisplay());
        holder.imgvIcon.setImageResource(selectIcon(dataItem.getType()));
    }

    @Override
    public int getItemCount() {
        return mDataItems.size();
    }

    /**
     * The check ignores case, so "MAILTO" gets the mail icon; any other type returns 0.
     */
    private int selectIcon(String type) {
        int icon = 0;
        if (type.equalsIgnoreCase("tel"))
            icon = R.drawable.contact_phone;
        else if (type.equalsIgnoreCase("mailto"))
            icon = R.drawable.contact_mail;
        else if (type.equalsIgnoreCase("twitter"))
            icon = R.drawable.contact_twitter;
        return icon;
    }

    private static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvAddress;
        ImageView imgvIcon;

        MyViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvAddress = (TextView) view.findViewById(R.id.tvAddress);
            imgvIcon = (ImageView) view.findViewById((R.id.imgvIcon));
        }
    }
}
