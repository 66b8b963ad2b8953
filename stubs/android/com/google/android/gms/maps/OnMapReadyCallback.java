// Stand-in for the Google Maps SDK (stubs/, not the real library).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
