/*
 * Sends GpsService broadcasts to the screen chosen at construction. On the map, a location updates
 * the altitude, the marker and, while following, the view; stats update the distance, speed,
 * duration and point counters; a state change goes to setState. On the track manager, only a state
 * change matters, and it queues task 4 to reload the list.
 */
package ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.brileria.ppa.activity.MapActivity;
import com.brileria.ppa.activity.TrackManagerActivity;
import com.brileria.ppa.service.GpsService;

import java.util.Locale;

import model.TrackingState;

/**
 * GpsService's broadcasts for a screen: 1 the map, 2 the track manager (a saved recording
 * reloads its list).
 */
public class TrackingReceiver extends BroadcastReceiver {
    private final int screen;
    private final Activity activity;

    public TrackingReceiver(int screen, Activity activity) {
        this.screen = screen;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (screen == 1) onMap((MapActivity) activity, intent);
        if (screen == 2 && GpsService.TRACKING_STATE_UPDATE.equals(intent.getAction())) {
            TrackManagerActivity manager = (TrackManagerActivity) activity;
            manager.executor.execute(new TrackRunnable(manager, 4));
        }
    }

    private static void onMap(MapActivity map, Intent intent) {
        // String.valueOf turns a null action into "null", so the equals checks below cannot throw.
        String action = String.valueOf(intent.getAction());
        if (action.equals(GpsService.LOCATION_BROADCAST)) {
            Location location = intent.getParcelableExtra("location");
            map.lastLocation = location;
            map.lastUpdateTime = System.currentTimeMillis();
            // Altitude is rounded to whole metres, so 123.6 gives "124 m"; Locale.US keeps the
            // number format fixed.
            map.altitudeText.setText(String.format(Locale.US, "%.0f m", location.getAltitude()));
            double[] p = MapActivity.shiftCoordinates(location.getLongitude(), location.getLatitude());
            // The shifted pair is passed in the order p[1], p[0], together with a flag telling
            // whether recording is running.
            map.mapView.evaluateJavascript(String.format(Locale.US, "updateLocation(%f, %f, %b)", p[1], p[0],
                    map.state == TrackingState.TRACKING), null);
            if (map.followLocation) map.recenterMap(location);
        } else if (action.equals(GpsService.STATS_UPDATE)) {
            map.updateStats(intent.getFloatExtra("distance", 0), intent.getFloatExtra("speed", 0));
            // The duration arrives in milliseconds; 3725000 becomes 3725 s and is shown as
            // "01:02:05".
            long s = intent.getLongExtra("duration", 0) / 1000;
            map.durationText.setText(String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
            map.pointsText.setText(String.valueOf(intent.getIntExtra("points", 0)));
        } else if (action.equals(GpsService.TRACKING_STATE_UPDATE)) {
            // The state extra is an ordinal into TrackingState and defaults to IDLE when missing.
            map.setState(TrackingState.values()[intent.getIntExtra("state", 0)]);
        }
    }
}
