/*
 * Shows the news table through a CursorLoader on DataProvider.NEWS_URI, newest first. When a
 * network is up, it also starts a background download of the feed. The feed's inserts reach the
 * list through the provider's change notifications, not through this fragment. A tapped row's
 * title, text, date and image bytes are handed to the hosting activity, which must implement
 * OnNewsSelectedListener. The adapter is created before the loader starts, so onLoadFinished finds
 * it set.
 */
package com.allanex.maengelreport.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.helpers.ConnectionHelper;
import com.allanex.maengelreport.helpers.NewsCursorAdapter;
import com.allanex.maengelreport.models.DataProvider;

import java.util.List;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Lists the stored news, newest first, and adds the content server's new items when online.
 */
public class NewsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Implemented by the hosting activity; onListItemClick casts getActivity() to this type, so
     * any other host throws a ClassCastException on the first tap.
     */
    public interface OnNewsSelectedListener {
        void onNewsSelected(String title, String text, long date, byte[] imageData);
    }

    private NewsCursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts with no cursor, and binds the title column to the row's title view; the cursor
        // arrives later through onLoadFinished.
        adapter = new NewsCursorAdapter(getActivity(), R.layout.news_list_item, null,
                new String[] { "title" }, new int[] { R.id.newsItemTitle });
        setListAdapter(adapter);
        // Id 0 is this fragment's only loader; after a configuration change, initLoader reuses the
        // existing loader instead of querying again.
        getLoaderManager().initLoader(0, null, this);

        if (ConnectionHelper.isOnline(getActivity())) {
            // The application context is passed so that the task does not hold on to the activity
            // once the activity is gone.
            new FeedLoadTask(getActivity().getApplicationContext()).execute();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), DataProvider.NEWS_URI, null, null, null, "date DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves closing the old cursor to the loader, which owns it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Cursor cursor = adapter.getCursor();
        // Moves the adapter's shared cursor to the tapped row; the columns are then read from that
        // row by name.
        cursor.moveToPosition(position);

        ((OnNewsSelectedListener) getActivity()).onNewsSelected(
                cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("text")),
                cursor.getLong(cursor.getColumnIndex("date")),
                cursor.getBlob(cursor.getColumnIndex("imageData")));
    }

    /** Downloads the news feed and inserts its items; the provider skips those it holds already. */
    private static class FeedLoadTask extends AsyncTask<Void, Void, Void> {
        private final Context context;

        FeedLoadTask(Context context) {
            this.context = context;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Void doInBackground(Void... params) {
            // No body means the server was unreachable or did not answer with 200; the stored news
            // then stay as they are.
            byte[] feed = ConnectionHelper.download("news.plist");
            if (feed == null) {
                return null;
            }

            try {
                // The feed is a plist whose top-level dictionary holds the items as an array under
                // the key news.
                List<Map<String, Object>> items = (List<Map<String, Object>>) Plist.fromXml(new String(feed, "UTF-8")).get("news");
                for (Map<String, Object> item : items) {
                    ContentValues values = new ContentValues();
                    // remoteId goes through String.valueOf, so a numeric id in the feed is stored
                    // as text in the UNIQUE text column that the provider deduplicates on.
                    values.put("remoteId", String.valueOf(item.get("remoteId")));
                    values.put("title", (String) item.get("title"));
                    values.put("text", (String) item.get("text"));
                    // Plist numbers can arrive as Integer or Long, so the date is read through
                    // Number.
                    values.put("date", ((Number) item.get("date")).longValue());
                    values.put("imageId", (String) item.get("imageId"));
                    values.put("imageUrl", (String) item.get("imageUrl"));
                    context.getContentResolver().insert(DataProvider.NEWS_URI, values);
                }
            } catch (XmlParseException | java.io.UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
