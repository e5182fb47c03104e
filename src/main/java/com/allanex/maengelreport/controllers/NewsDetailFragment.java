package com.allanex.maengelreport.controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.helpers.DateHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class NewsDetailFragment extends Fragment{
    private WebView viewer = null;

    private static String templatePath = "NewsTemplate.html";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.news_detail_view, container);
    }

    /**
     * This needs the fragment's view to exist, because both views are looked up through getView.
     */
    public void update(String title, String text, long date, byte[] imageData) {

        //Get webview if not initialized
        if (viewer == null) {
            viewer = (WebView)getView().findViewById(R.id.news_web_view);
        }

        //Update title
        TextView titleTextView=(TextView)getView().findViewById(R.id.title_view);
        titleTextView.setText(title);

        try {

            //Read the html template
            String htmlString = readFileAsString(templatePath);
            //Replace title and text information
            htmlString = htmlString.replace("[[[title]]]", title);
            // Title and text are inserted verbatim, so any HTML in them is rendered as markup.
            htmlString = htmlString.replace("[[[text]]]", text);
            //Replace html date with formated date
            htmlString = htmlString.replace("[[[date]]]", DateHelper.convertDateToDateString(new Date(date)));

            String image = "";

            //Set image if not null
            if(imageData != null){

                // The image bytes become an inline data URI labelled as PNG, so the page needs no
                // file access.
                Base64 base64 = new Base64();

                //Encode image as base64
                String encodedDataString = new String(base64.encode(imageData));

                //Create html image element
                image = "<div class='news_image'><img class='round' src='data:image/png;base64,"+encodedDataString+"' /></div>";
            }

            //Replace image information
            htmlString = htmlString.replace("[[[image]]]", image);

            //Load html into webview
            viewer.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String readFileAsString(String filePath) throws java.io.IOException{
        //Open asset file
        InputStream is = this.getActivity().getAssets().open(filePath);
        // The buffer is sized from available() and filled by a single read.
        int size = is.available();
        //Allocate buffer for file
        byte[] buffer = new byte[size];
        //Read data into buffer
        is.read(buffer);
        is.close();
        //Convert into string
        return new String(buffer);
    }
}
