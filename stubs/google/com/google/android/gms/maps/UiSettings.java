// Stand-in for the Google Maps Android API v2 (UiSettings): keeps the two switches the app sets.
package com.google.android.gms.maps;

public class UiSettings {
    public boolean myLocationButtonEnabled = true;
    public boolean zoomControlsEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
