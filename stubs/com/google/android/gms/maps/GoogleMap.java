// Stand-in for Google Play services' GoogleMap: a map is a renderer, so this only keeps what it was given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public boolean myLocationEnabled;
    public LatLng cameraPosition;
    public float cameraZoom;
    public final List<MarkerOptions> markers = new ArrayList<>();

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.latLng;
        cameraZoom = update.zoom;
    }

    public void addMarker(MarkerOptions options) { markers.add(options); }
}
