/*
 * Shows one station, received as a serialized map of strings, with a list of actions. The map is
 * read first in onCreate. It then feeds the title, the list adapter and the directions, dial and
 * mail actions.
 */
package com.allanex.maengelreport.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.helpers.StationAdapter;
import com.allanex.maengelreport.helpers.ViewHelper;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class LocationViewController extends Activity implements AdapterView.OnItemClickListener {
  /**
   * Station fields looked up by key, such as name, note, latitude, longitude, phone and email.
   */
  private HashMap<String, String> station = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.information_view);

    loadStation();
    configureView();
    configureListView();
  }

  private void loadStation() {
    // The "station" extra is cast unchecked to a HashMap of strings; onCreate reads it before any
    // method that uses station.
    station = (HashMap<String, String>)getIntent().getSerializableExtra("station");
  }

  private void configureView() {
    ViewHelper.setTitle(this, station.get("name"), R.id.title_view);
    ViewHelper.moveViewBelowHeader(this, R.id.list_view, R.id.header_view, 5f);
  }

  private void configureListView() {
    ListView listView = (ListView) findViewById(R.id.list_view);
    listView.setDivider(null);
	
    // A station that has a note gets the alternate option list; StationAdapter receives the whole
    // map.
    if (station.get("note") != null)
      listView.setAdapter(new StationAdapter(this, getResources().getStringArray(R.array.location_view_it_options_array), station));
    else
      listView.setAdapter(new StationAdapter(this, getResources().getStringArray(R.array.location_view_options_array), station));

    listView.setOnItemClickListener(this);
  }

  /**
   * Only rows 1, 3 and 4 act. Row 1 opens map directions to latitude,longitude, row 3 opens the
   * dialer with the phone number without placing a call, and row 4 starts a mail to the station's
   * address. Other rows only display data.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    switch (position) {
    case 1:
      Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
          Uri.parse("http://maps.google.com/maps?f=d&daddr="+ station.get("latitude") +"," + station.get("longitude")));   
      startActivity(intent);
      break;

    case 3:
      Intent dialIntent = new Intent(android.content.Intent.ACTION_DIAL);
      dialIntent.setData(Uri.parse("tel:" + station.get("phone")));
      startActivity(dialIntent);
      break;

    case 4:
      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      emailIntent.setType("plain/text");
      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { station.get("email") } );
      startActivity(emailIntent);
      break;
    }
  }
}
