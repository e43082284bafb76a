// Stand-in for Google Play services' maps (not on these machines): what a marker shows; the plain
// view places none, so the position is not kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
