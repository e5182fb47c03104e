/*
 * Finds service stations near a place and reports through a Handler whether any were found. run
 * picks the query: a five-character postal code or a city name given to the second constructor, or
 * a postal code reverse-geocoded from the Location given to the first. For country code "de" an
 * XML template is posted to a web service, and the stations are parsed from an XML string nested
 * in its reply. For other countries the bundled plist station lists are filtered by distance.
 * Results land in static fields, so getLastResult and hasLastFinalResult report the last search
 * made by any instance.
 */
package com.allanex.maengelreport.helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings.Secure;

import com.allanex.maengelreport.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class LocationRunner implements Runnable {
	
	/**
	 * Endpoint and Basic-auth credentials that postRequest uses for the web service queries.
	 */
	public static final String BASE_URL = "https://locator.example/loc/LocWebService";
	public static final String USERNAME = "YOUR_USERNAME";
	public static final String PASSWORD = "YOUR_PASSWORD";
	public static final String BASE_HOST = "locator.example";
	public static final int BASE_PORT = 443;
	
	/**
	 * Message codes sent through the handler at the end of run: RESULT_OK when stations were
	 * found, RESULT_ERROR otherwise, lookup failures included.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = 1;
	
	private Context context;
	private Handler handler;
	private Location location;
	private String countryCode;
	private String zipCode;
	private String city;
	/**
	 * Search radius in kilometres as text; findStations parses it as a number and createBody
	 * writes it into the request.
	 */
	private String radius;
	private boolean searchForCity;
	
	/**
	 * Shared by all instances: stations holds the last search result, and stationsIT and
	 * stationsSE cache the parsed bundled lists so that a successfully loaded list is not parsed
	 * again.
	 */
	private static ArrayList<HashMap<String, String>> stations;
	private static ArrayList<HashMap<String, Object>> stationsIT = null;
	private static ArrayList<HashMap<String, Object>> stationsSE = null;
	private static boolean hasLastFinalResult;
	
	/**
	 * Searches around a known position; because location is set here, getLocation later skips
	 * geocoding.
	 */
	public LocationRunner(Context context, Handler handler, Location location) {
		this.context = context;
		this.handler = handler;
		this.location = location;
		this.radius = "25";
		
		this.searchForCity = false;
	}
	
	/**
	 * Searches by postal code or city; countryCode must be non-null because both search paths
	 * compare it.
	 */
	public LocationRunner(Context context, Handler handler, String countryCode, String zipCode, String city, String radius) {
		this.context = context;
		this.countryCode = countryCode;
		this.handler = handler;
		this.zipCode = zipCode;
		this.city = city;
		this.radius = radius;
		this.location = null;
		
		this.searchForCity = true;
	}
	
	public void run() {		
        boolean result;
        
        // A zip code is used only with exactly five characters, e.g. "80331"; "8033" or null falls
        // back to the city search.
        if (searchForCity) {
        	if (zipCode != null && zipCode.length() == 5) {
        		result = this.getLocationsForZipCode();
        	} else {
        		result = this.getLocationsForCity();
        	}
        } else {
        	// The position must first become a zip and country code; if geocoding fails, no search
        	// runs and RESULT_ERROR is sent.
        	if (this.getZipCode()) {
        		result = this.getLocationsForZipCode();
        	} else {
        		result = false;
        	}
        }
        
        // Only a code is sent; the stations are read afterwards through getLastResult.
        handler.sendEmptyMessage(result ? RESULT_OK : RESULT_ERROR);
	}
	
	/**
	 * Returns the shared list itself; it is null before any search and keeps its previous value
	 * when a run fails before a new list is built.
	 */
	public static ArrayList<HashMap<String, String>> getLastResult() {
		return LocationRunner.stations;
	}
	
	public static boolean hasLastFinalResult() {
		return LocationRunner.hasLastFinalResult;
	}
	
	/**
	 * A null cache, including one left by a failed parse, triggers another load.
	 */
	private void loadStationsIT() {
		if (LocationRunner.stationsIT == null) {
			LocationRunner.stationsIT = loadStationsFromResourceID(R.raw.locations_it);
		}
	}
	
	private void loadStationsSE() {
		if (LocationRunner.stationsSE == null) {
			LocationRunner.stationsSE = loadStationsFromResourceID(R.raw.locations_se);
		}
	}
	
	/**
	 * Reads the raw plist resource and returns its "stations" array, each entry a map of string
	 * fields; returns null on an XML parse error.
	 */
	private ArrayList<HashMap<String, Object>> loadStationsFromResourceID(int id) {
		InputStream inputStream;
		String file;
		ArrayList<HashMap<String, Object>> stations = null;
		
		try {
			inputStream = context.getResources().openRawResource(id);
			file = convertStreamToString(inputStream);
			stations = (ArrayList<HashMap<String, Object>>) Plist.fromXml(file).get("stations");
		} catch (XmlParseException e) {
			e.printStackTrace();
		}
		
		return stations;
	}
	
	/**
	 * Asks for a single address at the position and stores its postal code and lower-cased country
	 * code; any exception clears both, and true is returned only when both are set.
	 */
	private boolean getZipCode() {
		Geocoder geo = new Geocoder(this.context, Locale.getDefault());
		List<Address> results;
		Address result;
		
		try {
			results = geo.getFromLocation(this.location.getLatitude(), this.location.getLongitude(), 1);
			if (results.size() > 0) {
				result = results.get(0);
				this.zipCode = result.getPostalCode();
				this.countryCode = result.getCountryCode().toLowerCase();
			} else {
				this.zipCode = null;
				this.countryCode = null;
			}
		} catch (Exception e) {
			this.zipCode = null;
			this.countryCode = null;
		}
		
		return (this.zipCode != null && this.countryCode != null);
	}
	
	/**
	 * Country "de" queries the web service by zip; any other country geocodes a position and
	 * filters a bundled list, and the && runs findStations only if getLocation succeeded.
	 */
	private boolean getLocationsForZipCode() {
		String body;
		boolean result;
		
		if (this.countryCode.equalsIgnoreCase("de")) {
			body = createBody("zip", this.zipCode);
			result = parseLocationsResponse(postRequest(BASE_URL, body));
		} else {
			result = this.getLocation() && this.findStations();
		}
		
		return result;
	}
	
	/**
	 * Forward-geocodes "zip city, country" only when no position is known, e.g. "00184 Roma, it",
	 * and takes the first of up to ten addresses whose country code matches; false on IOException
	 * or when none matches.
	 */
	private boolean getLocation() {
		if (this.location == null) {
			try {
				Geocoder geo = new Geocoder(this.context, Locale.getDefault());
				List<Address> results = geo.getFromLocationName(this.zipCode + " " + this.city + ", " + this.countryCode, 10);
				
				for (Address result : results) {					
					if (result.getCountryCode().equalsIgnoreCase(this.countryCode)) {
						this.location = new Location("");
						this.location.setLatitude(result.getLatitude());
						this.location.setLongitude(result.getLongitude());
						break;
					}
				}
			} catch (IOException e) {
				return false;
			}
			
			if (this.location == null) {
				return false;
			}
		}
		
		return true;
	}
	
	private boolean findStations() {
		ArrayList<HashMap<String, Object>> searchSet;
		
		// Only "it" selects the Italian list; every other country code searches the Swedish list.
		if (this.countryCode.equalsIgnoreCase("it")) {
			this.loadStationsIT();
			searchSet = LocationRunner.stationsIT;
		} else {
			this.loadStationsSE();
			searchSet = LocationRunner.stationsSE;
		}
		
		// The old result is replaced even when nothing matches, and a search of the bundled data
		// always counts as final.
		LocationRunner.stations = new ArrayList<HashMap<String,String>>();
		LocationRunner.hasLastFinalResult = true;
		double maxDistance = Float.parseFloat(this.radius);
	
		// find out distance and compare with radius
		for (HashMap<String, Object> station : searchSet) {
			HashMap<String, String> result;
			// Coordinates are stored as text in degrees and converted to microdegrees, e.g. "45.5"
			// becomes 45500000.
			int prodLatitude = (int)(Float.parseFloat((String)station.get("latitude")) * 1E06);
			int prodLongitude = (int)(Float.parseFloat((String)station.get("longitude")) * 1E06);
			double distance = getDistanceToLocation(prodLatitude, prodLongitude);
			
			// Strictly inside the radius: with radius "25", a station 24.9 km away is kept and one
			// 25.0 km away is not.
			if (distance < maxDistance) {
				result = new HashMap<String, String>();
				result.put("name", (String)station.get("name"));
				result.put("street", (String)station.get("street"));
				result.put("city", (String)station.get("city"));
				result.put("zipCode", (String)station.get("zipCode"));
				result.put("phone", (String)station.get("phone"));
				result.put("email", (String)station.get("email"));
				result.put("latitude", (String)station.get("latitude"));
				result.put("longitude", (String)station.get("longitude"));
				result.put("note", (String)station.get("note"));
				result.put("distance", "" + distance);
				
				LocationRunner.stations.add(result);
			}
		}
		
		return (LocationRunner.stations.size() > 0);
	}
	
	// station coordinates are given in microdegrees, the result is in kilometres
	private double getDistanceToLocation(int prodLatitude, int prodLongitude) {
		final float EARTH_RADIUS = 6371;
		
		// Haversine formula: a is the squared half-chord and c the central angle; two points one
		// degree of latitude apart give c ≈ 0.01745 rad, about 111.2 km.
		double dLat = ((this.location.getLatitude() - prodLatitude / 1E06) * Math.PI) / 180;
		double dLon = ((this.location.getLongitude() - prodLongitude / 1E06) * Math.PI) / 180;
		double a = Math.sin(dLat / 2) *
				Math.sin(dLat / 2) +
				Math.sin(dLon / 2) *
				Math.sin(dLon / 2) *
				Math.cos((this.location.getLatitude() * Math.PI) / 180) *
				Math.cos((prodLatitude * Math.PI / 180) / 1000000);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return EARTH_RADIUS * c;
	}
	
	/**
	 * Same split as getLocationsForZipCode, but the web service is queried by city name, and the
	 * other path geocodes with whatever zip code is set.
	 */
	private boolean getLocationsForCity() {
		String body;
		boolean result;
		
		if (this.countryCode.equalsIgnoreCase("de")) {
			body = createBody("city", this.city);
			result = parseLocationsResponse(postRequest(BASE_URL, body));
		} else {
			result = this.getLocation() && findStations();
		}
		
		return result;
	}
	
	/**
	 * %QUERY% gets the literal key "zip" or "city", while the user values are escaped first
	 * because replaceAll reads its replacement text as a regex replacement.
	 */
	private String createBody(String queryKey, String queryValue) {
		InputStream is = context.getResources().openRawResource(R.raw.get_locations);
		
		String content = LocationRunner.convertStreamToString(is);
		content = content.replaceAll("%QUERY%", queryKey);
		content = content.replaceAll("%VALUE%", xmlReplacement(queryValue));
		content = content.replaceAll("%RADIUS%", xmlReplacement(this.radius));
		String deviceId = Secure.ANDROID_ID;
		content = content.replaceAll("%DEVICEID%", deviceId);
		content = content.replaceAll("%DEVICETYPE%", "Android " + Build.VERSION.RELEASE);
		
		return content;
	}
	
	// escapes user input for the XML body and for use as a regex replacement
	private static String xmlReplacement(String value) {
		if (value == null) {
			return null;
		}
		// "&" must be replaced first. Otherwise the entities produced by the later replacements
		// would be escaped again, turning "<" into "&amp;lt;" instead of "&lt;".
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
		// quoteReplacement escapes $ and \, so input like "a$1" is inserted literally instead of
		// being read as a group reference.
		return Matcher.quoteReplacement(escaped);
	}
	
	/**
	 * The reply holds Contents elements with parallel Name and Value lists, and only the last pair
	 * of each is checked. A QueryResult pair carries the station list as embedded XML, and a later
	 * one wins. A Result pair with value "final" marks the list complete. A null or unparsable
	 * reply leads to false.
	 */
	private boolean parseLocationsResponse(String response) {
		if (response != null) {
			org.dom4j.Document document;
			document = parseDocument(response);
			List<Node> contentsNodes;
			contentsNodes = selectNodes(document, ".//Contents");
			
			Element contentsElement;
			List<Node> names;
			List<Node> values;
			String queryResult = null;
			// Reset before scanning, so a reply without a final marker reports an incomplete
			// result.
			LocationRunner.hasLastFinalResult = false;
			for (int i = 0; i < contentsNodes.size(); i++) {
				contentsElement = (Element) contentsNodes.get(i);
				names = selectNodes(contentsElement, "Name");
				
				values = selectNodes(contentsElement, "Value");
				// Elements whose Name and Value counts differ are skipped, since their indexes
				// would not pair up.
				if (names.size() > 0 && names.size() == values.size()) {
					if (((Element)names.get(names.size() - 1)).getTextTrim().equals("QueryResult")) {
						queryResult = ((Element)values.get(names.size() - 1)).getTextTrim();
					} else if (((Element)names.get(names.size() - 1)).getTextTrim().equals("Result") &&
							((Element)values.get(names.size() - 1)).getTextTrim().equals("final")) {
						LocationRunner.hasLastFinalResult = true;
					}
				}
			}
			
			return this.parseResult(queryResult);
		}
		return false;
	}
	
	/**
	 * Parses the embedded XML and builds one map per station element; a station with any child
	 * elements gets all sixteen keys, null where that child is absent.
	 */
	private boolean parseResult(String result) {		
		if (result != null) {
			org.dom4j.Document document;
			document = parseDocument(result);
			List<Node> stationNodes;
			stationNodes = selectNodes(document, ".//station");
			
			Element stationElement;
			List<Element> contents;
			HashMap<String, String> station;
			// The shared list is replaced even if no stations follow, so getLastResult then
			// returns an empty list while this method returns false.
			LocationRunner.stations = new ArrayList<HashMap<String,String>>();
			for (int i = 0; i < stationNodes.size(); i++) {
				stationElement = (Element) stationNodes.get(i);
				contents = stationElement.elements();
				
				station = new HashMap<String, String>();
				// Every child is offered to every key, and only the key whose tag matches takes
				// its trimmed text.
				for (Element content : contents) {
					setKeyFromChildValue(station, "name", content, "kDicKeyLocationName");
		            setKeyFromChildValue(station, "street", content, "kDicKeyLocationStreet");
		            setKeyFromChildValue(station, "city", content, "kDicKeyLocationCity");
		            setKeyFromChildValue(station, "zipCode", content, "kDicKeyLocationZipCode");
		            setKeyFromChildValue(station, "phone", content, "kDicKeyLocationPhone");
		            setKeyFromChildValue(station, "email", content, "kDicKeyLocationEmail");
		            setKeyFromChildValue(station, "website", content, "kDicKeyLocationWebsite");
		            setKeyFromChildValue(station, "level", content, "kDicKeyLocationLevel");
		            setKeyFromChildValue(station, "twoString", content, "kDicKeyLocation2String");
		            setKeyFromChildValue(station, "distance", content, "kDicKeyLocationKMDistance");
		            setKeyFromChildValue(station, "latitude", content, "kDicKeyLocationCoordinateLatitude");
		            setKeyFromChildValue(station, "longitude", content, "kDicKeyLocationCoordinateLongitude");
		            setKeyFromChildValue(station, "serviceUtilityVehicle", content, "kDicKeyLocationServiceNutzfahrzeuge");
		            setKeyFromChildValue(station, "serviceCheck", content, "kDicKeyLocationServiceKontrolle");
		            setKeyFromChildValue(station, "serviceLabeling", content, "kDicKeyLocationServiceKennzeichnung");
		            setKeyFromChildValue(station, "serviceDriverCard", content, "kDicKeyLocationServiceFahrerkarten");
				}
				LocationRunner.stations.add(station);
			}
			
			if (LocationRunner.stations.size() > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Tags compare case-insensitively, and a non-matching child adds the key with null only if it
	 * is absent. So for children Name "A" then City "B", the first sets name=A and city=null. The
	 * second keeps name and sets city=B.
	 */
	private void setKeyFromChildValue(HashMap<String, String> station, String key, Element content, String valueToSearch) {
		if (content.getName().equalsIgnoreCase(valueToSearch)) {
            station.put(key, content.getTextTrim());
        } else if (!station.containsKey(key)) {
        	station.put(key, null);
        }
	}
	
	/**
	 * Turns off external general and parameter entities where the parser supports them, then
	 * parses the text as UTF-8; returns null when it is not readable XML.
	 */
	protected org.dom4j.Document parseDocument(String response) {
	    org.dom4j.Document document = null;
	    SAXReader reader = new SAXReader();
	    try {
	        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (SAXException e) {
	        // the parser does not support these features
	    }
	    try {
	        document = reader.read(new ByteArrayInputStream(response.getBytes("UTF-8")));
	    } catch (IOException e) {
	        document = null;
	    } catch (org.dom4j.DocumentException e) {
	        document = null;
	    }
	    return document;
	}
	
	/**
	 * A null node also yields an empty list, so a null result from parseDocument flows through
	 * without extra checks.
	 */
	protected List<Node> selectNodes(Node element, String path) {
	    List<Node> nodes = null;
	    // any failure while selecting yields an empty list
	    if (element != null) {
	        try { 
	            nodes = element.selectNodes(path);
	        } catch (Exception e) {
            	nodes = new ArrayList<Node>();
	        }
	    } else {
	    	nodes = new ArrayList<Node>();
	    }
	    return nodes;
	}
	
	/**
	 * Posts the body as UTF-8 XML with a Basic Authorization header of Base64 "user:password";
	 * returns the response body as text, or null on a protocol or I/O error.
	 */
	private String postRequest(String baseURL, String body) {
		HttpClient httpClient = TrustManager.getNewHttpClient();
		HttpPost httpPost = new HttpPost(baseURL);
		try {
			Base64 encoder = new Base64();
			httpPost.setHeader("Authorization", "Basic " + new String(encoder.encode((USERNAME + ":" + PASSWORD).getBytes("UTF-8"))));
			httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is ignored
		}
		
		try {
		    // set the string entity as the request´s entity enclosure
		    StringEntity bodyEntity = new StringEntity(body, "utf-8");
		    httpPost.setEntity(bodyEntity);
		    HttpResponse response = httpClient.execute(httpPost);
		    // now process the http response.
		    HttpEntity entity = response.getEntity();
		    String result = LocationRunner.convertStreamToString(entity.getContent());
		    entity.consumeContent();
		    return result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Reads line by line with the default charset and appends "\n" after each, so "a\r\nb" becomes
	 * "a\nb\n"; the stream is always closed, and on a read error the text read so far is returned.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
		StringBuilder sb = new StringBuilder();
		
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
