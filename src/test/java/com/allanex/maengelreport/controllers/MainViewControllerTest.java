package com.allanex.maengelreport.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.allanex.maengelreport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainViewControllerTest {

    @Test
    public void listsTheClassesAndEntriesAndOpensTheirScreens() {
        MainViewController activity = Robolectric.setupActivity(MainViewController.class);
        ListView list = activity.findViewById(R.id.list_view);

        assertEquals(16, list.getAdapter().getCount());
        assertEquals("Minis", list.getAdapter().getItem(0));
        assertEquals("Information", list.getAdapter().getItem(15));

        assertEquals(1, open(activity, list, 0).getIntExtra("classType", 0));
        assertEquals(10, open(activity, list, 9).getIntExtra("classType", 0));
        assertEquals(14, open(activity, list, 10).getIntExtra("classType", 0));
        Intent oldtimers = open(activity, list, 11);
        assertEquals(CarSelectViewController.class.getName(), oldtimers.getComponent().getClassName());
        assertEquals(15, oldtimers.getIntExtra("classType", 0));
        assertEquals(true, open(activity, list, 12).getBooleanExtra("search", false));
        assertEquals(MapViewController.class.getName(), open(activity, list, 13).getComponent().getClassName());
        assertEquals(NewsListActivity.class.getName(), open(activity, list, 14).getComponent().getClassName());
        assertEquals(InformationViewController.class.getName(), open(activity, list, 15).getComponent().getClassName());
    }

    private static Intent open(MainViewController activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }
}
