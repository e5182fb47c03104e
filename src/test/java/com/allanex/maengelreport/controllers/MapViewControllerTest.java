/*
 * Robolectric tests cover the inspection-station map with DeviceGeocoder installed as a shadow.
 * Its static addresses list and pending latch control what geocoding returns and when. start
 * grants location permission and, for a known position, seeds the location manager's last fix and
 * a matching address. Searches run on a worker whose handle is the static field thread, so await
 * polls until it is null while draining the main looper. Outcomes are read from the latest toast
 * ("N locations found"), from the list adapter, and through reflection from the markers kept by
 * the googleMap field.
 */
package com.allanex.maengelreport.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.DeviceGeocoder;
import com.allanex.maengelreport.TestServer;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class MapViewControllerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.ensureRunning();
    }

    @Test
    public void nearMeInGermanyShowsTheLocatorsStationsAsMarkersAndRowsAndOpensTheirDetails() {
        MapViewController activity = start(52.53, 13.38, "10115", "DE");
        // With a known position the near-me search starts by itself; the test waits for its first
        // toast.
        await(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("4 locations found", ShadowToast.getTextOfLatestToast());
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Prüfstelle Berlin-Mitte", ((TextView) row.findViewById(R.id.text)).getText().toString());
        // Markers are not exposed, so they are read through reflection from the map object's
        // markers list.
        List<Marker> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "googleMap"), "markers");
        assertEquals(4, markers.size());

        // A row click and a marker click both start the station screen; title builds that screen
        // from the started intent and reads its heading.
        list.performItemClick(row, 1, 1);
        assertEquals("Prüfstelle Friedrichshain", title(activity));
        activity.onMarkerClick(markers.get(3));
        assertEquals("Prüfstelle Bernau", title(activity));
    }

    private static String title(MapViewController activity) {
        LocationViewController details = Robolectric.buildActivity(LocationViewController.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        return ((TextView) details.findViewById(R.id.title_view)).getText().toString();
    }

    @Test
    public void nearMeInItalySearchesTheItalianStationsWithinTheRadius() {
        start(45.4642, 9.19, "20121", "IT");
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("3 locations found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nearMeWithoutLocationShowsTheError() {
        // A null zip skips both the location fix and the geocoder address. Header child 1 is the
        // near-me control, and it answers with the "not available" toast.
        MapViewController activity = start(0, 0, null, null);
        ((ViewGroup) activity.findViewById(R.id.header_view)).getChildAt(1).performClick();
        assertEquals("Your location is not available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchDialogSearchesByZipOrCityAndOffersTheCandidatesOfAnAmbiguousCity() {
        MapViewController activity = start(0, 0, null, null);
        // A postal code and the matching city name lead to the same three stations.
        search(activity, "85221", "");
        assertEquals("3 locations found", ShadowToast.getTextOfLatestToast());
        search(activity, "", "Dachau");
        assertEquals("3 locations found", ShadowToast.getTextOfLatestToast());
        // Four digits fail validation, and the dialog reports the accepted input forms.
        search(activity, "1011", "");
        assertEquals("Enter a city or a 5-digit postal code.", ShadowToast.getTextOfLatestToast());

        // An ambiguous city opens a list of candidates; item 2 is one district, and choosing it
        // runs the search for it.
        AlertDialog select = search(activity, "", "Berlin");
        assertEquals("Berlin (Neukölln)", select.getListView().getAdapter().getItem(2));
        shadowOf(select).clickOnItem(2);
        await(() -> ReflectionHelpers.getStaticField(MapViewController.class, "thread") == null);
        assertEquals("4 locations found", ShadowToast.getTextOfLatestToast());
        // The lower-case "münchen" still offers the district entries, so city matching ignores
        // case.
        assertEquals("München (Schwabing)", search(activity, "", "münchen").getListView().getAdapter().getItem(1));
    }

    private static AlertDialog search(MapViewController activity, String zip, String city) {
        ((ViewGroup) activity.findViewById(R.id.header_view)).getChildAt(2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.zip_code_field)).setText(zip);
        ((EditText) dialog.findViewById(R.id.city_field)).setText(city);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper delivers the positive button's click handling; await then waits for
        // the worker to finish.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> ReflectionHelpers.getStaticField(MapViewController.class, "thread") == null);
        // The latest dialog is either the candidate list opened by an ambiguous city or, if none
        // was opened, the search dialog itself.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aSearchStillRunningWhenTheScreenRotatesReportsToTheNewScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MapViewController> controller = Robolectric.buildActivity(MapViewController.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceGeocoder.addresses = List.of(DeviceGeocoder.address("20121", "IT", 45.4642, 9.19));
        // A one-count latch is set before searching and released only after recreate, so the
        // search is still pending while the screen is rebuilt.
        DeviceGeocoder.pending = new CountDownLatch(1);
        ((ViewGroup) controller.get().findViewById(R.id.header_view)).getChildAt(2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.city_field)).setText("Milano");
        ((Spinner) dialog.findViewById(R.id.country_spinner)).setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceGeocoder.pending.countDown();
        await(() -> ReflectionHelpers.getStaticField(MapViewController.class, "thread") == null);
        // The results and the hidden progress bar must appear on the recreated instance returned
        // by controller.get(), not on the destroyed one.
        assertEquals(3, ((ListView) controller.get().findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void optionsMenuTogglesMapAndListOnlyWhenStationsExist() {
        MapViewController activity = start(0, 0, null, null);
        // With no stations yet, the toggle item reports the click as not handled and shows a
        // toast.
        assertFalse(shadowOf(activity).clickMenuItem(R.id.menu_toggle));
        assertEquals("No locations found.", ShadowToast.getTextOfLatestToast());

        search(activity, "80805", "");
        // Once stations exist, each toggle swaps which of list and map is visible.
        shadowOf(activity).clickMenuItem(R.id.menu_toggle);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.map_container).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_toggle);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.list_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_container).getVisibility());
    }

    private static MapViewController start(double latitude, double longitude, String zip, String country) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (zip != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(1);
            shadowOf(application.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
            // The geocoder address uses the same coordinates as the fix, so the position resolves
            // to the given postal code and country.
            DeviceGeocoder.addresses = List.of(DeviceGeocoder.address(zip, country, latitude, longitude));
        }
        // Draining after setup lets a near-me search started during creation post its first
        // updates.
        MapViewController activity = Robolectric.setupActivity(MapViewController.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void await(BooleanSupplier done) {
        // Polls up to 200 times with a 100 ms sleep (about 20 seconds), draining the main looper
        // each round so callbacks posted by background work run. The final assert fails the test
        // if the condition never became true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
