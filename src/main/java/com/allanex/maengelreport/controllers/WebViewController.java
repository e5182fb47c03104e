/*
 * Shows a web page in a full-screen activity. The intent's "title" extra fills the header title,
 * the web view is moved below the header, and the intent's "url" extra is loaded into it.
 */
package com.allanex.maengelreport.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.helpers.ViewHelper;

public class WebViewController extends Activity {
    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        ViewHelper.setTitle(this, getIntent().getStringExtra("title"), R.id.title_view);
        ViewHelper.moveViewBelowHeader(this, R.id.web_view, R.id.header_view, 5);
        WebView web = (WebView) findViewById(R.id.web_view);
        String url = getIntent().getStringExtra("url");
        web.loadUrl(url);
    }
}
