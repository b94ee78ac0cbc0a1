package com.brilabex.sdk.api.model;

/**
 * Stand-in for the navigation engine API's way point: a name and a position in degrees times
 * 100000.
 */
public class WayPoint {
    public final String name;
    public final int lon;
    public final int lat;

    public WayPoint(String name, int lon, int lat) {
        this.name = name;
        this.lon = lon;
        this.lat = lat;
    }
}
