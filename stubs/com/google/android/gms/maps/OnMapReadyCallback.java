// Stand-in for Google Play services' OnMapReadyCallback (maps can't be fetched here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
