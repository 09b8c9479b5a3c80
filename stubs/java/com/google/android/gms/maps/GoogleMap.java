/*
 * Stand-in for the Google Play services map (a renderer, not rebuilt here): it keeps what the app
 * puts on it, the polylines, the markers and the box the camera shows, and plainly draws them on
 * its view: the lines in their colour and width, the markers as their image or a dot. The camera
 * change is told once, when the view first has a size.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps options, not map objects: addMarker and addPolyline return nothing, unlike the library,
 * which returns the Marker or Polyline it made.
 */
public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private LatLngBounds cameraBounds;
    private OnCameraChangeListener cameraChangeListener;
    private View view;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
        redraw();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        redraw();
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        redraw();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    View newView(Context context) {
        view = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // Fires once, on the first layout, with a null target; the library reports each
                // camera move, with the position it moved to.
                if (oldw == 0 && oldh == 0 && cameraChangeListener != null) {
                    final OnCameraChangeListener listener = cameraChangeListener;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCameraChange(new CameraPosition(null));
                        }
                    });
                }
            }

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.rgb(232, 236, 228));
                if (cameraBounds == null) {
                    return;
                }
                for (PolylineOptions line : polylines) {
                    paint.setColor(line.getColor());
                    paint.setStrokeWidth(line.getWidth());
                    for (int i = 1; i < line.getPoints().size(); i++) {
                        LatLng a = line.getPoints().get(i - 1);
                        LatLng b = line.getPoints().get(i);
                        canvas.drawLine(x(a), y(a), x(b), y(b), paint);
                    }
                }
                for (MarkerOptions marker : markers) {
                    if (!marker.isVisible()) {
                        continue;
                    }
                    LatLng p = marker.getPosition();
                    Bitmap image = marker.getIcon() == null ? null
                            : BitmapFactory.decodeResource(getResources(), marker.getIcon().resourceId);
                    if (image != null) {
                        canvas.drawBitmap(image, x(p) - image.getWidth() / 2f, y(p) - image.getHeight(), null);
                    } else {
                        paint.setColor(Color.rgb(200, 40, 40));
                        canvas.drawCircle(x(p), y(p), 12, paint);
                    }
                }
            }

            // Both axes scale linearly, so the box fills the whole view, unlike the library's
            // Mercator map, which keeps one scale for both axes.
            private float x(LatLng p) {
                double span = cameraBounds.northeast.longitude - cameraBounds.southwest.longitude;
                return (float) (span == 0 ? getWidth() / 2.0
                        : (p.longitude - cameraBounds.southwest.longitude) / span * getWidth());
            }

            private float y(LatLng p) {
                double span = cameraBounds.northeast.latitude - cameraBounds.southwest.latitude;
                return (float) (span == 0 ? getHeight() / 2.0
                        : (cameraBounds.northeast.latitude - p.latitude) / span * getHeight());
            }
        };
        return view;
    }
}
