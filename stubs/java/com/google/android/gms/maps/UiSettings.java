// Stand-in for Google Play services' maps (not on these machines): the plain view has no controls.
package com.google.android.gms.maps;

public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
