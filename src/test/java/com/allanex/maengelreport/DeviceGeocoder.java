/*
 * Robolectric shadow for Geocoder: both lookups return the shared addresses list, and a lookup by
 * name first waits on the pending latch. Tests fill addresses with address(...) entries. A test
 * can set pending to a latch with a count of one to hold a name search open, then count it down to
 * let the search finish. Both fields are static, so they carry over between tests unless reset.
 */
package com.allanex.maengelreport;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder: every Geocoder answers with the addresses set here. */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    public static List<Address> addresses = new ArrayList<Address>();
    /** While closed, a lookup by name waits: the search stays running. */
    public static CountDownLatch pending = new CountDownLatch(0);

    public static Address address(String zip, String country, double latitude, double longitude) {
        // Locale.ROOT keeps the address independent of the test machine's locale.
        Address address = new Address(java.util.Locale.ROOT);
        address.setPostalCode(zip);
        address.setCountryCode(country);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // maxResults is ignored, and the same list object is returned each time, not a copy.
        return addresses;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws InterruptedException {
        pending.await();
        return addresses;
    }
}
