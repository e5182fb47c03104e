/*
 * Builds the start screen's list from two string arrays, the car class names followed by the main
 * entries, and turns a tap into an Intent for the matching screen. onCreate records in classCount
 * how many class names came first. onItemClick relies on that count to tell class rows from the
 * fixed entries below them. The order of the two arrays and the cases of the switch must therefore
 * stay in step.
 */
package com.allanex.maengelreport.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.helpers.ArrayAdapter;
import com.allanex.maengelreport.helpers.ViewHelper;
import com.allanex.maengelreport.models.Car;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start screen: the car classes, then search, stations, news and information.
 */
public class MainViewController extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Number of rows taken by the class names; it is set in onCreate before any click can arrive,
     * and it is the boundary that onItemClick splits on.
     */
    private int classCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.information_view);

        ViewHelper.setTitle(this, getResources().getString(R.string.app_name), R.id.title_view);
        // Puts the list 5 dp below the header; ViewHelper requires the list's parent to be a
        // RelativeLayout.
        ViewHelper.moveViewBelowHeader(this, R.id.list_view, R.id.header_view, 5f);

        String[] classes = getResources().getStringArray(R.array.car_select_view_class_types);
        classCount = classes.length;
        List<String> entries = new ArrayList<String>(Arrays.asList(classes));
        entries.addAll(Arrays.asList(getResources().getStringArray(R.array.main_view_entries_array)));

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setDivider(null);
        listView.setAdapter(new ArrayAdapter(this, entries.toArray(new String[entries.size()])));
        listView.setOnItemClickListener(this);
    }

    /** Positions 0 to 9 are classes 1 to 10, then newcomers, classic cars, search, stations, news, information. */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;

        if (position < classCount) {
            intent = new Intent(this, CarSelectViewController.class);
            // The last two class rows are the newcomer and classic-car types, and every other row
            // passes its 1-based number. With 12 class names, row 3 sends 4, row 10 sends
            // Car.CLASS_TYPE_NEWCOMER and row 11 sends Car.CLASS_TYPE_OLDTIMER.
            intent.putExtra("classType", position == classCount - 2 ? Car.CLASS_TYPE_NEWCOMER
                    : position == classCount - 1 ? Car.CLASS_TYPE_OLDTIMER : position + 1);
        } else {
            // Offset into the main entries: with 12 class names, row 12 is search, 13 the map and
            // 14 the news, and every later row falls to the information screen.
            switch (position - classCount) {
                case 0:
                    intent = new Intent(this, CarSelectViewController.class);
                    intent.putExtra("search", true);
                    break;
                case 1:
                    intent = new Intent(this, MapViewController.class);
                    break;
                case 2:
                    intent = new Intent(this, NewsListActivity.class);
                    break;
                default:
                    intent = new Intent(this, InformationViewController.class);
            }
        }
        startActivity(intent);
    }
}
