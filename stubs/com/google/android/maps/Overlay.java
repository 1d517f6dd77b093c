/*
 * Stand-in for the device's Google Maps library (com.google.android.maps): it draws no map.
 * The type of the layers that MapView.getOverlays() holds.
 */
package com.google.android.maps;

public abstract class Overlay {
}
