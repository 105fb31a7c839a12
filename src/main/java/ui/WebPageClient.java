/*
 * Keeps the start position and the region flag, and once the page has loaded, calls the page's
 * initMap with the shifted position.
 */
package ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brileria.ppa.activity.MapActivity;

import java.util.Locale;

/**
 * Once map.html has loaded, hands it the start position (shifted inside China) and whether China's
 * tiles are wanted.
 */
public class WebPageClient extends WebViewClient {
    private final double lat, lng;
    private final boolean isChina;

    public WebPageClient(MapActivity map, double lat, double lng, boolean isChina) {
        this.lat = lat;
        this.lng = lng;
        this.isChina = isChina;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // shiftCoordinates takes longitude first, and its result is passed as p[1], p[0];
        // Locale.US makes the decimal separator always a point.
        double[] p = MapActivity.shiftCoordinates(lng, lat);
        view.evaluateJavascript(String.format(Locale.US, "initMap(%f, %f, %b)", p[1], p[0], isChina), null);
    }
}
