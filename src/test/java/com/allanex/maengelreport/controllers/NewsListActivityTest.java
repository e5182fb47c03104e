/*
 * Robolectric tests of the news list and its detail screen, fed by the server that
 * TestServer.ensureRunning starts once for the class. Each test builds NewsListActivity and polls
 * with await until the list fragment's adapter holds the expected rows, reading titles and
 * thumbnails from freshly built row views. Stored news are read back through
 * DataProvider.NEWS_URI, and only after drainTasks has let the queued downloads finish.
 */
package com.allanex.maengelreport.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.TestServer;
import com.allanex.maengelreport.helpers.DateHelper;
import com.allanex.maengelreport.models.DataProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.ensureRunning();
    }

    @Test
    public void listsTheFeedNewestFirstWithTheDefaultThenTheDownloadedThumbnail() throws Exception {
        ListView list = list(Robolectric.setupActivity(NewsListActivity.class));
        // The feed loads in the background, so await polls until its three items are listed.
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("Stations open on Saturdays", title(list, 0));
        assertEquals("New inspection figures", title(list, 1));
        assertEquals("Check before the holidays", title(list, 2));
        // Row 0's bitmap serves as the default thumbnail; the checks compare references, so rows
        // without their own image must share that one object.
        Bitmap placeholder = thumb(list, 0);
        assertSame(placeholder, thumb(list, 1));
        // Row 1 switches from the default to its downloaded thumbnail once that result reaches the
        // main thread.
        await(() -> thumb(list, 1) != placeholder);
        assertSame(placeholder, thumb(list, 2));
    }

    @Test
    public void aTapShowsTitleDateTextAndImageInTheDetail() throws Exception {
        NewsListActivity activity = Robolectric.setupActivity(NewsListActivity.class);
        ListView list = list(activity);
        // Also waits for row 1's thumbnail, so the tap comes only after row 1's download has
        // arrived; the HTML below embeds its image.
        await(() -> list.getAdapter().getCount() == 3 && thumb(list, 1) != thumb(list, 0));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);

        // Robolectric only records the started intent, so the detail activity is built from it
        // here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), intent.getComponent().getClassName());
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        assertEquals("New inspection figures", ((TextView) detail.findViewById(R.id.title_view)).getText().toString());
        String html = shadowOf((WebView) detail.findViewById(R.id.news_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h2>New inspection figures</h2>"));
        // The date 1718100000 is in seconds; multiplying by 1000 gives the milliseconds that Date
        // takes.
        assertTrue(html.contains(DateHelper.convertDateToDateString(new Date(1718100000L * 1000))));
        assertTrue(html.contains("The defect rates of this year's inspections are in the app now."));
        // The server's image file 101 must appear inline as a base64 PNG data URI.
        byte[] image = Files.readAllBytes(Path.of("stubs/server/content/news/images/101"));
        assertTrue(html.contains("src='data:image/png;base64," + Base64.encodeBase64String(image) + "'"));
    }

    @Test
    public void offlineListsTheStoredNewsAndDownloadsNothing() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(DataProvider.NEWS_URI, news("1", "Older", 100));
        resolver.insert(DataProvider.NEWS_URI, news("5", "Newer", 200));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the activity must work offline from the two inserted rows.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ListView list = list(Robolectric.setupActivity(NewsListActivity.class));
        // Only the two stored rows are listed: nothing from the feed is added.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Newer", title(list, 0));
        assertEquals("Older", title(list, 1));
        // Both rows use image 101 but show the shared default, because nothing is downloaded.
        assertSame(thumb(list, 0), thumb(list, 1));
        drainTasks();
        // Even after all queued tasks have run, item 1 has no thumbnail stored, so no download
        // took place.
        assertNull(row(1).getBlob(0));
        assertEquals(2, count());
    }

    @Test
    public void aSecondLoadAddsNoDuplicateAndOnlyImageIdsWithoutUrlAreDownloaded() throws Exception {
        ListView list = list(Robolectric.setupActivity(NewsListActivity.class));
        await(() -> list.getAdapter().getCount() == 3);
        // Every row view is built so that each item can request its image before draining.
        for (int i = 0; i < 3; i++) {
            list.getAdapter().getView(i, null, list);
        }
        drainTasks();
        // Only item 1 ends with both thumbnail and full image stored; item 2 has no thumbnail, and
        // item 3 has neither.
        assertTrue(row(1).getBlob(0) != null && row(1).getBlob(1) != null);
        assertNull(row(2).getBlob(0));
        assertNull(row(3).getBlob(0));
        assertNull(row(3).getBlob(1));

        // The second load finds the same remoteIds and must not store them again, so there are
        // still three rows.
        Robolectric.setupActivity(NewsListActivity.class);
        drainTasks();
        assertEquals(3, count());
    }

    private static ContentValues news(String remoteId, String title, long date) {
        ContentValues values = new ContentValues();
        values.put("remoteId", remoteId);
        values.put("title", title);
        values.put("date", date);
        // Image 101 exists on the test server, so offline the only reason for no download is the
        // missing network.
        values.put("imageId", "101");
        return values;
    }

    /** thumbData and imageData of the news item with that remoteId. */
    private static Cursor row(int remoteId) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.NEWS_URI,
                new String[] { "thumbData", "imageData" }, "remoteId = ?", new String[] { String.valueOf(remoteId) }, null);
        // With no matching row, moveToFirst returns false and the caller's getBlob throws, which
        // fails the test.
        cursor.moveToFirst();
        return cursor;
    }

    private static int count() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.NEWS_URI, null, null, null, null).getCount();
    }

    private static ListView list(NewsListActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.news_list)).getListView();
    }

    private static String title(ListView list, int position) {
        // A null convertView builds a new row view that reflects the adapter's data at this
        // moment.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.newsItemTitle)).getText().toString();
    }

    private static Bitmap thumb(ListView list, int position) {
        ImageView image = list.getAdapter().getView(position, null, list).findViewById(R.id.newsItemImage);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Waits until the news feed and image tasks queued so far have run. Car image downloads that
     * earlier test classes queued on the same serial executor run first, hence the long bounds.
     */
    private static void drainTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so countDown runs only
        // after every task queued before it; tasks queued later are not waited for.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1200 rounds of 50 ms, about 60 seconds; each round idles the main looper so that
        // background results posted there reach the list.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
