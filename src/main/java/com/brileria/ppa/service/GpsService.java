/*
 * Runs a state machine over TrackingState that the start actions drive: IDLE goes to TRACKING on
 * start, TRACKING and PAUSED swap on pause and resume, and stop or save from either state returns
 * to IDLE and stops the service. Fixes arrive once a second on the main looper; each one is
 * rebroadcast, but only fixes taken while tracking are stored and added to distance. Any action
 * that does not fit the current state only resends state and statistics, which is how
 * ACTION_STATUS works.
 */
package com.brileria.ppa.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import model.TrackingState;

/**
 * Records a GPS track for the map screen. The screens start it with an action; it answers with
 * local broadcasts of the state, each location and the statistics. Saving writes a GPX file into
 * Documents/PraziSnap/Tracks. Binding always throws, so this service can only be started, not
 * bound.
 */
public class GpsService extends Service {
    public static final String PREFIX = "com.prazisolutions.ppa.action.";
    public static final String ACTION_START = PREFIX + "START_TRACKING";
    public static final String ACTION_PAUSE = PREFIX + "PAUSE_TRACKING";
    public static final String ACTION_RESUME = PREFIX + "RESUME_TRACKING";
    public static final String ACTION_STOP = PREFIX + "STOP_TRACKING";
    public static final String ACTION_SAVE = PREFIX + "SAVE_TRACKING";
    public static final String ACTION_STATUS = PREFIX + "REQUEST_STATUS_UPDATE";
    public static final String TRACKING_STATE_UPDATE = PREFIX + "TRACKING_STATE_UPDATE";
    public static final String LOCATION_BROADCAST = PREFIX + "LOCATION_BROADCAST";
    public static final String STATS_UPDATE = PREFIX + "STATS_UPDATE";

    private TrackingState state = TrackingState.IDLE;
    /**
     * Fixes stored while tracking; they feed distance and the GPX file and are cleared on start
     * and on end.
     */
    private final List<Location> points = new ArrayList<>();
    private float distance, speed;
    private double altitude;
    /**
     * startTime is wall-clock time, used only for the file name; activeMs and segmentStart use
     * elapsedRealtime, so paused time and clock changes do not count toward duration.
     */
    private long startTime, activeMs, segmentStart;

    private final LocationListener listener = this::onLocation;

    public GpsService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as a status request, and String.valueOf turns a missing action into
        // the text null, which also falls to the status branch.
        String action = intent == null ? ACTION_STATUS : String.valueOf(intent.getAction());
        if (action.equals(ACTION_START) && state == TrackingState.IDLE) {
            points.clear();
            distance = speed = 0;
            altitude = 0;
            activeMs = 0;
            startTime = System.currentTimeMillis();
            segmentStart = SystemClock.elapsedRealtime();
            requestUpdates();
            setState(TrackingState.TRACKING);
        } else if (action.equals(ACTION_PAUSE) && state == TrackingState.TRACKING) {
            // Closes the running segment; for example, 60 s of tracking gives activeMs 60000, and
            // after a resume and 30 s more, duration reports 90000.
            activeMs += SystemClock.elapsedRealtime() - segmentStart;
            setState(TrackingState.PAUSED);
        } else if (action.equals(ACTION_RESUME) && state == TrackingState.PAUSED) {
            segmentStart = SystemClock.elapsedRealtime();
            setState(TrackingState.TRACKING);
        } else if (action.equals(ACTION_STOP) && state != TrackingState.IDLE) {
            end();
        } else if (action.equals(ACTION_SAVE) && state != TrackingState.IDLE) {
            writeGpx();
            end();
        } else {
            // Resending the unchanged state lets a screen that opens mid-track, or that sends a
            // mismatched action, pick up the current state and figures.
            setState(state);
            sendStats();
        }
        // Not sticky, so the system does not recreate the service after killing it, and the points
        // held in memory are gone.
        return START_NOT_STICKY;
    }

    @SuppressLint("MissingPermission")
    private void requestUpdates() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
    }

    private void end() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        points.clear();
        setState(TrackingState.IDLE);
        stopSelf();
    }

    private void onLocation(Location location) {
        send(new Intent(LOCATION_BROADCAST).putExtra("location", location));
        // Fixes are broadcast in every state, paused included, but stored only while tracking.
        if (state != TrackingState.TRACKING) return;
        // Distance adds the straight line from the last stored fix, so after a pause the first new
        // fix adds the whole gap covered while paused.
        if (!points.isEmpty()) distance += points.get(points.size() - 1).distanceTo(location);
        points.add(location);
        speed = location.getSpeed();
        altitude = location.getAltitude();
        sendStats();
    }

    private long duration() {
        // While paused, activeMs already holds the total; while tracking, the open segment is
        // added on each call.
        return activeMs + (state == TrackingState.TRACKING ? SystemClock.elapsedRealtime() - segmentStart : 0);
    }

    private void sendStats() {
        send(new Intent(STATS_UPDATE).putExtra("distance", distance).putExtra("speed", speed)
                .putExtra("duration", duration()).putExtra("altitude", altitude).putExtra("points", points.size()));
    }

    private void setState(TrackingState newState) {
        state = newState;
        // The state goes out as its ordinal, so receivers depend on the enum's declaration order.
        send(new Intent(TRACKING_STATE_UPDATE).putExtra("state", state.ordinal()));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The folder TrackManagerActivity lists. */
    public static File tracksFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PraziSnap/Tracks");
    }

    private void writeGpx() {
        // Point times are written in UTC with a literal Z, while the file name below uses the
        // device's default time zone.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        File folder = tracksFolder();
        folder.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(startTime)) + ".gpx";
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(new File(folder, name)), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"PPA\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><name>"
                    + name + "</name><trkseg>\n");
            for (Location p : points)
                out.write(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\"><ele>%.1f</ele><time>%s</time></trkpt>\n",
                        p.getLatitude(), p.getLongitude(), p.getAltitude(), iso.format(new Date(p.getTime()))));
            out.write("</trkseg></trk>\n</gpx>\n");
        } catch (IOException e) {
            // A write error is only printed; ACTION_SAVE still calls end afterwards, so the points
            // are discarded either way.
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
