// Stand-in for Google Play services' maps (not on these machines): a camera move; the plain view
// has no camera.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
