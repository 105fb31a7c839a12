/*
 * Exercises the location features of the main and settings screens: sending NMEA sentences to a
 * connected camera, recording track and point placemarks to app files, saving them as KML, and
 * keeping a single location listener alive across switches, restarts, permission grants and
 * backgrounding. Its static helpers are shared with other test classes. setUp fills APP and LM and
 * grants permission, tasks fakes the running task list, and fix feeds one GPS location after a
 * one-second wait. file, placemarks and checkSentences read back what the app wrote. Each test
 * gets a fresh application, so APP and LM are reassigned before every one.
 */
package com.brileria.ppa;

import static com.brileria.ppa.BluetoothTest.text;
import static com.brileria.ppa.BluetoothTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import com.brileria.ppa.activity.MainActivity;
import com.brileria.ppa.activity.setting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Static so the helpers and other test classes reach the same application and location manager
     * without holding an instance.
     */
    static Context APP;
    static LocationManager LM;

    @Before
    public void setUp() {
        APP = RuntimeEnvironment.getApplication();
        LM = (LocationManager) APP.getSystemService(Context.LOCATION_SERVICE);
        // Both location permissions are granted so switches can register for updates without a
        // dialog; a test that denies them must call setUp again to grant them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(LM).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Puts only this app's package on top, which the tests treat as the app being in the
        // foreground.
        tasks("com.brileria.ppa");
    }

    /** The running tasks, top activity's package each, first on top. */
    static void tasks(String... packages) {
        // Each entry's top activity is a placeholder class named package + ".Top"; only the
        // package differs between calls.
        ActivityManager.RunningTaskInfo[] infos = new ActivityManager.RunningTaskInfo[packages.length];
        for (int i = 0; i < packages.length; i++) {
            infos[i] = new ActivityManager.RunningTaskInfo();
            infos[i].topActivity = new ComponentName(packages[i], packages[i] + ".Top");
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Arrays.asList(infos));
    }

    static void fix(double lat, double lon, double alt, int satellites) {
        Camera.idle(1000); // one fix a second, as the client asks, after any switch animation
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        // Every fix moves at 2 m/s, which the map tests expect to see as 7.2 km/h.
        location.setSpeed(2f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        // The satellite count goes in the location extras under "satellites".
        extras.putInt("satellites", satellites);
        location.setExtras(extras);
        shadowOf(LM).simulateLocation(location);
        Camera.idle(0);
    }

    static String file(String name) throws IOException {
        File f = APP.getFileStreamPath(name);
        // A missing file reads as "", so tests cannot tell an absent file from an emptied one.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    static int placemarks(String text) {
        // Limit -1 keeps trailing empty parts, so the count equals the number of occurrences. For
        // example, "a<Placemark>b<Placemark>" splits into 3 parts, giving 2, where a default split
        // would drop the last empty part and give 1.
        return text.split("<Placemark>", -1).length - 1;
    }

    static void checkSentences(String body) {
        // One sentence: "$", a payload without "*" or "$", "*", two uppercase hex digits, then
        // CRLF.
        Matcher m = Pattern.compile("\\$([^*$]+)\\*([0-9A-F]{2})\r\n").matcher(body);
        int count = 0, end = 0;
        // Stops at the first gap, so sentences must follow each other from the very start with
        // nothing in between.
        while (m.find() && m.start() == end) {
            int xor = 0;
            // The NMEA checksum is the XOR of every payload character between "$" and "*".
            for (char c : m.group(1).toCharArray()) xor ^= c;
            assertEquals(String.format("%02X", xor), m.group(2));
            end = m.end();
            count++;
        }
        // Exactly three sentences are required, and the last must end the body, so any trailing
        // text also fails.
        assertEquals(3, count);
        assertEquals(body.length(), end);
    }

    @Test
    public void gpsSwitchSendsOneNmeaBodyAFixToTheConnectedCamera() throws ParseException {
        Camera camera = BluetoothTest.connected(false);
        MainActivity main = ProgramTest.main();
        main.findViewById(R.id.swGPS).performClick();
        TimeZone zone = TimeZone.getDefault();
        // A non-UTC default zone shows that the sentence times ignore the phone's zone; the
        // finally restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            fix(40.4168, -3.7038, 650.0, 12);
        } finally {
            TimeZone.setDefault(zone);
        }
        // With connected(false), one fix yields a single write holding all three sentences.
        assertEquals(1, camera.writes.size());
        String body = camera.writes.get(0);
        checkSentences(body);
        // time and date are UTC's, whatever the phone's zone
        Matcher rmc = Pattern.compile("GPRMC,(\\d{6})\\.00,.*,,(\\d{6}),,,A").matcher(body);
        assertTrue(rmc.find());
        SimpleDateFormat utc = new SimpleDateFormat("HHmmssddMMyy");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The HHmmss time and ddMMyy date are parsed back as UTC and must lie within 120000 ms,
        // two minutes, of now.
        assertEquals(System.currentTimeMillis(), utc.parse(rmc.group(1) + rmc.group(2)).getTime(), 120000);
        // Latitude 40.4168 is written as degrees and minutes: 0.4168 × 60 = 25.008 minutes, giving
        // 4025.00800.
        assertTrue(body, body.matches("\\$GPRMC,\\d{6}\\.00,A,4025\\.00800,N,-00342\\.22800,E,0\\.066,,\\d{6},,,A\\*..\r\n"
                + "\\$GPGGA,\\d{6}\\.00,4025\\.00800,N,-00342\\.22800,E,1,12,1\\.48,650\\.0,M,,M,,\\*..\r\n"
                + "\\$HCHDG,0\\.0,,,7,1,E\\*2D\r\n"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.gpsLight).getVisibility());
        // gpsLight flashes: it is visible right after a send and hidden again 250 ms later.
        Camera.idle(250);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.gpsLight).getVisibility());

        fix(48.8566, 2.3522, 35.0, 3);
        // 48.8566 becomes 48 degrees and 0.8566 × 60 = 51.396 minutes, giving 4851.39600.
        assertTrue(camera.writes.get(1).contains(",4851.39600,N,00221.13200,E,1,05,1.48,35.0,M,"));
        // After drop, the same fix must write nothing more, so the count stays at 2.
        camera.drop();
        fix(48.8566, 2.3522, 35.0, 3);
        assertEquals(2, camera.writes.size());
    }

    @Test
    public void ffe0AdapterGetsTwentyByteChunksAndASwitchedOffGpsNothing() {
        Camera camera = BluetoothTest.connected(true);
        // each write keeps it busy a little longer than the 20 ms between chunks
        camera.busyMs = 30;
        MainActivity main = ProgramTest.main();
        main.findViewById(R.id.swGPS).performClick();
        fix(48.8566, 2.3522, 35.0, 8);
        // The body arrives in more than five writes of at most 20 characters each, and joined in
        // order they must still form exactly three valid sentences.
        assertTrue(camera.writes.size() > 5);
        for (String chunk : camera.writes) assertTrue(chunk.length() <= 20);
        checkSentences(String.join("", camera.writes));

        // Point is switched on before GPS goes off so that location updates keep arriving; no new
        // write afterwards shows the GPS switch alone stopped the sending.
        main.findViewById(R.id.swPoint).performClick();
        main.findViewById(R.id.swGPS).performClick();
        int before = camera.writes.size();
        fix(48.8566, 2.3522, 35.0, 8);
        assertEquals(before, camera.writes.size());
    }

    @Test
    public void trackRecordsEachFixConvertingGcj02InsideChina() throws IOException {
        MainActivity main = new Camera("Prazi-01").start(false);
        main.findViewById(R.id.swTrack).performClick();
        fix(48.8566, 2.3522, 35.0, 8);
        fix(39.9, 116.4, 50.0, 8);
        // gpsRecDis counts the recorded fixes.
        assertEquals("2", text(main, R.id.gpsRecDis));
        String track = file("track.txt");
        assertEquals(2, placemarks(track));
        // Outside China the track keeps the raw fix, in longitude, latitude, altitude order.
        assertTrue(track.contains("<coordinates>2.3522,48.8566,35.0</coordinates>"));
        // Picks out the Beijing placemark by its 50.0 altitude.
        Matcher m = Pattern.compile("<coordinates>([^,]+),([^,]+),50\\.0<").matcher(track);
        assertTrue(m.find());
        // WGS-84 = 2 * GCJ-02 - shifted(GCJ-02): about 6 mm of a degree west and 1.4 south here
        assertEquals(116.4 - 0.00624, Double.parseDouble(m.group(1)), 0.0005);
        // The 0.0005 degree tolerance covers the rounding of the expected shift.
        assertEquals(39.9 - 0.00140, Double.parseDouble(m.group(2)), 0.0005);
    }

    @Test
    public void pointTagsEachShotAndTheCamerasOwn() throws IOException {
        Camera camera = BluetoothTest.connected(false);
        MainActivity main = ProgramTest.main();
        main.findViewById(R.id.swPoint).performClick();
        fix(48.8566, 2.3522, 35.0, 8);
        touch(main.findViewById(R.id.shutterButton), MotionEvent.ACTION_DOWN);
        Camera.idle(100);
        touch(main.findViewById(R.id.shutterButton), MotionEvent.ACTION_UP);
        Camera.idle(300);
        // A toast naming the latitude shows that the shot was tagged with the last fix.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("48.8566"));
        // The camera reporting its own shot adds a second tag, so the count reaches 2.
        camera.shot();
        assertEquals("2", text(main, R.id.gpsTagDis));
        String points = file("point.txt");
        assertEquals(2, placemarks(points));
        // (?s) lets the trailing .* run across newlines over the second placemark. The first entry
        // must start with CRLF and carry an ISO-style date description, a timestamp and the raw
        // coordinates.
        assertTrue(points.matches("(?s)\r\n<Placemark>\n<description>\\d{4}-\\d\\d-\\d\\dT[^<]*</description>\n"
                + "<TimeStamp><when>[^<]+</when></TimeStamp>\n<Point><coordinates>2\\.3522,48\\.8566,35\\.0</coordinates></Point>\n</Placemark>.*"));
    }

    @Test
    public void settingsSaveKmlFilesAndResetTheRecording() throws IOException {
        // Seeds both files with one placemark each, so there is something to save without
        // recording.
        for (String name : new String[]{"point.txt", "track.txt"})
            try (FileOutputStream out = APP.openFileOutput(name, Context.MODE_PRIVATE)) {
                out.write("\r\n<Placemark>\n<Point><coordinates>2.35,48.85,35.0</coordinates></Point>\n</Placemark>".getBytes(StandardCharsets.UTF_8));
            }
        setting set = SettingTest.openSettings(new Camera("Prazi-01").start(false)).get();
        ((CheckBox) set.findViewById(R.id.resetPoint)).setChecked(true);
        // resetPoint is ticked, so saving points also empties point.txt, while track.txt keeps its
        // content.
        touch(set.findViewById(R.id.savePoint), MotionEvent.ACTION_DOWN);
        touch(set.findViewById(R.id.saveTrack), MotionEvent.ACTION_DOWN);
        assertEquals(set.getString(R.string.trackfilesaved), ShadowToast.getTextOfLatestToast());
        // The KML files land in the 001-ppa folder of external storage; sorting puts PraziP before
        // PraziT.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "001-ppa").listFiles();
        Arrays.sort(saved);
        assertEquals(2, saved.length);
        assertTrue(saved[0].getName().matches("PraziP\\d{14}\\.kml"));
        assertTrue(saved[1].getName().matches("PraziT\\d{14}\\.kml"));
        // The KML strips the CRLF and newlines of the stored text and wraps it in a single
        // Document.
        assertEquals("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark>"
                        + "<Point><coordinates>2.35,48.85,35.0</coordinates></Point></Placemark></Document></kml>",
                new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("", file("point.txt"));
        assertEquals(1, placemarks(file("track.txt")));
        // A second point save with the now-empty file shows noPointRecorder instead of writing.
        touch(set.findViewById(R.id.savePoint), MotionEvent.ACTION_DOWN);
        assertEquals(set.getString(R.string.noPointRecorder), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationRunsOnceWhileAnySwitchIsOn() {
        MainActivity main = new Camera("Prazi-01").start(false);
        main.findViewById(R.id.swGPS).performClick();
        main.findViewById(R.id.swPoint).performClick();
        // GPS and Point share one listener, which is removed only after the last switch goes off.
        assertEquals(1, shadowOf(LM).getLocationUpdateListeners().size());
        main.findViewById(R.id.swGPS).performClick();
        assertEquals(1, shadowOf(LM).getLocationUpdateListeners().size());
        main.findViewById(R.id.swPoint).performClick();
        assertEquals(0, shadowOf(LM).getLocationUpdateListeners().size());
    }

    @Test
    public void togglesSurviveARestart() {
        Camera camera = new Camera("Prazi-01");
        MainActivity main = camera.start(false);
        for (int id : new int[]{R.id.ibtSound, R.id.ibt_night, R.id.ibt_GPSText, R.id.swGPS, R.id.swPoint, R.id.swTrack})
            main.findViewById(id).performClick();
        // Stopped without destroy, like leaving the app; the new instance must read every toggle
        // back from what was persisted.
        camera.controller.pause().stop();
        MainActivity next = new Camera("Prazi-01").start(false);
        for (int id : new int[]{R.id.swGPS, R.id.swPoint, R.id.swTrack})
            assertTrue(((Switch) next.findViewById(id)).isChecked());
        // The sound, GPS text and night toggles are checked through their drawable resources and
        // the root background color.
        assertEquals(R.drawable.ic_mute, shadowOf(next.findViewById(R.id.ibtSound).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_gpsnotext, shadowOf(next.findViewById(R.id.ibt_GPSText).getBackground()).getCreatedFromResId());
        assertEquals(next.getColor(R.color.colorPrimaryDark), ((ColorDrawable) next.findViewById(R.id.ll_parent).getBackground()).getColor());
    }

    @Test
    public void aSwitchTappedBeforeThePermissionDialogStaysOnAndLocates() {
        // Starts with location denied, so the first switch tap cannot register for updates yet.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Camera camera = new Camera("Prazi-01");
        MainActivity main = camera.start(false);
        main.findViewById(R.id.swGPS).performClick();
        camera.controller.pause();
        // Calling setUp mid-test grants the permissions, as if the user accepted the dialog while
        // the screen was paused.
        setUp();
        camera.controller.resume();
        // On resume the tapped switch stays on and exactly one listener is registered.
        assertTrue(((Switch) main.findViewById(R.id.swGPS)).isChecked());
        assertEquals(1, shadowOf(LM).getLocationUpdateListeners().size());
    }

    @Test
    public void inTheBackgroundLocationGoesOnWithNotification2001() {
        Camera camera = new Camera("Prazi-01");
        camera.start(false).findViewById(R.id.swTrack).performClick();
        NotificationManager nm = (NotificationManager) APP.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the launcher's task on top, the app counts as backgrounded when it stops.
        tasks("com.android.launcher", "com.brileria.ppa");
        camera.controller.pause().stop();
        // In the background, location keeps running and notification 2001 is posted; coming back
        // cancels the notification.
        assertNotNull(shadowOf(nm).getNotification(2001));
        assertEquals(1, shadowOf(LM).getLocationUpdateListeners().size());
        camera.controller.restart().resume();
        assertNull(shadowOf(nm).getNotification(2001));
        assertFalse(shadowOf(LM).getLocationUpdateListeners().isEmpty());
    }
}
