/*
 * List adapter that always shows a single row with three percentage values read from the cursor's
 * columns 18, 19 and 20, labelled by entries 9 to 11 of a string-array resource.
 */
package com.allanex.maengelreport.helpers;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allanex.maengelreport.R;

public class NewcomerResultAdapter extends BaseAdapter {

    private final Cursor cursor;
    private final Activity activity;

    public NewcomerResultAdapter (Activity activity, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
    }

    @Override
    public int getCount() {
        // Always exactly one row, however many rows the cursor holds.
        return 1;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) { return i; }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        View vi = view;
        if (vi == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            vi = inflater.inflate(R.layout.newcomer_list_item, parent, false);
        }

        TextView faultsView = (TextView) vi.findViewById(R.id.faults_view);

        // The cursor is not moved here, so the caller must leave it on the wanted row; each value
        // is printed as a percentage, e.g. 12.5 becomes "12.5%".
        float noFailuresResult = cursor.getFloat(18);
        float mediumFailuresResult = cursor.getFloat(19);
        float bigFailuresResult = cursor.getFloat(20);

        String[] testResultNames = activity.getResources().getStringArray(R.array.car_view_results_array);

        faultsView.setText(testResultNames[9] + ": " + noFailuresResult + "%\n" +
                testResultNames[10] + ": " + mediumFailuresResult + "%\n" +
                testResultNames[11] + ": " + bigFailuresResult + "%");

        return vi;
    }
}
