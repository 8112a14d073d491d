// Stand-in for Google Play services' CameraUpdate: holds a target position and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Exposes its target and zoom, unlike the opaque Play services class.
 */
public final class CameraUpdate {
    public final LatLng latLng;
    public final float zoom;

    CameraUpdate(LatLng latLng, float zoom) { this.latLng = latLng; this.zoom = zoom; }
}
