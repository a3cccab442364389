// Stand-in for Google Play services' maps MapView (the served maps library lacks getMap and the
// members the reader calls): a view holding a GoogleMap that draws a plain placeholder map, one
// solid colour for its map type with a dot of its hue for each marker around the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(this, options != null ? options : new GoogleMapOptions());
        setWillNotDraw(false);
    }

    public final GoogleMap getMap() {
        return map;
    }

    /**
     * These lifecycle calls do nothing here. The library's MapView needs them passed on from the
     * activity or fragment that hosts it to create, run and free its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? Color.rgb(226, 232, 214) : Color.rgb(96, 118, 88));
        CameraPosition camera = map.getCameraPosition();
        // 256 pixels for the whole earth at zoom 0, twice as many at each level
        double scale = 256 * Math.pow(2, camera.zoom) / 360.0;
        for (Marker marker : map.getMarkers()) {
            paint.setColor(Color.HSVToColor(new float[]{marker.getHue(), 0.8f, 0.8f}));
            float x = (float) (getWidth() / 2 + (marker.getPosition().longitude - camera.target.longitude) * scale);
            // Latitude is scaled linearly, like longitude. The library's map uses the Mercator
            // projection, so markers far from the camera's latitude are drawn away from where the
            // real map would put them.
            float y = (float) (getHeight() / 2 - (marker.getPosition().latitude - camera.target.latitude) * scale);
            canvas.drawCircle(x, y, 6 * getResources().getDisplayMetrics().density, paint);
        }
    }
}
