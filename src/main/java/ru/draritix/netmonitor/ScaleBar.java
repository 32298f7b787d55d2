/*
 * Draws a one-inch scale bar over a GoogleMap. After setMap supplies a map, each onDraw converts
 * two screen points one inch apart into map coordinates. It measures the ground distance between
 * them in metres with Location.distanceTo and draws a bar of that pixel length, labelled by
 * scaleBarLengthText. Nothing is drawn without a map or while its projection is null.
 */
package ru.draritix.netmonitor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

class ScaleBar extends AppCompatImageView {
    private final String TAG = getClass().getSimpleName();
    /**
     * Physical pixels per inch along X. It sets both the pixel length of the horizontal bar and
     * the screen span measured on the map, so the bar always stands for one inch.
     */
    private float mXdpi;
    private float mYdpi;
    private float mXOffset;
    private float mYOffset;
    private float mDensity;
    private float mLineWidth;
    private int mTextSize;
    private boolean mIsImperial = false;
    private boolean mIsNautical = false;
    /**
     * When both bar flags are true, the horizontal bar drops its left tick and the vertical bar
     * drops its top tick, so the two share the corner at the offsets.
     */
    private boolean mIsLatitudeBar = true;
    private boolean mIsLongitudeBar = false;
    private GoogleMap mMap = null;

