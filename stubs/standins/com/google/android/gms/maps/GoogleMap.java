// Stand-in for Google Maps' GoogleMap: the real one draws tiles from Google's servers through the
// Play services app, neither of which exists here. It keeps markers, camera, map type, UI settings
// and listeners; MapFragment's plain view turns taps and long presses into its listener calls.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    /** Touch distance (dp) within which a marker is hit. */
    private static final float MARKER_HIT_DP = 24f;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private Marker dragged;
    View view;

    GoogleMap() {}

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        this.markerDragListener = listener;
    }

    /** The stand-in map has a single look. */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        redraw();
        return marker;
    }

    /** The markers added so far, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    private void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        redraw();
    }

    /** No animation: the camera moves at once and the callback (if any) hears onFinish. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    // Screen <-> coordinates: linear around the camera target, 256 dp for 360 degrees at zoom 0.

    private float density() {
        return view == null ? 1f : view.getResources().getDisplayMetrics().density;
    }

    private double degreesPerPixel() {
        return 360.0 / (256.0 * density() * Math.pow(2, cameraPosition.zoom));
    }

    LatLng fromScreen(float x, float y) {
        float w = view == null ? 0 : view.getWidth();
        float h = view == null ? 0 : view.getHeight();
        double dpp = degreesPerPixel();
        double lat = cameraPosition.target.latitude - (y - h / 2) * dpp;
        double lng = cameraPosition.target.longitude + (x - w / 2) * dpp;
        return new LatLng(Math.max(-85, Math.min(85, lat)), lng);
    }

    float[] toScreen(LatLng latLng) {
        float w = view == null ? 0 : view.getWidth();
        float h = view == null ? 0 : view.getHeight();
        double dpp = degreesPerPixel();
        return new float[]{
                (float) (w / 2 + (latLng.longitude - cameraPosition.target.longitude) / dpp),
                (float) (h / 2 - (latLng.latitude - cameraPosition.target.latitude) / dpp)};
    }

    private Marker markerAt(float x, float y) {
        float radius = MARKER_HIT_DP * density();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.getPosition() == null) continue;
            float[] p = toScreen(marker.getPosition());
            if (Math.hypot(p[0] - x, p[1] - y) <= radius) {
                return marker;
            }
        }
        return null;
    }

    // Touches from MapFragment's view

    void onTap(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null) {
            // Unless the listener consumes it, a marker tap centres the camera on the marker.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                moveCamera(new CameraUpdate(new CameraPosition(marker.getPosition(), cameraPosition.zoom)));
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    void onLongPress(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null && marker.isDraggable()) {
            // A long press on a draggable marker starts dragging it.
            dragged = marker;
            if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        } else if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(fromScreen(x, y));
        }
    }

    boolean isDragging() {
        return dragged != null;
    }

    void onDragMove(float x, float y) {
        dragged.setPosition(fromScreen(x, y));
        redraw();
        if (markerDragListener != null) markerDragListener.onMarkerDrag(dragged);
    }

    void onDragEnd(float x, float y) {
        Marker marker = dragged;
        dragged = null;
        marker.setPosition(fromScreen(x, y));
        redraw();
        if (markerDragListener != null) markerDragListener.onMarkerDragEnd(marker);
    }

    private void redraw() {
        if (view != null) view.invalidate();
    }
}
