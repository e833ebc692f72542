/*
 * A plain holder filled through setters. Every field is null until set, and the coordinates stay
 * text, so callers must parse them before using them as numbers.
 */
package com.melvirix.ecard.common;

/**
 * One reported card position from the positionlist reply: address, time and coordinates as text.
 */
public class LocationItem {
    private String address;
    private String time;
    private String lat;
    private String lng;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
