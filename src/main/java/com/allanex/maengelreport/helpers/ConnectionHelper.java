/*
 * Network helpers for the download tasks: isOnline checks for a connected active network, and
 * download fetches a path under CONTENT_URL. Each download uses a client from TrustManager and
 * returns the body only for a 200 status.
 */
package com.allanex.maengelreport.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ConnectionHelper {
    /** The app's content server: news feed, news images and car images. */
    public static final String CONTENT_URL = "https://content.example/";

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so null counts as offline.
        return info != null && info.isConnected();
    }

    /** The body of CONTENT_URL + path, or null when the server cannot be reached or refuses. */
    public static byte[] download(String path) {
        try {
            HttpResponse response = TrustManager.getNewHttpClient().execute(new HttpGet(CONTENT_URL + path));
            // The whole entity is read even for a non-200 answer, and only then does the status
            // decide whether that body or null is returned.
            byte[] body = EntityUtils.toByteArray(response.getEntity());
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
