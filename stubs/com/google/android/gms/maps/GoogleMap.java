/*
 * Stand-in for Google Play services Maps' GoogleMap (com.google.android.gms.maps.GoogleMap), which
 * is not served here. It draws no tiles; it keeps the camera and the markers, projects points for
 * the size of its view, pans when the view is dragged, tells its listeners of camera changes and,
 * with the my-location layer on, passes the device's location fixes to its my-location listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library map, which also zooms, tilts and rotates on pinch, double-tap and two-finger
 * gestures, this stub only pans on a one-finger drag and treats a tap without a drag as a possible
 * marker click. Other pointer events reach the default branch and go unhandled. The camera
 * listener is posted to the main looper after each move or finished drag, and location requests
 * start and stop with the my-location flag and the resume state together.
 */
public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        /** Called with each new fix of the my-location layer. */
        void onMyLocationChange(Location location);
    }

    private static final long LOCATION_INTERVAL_MS = 1000;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);

    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private boolean myLocationEnabled;
    private boolean resumed;
    private boolean locationUpdatesOn;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(View view) {
        this.view = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            private float lastX;
            private float lastY;
            private boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        lastY = event.getY();
                        moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // the map follows the finger, so the camera moves the other way
                        Point centre = new Point(Math.round(view.getWidth() / 2f - (event.getX() - lastX)),
                                Math.round(view.getHeight() / 2f - (event.getY() - lastY)));
                        camera = new CameraPosition(getProjection().fromScreenLocation(centre), camera.zoom);
                        lastX = event.getX();
                        lastY = event.getY();
                        moved = true;
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (moved) {
                            notifyCameraChange();
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            clickMarkerAt(event.getX(), event.getY());
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight(), density());
        notifyCameraChange();
    }

    /** The stand-in does not animate: the camera is moved at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes all markers. */
    public void clear() {
        markers.clear();
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationRequests();
    }

    void onResume() {
        resumed = true;
        updateLocationRequests();
    }

    void onPause() {
        resumed = false;
        updateLocationRequests();
    }

    /** A tap within 24 dp of a marker's point clicks the marker added last. */
    private void clickMarkerAt(float x, float y) {
        float radius = 24 * density();
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            LatLng position = markers.get(i).getPosition();
            if (position == null) {
                continue;
            }
            Point p = projection.toScreenLocation(position);
            if (Math.hypot(p.x - x, p.y - y) <= radius) {
                if (markerClickListener != null) {
                    // The listener's answer is ignored here. In the library, false lets the
                    // default behaviour run: the camera moves to the marker and its info window
                    // opens.
                    markerClickListener.onMarkerClick(markers.get(i));
                }
                return;
            }
        }
    }

    /**
     * The listener is told after the current message, as the library tells it once the camera has
     * settled.
     */
    private void notifyCameraChange() {
        final CameraPosition position = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    /** Location fixes are asked for while the layer is on and the map's fragment is resumed. */
    private void updateLocationRequests() {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean wanted = myLocationEnabled && resumed;
        if (manager == null || wanted == locationUpdatesOn) {
            return;
        }
        try {
            if (wanted) {
                Location best = null;
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (manager.getAllProviders().contains(provider)) {
                        manager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0f, locationListener, Looper.getMainLooper());
                        Location last = manager.getLastKnownLocation(provider);
                        if (last != null && (best == null || last.getTime() > best.getTime())) {
                            best = last;
                        }
                    }
                }
                if (best != null) {
                    final Location first = best;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (locationUpdatesOn) {
                                locationListener.onLocationChanged(first);
                            }
                        }
                    });
                }
            } else {
                manager.removeUpdates(locationListener);
            }
            locationUpdatesOn = wanted;
        } catch (SecurityException e) {
            // no location permission: the layer stays without fixes
            locationUpdatesOn = false;
        }
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }
}
