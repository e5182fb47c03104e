/*
 * Adapts the list of station maps, one row per map, with the name as the label and
 * StationAdapter.address as the value. The adapter keeps the caller's list itself rather than a
 * copy. A null list is treated as empty.
 */
package com.allanex.maengelreport.helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allanex.maengelreport.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per station: its name and its address. No stations (null) give an empty list.
 */
public class StationsAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<HashMap<String, String>> stations;

    public StationsAdapter(Activity activity, ArrayList<HashMap<String, String>> stations) {
        this.activity = activity;
        this.stations = stations;
    }

    @Override
    public int getCount() {
        return stations == null ? 0 : stations.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this has no null check; with a null list getCount is 0, so the list
        // view asks for no positions.
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.station_list_item, parent, false);
        // Rows share station_list_item with the details adapter, so the name fills the label view
        // and the address fills the value view.
        HashMap<String, String> station = stations.get(position);

        ((TextView) row.findViewById(R.id.text)).setText(station.get("name"));
        ((TextView) row.findViewById(R.id.value)).setText(StationAdapter.address(station));
        return row;
    }
}
