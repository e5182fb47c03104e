/*
 * Turns a fixed array of strings into list rows. Each row is inflated the first time its position
 * is requested and kept in a cache indexed by position, so later requests get the same view back.
 * Only the row at position 0 shows its top divider.
 */
package com.allanex.maengelreport.helpers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allanex.maengelreport.R;

public class ArrayAdapter extends BaseAdapter {
    String[] texts;
    View[] rows;
    Activity context;


    public ArrayAdapter(Activity context, String[] text) {
        this.context = context;
        this.texts = text;
        this.rows = new View[text.length];

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        LayoutInflater inflater = context.getLayoutInflater();
        // The cache is indexed by position, so a given position always returns the row object
        // built on its first request.
        if (rows[position] == null) {
            View row = inflater.inflate(R.layout.info_list_item, parent, false);
            ImageView topDivider = (ImageView)row.findViewById(R.id.top_divider);
            topDivider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            TextView textView = (TextView) row.findViewById(R.id.text);
            textView.setText(texts[position]);
            rows[position] = row;
        }
        return rows[position];
    }

    @Override
    public int getCount() {
        return texts.length;
    }

    @Override
    public Object getItem(int position) {
        return texts[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the text's hashCode, so two equal texts share an id.
        return texts[position].hashCode();
    }
}
