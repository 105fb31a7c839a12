/*
 * Lets the page's script tell MapActivity that the user dragged the map, which turns off
 * following.
 */
package ui;

import android.webkit.JavascriptInterface;

import com.brileria.ppa.activity.MapActivity;

/**
 * The object map.html calls as AndroidBridge.
 */
public class JsBridge {
    private final MapActivity map;

    public JsBridge(MapActivity map) {
        this.map = map;
    }

    /** The user dragged the map: stop following the location. */
    @JavascriptInterface
    public void onMapDragged() {
        // Methods marked JavascriptInterface run on a WebView thread, not the UI thread; this one
        // only sets a flag.
        map.followLocation = false;
    }
}
