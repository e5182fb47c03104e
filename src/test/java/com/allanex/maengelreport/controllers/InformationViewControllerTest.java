/*
 * Robolectric tests cover the information menu. Its entries either start WebViewController with a
 * packaged HTML page chosen by the default locale, or build a send intent whose text includes the
 * app version, device and Android release. page chains three screens: it builds the information
 * list, clicks an entry, builds WebViewController from the resulting intent and reads the
 * WebView's last loaded URL. Because page changes the process-wide default locale, the locale is
 * captured when the test instance is created and restored after each test.
 */
package com.allanex.maengelreport.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.allanex.maengelreport.R;

import java.io.IOException;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InformationViewControllerTest {
    /**
     * Captured when the test instance is created, before any test body changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void criteriaAndImprintShowTheAssetPageOfTheLocale() throws IOException {
        // German gets the DE page, Japanese has no page and falls back to EN, and Swedish has its
        // own. The German imprint is the page without a suffix.
        assertEquals("CriteriaDE.html", page(Locale.GERMAN, 0, "Criteria"));
        assertEquals("CriteriaEN.html", page(Locale.JAPANESE, 0, "Criteria"));
        assertEquals("CriteriaSV.html", page(new Locale("sv"), 0, "Criteria"));
        assertEquals("ImprintEN.html", page(Locale.ENGLISH, 3, "Imprint"));
        assertEquals("Imprint.html", page(Locale.GERMAN, 3, "Imprint"));
    }

    @Test
    public void recommendAndContactMailsFillInVersionDeviceAndOs() {
        InformationViewController activity = Robolectric.setupActivity(InformationViewController.class);
        // The expected device text is the upper-cased manufacturer plus the model, the same form
        // both mails must contain.
        String device = Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL;

        Intent recommend = click(activity, 1);
        assertEquals(Intent.ACTION_SEND, recommend.getAction());
        assertEquals("The defect report app", recommend.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look up the inspection results of your car with the defect report app (version 1.0).\n\nSent from "
                + device + ", Android " + Build.VERSION.RELEASE, recommend.getStringExtra(Intent.EXTRA_TEXT));
        // The recommend mail leaves the recipient open; only the contact mail carries a fixed
        // address.
        assertNull(recommend.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent contact = click(activity, 2);
        assertEquals(Intent.ACTION_SEND, contact.getAction());
        assertArrayEquals(new String[] { "contact@vendor.example" }, contact.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback on the defect report app", contact.getStringExtra(Intent.EXTRA_SUBJECT));
        // The contact text starts with two blank lines, so the user's message goes above the
        // version and device details.
        assertEquals("\n\nApp version: 1.0\nDevice: " + device + "\nAndroid: " + Build.VERSION.RELEASE,
                contact.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the entry under the locale and returns the asset page WebViewController loads; it must exist. */
    private static String page(Locale locale, int position, String title) throws IOException {
        Locale.setDefault(locale);
        Intent intent = click(Robolectric.setupActivity(InformationViewController.class), position);
        WebViewController web = Robolectric.buildActivity(WebViewController.class, intent).setup().get();
        assertEquals(title, ((TextView) web.findViewById(R.id.title_view)).getText().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        // Stripping the asset URL prefix leaves the asset path. Opening it throws IOException when
        // the page isn't packaged, which fails the test.
        String page = url.replace("file:///android_asset/", "");
        web.getAssets().open(page).close();
        return page;
    }

    private static Intent click(InformationViewController activity, int position) {
        ListView list = activity.findViewById(R.id.list_view);
        // Clicks a freshly built row view and returns whatever activity the click started, or null
        // if none.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }
}
