// Stand-in for Google Play services' maps (not on these machines): a marker that GoogleMap.addMarker
// placed; the stand-in map tells markers apart by identity.
package com.google.android.gms.maps.model;

public final class Marker {
}
