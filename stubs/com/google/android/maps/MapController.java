/*
 * Stand-in for the device's Google Maps library (com.google.android.maps): it draws no map.
 * Moves and zooms the MapView it belongs to.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
    }

    public int setZoom(int zoomLevel) {
        mapView.zoomLevel = zoomLevel;
        return zoomLevel;
    }
}
