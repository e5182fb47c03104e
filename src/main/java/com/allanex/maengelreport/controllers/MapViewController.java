/*
 * Shows charging stations found by a background search, either as pins on a map or as a list that
 * the options menu switches between, and opens a detail screen when a pin or row is tapped. A
 * search starts from the device's last known location, from the search dialog, or from a city
 * picked in a follow-up dialog. Only one search thread runs at a time, held in a static field
 * shared by all instances. It reports through a Handler that forwards each result to the most
 * recent activity. Results, candidate cities and which view is visible survive recreation through
 * the saved-state bundle.
 */
package com.allanex.maengelreport.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.helpers.LocationRunner;
import com.allanex.maengelreport.helpers.StationsAdapter;
import com.allanex.maengelreport.helpers.ViewHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MapViewController extends Activity
implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener{
    /**
     * Assigned only in onMapReady, so it stays null until the map fragment finishes loading.
     */
    private GoogleMap googleMap;
    private ViewGroup mapContainer;
    private ProgressBar progressBar;
    private ListView listView;
    private Handler handler;
    private AlertDialog alert;
    /**
     * Static so that a search keeps its slot across activity recreation, and only one search runs
     * at a time. It is non-null while a search is running and is reset to null when the handler
     * receives its result.
     */
    private static Thread thread;
    /** The activity whose handler was made last: a search that outlived its activity reports here. */
    private static MapViewController current;
    /**
     * Markers currently on the map, kept so that they can be removed before a new result is drawn.
     */
    private ArrayList<Marker> stationMarkers;

    static final private int DIALOG_INPUT = 0;
    static final private int DIALOG_SELECT = 1;

    private String countryCode;
    private String city = "";
    private String radius = "25";
    /**
     * Each entry maps keys such as name, street, zipCode, city, latitude and longitude to text. It
     * stays null until the first result arrives or is restored.
     */
    private ArrayList<HashMap<String,String>> stations = null;
    /**
     * Cities offered in the select dialog when a search returned several candidate places rather
     * than final stations.
     */
    private ArrayList<HashMap<String,String>> zipCodes = null;
    private String zipCode = "";
    private FusedLocationProviderClient mFusedLocationClient;
    private Location lastKnownLocation;

    public MapViewController() {
        stationMarkers = new ArrayList<Marker>();
        countryCode = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.map_view);

        // Set header title and move container below the header.
        ViewHelper.setTitle(this, this.getResources().getString(R.string.map_view_title), R.id.title_view);
        // Both containers are placed below the header because only one of them is visible at a
        // time.
        ViewHelper.moveViewBelowHeader(this, R.id.map_container, R.id.header_view, 5f);
        ViewHelper.moveViewBelowHeader(this, R.id.list_view, R.id.header_view, 5f);

        // Load saved station information.
        loadStations(savedInstanceState);

