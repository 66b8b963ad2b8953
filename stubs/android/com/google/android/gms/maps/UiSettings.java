// Stand-in for the Google Maps SDK (stubs/, not the real library): with no map drawn there are no
// controls to show or hide, so the settings change nothing.
package com.google.android.gms.maps;

public class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
