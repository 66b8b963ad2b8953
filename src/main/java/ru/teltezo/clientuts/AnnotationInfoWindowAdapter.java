/*
 * Supplies Google Maps with a custom marker window built from the annotation_window layout and
 * filled with the marker's title and snippet. One inflated view is kept and refilled for every
 * marker. The constructor tries to inflate it up front, and both callbacks inflate it later if
 * that failed.
 */
package ru.teltezo.clientuts;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

final class AnnotationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private View mContents;

    public AnnotationInfoWindowAdapter() {
        try {
            mContents = FragmentMap.getInstance().getActivity().getLayoutInflater().inflate(R.layout.annotation_window, null);
        } catch(Exception ex) {
            // Any failure while reaching the activity leaves the view null, so the first callback
            // retries the inflation.
            mContents = null;
        }
    }

    /**
     * Returning a non-null view here makes the map use it as the whole window, so getInfoContents
     * is not reached while this succeeds.
     */
    @Override
    public final View getInfoWindow(Marker marker) {
        if(mContents == null)
            mContents = FragmentMap.getInstance().getActivity().getLayoutInflater().inflate(R.layout.annotation_window, null);

        render(marker, mContents);
        return mContents;
    }

    @Override
    public final View getInfoContents(Marker marker) {
        if(mContents == null)
            mContents = FragmentMap.getInstance().getActivity().getLayoutInflater().inflate(R.layout.annotation_window, null);

        render(marker, mContents);
        return mContents;
    }

    private void render(Marker marker, View view) {
        String title = marker.getTitle();
        TextView tvTitle = view.findViewById(R.id.title);

        String snippet = marker.getSnippet();
        TextView tvSnippet = view.findViewById(R.id.snippet);

        tvTitle.setText(title);

        // The shared view still holds the previous marker's state, so both branches reset the
        // snippet. GONE also removes its space when a marker has no snippet.
        if(null != snippet) {
            tvSnippet.setText(snippet);
            tvSnippet.setVisibility(View.VISIBLE);
        } else {
            tvSnippet.setText("");
            tvSnippet.setVisibility(View.GONE);
        }
    }
}
