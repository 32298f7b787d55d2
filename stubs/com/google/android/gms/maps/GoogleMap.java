/*
 * Stand-in for Google Maps' GoogleMap. It keeps the camera, the map type, the style, the UI
 * settings and the shapes added to it, and owns a plain view that draws the shapes over a blank
 * background (no tiles). A tap or a long press on that view reaches the click listeners with the
 * point under the finger; the camera-idle listener is told, on the main looper, after each camera
 * move and view resize.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Shape> mShapes = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCameraIdle = new Runnable() {
        @Override
        public void run() {
            if (mOnCameraIdleListener != null) {
                mOnCameraIdleListener.onCameraIdle();
            }
        }
    };
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mStyle;
    private OnMapClickListener mOnMapClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnCameraIdleListener mOnCameraIdleListener;

    GoogleMap(Context context) {
        mView = new MapView(context);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Buildings are not drawn by the stand-in.
     */
    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setMapType(int type) {
        mMapType = type;
        mView.invalidate();
    }

    public int getMapType() {
        return mMapType;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /**
     * Keeps the zoom between the minimum and maximum levels.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition camera = update.apply(mView.getWidth(), mView.getHeight());
        mCamera = new CameraPosition(camera.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom)));
        cameraChanged();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /**
     * A snapshot for the current camera and view size; it does not follow later moves.
     */
    public Projection getProjection() {
        return new Projection(mCamera.target, mCamera.zoom, mView.getWidth(), mView.getHeight());
    }

    /**
     * Returns false, keeping the previous style, when the style is not a JSON array.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            // A null style throws NullPointerException here, while Google Maps takes null as
            // removing the style.
            new JSONArray(style.toString());
        } catch (JSONException e) {
            return false;
        }
        mStyle = style;
        return true;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public Circle addCircle(CircleOptions options) {
        addShape(options::draw);
        return new Circle();
    }

    public Polygon addPolygon(PolygonOptions options) {
        addShape(options::draw);
        return new Polygon();
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Shape shape = options::draw;
        addShape(shape);
        return new Polyline(() -> {
            mShapes.remove(shape);
            mView.invalidate();
        });
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        addShape(options::draw);
        return new GroundOverlay();
    }

    /**
     * Removes every shape.
     */
    public void clear() {
        mShapes.clear();
        mView.invalidate();
    }

    private void addShape(Shape shape) {
        mShapes.add(shape);
        mView.invalidate();
    }

    private void cameraChanged() {
        mView.invalidate();
        mHandler.removeCallbacks(mCameraIdle);
        mHandler.post(mCameraIdle);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private interface Shape {
        void draw(Canvas canvas, Projection projection);
    }

    /**
     * The map's view: draws the shapes in the order they were added and turns taps and long
     * presses into map clicks.
     */
    private class MapView extends View {
        private final GestureDetector mGestureDetector;

        MapView(Context context) {
            super(context);
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    if (mOnMapClickListener != null) {
                        mOnMapClickListener.onMapClick(latLngAt(event));
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent event) {
                    if (mOnMapLongClickListener != null) {
                        mOnMapLongClickListener.onMapLongClick(latLngAt(event));
                    }
                }
            });
        }

        private LatLng latLngAt(MotionEvent event) {
            return getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY()));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only taps and long presses are handled. Dragging or pinching never moves the camera,
            // unlike Google Maps, whose pan and zoom gestures are on by default.
            return mGestureDetector.onTouchEvent(event);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            cameraChanged();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(mMapType == MAP_TYPE_NORMAL ? 0xfff2efe9 : 0xff3a4a3a);
            Projection projection = getProjection();
            for (Shape shape : mShapes) {
                shape.draw(canvas, projection);
            }
        }
    }
}
