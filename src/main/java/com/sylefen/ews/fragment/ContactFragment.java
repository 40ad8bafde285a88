/*
 * Builds a fixed list of contact entries once in onCreate. Each time the view is created, it shows
 * them through ListContactInfoAdapter in a RecyclerView. Each entry is a ContactInfo that holds a
 * name, a type tag and two forms of its address.
 */
package com.sylefen.ews.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylefen.ews.R;
import com.sylefen.ews.adapter.ListContactInfoAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends Fragment {

    private Context mContext;
    private List<ContactInfo> mDataItems;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();

        // Add contacts info to the list
        mDataItems = new ArrayList<>();
        mDataItems.add(new ContactInfo("Hotline Jakarta Siaga Bencana", "tel", "112"));
        // Four-argument entries keep a raw address and a separate display form, here the same
        // number without and with a dash.
        mDataItems.add(new ContactInfo("Command Center Instansi", "tel", "0210000001", "021-0000001"));
        mDataItems.add(new ContactInfo("Email Instansi (1)", "mailto", "contact1@instansi.example"));
        mDataItems.add(new ContactInfo("Email Instansi (2)", "mailto", "contact2@instansi.example"));
        mDataItems.add(new ContactInfo("Twitter Instansi", "twitter", "@InstansiContoh"));
        mDataItems.add(new ContactInfo("App Support", "tel", "0210000002", "021-0000002"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_contact, container, false);

        // Configure RecyclerView
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // The adapter receives this same list object, not a copy made here.
        recyclerView.setAdapter(new ListContactInfoAdapter(mContext, mDataItems));
        // A LinearLayoutManager lays the entries out in a single vertical column.
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        return rootView;
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to the enclosing fragment.
     */
    public class ContactInfo {

        String mName, mType, mAddress, mAddressDisplay;

        /**
         * With three arguments, the one address is stored both as the address and as its display
         * form.
         */
        ContactInfo(String name, String type, String address) {
            mName = name;
            mType = type;
            mAddressDisplay = address;
            mAddress = mAddressDisplay;
        }

        /**
         * In the arguments, the address comes before its display form.
         */
        ContactInfo(String name, String type, String address, String addressDisplay) {
            mName = name;
            mType = type;
            mAddress = address;
            mAddressDisplay = addressDisplay;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getType() {
            return mType;
        }

        public void setType(String type) {
            mType = type;
        }

        public String getAddress() {
            return mAddress;
        }

        public void setAddress(String address) {
            mAddress = address;
        }

        public String getAddressDisplay() {
            return mAddressDisplay;
        }

        public void setAddressDisplay(String addressDisplay) {
            mAddressDisplay = addressDisplay;
        }
    }
}
