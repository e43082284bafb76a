// Stand-in for Google Play services' maps (not on these machines): a marker image; the plain view
// draws none.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
