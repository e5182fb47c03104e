/*
 * Robolectric tests drive the car picker in its three launch modes: by class type, by make, and by
 * free-text search. The data comes from the seeded TestServer, which is started before any test in
 * the class. Each test builds the activity from an intent extra and then drains the main looper,
 * so queued loading work has finished before anything reads the gallery adapter, the spinner or
 * the labels. The helpers share that pattern: start, select and click all end in idle. entry and
 * names read the gallery's adapter rows as string maps keyed by column, such as longName,
 * mileageType and id.
 */
package com.allanex.maengelreport.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Spinner;
import android.widget.TextView;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.TestServer;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CarSelectViewControllerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Called before any activity is built, so the data the screens ask for is there from the
        // first test on.
        TestServer.ensureRunning();
    }

    @Test
    public void browsesAClassOneEntryPerModelFollowingTheMileageSpinner() {
        // classType 1 opens a class listing; the title, the model names and the first row's
        // mileage type are read only after start has drained the looper.
        CarSelectViewController activity = start(new Intent().putExtra("classType", 1));
        assertEquals("Minis", text(activity, R.id.title_view));
        assertEquals("Fiat 500 Smart Fortwo", names(activity));
        // At the spinner's default position 0, the first model is represented by its
        // mileage-type-4 row.
        assertEquals("4", entry(activity, 0).get("mileageType"));
        assertEquals("Model years 2007-2015", text(activity, R.id.model_view));

        // At spinner position 1 the same two models are listed, now by their mileage-type-5 rows.
        // An exact row exists, so the disclaimer stays invisible.
        select(activity, 1);
        assertEquals("Fiat 500 Smart Fortwo", names(activity));
        assertEquals("5", entry(activity, 0).get("mileageType"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.disclaimer_view).getVisibility());

        // no row of mileage type 6: the last row of a lower type stands for the model, with the disclaimer
        select(activity, 2);
        assertEquals("5", entry(activity, 0).get("mileageType"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disclaimer_view).getVisibility());

        // classType 14 has no mileage choice: the spinner is GONE rather than INVISIBLE, so it
        // takes no room in the layout.
        CarSelectViewController newcomers = start(new Intent().putExtra("classType", 14));
        assertEquals("Newcomers", text(newcomers, R.id.title_view));
        assertEquals("Kia Ceed", names(newcomers));
        assertEquals(View.GONE, newcomers.findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void classicCarsSpinnerLabelsMatchTheMileageTypes() {
        // The ActivityController is kept, unlike in start, so the test can recreate the activity
        // later and check what survives.
        ActivityController<CarSelectViewController> controller = Robolectric.buildActivity(CarSelectViewController.class,
                new Intent().putExtra("classType", 15)).setup();
        CarSelectViewController activity = idle(controller.get());
        assertEquals("Classic cars", text(activity, R.id.title_view));
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals("50 - 100.000 km", spinner.getSelectedItem());
        // The spinner choice is mirrored into the activity's own intent as the mileageType extra:
        // in this class position 0 maps to 5 and position 1 to 6.
        assertEquals(5, activity.getIntent().getIntExtra("mileageType", 0));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.disclaimer_view).getVisibility());

        select(activity, 1);
        assertEquals(6, activity.getIntent().getIntExtra("mileageType", 0));
        // No exact mileage-type-6 row backs the shown car, so the disclaimer appears, as in the
        // Minis case above.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disclaimer_view).getVisibility());

        // After recreate, the new instance must come up on the second label again, so the choice
        // made before rotation is not lost.
        controller.recreate();
        spinner = idle(controller.get()).findViewById(R.id.spinner);
        assertEquals("100 - 150.000 km", spinner.getSelectedItem());
    }

    @Test
    public void browsesAMake() {
        // A make extra in place of classType lists every car of that make and uses the make as the
        // title.
        CarSelectViewController activity = start(new Intent().putExtra("make", "VW"));
        assertEquals("VW", text(activity, R.id.title_view));
        assertEquals("VW Golf VW Polo", names(activity));
    }

    @Test
    public void searchesNamesStoresTheTermAndReportsNoMatch() {
        CarSelectViewController activity = start(new Intent().putExtra("search", true));
        EditText searchText = activity.findViewById(R.id.search_text);
        searchText.setText("mercedes benz");
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The hit shows that matching ignores case and accepts a space where the stored name has a
        // hyphen.
        idle(activity);
        assertEquals("Mercedes-Benz 200", names(activity));
        // An empty error label means the last search found at least one car.
        assertEquals("", text(activity, R.id.error_label));

        searchText.setText("zzz");
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A term with no match fills the error label and hides the gallery as INVISIBLE, so the
        // layout keeps its place.
        assertEquals("No cars found.", text(activity, R.id.error_label));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gallery_view).getVisibility());
        // The history preference keeps each term prefixed with "S:", newest first, separated by
        // newlines; the failed term is stored as well.
        assertEquals("S:zzz\nS:mercedes benz",
                activity.getSharedPreferences("history", Activity.MODE_PRIVATE).getString("values", null));
    }

    @Test
    public void galleryClickOpensTheCarOrReturnsItAfterTheMileageDialog() {
        // Without returnResult, a click on the selected gallery item starts the car screen and
        // passes that row's id.
        CarSelectViewController activity = start(new Intent().putExtra("classType", 1));
        click(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CarViewController.class.getName(), intent.getComponent().getClassName());
        assertEquals(entry(activity, 0).get("id"), intent.getStringExtra("id"));

        // Ford Fiesta, the first small car, has mileage type 5 only
        CarSelectViewController picker = start(new Intent().putExtra("classType", 2).putExtra("returnResult", true));
        // With returnResult set, the click first shows a mileage dialog. Confirming it with the
        // positive button finishes the picker with RESULT_OK and the row's id instead of opening
        // the car.
        click(picker);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(picker);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(entry(picker, 0).get("id"), shadowOf(picker).getResultIntent().getStringExtra("id"));
    }

    private static CarSelectViewController start(Intent intent) {
        // setup runs the activity through create, start and resume; the idle afterwards applies
        // whatever those steps queued.
        return idle(Robolectric.buildActivity(CarSelectViewController.class, intent).setup().get());
    }

    private static CarSelectViewController idle(CarSelectViewController activity) {
        // Runs the tasks queued on the main looper, so posted UI updates have landed before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void select(CarSelectViewController activity, int position) {
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(position);
        idle(activity);
    }

    private static void click(CarSelectViewController activity) {
        Gallery gallery = activity.findViewById(R.id.gallery_view);
        int position = gallery.getSelectedItemPosition();
        // The position is passed both as the position and as the id, the way a real tap on the
        // gallery reports it.
        gallery.performItemClick(gallery.getSelectedView(), position, position);
        idle(activity);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> entry(CarSelectViewController activity, int position) {
        // The gallery adapter's items are string maps; the unchecked cast relies on that.
        return (Map<String, String>) ((Gallery) activity.findViewById(R.id.gallery_view)).getAdapter().getItem(position);
    }

    private static String names(CarSelectViewController activity) {
        Gallery gallery = activity.findViewById(R.id.gallery_view);
        StringBuilder names = new StringBuilder();
        // more than two cars wrap around endlessly; the seed has at most two per list
        for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
            // Names are joined by single spaces, so two rows give "A B" and an empty adapter gives
            // "".
            names.append(i > 0 ? " " : "").append(entry(activity, i).get("longName"));
        }
        return names.toString();
    }
}
