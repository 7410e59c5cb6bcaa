/*
 * Mutable holder with no checks, so the coordinates stay text and any caller needing numbers has
 * to parse them.
 */
package com.dratavel.edu;

/**
 * A place to show on the map: name (company), two address lines and coordinates as text.
 */
public class ContactDetails {
    private String mCompany;
    private String mAddress;
    private String mCity;
    /**
     * Kept as given, e.g. "51.5"; null until set.
     */
    private String mLatitude;
    private String mLongitude;

    public String getCompany() { return mCompany; }
    public void setCompany(String company) { mCompany = company; }

    public String getAddress() { return mAddress; }
    public void setAddress(String address) { mAddress = address; }

    public String getCity() { return mCity; }
    public void setCity(String city) { mCity = city; }

    public String getLatitude() { return mLatitude; }
    public void setLatitude(String latitude) { mLatitude = latitude; }

    public String getLongitude() { return mLongitude; }
    public void setLongitude(String longitude) { mLongitude = longitude; }
}
