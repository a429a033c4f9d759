// Stand-in for the Google Maps renderer (see README): it draws none of these controls, and
// keeps what the app asks for.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControls, compass, myLocationButton, mapToolbar;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }
}