    public ScaleBar(Context context) {
        super(context);
        mXdpi = context.getResources().getDisplayMetrics().xdpi;
        mYdpi = context.getResources().getDisplayMetrics().ydpi;
        mDensity = context.getResources().getDisplayMetrics().density;
        // Must follow the density assignment, since dpToPx reads mDensity and returns 0 while it
        // is unset.
        mXOffset = dpToPx(5);
        mYOffset = dpToPx(5);
        mLineWidth = dpToPx(1);
        mTextSize = dpToPx(10);
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel: 5 dp at density
     * 2.75 gives 13.75 + 0.5 = 14.25, so 14 px.
     */
    public int dpToPx(double dp) {
        return (int) (dp * mDensity + 0.5);
    }


    /**
     * super.onDraw is not called, so any image set on this view is not drawn; only the scale bar
     * appears.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (mMap != null) {
            // Save and restore keep any canvas transform made while drawing, such as a rotation,
            // from reaching later drawing.
            canvas.save();
            drawScaleBarPicture(canvas);
            canvas.restore();
        }
    }

    /**
     * Draws the scalebar on the latitude axis
     */
    private void drawScaleBarPicture(Canvas canvas) {

        final Projection projection = mMap.getProjection();
        if (projection == null) {
            return;
        }

        Paint lineAndFontPaint = new Paint();
        lineAndFontPaint.setColor(Color.BLACK);
        lineAndFontPaint.setAntiAlias(true);
        lineAndFontPaint.setStrokeWidth(mLineWidth);

        Paint fontPaint = new Paint();

        fontPaint.setColor(Color.BLACK);
        fontPaint.setAntiAlias(true);
        fontPaint.setTextSize(mTextSize);


        drawXMetric(canvas, fontPaint, lineAndFontPaint);
    }

    /**
     * Draws the scalebar on the latitude axis
     *
     * @param canvas,fontPaint,linePaint
     */
    private void drawXMetric(Canvas canvas, Paint fontPaint, Paint linePaint) {

        Projection projection = mMap.getProjection();
        if (projection == null) {
            return;
        }
        // Both points lie half an inch either side of the view centre. Only their longitudes are
        // kept, and the latitude becomes the south edge of the visible region, so distance is
        // measured along the bottom of the map. Width 1080 and xdpi 420 give screen x 330 and 750.
        LatLng p1 = new LatLng(projection.getVisibleRegion().
                latLngBounds.southwest.latitude, projection.fromScreenLocation(new Point((int) ((getWidth() / 2) - (mXdpi / 2)), getHeight() / 2)).longitude);
        LatLng p2 = new LatLng(projection.getVisibleRegion().
                latLngBounds.southwest.latitude, projection.fromScreenLocation(new Point((int) ((getWidth() / 2) + (mXdpi / 2)), getHeight() / 2)).longitude);
        float xMetric;
        Location loc1 = new Location("ScaleBar location p1");
        Location loc2 = new Location("ScaleBar location p2");
        loc1.setLatitude(p1.latitude);
        loc2.setLatitude(p2.latitude);
        loc1.setLongitude(p1.longitude);
        loc2.setLongitude(p2.longitude);
        xMetric = loc1.distanceTo(loc2);


        if (mIsLatitudeBar) {
            String text = scaleBarLengthText(xMetric, mIsImperial, mIsNautical);
            Rect textBounds = new Rect();
            fontPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Integer division happens before widening, so a 23 px text height gives 4, not 4.6.
            // Each tick reaches text height + line width + this value below the offset.
            double tickHeight = textBounds.height() / 5;

            // Draw horizontal line
            canvas.drawRect(mXOffset, mYOffset, mXOffset + mXdpi, mYOffset + mLineWidth, linePaint);

            // Draw right vertical bar
            canvas.drawRect(mXOffset + mXdpi, mYOffset, mXOffset + mXdpi + mLineWidth, mYOffset + textBounds.height() + mLineWidth + (int) tickHeight, linePaint);

            // Draw left vertical bar
            if (!mIsLongitudeBar) {
                // Skipped when the vertical bar is shown, since that bar's line already covers
                // this left edge.
                canvas.drawRect(mXOffset, mYOffset, mXOffset + mLineWidth, mYOffset + textBounds.height() + mLineWidth + (int) tickHeight, linePaint);
            }

            // Draw text
            canvas.drawText(text, mXOffset + (mXdpi / 2) - (textBounds.width() / 2), mYOffset + textBounds.height() + mLineWidth + (int) tickHeight, fontPaint);
        }
    }

    /**
     * Draws the scalebar on the longitude axis
     * @param canvas,fontPaint,linePaint
     */

    private void drawYMetric(Canvas canvas, Paint fontPaint, Paint linePaint) {

        Projection projection = mMap.getProjection();
        if (projection == null) {
            return;                                                       //if map is not fully initialized, the projection will be null.
        }

        Location loc1 = new Location("ScaleBar location p1");
        Location loc2 = new Location("ScaleBar location p2");

        // Points half an inch above and below the centre in the same column; unlike drawXMetric,
        // both coordinates come straight from the projection.
        LatLng p1 = projection.fromScreenLocation(new Point((getWidth() / 2), (int) ((getHeight() / 2) - (mYdpi / 2))));
        LatLng p2 = projection.fromScreenLocation(new Point((getWidth() / 2), (int) ((getHeight() / 2) + (mYdpi / 2))));
        float yMetric;

        loc1.setLatitude(p1.latitude);
        loc2.setLatitude(p2.latitude);
        loc1.setLongitude(p1.longitude);
        loc2.setLongitude(p2.longitude);

        yMetric = loc1.distanceTo(loc2);

        if (mIsLongitudeBar) {
            String text = scaleBarLengthText(yMetric, mIsImperial, mIsNautical);
            Rect textBounds = new Rect();
            fontPaint.getTextBounds(text, 0, text.length(), textBounds);
            double tickHeight = textBounds.height() / 5;

            canvas.drawRect(mXOffset, mYOffset, mXOffset + mLineWidth, mYOffset + mYdpi, linePaint);
            canvas.drawRect(mXOffset, mYOffset + mYdpi, mXOffset + textBounds.height() + mLineWidth + (int) tickHeight, mYOffset + mYdpi + mLineWidth, linePaint); //Draws bottom horizontal line
            if (!mIsLatitudeBar) {
                canvas.drawRect(mXOffset, mYOffset, mXOffset + textBounds.height() + mLineWidth + (int) tickHeight, mYOffset + mLineWidth, linePaint); //Draws only top horizontal line
            }
            // x is the right end of the horizontal ticks, and y is the bar's middle plus half the
            // text width, so the rotated text is centred on the bar.
            float x = mXOffset + textBounds.height() + mLineWidth + (int) tickHeight;
            float y = mYOffset + (mYdpi / 2) + (textBounds.width() / 2);
            // After rotating -90 degrees about (x, y), the text runs bottom to top, and the
            // tickHeight added to y shifts it right on screen. The rotation stays until the caller
            // restores the canvas.
            canvas.rotate(-90, x, y);
            canvas.drawText(text, x, y + (int) tickHeight, fontPaint);
        }
    }

    /**
     * Units come from the mIsImperial and mIsNautical fields: imperial first, then nautical, else
     * metric. Mile and nautical-mile values are unrounded float text.
     */
    private String scaleBarLengthText(float fMetric, boolean isImperial, boolean isNautical) {
        String text = "";
        if (mIsImperial) {
            if (fMetric >= 1609.344) {
                text = fMetric / 1609.344 + "mi";
            } else if (fMetric >= 160.9344) {
                text = fMetric / 160.9344 / 10 + "mi";
            } else {
                text = fMetric * 3.2808399 + "ft";
            }
        } else if (mIsNautical) {
            if (fMetric >= 1852) {
                text = fMetric / 1852 + "nm";
            } else if (fMetric >= 185) {
                // The threshold is 185 but the divisor is 185.2, so 185.1 m lands here and reads
                // just under 0.1nm.
                text = fMetric / 185.2 / 10 + "nm";
            } else {
                text = fMetric * 3.2808399 + "ft";
            }
        } else {
            if (fMetric >= 10000) {
                // Truncated to whole kilometres: 12345 m gives 12km.
                text = (int) (fMetric / 1000) + "km";
            } else if (fMetric > 100) {
                // Truncated to a multiple of 10: 1234.5 m gives 1230m. Exactly 100 m goes to the
                // last branch instead.
                text = (int) (fMetric / 10.0) * 10 + "m";
            } else {
                text = (int) fMetric + "m";
            }
        }
        return text;
    }

    /**
     * Only stores the map and does not request a redraw, so the bar appears on the next
     * invalidation; null stops drawing.
     */
    public void setMap(GoogleMap map) {
        mMap = map;
    }

    public float getXOffset() {
        return mXOffset;
    }

    public float getYOffset() {
        return mYOffset;
    }

    public float getXdpi() {
        return mXdpi;
    }

    public float getYdpi() {
        return mYdpi;
    }

    public int getTextSize() {
        return mTextSize;
    }

}
