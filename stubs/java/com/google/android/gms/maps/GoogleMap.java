// Stand-in for Google Play services' maps (not on these machines; no map is rendered): markers
// become lines in SupportMapFragment's plain view.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Draws no map, unlike the library: addMarker adds a text line to markerViews, which
 * SupportMapFragment sets, and the camera and my-location calls do nothing.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    ViewGroup markerViews;
    private OnInfoWindowClickListener infoWindowClickListener;
    private final UiSettings uiSettings = new UiSettings();

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /**
     * The plain view is loaded as soon as the map exists.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        // Runs at once here, not after the map renders as in the library.
        callback.onMapLoaded();
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker();
        TextView line = new TextView(markerViews.getContext());
        line.setText(options.getTitle() + ": " + options.getSnippet());
        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        markerViews.addView(line);
        return marker;
    }

    public void clear() {
        markerViews.removeAllViews();
    }

    public void moveCamera(CameraUpdate update) {
    }
}
