/*
 * Checks the map fragment the way a screen uses it: the map arrives through getMapAsync only after
 * the main looper runs, the camera is fitted to two points with padding, shapes are drawn and read
 * back as real pixels from the view, and touches reach both the fragment's listener and the map's
 * click and long-click listeners. One method walks these steps in order, so later steps rely on
 * the camera, projection and listeners set up by earlier ones. The fields collect what the
 * callbacks deliver, so each assertion counts the entries added up to that point.
 */
package ru.draritix.netmonitor.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.draritix.netmonitor.WorkaroundMapFragment;

/**
 * GraphFragment's map: the map arrives after the view exists, fits bounds, draws its shapes, and
 * taps reach both the touch listener and the map's click listeners with the point under the finger.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkaroundMapFragmentTest {
    /**
     * Opaque red in ARGB form; the pixel checks compare against this exact int, so every shape
     * drawn with it must be fully opaque to match.
     */
    private static final int RED = 0xffff0000;
    private final List<Integer> mTouches = new ArrayList<>();
    private final List<LatLng> mClicks = new ArrayList<>();
    private final List<LatLng> mLongClicks = new ArrayList<>();
    /**
     * Counts camera-idle callbacks; exactly one is expected after the single moveCamera below.
     */
    private int mIdles;
    private GoogleMap mMap;

    @Test
    public void mapShowsPointsAndTakesTaps() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WorkaroundMapFragment fragment = WorkaroundMapFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commitAllowingStateLoss();
        // The callback is not run inline: mMap stays null until idle runs the queued main-looper
        // work.
        fragment.getMapAsync(map -> mMap = map);
        assertNull(mMap);
        idle(Duration.ZERO);
        assertNotNull(mMap);
        View view = fragment.getView();
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);

        mMap.setOnCameraIdleListener(() -> mIdles++);
        mMap.setOnMapClickListener(mClicks::add);
        mMap.setOnMapLongClickListener(mLongClicks::add);
        LatLng a = new LatLng(50.08, 14.40);
        LatLng b = new LatLng(50.10, 14.45);
        // Padding is 20 px on each side, and the screen-location checks below rely on that margin.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(a, b), 20));
        idle(Duration.ZERO);
        assertEquals(1, mIdles);
        Projection projection = mMap.getProjection();
        LatLngBounds visible = projection.getVisibleRegion().latLngBounds;
        assertTrue(visible.contains(a) && visible.contains(b));
        assertFalse(visible.contains(new LatLng(50.2, 14.4)));
        Point pa = projection.toScreenLocation(a);
        Point pb = projection.toScreenLocation(b);
        // Both points must fall inside the 20 px margin; a is south-west of b, so a has the
        // smaller x and the larger y on screen.
        assertTrue(pa.x >= 20 && pb.x <= view.getWidth() - 20 && pb.y >= 20 && pa.y <= view.getHeight() - 20);
        // The bounds must fill the padded box in at least one dimension: 41 is both 20 px paddings
        // plus one pixel of rounding slack, so a 480 px wide view needs pb.x - pa.x of at least
        // 439.
        assertTrue(pb.x - pa.x >= view.getWidth() - 41 || pa.y - pb.y >= view.getHeight() - 41);
        LatLng back = projection.fromScreenLocation(pa);
        assertEquals(a.latitude, back.latitude, 1e-4);
        assertEquals(a.longitude, back.longitude, 1e-4);

        // A 100 m filled circle with no stroke, centred on a, makes the pixel at pa red.
        mMap.addCircle(new CircleOptions().center(a).radius(100).strokeWidth(0).fillColor(RED));
        // The 3 px line starts at b, so pb stays red only while the line exists.
        Polyline line = mMap.addPolyline(new PolylineOptions().color(RED).width(3).add(b, new LatLng(50.10, 14.50)));
        assertEquals(RED, pixel(view, pa));
        assertEquals(RED, pixel(view, pb));
        line.remove();
        assertFalse(pixel(view, pb) == RED);
        Bitmap overlay = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        overlay.eraseColor(RED);
        LatLng c = new LatLng(50.09, 14.42);
        // The overlay spans 0.001 degrees each way around c, so c's screen pixel lies inside it.
        mMap.addGroundOverlay(new GroundOverlayOptions().image(BitmapDescriptorFactory.fromBitmap(overlay))
                .positionFromBounds(new LatLngBounds(new LatLng(50.089, 14.419), new LatLng(50.091, 14.421))));
        overlay.recycle();
        assertEquals(RED, pixel(view, projection.toScreenLocation(c)));
        // clear removes the circle and the overlay, so neither pa nor c's pixel may still be red.
        mMap.clear();
        assertFalse(pixel(view, pa) == RED);
        assertFalse(pixel(view, projection.toScreenLocation(c)) == RED);

        fragment.setListener(event -> mTouches.add(event.getAction()));
        // A down and an up at the same point make a tap: the listener sees two events and one map
        // click reports b's coordinates.
        touch(view, MotionEvent.ACTION_DOWN, pb);
        touch(view, MotionEvent.ACTION_UP, pb);
        assertEquals(2, mTouches.size());
        assertEquals(1, mClicks.size());
        assertEquals(b.latitude, mClicks.get(0).latitude, 1e-4);
        assertEquals(b.longitude, mClicks.get(0).longitude, 1e-4);

        touch(view, MotionEvent.ACTION_DOWN, pa);
        // Advancing past the long-press timeout, with a 100 ms margin, turns this gesture into a
        // long click; the following up adds no further click.
        idle(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(view, MotionEvent.ACTION_UP, pa);
        assertEquals(1, mClicks.size());
        assertEquals(1, mLongClicks.size());
        assertEquals(a.latitude, mLongClicks.get(0).latitude, 1e-4);
    }

    /**
     * Moves the main looper's clock forward by duration and runs what has become due; ZERO runs
     * only tasks already due.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Draws the whole view into a fresh bitmap on every call, so the result reflects only the
     * shapes present at that moment; NATIVE graphics mode is what makes these pixels real.
     */
    private static int pixel(View view, Point point) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(point.x, point.y);
    }

    /**
     * Down time and event time are both now; a long press comes from idling the looper between two
     * calls, not from these timestamps.
     */
    private static void touch(View view, int action, Point point) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, point.x, point.y, 0));
    }
}
