/*
 * Stores the search history as one newline-joined string under KEY_HISTORY in the history
 * preferences file.
 */
package com.allanex.maengelreport.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the search history in the app's shared preferences, newest entry first, without repeats.
 */
public class HistoryHelper {
    public static final String PREFERENCES = "history";
    public static final String KEY_HISTORY = "values";
    private static final String SEPARATOR = "\n";

    public static void putValue(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        StringBuilder history = new StringBuilder(value);

        // Rebuilds the list with the new value first and drops its older copy and any empty
        // pieces, e.g. history "b\na" plus the value "a" becomes "a\nb". An empty history splits
        // to one empty piece, which is skipped.
        for (String entry : preferences.getString(KEY_HISTORY, "").split(SEPARATOR)) {
            if (entry.length() > 0 && !entry.equals(value)) {
                history.append(SEPARATOR).append(entry);
            }
        }
        preferences.edit().putString(KEY_HISTORY, history.toString()).apply();
    }
}
