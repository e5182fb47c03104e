/*
 * Adapts one station's string map to a details list. options gives both the labels and the row
 * count, and value picks the matching field from the map by position. address is shared with
 * StationsAdapter, so both lists format addresses the same way.
 */
package com.allanex.maengelreport.helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allanex.maengelreport.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * The details of one station: row i shows option i and the station's value for it, in the order
 * address, directions, distance, phone, e-mail, note.
 */
public class StationAdapter extends BaseAdapter {
    private final Activity activity;
    private final String[] options;
    private final HashMap<String, String> station;

    public StationAdapter(Activity activity, String[] options, HashMap<String, String> station) {
        this.activity = activity;
        this.options = options;
        this.station = station;
    }

    /**
     * Formats the street, then the zip code and city, e.g. "Main St 1, 12345 Town"; a missing key
     * appears as the text null.
     */
    static String address(HashMap<String, String> station) {
        return station.get("street") + ", " + station.get("zipCode") + " " + station.get("city");
    }

    private String value(int position) {
        switch (position) {
            case 0:
                return address(station);
            case 1:
                // The directions row shows the raw coordinates, e.g. "52.5, 13.4".
                return station.get("latitude") + ", " + station.get("longitude");
            case 2:
                try {
                    // The distance is stored as text in km and shown with one decimal in the
                    // default locale. For example, "3.456" becomes "3.5 km", or "3,5 km" where a
                    // comma is the decimal mark. An absent or unparsable distance leaves the row
                    // blank.
                    return String.format(Locale.getDefault(), "%.1f km", Double.parseDouble(station.get("distance")));
                } catch (NullPointerException | NumberFormatException e) {
                    return "";
                }
            case 3:
                return station.get("phone");
            case 4:
                return station.get("email");
            // Every position from 5 on shows the note, so any option labels beyond six all repeat
            // it.
            default:
                return station.get("note");
        }
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both of its text views are overwritten below, so no
        // old text survives.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.station_list_item, parent, false);

        ((TextView) row.findViewById(R.id.text)).setText(options[position]);
        ((TextView) row.findViewById(R.id.value)).setText(value(position));
        return row;
    }
}