        // Configure overlays.
        configureProgressBar();
        // Stations must be loaded before this call because the adapter is built from them.
        configureListView(savedInstanceState);
        configureMapView(savedInstanceState);
    }

    private void loadStations(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.stations = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("stations");
            this.zipCodes = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("zipCodes");
        }
    }

    private void configureProgressBar() {
        progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);

        // The spinner stays visible while a search is running, or when no stations exist yet and
        // the first location-based search is still pending.
        if (thread == null && stations != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void configureListView(Bundle savedInstanceState) {
        listView = (ListView) this.findViewById(R.id.list_view);

        // Show or hide list view.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("mapViewVisible")) {
            listView.setVisibility(View.VISIBLE);
        }
        else {
            listView.setVisibility(View.INVISIBLE);
        }

        // Populate list view with locations.
        listView.setDivider(null);
        listView.setAdapter(new StationsAdapter(this, this.stations));
        listView.setOnItemClickListener(this);
    }

    private void configureMapView(Bundle savedInstanceState) {
        mapContainer = (ViewGroup) this.findViewById(R.id.map_container);

        // Show or hide map view.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("mapViewVisible")) {
            mapContainer.setVisibility(View.INVISIBLE);
        }
        else {
            mapContainer.setVisibility(View.VISIBLE);
        }

        // Populate map view with locations.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_view);
        // The map arrives asynchronously in onMapReady, which installs the overlays and starts the
        // location lookup.
        mapFragment.getMapAsync(this);
    }

    private void configureMapOverlays() {
        // Create handler.
        handler = getHandler();
        // Makes this instance the receiver for any search that an earlier instance started.
        current = this;

        // Show location indicator.
        googleMap.setMyLocationEnabled(true);

        // Draw stations onto map view.
        if (stations != null) {
            createStationsOverlay();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Open location view for station.
        Intent intent = new Intent(this, LocationViewController.class);
        // The list adapter was built from this same list, so the row position indexes it directly.
        intent.putExtra("station", this.stations.get(position));
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle data) {
        super.onSaveInstanceState(data);
        // Save stations information.
        data.putSerializable("stations", this.stations);
        data.putSerializable("zipCodes", this.zipCodes);
        // Read back by configureListView and configureMapView on recreation.
        data.putBoolean("mapViewVisible", mapContainer.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setOnMarkerClickListener(this);
        // The layout supplies its own locate button, wired to onClickLocate.
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);

        // Add station markers.
        configureMapOverlays();

        // Create location client and get current location if existing.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        startLocationManager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = this.getMenuInflater();

        // The inflated menu offers a switch to whichever view is currently hidden.
        if (mapContainer.getVisibility() == View.VISIBLE) {
            inflater.inflate(R.menu.map_list_menu, menu);
        }
        else {
            inflater.inflate(R.menu.map_map_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check if locations exist.
        if (stations == null || stations.size() == 0) {
            // Show "no location found" error.
            Toast.makeText(this, R.string.map_view_no_locations_found_error, Toast.LENGTH_LONG).show();
            return false;
        }

        // Show map or list view and change menu button text.
        if (mapContainer.getVisibility() == View.VISIBLE) {
            listView.setVisibility(View.VISIBLE);
            mapContainer.setVisibility(View.INVISIBLE);
            item.setIcon(R.drawable.icon_map);
            item.setTitle(R.string.map_view_map_menu);
        }
        else {
            listView.setVisibility(View.INVISIBLE);
            mapContainer.setVisibility(View.VISIBLE);
            item.setIcon(R.drawable.icon_list);
            item.setTitle(R.string.map_view_list_menu);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_INPUT:
                dialog = createInputDialog();
                break;
            case DIALOG_SELECT:
                dialog = createSelectDialog();
                break;
            default:
                break;
        }

        return dialog;
    }

    private Dialog createSelectDialog() {
        AlertDialog selectDialog = null;

        // Returns null when there are no candidate cities, so showDialog then has nothing to
        // display.
        if (this.zipCodes != null && this.zipCodes.size() != 0) {
            // Extract cities from zip code list.
            String[] cities = new String[zipCodes.size()];
            for (int i = 0; i < zipCodes.size(); ++i) {
                cities[i] = zipCodes.get(i).get("city");
            }

            //Create the dialog using AlertDialog.Builder
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.map_view_select_title);
            builder.setItems(cities, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    HashMap<String,String> zipCode = zipCodes.get(item);
                    progressBar.setVisibility(View.VISIBLE);
                    // The chosen entry's zip code drives a new search with a fixed country, an
                    // empty city and the current radius.
                    startLocationRunner("de", zipCode.get("zipCode"), "", radius);
                }
            });

            //Return the newly created AlertDialog
            selectDialog = builder.create();
        }

        return selectDialog;
    }

    private Dialog createInputDialog() {
        // Create builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.map_view_search_title);
        builder.setPositiveButton(R.string.map_view_search_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                zipCode = ((EditText)alert.findViewById(R.id.zip_code_field)).getText().toString();
                city = ((EditText)alert.findViewById(R.id.city_field)).getText().toString();
                // The seek bar starts at 10 km, so progress 15 becomes "25".
                radius = "" + (10 + ((SeekBar)alert.findViewById(R.id.radius_bar)).getProgress());
                Spinner spinner = (Spinner)alert.findViewById(R.id.country_spinner);
                // Spinner position 0 maps to "de", 1 to "it", and every other position to "se".
                countryCode = spinner.getSelectedItemPosition() == 0 ? "de" :
                        spinner.getSelectedItemPosition() == 1 ? "it" :
                        "se";

                // A search needs either a non-empty city or a zip code of exactly five characters;
                // otherwise only an error toast is shown.
                if (city.length() > 0 || zipCode.length() == 5) {
                    progressBar.setVisibility(View.VISIBLE);
                    startLocationRunner(countryCode, zipCode, city, radius);
                }
                else {
                    Toast.makeText(MapViewController.this, R.string.map_view_input_error, Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNegativeButton(R.string.map_view_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        // Populate dialog.
        alert = builder.create();
        // The fields are filled from the last search, so reopening the dialog shows the previous
        // input.
        View view = alert.getLayoutInflater().inflate(R.layout.search_view, null, false);
        ((EditText)view.findViewById(R.id.zip_code_field)).setText(zipCode);
        ((EditText)view.findViewById(R.id.city_field)).setText(city);
        ((TextView)view.findViewById(R.id.radius_value)).setText(radius + "km");
        ((SeekBar)view.findViewById(R.id.radius_bar)).setProgress(Integer.parseInt(radius) - 10);
        ((SeekBar)view.findViewById(R.id.radius_bar)).setOnSeekBarChangeListener(this);

        Spinner spinner = (Spinner)view.findViewById(R.id.country_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.map_view_country_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        alert.setView(view);

        return alert;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.googleMap != null) {
            // The location layer is switched off while the activity is paused and back on in
            // onResume.
            this.googleMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops later results from being forwarded to a destroyed
        // instance.
        if (current == this) {
            current = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show location indicator and fetch the last known location.
        if (this.googleMap != null) {
            this.googleMap.setMyLocationEnabled(true);
        }

        // The client exists only after onMapReady, so this path runs only when resuming with a
        // loaded map.
        if (mFusedLocationClient != null) {
            startLocationManager();
        }
    }

    private void startLocationManager() {
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Service is working, so store location.
                        MapViewController.this.lastKnownLocation = location;

                        if (MapViewController.this.googleMap != null && location != null) {
                            // On the first run the camera centres on the user and a nearby search
                            // starts. Once stations exist, the map is fitted to them instead.
                            if (MapViewController.this.stations == null) {
                                // Move map to current location.
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), googleMap.getMaxZoomLevel() - 6));

                                // Get locations and show them onto the map.
                                startLocationRunner(location);
                            }
                            else {
                                zoomMapToShowAllStations();
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Location service is not working.
                        showLocationError();
                    }
                });
    }

    private void showLocationError() {
        // The message is suppressed while a search is running, so the spinner for that search
        // stays visible.
        if (thread == null) {
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.map_view_location_disabled_error, Toast.LENGTH_LONG).show();
        }
    }

    public void onClickLocate(View sender) {
        // This reuses the location from the last lookup instead of requesting a new one, and
        // reports an error if none was found.
        if (lastKnownLocation != null) {
            this.progressBar.setVisibility(View.VISIBLE);
            startLocationRunner(lastKnownLocation);
        }
        else {
            showLocationError();
        }
    }

    public void onClickSearch(View sender) {
        showDialog(DIALOG_INPUT);
    }

    private void startLocationRunner(Location location) {
        // A location-based search is ignored while another search is running.
        if (MapViewController.thread == null) {
            MapViewController.thread = new Thread(new LocationRunner(this, handler, location));
            MapViewController.thread.start();
        }
    }

    private void startLocationRunner(String country, String zipCode, String city, String radius) {
        // An explicit search replaces any running one: the field is cleared first, then the old
        // thread is interrupted and a new thread is started.
        if (MapViewController.thread != null) {
            Thread runningThread = MapViewController.thread;
            // Clear thread variable before interrupting the running thread.
            MapViewController.thread = null;
            runningThread.interrupt();
        }

        if (MapViewController.thread == null) {
            MapViewController.thread = new Thread(new LocationRunner(this, handler, country, zipCode, city, radius));
            MapViewController.thread.start();
        }
    }

    private Handler getHandler() {
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // A search started before the activity was recreated reports to the new one.
                if (current != null && current != MapViewController.this) {
                    current.handler.dispatchMessage(message);
                    return true;
                }

                // Clearing the field here lets the next search start.
                MapViewController.thread = null;

                // RESULT_ERROR means nothing was found. Otherwise the data is read from
                // LocationRunner's static result, not from the message.
                if (message.what == LocationRunner.RESULT_ERROR) {
                    // Show error if no locations were found.
                    Toast.makeText(MapViewController.this, R.string.map_view_no_locations_found_error, Toast.LENGTH_LONG).show();
                }
                else {
                    // A final result replaces the stations, the list adapter and the markers, and
                    // fits the map to them. Any other result is a list of candidate cities.
                    if (LocationRunner.hasLastFinalResult()) {
                        // Show found locations.
                        MapViewController.this.stations = LocationRunner.getLastResult();
                        listView.setAdapter(new StationsAdapter(MapViewController.this, MapViewController.this.stations));
                        createStationsOverlay();
                        zoomMapToShowAllStations();
                        Toast.makeText(MapViewController.this, stationMarkers.size() + " " + getResources().getString(R.string.map_view_locations_found_message), Toast.LENGTH_LONG).show();
                    }
                    else {
                        MapViewController.this.zipCodes = LocationRunner.getLastResult();
                        // The old select dialog is removed first so that onCreateDialog rebuilds
                        // it from the new zip-code list.
                        removeDialog(DIALOG_SELECT);
                        showDialog(DIALOG_SELECT);
                    }
                }

                progressBar.setVisibility(View.INVISIBLE);
                return true;
            }
        });
    }

    private void createStationsOverlay() {
        if (this.googleMap == null) {
            return;
        }

        // Old markers are removed before drawing, so repeated results do not pile up on the map.
        if (!this.stationMarkers.isEmpty()) {
            // Remove all markers.
            for (Marker stationMarker: this.stationMarkers) {
                stationMarker.remove();
            }
            this.stationMarkers.clear();
        }

        // Draw new markers.
        BitmapDescriptor pinDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.pin);

        for (HashMap<String, String> station: this.stations) {
            // Stations without coordinates get no marker, so the count in the result toast covers
            // only stations that have coordinates.
            if (station.get("latitude") == null || station.get("longitude") == null) {
                continue;
            }

            float latitude = Float.parseFloat(station.get("latitude"));
            float longitude = Float.parseFloat(station.get("longitude"));

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .title(station.get("name"))
                    .snippet(station.get("street") + ", " + station.get("zipCode") + " " + station.get("city"))
                    .icon(pinDescriptor);
            Marker marker = googleMap.addMarker(markerOptions);
            // The marker carries its station map, so onMarkerClick can open the detail view
            // without looking the station up.
            marker.setTag(station);
            this.stationMarkers.add(marker);
        }
    }

    private void zoomMapToShowAllStations() {
        // The bounds start inverted so that the first station with coordinates sets both its
        // minimum and its maximum.
        double minLat = 999, minLng = 999, maxLat = -999, maxLng = -999;

        for (HashMap<String, String> station: this.stations) {
            if (station.get("latitude") == null || station.get("longitude") == null) {
                continue;
            }

            double lat = Float.parseFloat(station.get("latitude"));
            double lng = Float.parseFloat(station.get("longitude"));

            minLat = Math.min(lat, minLat);
            minLng = Math.min(lng, minLng);
            maxLat = Math.max(lat, maxLat);
            maxLng = Math.max(lng, maxLng);
        }

        double centerLat = (minLat + maxLat) / 2;
        double centerLng = (minLng + maxLng) / 2;
        // A 0.01-degree margin is added, with a floor of 0.1. For latitudes 48.0 to 48.2 the span
        // is 0.21; for a single station it is 0.1.
        double spanLat = Math.max(Math.abs(maxLat - minLat) + 0.01, 0.1);
        double spanLng = Math.max(Math.abs(maxLng - minLng) + 0.01, 0.1);

        // Center camera to the location.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // The box is built from the centre and span. For latitudes 48.0 to 48.2 and longitudes
        // 11.5 to 11.6, it runs from 47.995, 11.495 to 48.205, 11.605.
        builder.
            include(new LatLng(centerLat - spanLat / 2, centerLng - spanLng / 2)).
            include(new LatLng(centerLat + spanLat / 2, centerLng + spanLng / 2));

        // The second argument is the padding in pixels kept around the bounds.
        this.googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 11));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
        ((TextView)alert.findViewById(R.id.radius_value)).setText(10 + progressValue + "km");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only markers tagged with a station map are handled. Returning true consumes the tap, so
        // the map's default handling does not run.
        if (marker.getTag() != null && marker.getTag() instanceof HashMap) {
            // Open location view for station.
            Intent intent = new Intent(this, LocationViewController.class);
            intent.putExtra("station",(HashMap<String,String>) marker.getTag());
            startActivity(intent);

            return true;
        }

        return false;
    }
}
