/*
 * Hosts the news list and routes each selected item to its details. In a two-pane layout the
 * details are shown in the detail fragment beside the list; otherwise NewsDetailActivity is
 * started with the same four values as extras.
 */
package com.allanex.maengelreport.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.allanex.maengelreport.R;

public class NewsListActivity extends FragmentActivity implements NewsListFragment.OnNewsSelectedListener{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_list_fragment);
    }

    @Override
    public void onNewsSelected(String title, String text, long date, byte[] imageData){

        //Get detail view fragment
        NewsDetailFragment viewer = (NewsDetailFragment)getSupportFragmentManager().findFragmentById(R.id.news_detail_view);

        //Show details in detail fragment if it is visible (two-pane mode)
        if(viewer != null && viewer.isInLayout()){

            viewer.update(title, text, date, imageData);

        }else{

            //Show details in full-width mode
            Intent showContent = new Intent(getApplicationContext(), NewsDetailActivity.class);

            showContent.putExtra("title", title);
            showContent.putExtra("text", text);
            // The date is passed on unchanged, and NewsDetailActivity multiplies it by 1000, so
            // this path expects seconds.
            showContent.putExtra("date", date);
            showContent.putExtra("imageData", imageData);

            startActivity(showContent);
        }
    }

}
