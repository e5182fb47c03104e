/*
 * Robolectric tests cover the car detail screen against TestServer's seeded data. A car is opened
 * by id, or by longName plus model, through the open helper, and its result list is read row by
 * row through the adapter's getView. Tapping a row (tap) puts the list into value mode. There each
 * row shows the car's value next to a reference: the average of its class and mileage type, or the
 * value of a compared car. The static CarViewController.referenceCarId keeps a car marked for
 * comparison across activity instances, so it is cleared before every test to stop one test's
 * marking from reaching the next.
 */
package com.allanex.maengelreport.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.TestServer;
import com.allanex.maengelreport.models.DataProvider;

import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Seed ids follow res/raw/cars.plist: 1 Fiat 500 (mileage 4), 2 Fiat 500 (5), 3 Smart Fortwo, 8 VW Golf. */
@RunWith(RobolectricTestRunner.class)
public class CarViewControllerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.ensureRunning();
    }

    @Before
    public void noReferenceCar() {
        // referenceCarId is static; a car left marked by an earlier test would turn the next
        // opened screen into a comparison.
        CarViewController.referenceCarId = null;
    }

    @Test
    public void showsTheCarItsImageRatingsAndOnATapTheClassAverages() throws Exception {
        // Name and model resolve to one seeded row; the mileage view shows that row's mileage
        // label.
        CarViewController activity = open("longName", "Fiat 500", "model", "312");
        assertEquals("Fiat 500", text(activity.findViewById(R.id.title_view)));
        assertEquals("312", text(activity.findViewById(R.id.model_view)));
        assertEquals("0 - 50.000 km", text(activity.findViewById(R.id.mileage_view)));
        ImageView image = activity.findViewById(R.id.image_view);
        // The image arrives off the main thread, so the loop sleeps and drains the looper up to
        // 100 times (about 10 seconds) and stops as soon as a drawable is set.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());
        ImageView rating = row(activity, 3).findViewById(R.id.result_icon_view);
        // The rating icon is identified by the resource it was created from, which checks the
        // chosen image without comparing pixels.
        assertEquals(R.drawable.icon_rating_2, shadowOf(rating.getDrawable()).getCreatedFromResId());

        tap(activity);
        // Value mode keeps all 12 rows: row 3 shows a plain number with its "Ø" average, and row 9
        // shows percentages with one decimal.
        assertEquals(12, list(activity).getAdapter().getCount());
        assertEquals("12.3 Ø 10.5", values(activity, 3));
        assertEquals("62.5% Ø 58.0%", values(activity, 9));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void averagesFollowClassAndMileageTypeAndValuesTheLocale() {
        // Under the German qualifier the car's own value takes a decimal comma while the average
        // keeps a point. Car 2 and car 8 belong to different classes, so each gets its own
        // average.
        CarViewController activity = tap(open("id", "2"));
        assertEquals("15,5 Ø 14.0", values(activity, 3));
        assertEquals("55,0% Ø 52.5%", values(activity, 9));
        assertEquals("22,5 Ø 20.0", values(tap(open("id", "8")), 3));
    }

    @Test
    public void valueModeWithoutAClassAverageShowsTheValuesAndNoAverage() {
        ContentValues mileage = new ContentValues();
        mileage.put("mileage_type", 6);
        // Moving seed row 1 to mileage type 6 through the content provider leaves that class and
        // mileage type with no average. The reference is then empty, and values returns the value
        // plus a trailing space.
        RuntimeEnvironment.getApplication().getContentResolver().update(DataProvider.CARS_URI, mileage, "_id = ?", new String[] { "1" });
        assertEquals("12.3 ", values(tap(open("id", "1")), 3));
    }

    @Test
    public void newcomerShowsItsRowWithoutCompareAndComment() {
        // For a newcomer, compare and comment are hidden but still take layout space, and row 0
        // holds the three fault shares as separate lines.
        CarViewController activity = open("longName", "Kia Ceed", "model", "CD");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.compare_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.comment_button).getVisibility());
        assertEquals("No faults: 80.5%\nMedium faults: 17.0%\nBig faults: 2.5%", text(row(activity, 0)));
    }

    @Test
    public void unknownCarToastsAndCloses() {
        // A model that matches no row shows a toast and finishes the screen instead of showing an
        // empty page.
        CarViewController activity = open("longName", "Fiat 500", "model", "999");
        assertEquals("Car not found.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void descriptionFollowsTheLocaleAndHidesAnEmptyFaultHeading() {
        // The description dialog follows the default Locale at the moment it opens, so the second
        // call on the same activity shows the German text.
        CarViewController activity = open("id", "1");
        Dialog dialog = description(activity);
        assertEquals("A small city car with a lively engine.", text(dialog.findViewById(R.id.text)));
        assertEquals("Worn brake discs", text(dialog.findViewById(R.id.fault0)));

        Locale.setDefault(Locale.GERMANY);
        dialog = description(activity);
        assertEquals("Ein kleiner Stadtwagen mit munterem Motor.", text(dialog.findViewById(R.id.text)));
        assertEquals("Verschlissene Bremsscheiben", text(dialog.findViewById(R.id.fault0)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.fault_title).getVisibility());

        // A car with no fault entries hides the fault heading as GONE.
        dialog = description(open("longName", "VW Polo", "model", "6R"));
        assertEquals("Ein solider Kleinwagen.", text(dialog.findViewById(R.id.text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.fault_title).getVisibility());
    }

    @Test
    public void compareMarksACarComparesTheNextAndDropsOnTheSecondPress() {
        // The first compare press, with no reference set, marks this car, shows a toast and
        // finishes the screen so the user can open a second car.
        CarViewController first = open("id", "1");
        first.findViewById(R.id.compare_button).performClick();
        assertEquals("Choose a car to compare with.", ShadowToast.getTextOfLatestToast());
        assertTrue(first.isFinishing());

        // With referenceCarId set, opening another car makes it a comparison. Row 1 carries both
        // names, and value mode shows this car's value followed by the reference car's value.
        CarViewController second = open("id", "3");
        assertEquals("Compared with Fiat 500", ShadowToast.getTextOfLatestToast());
        assertEquals("Smart Fortwo", text(row(second, 1).findViewById(R.id.car_name)));
        assertEquals("Fiat 500", text(row(second, 1).findViewById(R.id.ref_car_name)));
        assertEquals("16.0 12.34", values(tap(second), 3));

        // A second press clears the static reference and restores the button label. Row 1 no
        // longer has the name views, so the comparison layout is gone.
        second.findViewById(R.id.compare_button).performClick();
        assertNull(CarViewController.referenceCarId);
        assertEquals("Compare", text(second.findViewById(R.id.compare_button)));
        assertNull(row(second, 1).findViewById(R.id.car_name));
    }

    @Test
    public void compareByNamePicksTheSecondCarThroughTheClassList() {
        CarViewController activity = open("longName", "VW Polo", "model", "6R");
        // A car opened by name does not finish on compare; it starts a picker restricted to its
        // own class (classType 2).
        activity.findViewById(R.id.compare_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, pick.getIntExtra("classType", 0));

        // The picker is driven by hand: click its selected car, confirm the mileage dialog, then
        // feed its result intent back through receiveResult, which delivers it to the car screen's
        // onActivityResult.
        CarSelectViewController picker = Robolectric.buildActivity(CarSelectViewController.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Gallery gallery = picker.findViewById(R.id.gallery_view);
        gallery.performItemClick(gallery.getSelectedView(), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // After the result, the screen shows the picked car with the first car as its reference.
        assertEquals("Ford Fiesta", text(activity.findViewById(R.id.title_view)));
        assertEquals("Ford Fiesta", text(row(activity, 1).findViewById(R.id.car_name)));
        assertEquals("VW Polo", text(row(activity, 1).findViewById(R.id.ref_car_name)));
        assertEquals("21.0 7.0", values(tap(activity), 3));
    }

    @Test
    public void recommendSendsNameAndModel() {
        CarViewController activity = open("id", "1");
        activity.findViewById(R.id.button_recommend).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Fiat 500 in the defect report", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Have a look at the inspection results of the Fiat 500 (312).", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static CarViewController open(String... extras) {
        Intent intent = new Intent();
        // Extras come as name/value pairs, so an odd-length array throws an
        // ArrayIndexOutOfBoundsException. Every value is a string, including ids.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(CarViewController.class, intent).setup().get();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.list_view);
    }

    private static View row(Activity activity, int position) {
        // A null convertView makes the adapter build a fresh row, so the row reflects the
        // adapter's mode at call time.
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    private static CarViewController tap(CarViewController activity) {
        // Clicking a row switches the list into value mode; row 3 is used throughout.
        list(activity).performItemClick(row(activity, 3), 3, 3);
        return activity;
    }

    /** The value and the reference (class average or second car) of a row in value mode. */
    private static String values(Activity activity, int position) {
        View row = row(activity, position);
        // Value and reference are joined by one space, so a missing reference leaves a trailing
        // space.
        return text(row.findViewById(R.id.value)) + " " + text(row.findViewById(R.id.ref_value));
    }

    private static Dialog description(Activity activity) {
        activity.findViewById(R.id.comment_button).performClick();
        // The comment button opens the description as a dialog, which is picked up as the latest
        // one shown.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
