// Stand-in for Play services maps (needs the Play services app and a maps key): a plain view that draws the markers around the camera target, without map tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapView extends FrameLayout {
    private static final float TILE_DP = 256;
    private static final float DEFAULT_MARKER_DP = 8;

    private final GoogleMap map = new GoogleMap(this);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE8, 0xE8, 0xE8));
        markerPaint.setColor(Color.RED);
    }

    /** Hands the map over on the main thread once the current work is done. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    // There are no tiles to load or services to bind, so the lifecycle forwards have nothing to do.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map.camera == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        double worldSize = TILE_DP * density * Math.pow(2, map.camera.zoom);
        double centerX = worldX(map.camera.target, worldSize);
        double centerY = worldY(map.camera.target, worldSize);
        for (MarkerOptions marker : map.markers) {
            // Web Mercator pixels relative to the camera target, which sits in the middle of the view.
            float x = (float) (getWidth() / 2.0 + worldX(marker.getPosition(), worldSize) - centerX);
            float y = (float) (getHeight() / 2.0 + worldY(marker.getPosition(), worldSize) - centerY);
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (icon != null) {
                // The bottom centre of the image marks the point.
                canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), null);
            } else {
                canvas.drawCircle(x, y, DEFAULT_MARKER_DP * density, markerPaint);
            }
        }
    }

    private static double worldX(LatLng position, double worldSize) {
        return (position.longitude + 180) / 360 * worldSize;
    }

    private static double worldY(LatLng position, double worldSize) {
        double latitude = Math.toRadians(position.latitude);
        double mercator = Math.log(Math.tan(latitude) + 1 / Math.cos(latitude));
        return (1 - mercator / Math.PI) / 2 * worldSize;
    }
}
