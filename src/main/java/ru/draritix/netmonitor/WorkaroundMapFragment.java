/*
 * Puts the map view from SupportMapFragment inside a FrameLayout whose dispatchTouchEvent first
 * hands each event to the registered listener and then passes it on unchanged; the listener
 * returns nothing, so it can watch touches but never consume them.
 */
package ru.draritix.netmonitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map of GraphFragment. Every touch that reaches the map goes to the listener first, so that
 * GraphFragment can keep its scroll view from taking the map's drags.
 */
public class WorkaroundMapFragment extends SupportMapFragment {
    /**
     * May stay null, in which case touches reach the map untouched.
     */
    private OnTouchListener mListener;

    public static WorkaroundMapFragment newInstance() {
        return new WorkaroundMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout touchFrame = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (mListener != null) {
                    mListener.onTouch(event);
                }
                // Returning the normal dispatch result keeps the map's own pan and zoom working.
                return super.dispatchTouchEvent(event);
            }
        };
        touchFrame.addView(mapView);
        return touchFrame;
    }

    /**
     * The frame reads the field on every event, so a listener set after the view exists still
     * takes effect.
     */
    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    public interface OnTouchListener {
        void onTouch(MotionEvent event);
    }
}
