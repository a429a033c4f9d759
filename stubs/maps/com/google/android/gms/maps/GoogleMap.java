// Stand-in for the Google Maps renderer (see README): the camera, the map type (shown as the
// view's background colour) and the listeners; no tiles, markers or shapes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMapClickListener clickListener;
    private OnCameraMoveListener moveListener;
    boolean traffic;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** 1 normal, 2 satellite, 3 terrain, 4 hybrid. */
    public void setMapType(int type) {
        // Any value other than 2, 3 or 4 gives the normal colour here, including 0; the real map
        // shows no tiles for 0.
        view.setBackgroundColor(type == 2 || type == 4 ? 0xFF2E4A3A : type == 3 ? 0xFFD8CFA8 : 0xFFE8E4D8);
    }

    /**
     * Only stores the flag; the real map draws a traffic layer over its tiles.
     */
    public void setTrafficEnabled(boolean enabled) {
        traffic = enabled;
    }

    /**
     * No main-thread check here; the real GoogleMap throws when it is called from another thread.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        if (moveListener != null) {
            moveListener.onCameraMove();
        }
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    void click(float x, float y) {
        if (clickListener != null) {
            clickListener.onMapClick(getProjection().fromScreenLocation(new android.graphics.Point((int) x, (int) y)));
        }
    }
}
