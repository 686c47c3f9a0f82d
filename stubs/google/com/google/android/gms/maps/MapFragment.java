// Stand-in for the Google Maps Android API v2 (MapFragment): a plain view whose size the map's
// projection uses, and the map kept for it.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private FrameLayout view;
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = new FrameLayout(inflater.getContext());
        }
        return view;
    }

    public GoogleMap getMap() {
        // Unlike the real getMap, which may return null before the view is ready, this always
        // returns a map.
        if (map == null) {
            if (view == null) {
                view = new FrameLayout(getActivity());
            }
            map = new GoogleMap(view);
        }
        return map;
    }
}
