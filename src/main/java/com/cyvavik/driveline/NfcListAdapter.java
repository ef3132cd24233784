/*
 * Turns each StatusRecord into a list row by inflating the given layout, or reusing a recycled
 * row, and writing the record's label, its status's label and its note into three text views. The
 * layout passed to the constructor must contain all three ids.
 */
package com.cyvavik.driveline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.com.charterapps.driveline.R;

import java.util.ArrayList;

/**
 * Shows each scanned card's StatusRecord: its label, status and note.
 */
public class NfcListAdapter extends ArrayAdapter<StatusRecord> {
    private int layoutId;

    public NfcListAdapter(Context context, int layoutId, ArrayList<StatusRecord> records) {
        super(context, layoutId, records);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A null convertView means there is no row to reuse; the layout is inflated without
        // attaching, since the list attaches the returned row itself.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        StatusRecord record = getItem(position);
        ((TextView) view.findViewById(R.id.nfcItemLabel)).setText(record.getLabel());
        ((TextView) view.findViewById(R.id.nfcItemStatus)).setText(record.getStatus().getLabel());
        ((TextView) view.findViewById(R.id.nfcItemNote)).setText(record.getNote());
        return view;
    }
}
