/*
 * One Robolectric test builds the station screen from a HashMap passed as the "station" extra and
 * checks its rows: five without a note and six with one. Each click goes through the click helper,
 * which returns the next started intent. That intent is a directions view from latitude and
 * longitude, a dial intent from the phone value or a send intent to the email value; row 0 starts
 * nothing.
 */
package com.allanex.maengelreport.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.allanex.maengelreport.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationViewControllerTest {

    @Test
    public void rowsShowTheStationAndStartDirectionsDialAndMail() {
        // A HashMap is used because the extra travels as a Serializable; every value, including
        // coordinates and distance, is a string.
        HashMap<String, String> station = new HashMap<String, String>();
        station.put("name", "Prüfstelle Dachau");
        station.put("latitude", "48.2541");
        station.put("longitude", "11.4553");
        station.put("phone", "08131 285221");
        station.put("email", "dachau@pruefstelle.example");
        station.put("distance", "1.2");
        LocationViewController activity = open(station);
        ListView list = activity.findViewById(R.id.list_view);

        assertEquals("Prüfstelle Dachau", ((TextView) activity.findViewById(R.id.title_view)).getText().toString());
        assertEquals(5, list.getAdapter().getCount());
        // Row 0 starts no activity, so getNextStartedActivity returns null.
        assertNull(click(activity, list, 0));
        Intent directions = click(activity, list, 1);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The destination in the directions URI is "latitude,longitude", taken unchanged from the
        // map's strings.
        assertEquals("http://maps.google.com/maps?f=d&daddr=48.2541,11.4553", directions.getDataString());
        Intent dial = click(activity, list, 3);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone number goes into the tel URI as given, space included.
        assertEquals("tel:08131 285221", dial.getDataString());
        Intent mail = click(activity, list, 4);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("dachau@pruefstelle.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Adding a note key to the same map adds a sixth row that shows the note as its value.
        station.put("note", "Solo su appuntamento");
        list = open(station).findViewById(R.id.list_view);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Solo su appuntamento", ((TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.value)).getText().toString());
    }

    private static LocationViewController open(HashMap<String, String> station) {
        // The intent names its target component explicitly, as an in-app launch would.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationViewController.class).putExtra("station", station);
        return Robolectric.buildActivity(LocationViewController.class, intent).setup().get();
    }

    private static Intent click(LocationViewController activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }
}
