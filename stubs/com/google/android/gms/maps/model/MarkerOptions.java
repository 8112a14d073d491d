// Stand-in for Google Play services' MarkerOptions: keeps the title, snippet and position it is given.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public String title, snippet;
    public LatLng position;

    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
    public MarkerOptions position(LatLng position) { this.position = position; return this; }
}
