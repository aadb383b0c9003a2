// Stand-in for Google Maps' Polyline: a line the GoogleMap stand-in holds in its list of lines.
// getPoints() hands out a copy, as the real one does; remove() takes the line off the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private List<LatLng> points;
    private float width;
    private int color;

    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<LatLng>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        map.remove(this);
    }
}
