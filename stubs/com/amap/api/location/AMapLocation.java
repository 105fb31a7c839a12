/*
 * Stand-in for the AMap location SDK, which no registry here serves: written from MainActivity's
 * calls. A fix from Android's LocationManager with error code 0, the satellite count of the fix's
 * extras and the address parts that android.location.Geocoder gives (empty when it has none).
 * Coordinates are the device's own: the real SDK's GCJ-02 offset inside China is not applied.
 */
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {
    private String country = "", province = "", city = "", district = "", address = "";

    public AMapLocation(Location location, Address place) {
        super(location);
        if (place == null) return;
        country = text(place.getCountryName());
        province = text(place.getAdminArea());
        city = text(place.getLocality());
        district = text(place.getSubLocality());
        address = text(place.getAddressLine(0));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /**
     * Fixed at 0 in this stub, so no fix ever reports a failure, unlike the real SDK, which
     * returns a nonzero code when locating fails.
     */
    public int getErrorCode() {
        return 0;
    }

    public int getSatellites() {
        return getExtras() == null ? 0 : getExtras().getInt("satellites");
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }
}
