/*
 * Tests the map screen together with GpsService. The activity asks for the service, and deliver
 * hands every pending service intent to the one controller made in setUp, so all recording state
 * lives in a single service instance. Fixes come from LocationTest.fix. Results are read from text
 * views, the WebView's last script and the saved GPX files.
 */
package com.brileria.ppa;

import static com.brileria.ppa.BluetoothTest.text;
import static com.brileria.ppa.LocationTest.fix;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.brileria.ppa.activity.MapActivity;
import com.brileria.ppa.service.GpsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import ui.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    MapActivity map;
    ServiceController<GpsService> service;

    @Before
    public void setUp() {
        new LocationTest().setUp();
        // Created once per test and only given start commands afterwards, so every intent reaches
        // the same instance.
        service = Robolectric.buildService(GpsService.class).create();
    }

    /** Starts GpsService with each intent the app asked for, as Android does. */
    void deliver() {
        Intent intent;
        // Robolectric only records started services; looping until null delivers each queued
        // intent in order.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            service.withIntent(intent).startCommand(0, 0);
        Camera.idle(0);
    }

    MapActivity open(double lat, double lng) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("latitude", lat).putExtra("longitude", lng);
        map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        deliver();
        return map;
    }

    void click(int id) {
        map.findViewById(id).performClick();
        deliver();
    }

    String lastScript() {
        return shadowOf(map.mapView).getLastEvaluatedJavascript();
    }

    int shown(int id) {
        return map.findViewById(id).getVisibility();
    }

    @Test
    public void opensAtTheGivenPointShiftedInsideChinaWithOnlyStart() {
        open(48.8566, 2.3522);
        assertEquals("file:///android_asset/map.html", shadowOf(map.mapView).getLastLoadedUrl());
        // Page loads are not run under Robolectric, so the page-finished callback is fired by hand
        // to trigger initMap.
        shadowOf(map.mapView).getWebViewClient().onPageFinished(map.mapView, "file:///android_asset/map.html");
        // initMap gets latitude, longitude and whether the point lies in China; %f prints six
        // decimals.
        assertEquals("initMap(48.856600, 2.352200, false)", lastScript());
        assertEquals(View.VISIBLE, shown(R.id.start_button));
        for (int id : new int[]{R.id.map_pause_button, R.id.map_stop_button, R.id.map_save_button})
            assertEquals(View.GONE, shown(id));

        open(39.9, 116.4);
        shadowOf(map.mapView).getWebViewClient().onPageFinished(map.mapView, "file:///android_asset/map.html");
        // shiftCoordinates takes and returns longitude first, so gcj[1] is the latitude.
        double[] gcj = MapActivity.shiftCoordinates(116.4, 39.9);
        assertEquals(String.format(Locale.US, "initMap(%f, %f, true)", gcj[1], gcj[0]), lastScript());
    }

    @Test
    public void recordsPausesStopsAndSavesAGpxTrack() throws Exception {
        open(48.8566, 2.3522);
        click(R.id.start_button);
        assertEquals(View.GONE, shown(R.id.start_button));
        assertEquals(View.VISIBLE, shown(R.id.map_save_button));
        fix(48.8566, 2.3522, 35.0, 8);
        fix(48.8576, 2.3522, 36.0, 8);
        // The fixes are 0.001 degree of latitude apart, about 111 m, shown as 0.11 km. Speed is
        // the fix's 2 m/s × 3.6 = 7.2 km/h, and elevation comes from the last fix.
        assertEquals("Distance 0.11 km", text(map, R.id.map_distance));
        assertEquals("Speed 7.2 km/h", text(map, R.id.map_speed));
        assertEquals("2", text(map, R.id.map_points));
        assertEquals("36 m", text(map, R.id.map_elevation));
        // Each fix waits one second, so two fixes give two seconds.
        assertEquals("00:00:02", text(map, R.id.map_duration));

        click(R.id.map_pause_button);
        assertEquals(R.drawable.ic_resume, shadowOf(map.pauseButton.getDrawable()).getCreatedFromResId());
        // A fix arriving while paused is dropped, leaving two points.
        fix(48.8586, 2.3522, 36.0, 8);
        assertEquals("2", text(map, R.id.map_points));
        click(R.id.map_pause_button);
        fix(48.8596, 2.3522, 36.0, 8);
        assertEquals("3", text(map, R.id.map_points));
        // Four one-second fixes have run since the start, but the paused second is not counted,
        // giving 3 seconds.
        assertEquals("00:00:03", text(map, R.id.map_duration));

        click(R.id.map_stop_button);
        assertEquals(View.VISIBLE, shown(R.id.start_button));
        // Stopping discards the track without writing any file.
        assertFalse(GpsService.tracksFolder().exists() && GpsService.tracksFolder().list().length > 0);

        click(R.id.start_button);
        fix(48.8566, 2.3522, 35.0, 8);
        fix(48.8576, 2.3522, 36.0, 8);
        click(R.id.map_save_button);
        assertEquals(View.VISIBLE, shown(R.id.start_button));
        File[] saved = GpsService.tracksFolder().listFiles();
        assertEquals(1, saved.length);
        // Saving writes a single GPX file with coordinates to seven decimals, holding only the two
        // points of this second recording.
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}\\.gpx"));
        String gpx = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(gpx.contains("<trkpt lat=\"48.8566000\" lon=\"2.3522000\"><ele>35.0</ele><time>"));
        assertEquals(2, gpx.split("<trkpt ").length - 1);
    }

    @Test
    public void imperialUnitsShowMilesAndMph() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_imperial_units", true).commit();
        open(48.8566, 2.3522);
        click(R.id.start_button);
        fix(48.8566, 2.3522, 35.0, 8);
        fix(48.8576, 2.3522, 36.0, 8);
        // 111 m is 0.069 mi, shown as 0.07; 7.2 km/h ÷ 1.609 ≈ 4.47, shown as 4.5 mph.
        assertEquals("Distance 0.07 mi", text(map, R.id.map_distance));
        assertEquals("Speed 4.5 mph", text(map, R.id.map_speed));
    }

    @Test
    public void draggingStopsFollowingRecenterFollowsAgainAndBackCloses() {
        open(48.8566, 2.3522);
        click(R.id.start_button);
        fix(48.8566, 2.3522, 35.0, 8);
        // While following, each fix recenters the map.
        assertEquals("javascript:recenterMap(48.856600, 2.352200)", lastScript());
        ((JsBridge) shadowOf(map.mapView).getJavascriptInterface("AndroidBridge")).onMapDragged();
        // After the drag reported through the bridge, a fix only moves the marker without
        // recentering.
        fix(48.8576, 2.3522, 35.0, 8);
        assertEquals("updateLocation(48.857600, 2.352200, true)", lastScript());
        // Recenter jumps to the latest fix and turns following back on.
        click(R.id.map_recenter_button);
        assertEquals("javascript:recenterMap(48.857600, 2.352200)", lastScript());
        assertTrue(map.followLocation);
        click(R.id.back_button);
        assertTrue(map.isFinishing());
    }

    @Test
    public void shiftCoordinatesMovesOnlyPointsInsideTheBox() {
        // Outside the shifted region the input comes back unchanged, hence the zero delta.
        assertArrayEquals(new double[]{2.3522, 48.8566}, MapActivity.shiftCoordinates(2.3522, 48.8566), 0);
        double[] beijing = MapActivity.shiftCoordinates(116.4, 39.9);
        // Inside it, Beijing moves about 0.00624 degree east and 0.00140 degree north.
        assertEquals(116.40624, beijing[0], 0.0002);
        assertEquals(39.90140, beijing[1], 0.0002);
    }
}
