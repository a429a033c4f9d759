// Stand-in for the Google Maps renderer (see README): a plain view group with a solid
// background. Its lifecycle runs through the app's own deferred lifecycle helper
// (com.google.android.gms.a.DeferredLifecycleHelper); once created it hands its GoogleMap to
// getMapAsync callers on the main thread, and a tap becomes OnMapClickListener.onMapClick.
package com.google.android.gms.maps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.a.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;

import java.util.ArrayList;

public class MapView extends FrameLayout {
    private final Helper helper = new Helper();
    private final ArrayList<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private float downX, downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8E4D8);
    }

    /**
     * Has no main-thread check, unlike the real MapView, which throws when getMapAsync is called
     * off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        deliver();
    }

    private void deliver() {
        if (map == null) {
            return;
        }
        mainThread.post(() -> {
            while (!waiting.isEmpty()) {
                waiting.remove(0).onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        helper.onCreate(savedInstanceState);
    }

    public void onResume() {
        helper.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        helper.onSaveInstanceState(outState);
    }

    public void onDestroy() {
        helper.onDestroy();
    }

    public void onLowMemory() {
        helper.onLowMemory();
    }

    public void onStart() {
        if (helper.delegate != null) {
            helper.delegate.onStart();
        }
    }

    public void onPause() {
        if (helper.delegate != null) {
            helper.delegate.onPause();
        }
    }

    public void onStop() {
        if (helper.delegate != null) {
            helper.delegate.onStop();
        }
    }

    /**
     * Takes every touch and turns only a short tap within the touch slop into a click; unlike the
     * real map, there is no panning, pinch zoom or rotation, so the camera moves only through
     * moveCamera.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && map != null
                && Math.hypot(event.getX() - downX, event.getY() - downY)
                        < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            map.click(event.getX(), event.getY());
        }
        return true;
    }

    private final class Helper extends DeferredLifecycleHelper<Delegate> {
        @Override
        protected void createDelegate(OnDelegateCreatedListener<Delegate> listener) {
            if (delegate == null) {
                listener.onDelegateCreated(new Delegate());
            }
        }
    }

    /** The map's side of the lifecycle: creating it makes the GoogleMap. */
    private final class Delegate implements LifecycleDelegate {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            if (map == null) {
                map = new GoogleMap(MapView.this);
            }
            deliver();
        }

        @Override
        public void onInflate(Activity activity, Bundle attrs, Bundle savedInstanceState) {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return MapView.this;
        }

        /**
         * These lifecycle steps do nothing here, while the real map view uses them to start, pause
         * and release its renderer.
         */
        @Override
        public void onStart() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroyView() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onLowMemory() {
        }

        /**
         * Saves nothing, so the camera does not survive a recreated activity as it does with the
         * real map view.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
        }
    }
}
