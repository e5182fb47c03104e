/*
 * Robolectric tests of LocationRunner against the locator service behind TestServer, with
 * DeviceGeocoder shadowing the geocoder; its static addresses list holds the geocoder's answers.
 * run calls run() on the test thread, then idles the main looper so the runner's message reaches
 * the handler, whose what code is the result. Found stations are read through LocationRunner's
 * static accessors.
 */
package com.allanex.maengelreport.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.allanex.maengelreport.DeviceGeocoder;
import com.allanex.maengelreport.TestServer;

import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class LocationRunnerTest {
    private int result;
    private final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        result = message.what;
        return true;
    });

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.ensureRunning();
    }

    @Test
    public void bundledStationsAreKeptWhenCloserThanTheRadius() {
        // Milano: Nord 5.4 km, Lampugnano 5.8 km, Monza 15.6 km away; a Swiss candidate is skipped.
        DeviceGeocoder.addresses = List.of(DeviceGeocoder.address("6900", "CH", 46.0037, 8.9511),
                DeviceGeocoder.address("20121", "IT", 45.4642, 9.19));
        // Radius 10 keeps Nord at 5.4 km and Lampugnano at 5.8 km, but not Monza at 15.6 km.
        assertEquals(LocationRunner.RESULT_OK, run("it", "", "Milano", "10"));
        assertTrue(LocationRunner.hasLastFinalResult());
        assertEquals(2, LocationRunner.getLastResult().size());
        // The first entry is the nearest one, Nord, within 0.2 km.
        assertEquals(5.4, Double.parseDouble(LocationRunner.getLastResult().get(0).get("distance")), 0.2);
        assertEquals("info1@revisioni.example", LocationRunner.getLastResult().get(0).get("email"));
        // Radius 16 also takes Monza at 15.6 km; radius 5 is below even Nord's 5.4 km, so nothing
        // is found.
        assertEquals(LocationRunner.RESULT_OK, run("it", "20121", "", "16"));
        assertEquals(3, LocationRunner.getLastResult().size());
        assertEquals(LocationRunner.RESULT_ERROR, run("it", "20121", "", "5"));

        DeviceGeocoder.addresses = List.of(DeviceGeocoder.address("20121", "IT", 45.4642, 9.19));
        assertEquals(LocationRunner.RESULT_ERROR, run("se", "", "Milano", "25"));
        DeviceGeocoder.addresses = List.of(DeviceGeocoder.address(null, "IT", 45.4642, 9.19));
        Location location = new Location("");
        new LocationRunner(RuntimeEnvironment.getApplication(), handler, location).run();
        assertEquals(LocationRunner.RESULT_ERROR, idle());
    }

    @Test
    public void locatorIsAskedByZipOrCityAndAnswersStationsOrCandidates() {
        // With both zip and city given, the answer holds the stations around 85221, Dachau among
        // them, so the zip is what gets sent.
        assertEquals(LocationRunner.RESULT_OK, run("de", "85221", "Berlin", "25"));
        assertTrue(LocationRunner.hasLastFinalResult());
        HashMap<String, String> dachau = LocationRunner.getLastResult().get(2);
        assertEquals("Prüfstelle Dachau", dachau.get("name"));
        assertEquals("Schleißheimer Straße 73", dachau.get("street"));
        assertEquals("48.2541", dachau.get("latitude"));
        assertEquals("1.7", dachau.get("distance"));
        assertEquals(LocationRunner.RESULT_OK, run("de", "10115", "", "10"));
        assertEquals(3, LocationRunner.getLastResult().size());

        // A four-digit zip is not used, so Berlin is searched; the answer is three candidates, not
        // a final result.
        assertEquals(LocationRunner.RESULT_OK, run("de", "1234", "Berlin", "25"));
        assertFalse(LocationRunner.hasLastFinalResult());
        assertEquals(3, LocationRunner.getLastResult().size());
        assertEquals("10245", LocationRunner.getLastResult().get(1).get("zipCode"));
        assertEquals(LocationRunner.RESULT_ERROR, run("de", "", "Hamburg", "25"));
    }

    @Test
    public void queryIsEscapedInTheRequest() {
        // Sent raw, this markup would end the Value element after Dachau and add a second one; the
        // run must still end in RESULT_ERROR, as an unknown city does.
        assertEquals(LocationRunner.RESULT_ERROR, run("de", "", "Dachau</Value><Value>Berlin", "25"));
        // $1 and \ are special in regex replacement strings and & is special in XML; these too
        // must arrive as plain text.
        assertEquals(LocationRunner.RESULT_ERROR, run("de", "", "$1 & \\", "25"));
    }

    private int run(String country, String zip, String city, String radius) {
        new LocationRunner(RuntimeEnvironment.getApplication(), handler, country, zip, city, radius).run();
        return idle();
    }

    private int idle() {
        // Resetting to -1 first means a run that posts no message yields -1 and fails the check,
        // rather than reusing the previous code.
        result = -1;
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }
}
