/*
 * A Robolectric test clicks through the main menu's 16 entries and checks which screen each one
 * opens. The first eleven entries start the car picker with a class type, and the later ones open
 * the classic cars, search, map, news and information screens. open clicks a row and returns the
 * started intent; launch turns that intent into the activity it names, and the test checks the
 * activity through a view only its layout contains.
 */
package com.allanex.maengelreport.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainViewControllerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.ensureRunning();
    }

    @Test
    public void listsTheClassesAndEntriesAndOpensTheirScreens() throws Exception {
        MainViewController activity = Robolectric.setupActivity(MainViewController.class);
        ListView list = activity.findViewById(R.id.list_view);

        assertEquals(16, list.getAdapter().getCount());
        assertEquals("Minis", list.getAdapter().getItem(0));
        assertEquals("Information", list.getAdapter().getItem(15));

        Intent minis = open(activity, list, 0);
        assertEquals(1, minis.getIntExtra("classType", 0));
        assertNotNull(launch(minis).findViewById(R.id.gallery_view));
        // Class types don't simply follow the position: position 9 gives 10, but position 10 gives
        // 14.
        assertEquals(10, open(activity, list, 9).getIntExtra("classType", 0));
        assertEquals(14, open(activity, list, 10).getIntExtra("classType", 0));
        // Position 11 opens the same picker as the classes, with class type 15.
        Intent oldtimers = open(activity, list, 11);
        assertEquals(CarSelectViewController.class.getName(), oldtimers.getComponent().getClassName());
        assertEquals(15, oldtimers.getIntExtra("classType", 0));
        // Each launched screen is recognised by a view that only its layout has, such as the
        // visible search field.
        assertEquals(View.VISIBLE, launch(open(activity, list, 12)).findViewById(R.id.search_text).getVisibility());
        assertNotNull(launch(open(activity, list, 13)).findViewById(R.id.map_container));
        assertNotNull(launch(open(activity, list, 14)).findViewById(R.id.news_list));
        TextView title = launch(open(activity, list, 15)).findViewById(R.id.title_view);
        assertEquals("Information", title.getText().toString());
    }

    private static Intent open(MainViewController activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the screen the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the component name in the intent; the unchecked cast holds
        // because that component is an activity.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
