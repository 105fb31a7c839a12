/*
 * Shows a WebView map page that follows tracking driven by GpsService, with start, pause, stop,
 * save and recenter buttons. While the activity is resumed, TrackingReceiver gets the service's
 * location, stats and tracking-state broadcasts and calls back into the public methods here:
 * setState swaps the visible buttons, updateStats rewrites the distance and speed labels, and
 * recenterMap moves the page's map. Button presses go through ViewClickListener, which can reach
 * the service with sendServiceAction. Before a point goes to the page, it is shifted with
 * shiftCoordinates when it falls inside the isInChina box.
 */
package com.brileria.ppa.activity;

import ui.JsBridge;
import ui.TrackingReceiver;
import ui.ViewClickListener;
import ui.WebPageClient;

import model.TrackingState;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brileria.ppa.R;
import com.brileria.ppa.service.GpsService;
import com.brileria.ppa.utils.SettingsHelper;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapActivity extends AppCompatActivity {

    /**
     * Used only in shiftCoordinates, where it scales the latitude and longitude offsets into
     * degrees.
     */
    private static final double a = 6378245.0;
    /**
     * Used with the other constant in shiftCoordinates. It forms the sin²(latitude) term and the
     * (1 - ee) factor of the latitude scaling.
     */
    private static final double ee = 0.00669342162296594323;
    public WebView mapView;
    public TextView distanceText;
    public TextView speedText;
    public TextView durationText;
    public ImageButton startButton;
    public ImageButton stopButton;
    public ImageButton saveButton;
    public ImageButton pauseButton;
    /**
     * Written only through setState, so the stored value and the buttons on screen stay in step.
     */
    public TrackingState state = TrackingState.IDLE;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public TrackingReceiver receiver;
    public Location lastLocation;
    public boolean followLocation = true;
    public ImageButton recenterButton;
    public SettingsHelper settingsHelper;
    public TextView altitudeText;
    public TextView pointsText;
    public long lastUpdateTime = 0;

    // Rough bounding box of mainland China.
    public static boolean isInChina (
            double latitude,
            double longitude
    ) {
        // All bounds are inclusive. For example, latitude 39.9 with longitude 116.4 is inside, and
        // (0, 0) is outside.
        return latitude >= 18.1 && latitude <= 53.6 && longitude >= 73.5 && longitude <= 135.1;
    }

    // Converts WGS-84 coordinates to GCJ-02 when inside the China bounding box.
    public static double[] shiftCoordinates (
            double wgsLng,
            double wgsLat
    ) {
        // Takes (lng, lat) but isInChina takes (lat, lng), so the arguments are swapped here.
        // Points outside the box come back unchanged in a new array.
        if (!isInChina(wgsLat, wgsLng)) {
            return new double[]{wgsLng, wgsLat};
        }
        // The offsets are polynomials plus sine terms in x and y, which are measured from
        // longitude 105 and latitude 35. For example, longitude 116.4 and latitude 39.9 give x =
        // 11.4 and y = 4.9.
        double x = wgsLng - 105.0;
        double y = wgsLat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        dLat += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        dLat += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLat += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        dLng += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        dLng += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLng += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = wgsLat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Turns the latitude offset into degrees. It divides by a radius built from the constants
        // and from magic, which depends on sin² of the input latitude.
        dLat = dLat * 180.0 / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        // The longitude offset is scaled by cos(latitude) as well, so the same raw offset gives
        // more degrees of longitude nearer the poles.
        dLng = dLng * 180.0 / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        double gcjLng = wgsLng + dLng;
        double gcjLat = wgsLat + dLat;
        // Same [lng, lat] order as the input, so callers read index 0 as longitude.
        return new double[]{gcjLng, gcjLat};
    }

    @Override
    public final void onCreate (
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        settingsHelper = new SettingsHelper(this);

        mapView = findViewById(R.id.map_webview);
        // The integer passed to ViewClickListener picks which action the one listener class runs,
        // so each of the six buttons gets its own code.
        findViewById(R.id.back_button).setOnClickListener(new ViewClickListener(this, 5));
        distanceText = findViewById(R.id.map_distance);
        speedText = findViewById(R.id.map_speed);
        durationText = findViewById(R.id.map_duration);
        altitudeText = findViewById(R.id.map_elevation);
        pointsText = findViewById(R.id.map_points);

        startButton = findViewById(R.id.start_button);
        pauseButton = findViewById(R.id.map_pause_button);
        stopButton = findViewById(R.id.map_stop_button);
        saveButton = findViewById(R.id.map_save_button);
        recenterButton = findViewById(R.id.map_recenter_button);

        startButton.setOnClickListener(new ViewClickListener(this, 0));
        pauseButton.setOnClickListener(new ViewClickListener(this, 1));
        stopButton.setOnClickListener(new ViewClickListener(this, 2));
        saveButton.setOnClickListener(new ViewClickListener(this, 3));
        recenterButton.setOnClickListener(new ViewClickListener(this, 4));
        // The receiver is only created here. It starts getting broadcasts after onResume registers
        // it.
        receiver = new TrackingReceiver(1, this);

        WebSettings settings = mapView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // Added before loadUrl so the bridge is present when the page loads, since an added
        // interface only shows up on pages loaded afterwards.
        mapView.addJavascriptInterface(new JsBridge(this), "AndroidBridge");

        Intent incomingIntent = getIntent();
        // If these extras are missing, both default to 0.0. The point (0, 0) is outside the box,
        // so startIsChina is false.
        double initLat = incomingIntent.getDoubleExtra("latitude", 0.0);
        double initLng = incomingIntent.getDoubleExtra("longitude", 0.0);
        boolean startIsChina = isInChina(initLat, initLng);
        mapView.setWebViewClient(new WebPageClient(this, initLat, initLng, startIsChina));
        mapView.loadUrl("file:///android_asset/map.html");
        // Puts the buttons in the IDLE layout before the service reports any state.
        setState(TrackingState.IDLE);
    }

    @Override
    public final void onPause () {
        super.onPause();
        // Pairs with the registration in onResume, so updates only reach the views while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public final void onResume () {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(GpsService.LOCATION_BROADCAST);
        filter.addAction(GpsService.STATS_UPDATE);
        filter.addAction(GpsService.TRACKING_STATE_UPDATE);
        // The receiver is registered before the status request goes out, so broadcasts that the
        // request triggers can be received.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        Intent intent = new Intent(this, GpsService.class);
        intent.setAction(GpsService.ACTION_STATUS);
        startService(intent);
        if (mapView != null) {
            // Reloads the page every time the activity resumes, on top of the first load in
            // onCreate.
            mapView.reload();
        }
    }

    public final void recenterMap (
            Location location
    ) {
        if (location == null || mapView == null) return;

        double lat = location.getLatitude();
        double lng = location.getLongitude();

        // shiftCoordinates already checks the box itself, so this check only skips a call.
        if (isInChina(lat, lng)) {
            double[] shifted = shiftCoordinates(lng, lat);
            lng = shifted[0];
            lat = shifted[1];
        }

        // With Locale.US, %f always uses a dot and six decimals, for example
        // recenterMap(39.900000, 116.400000). The script gets latitude first, which is the reverse
        // of the array order.
        String script = String.format(Locale.US, "javascript:recenterMap(%f, %f)", lat, lng);
        mapView.evaluateJavascript(script, null);
    }

    public final void sendServiceAction (
            String action
    ) {
        Intent intent = new Intent(this, GpsService.class);
        intent.setAction(action);
        // startService is used for every command, so the action string alone tells the service
        // what to do.
        startService(intent);
    }

    public final void setState (
            TrackingState newState
    ) {
        state = newState;
        // Depends on TrackingState declaration order: 0 shows only Start, 1 shows the pause icon,
        // 2 shows the resume icon. Reordering the enum remaps these. Any other ordinal stores the
        // state but leaves the buttons as they were.
        switch (newState.ordinal()) {
            case 0:
                startButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                break;
            case 1:
                startButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.ic_pause);
                break;
            case 2:
                startButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.ic_resume);
                break;
        }
    }

    public final void updateStats (
            float distanceInMeters,
            float speedInMps
    ) {
        // The preference is read on every call, so a unit change shows up on the next update
        // without restarting.
        boolean useImperial = settingsHelper.preferences.getBoolean("use_imperial_units", false);
        // Metres go to miles or kilometres. For example, 5000 m shows as "5.00 km", or "3.11 mi"
        // in imperial units.
        float distance = distanceInMeters * (useImperial ? 0.000621371f : 0.001f);
        String unit = useImperial ? " mi" : " km";
        distanceText.setText(getString(R.string.dist_prefix) + " " + String.format(Locale.US, "%.2f", distance) + unit);
        // Metres per second go to mph or km/h. For example, 10 m/s shows as "36.0 km/h" or "22.4
        // mph".
        float speed = speedInMps * (useImperial ? 2.23694f : 3.6f);
        String speedUnit = useImperial ? " mph" : " km/h";
        speedText.setText(getString(R.string.speed_prefix) + " " + String.format(Locale.US, "%.1f", speed) + speedUnit);
    }
}
