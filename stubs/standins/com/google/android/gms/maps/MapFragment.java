// Stand-in for Google Maps' MapFragment: the real one shows Google's map tiles through the Play
// services app, neither of which exists here. It shows a plain grey view with the markers as dots;
// a tap, a long press and a drag on it reach the GoogleMap's listeners.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Google Maps, whose map view pans and zooms under the user's fingers, this stub's view
 * takes every touch but acts only on a confirmed single tap, a long press and the moves that
 * follow a long press on a draggable marker. No gesture here ever moves the camera.
 */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private boolean viewReady;

    /**
     * The map goes to the callback in a main looper post once the view exists; a callback
     * registered earlier waits for onViewCreated.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (viewReady) {
            deliver(callback);
        } else {
            pending.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext(), map);
        map.view = surface;
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewReady = true;
        for (OnMapReadyCallback callback : pending) {
            deliver(callback);
        }
        pending.clear();
    }

    @Override
    public void onDestroyView() {
        viewReady = false;
        map.view = null;
        super.onDestroyView();
    }

    /** Light grey area standing for the map; markers drawn as red dots with their titles. */
    static class MapSurface extends FrameLayout {
        private final GoogleMap map;
        private final GestureDetector detector;
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapSurface(Context context, final GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
            setWillNotDraw(false);
            dot.setColor(Color.rgb(0xEA, 0x43, 0x35));
            text.setColor(Color.DKGRAY);
            text.setTextSize(12 * getResources().getDisplayMetrics().density);
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    map.onTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    map.onLongPress(e.getX(), e.getY());
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (map.isDragging()) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_MOVE) {
                    map.onDragMove(event.getX(), event.getY());
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    map.onDragEnd(event.getX(), event.getY());
                }
            }
            detector.onTouchEvent(event);
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float radius = 6 * getResources().getDisplayMetrics().density;
            for (Marker marker : map.getMarkers()) {
                if (marker.getPosition() == null) continue;
                float[] p = map.toScreen(marker.getPosition());
                canvas.drawCircle(p[0], p[1], radius, dot);
                if (marker.getTitle() != null) {
                    canvas.drawText(marker.getTitle(), p[0] + radius * 1.5f, p[1] + radius / 2, text);
                }
            }
        }
    }
}
