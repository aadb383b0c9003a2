// Stand-in for Google Maps' CameraUpdateFactory: works out the camera position each update moves
// to. A bounds update centres the bounds and takes the largest Web Mercator zoom (256 px tiles,
// at most 21) at which they fit the given size less the padding on each side.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double worldWidth = (ne.longitude - sw.longitude) / 360;
        double worldHeight = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
        double zoomX = Math.log((width - 2 * padding) / 256.0 / worldWidth) / Math.log(2);
        double zoomY = Math.log((height - 2 * padding) / 256.0 / worldHeight) / Math.log(2);
        return new CameraUpdate(new CameraPosition(center, (float) Math.min(21, Math.min(zoomX, zoomY))));
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
