/*
 * Stand-in for Google Maps' SupportMapFragment: an androidx Fragment whose view is the plain view
 * of a GoogleMap (see GoogleMap). It needs neither Play services nor an API key.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> mCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(inflater.getContext());
        return mMap.mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverMap();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap = null;
    }

    /**
     * Hands the map to the callback on the main looper once the fragment's view exists; a callback
     * asked for before that waits for it.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mCallbacks.add(callback);
        deliverMap();
    }

    private void deliverMap() {
        if (mMap != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                while (mMap != null && !mCallbacks.isEmpty()) {
                    mCallbacks.remove(0).onMapReady(mMap);
                }
            });
        }
    }
}
