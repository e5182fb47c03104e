/*
 * Opens a single news item in full-screen mode. It reads the title, text, date and image from the
 * launching intent and passes them to the detail fragment in its layout. A missing title or text
 * becomes an empty string, and a missing or non-positive date becomes 0.
 */
package com.allanex.maengelreport.controllers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.allanex.maengelreport.R;

public class NewsDetailActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_detail_fragment);
        NewsDetailFragment viewer = (NewsDetailFragment) getSupportFragmentManager().findFragmentById(R.id.news_detail_view);

        String title = null;
        String text = null;
        // These keep their initial values when the intent carries no extras at all.
        long date = 0;
        byte[] imageData = null;

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            if(extras.getString("title")!=null){
                title = extras.getString("title");
            }else{
                title = "";
            }

            if(extras.getString("text")!=null){
                text = extras.getString("text");
            }else{
                text = "";
            }

            if(extras.getLong("date")>0){
                // The incoming date is in seconds and is converted to milliseconds: 1000 becomes
                // 1,000,000.
                date = extras.getLong("date") * 1000L;
            }else{
                date = 0;
            }

            imageData = extras.getByteArray("imageData");
        }

        //Show the details in the fragment
        viewer.update(title, text, date, imageData);

    }

}
