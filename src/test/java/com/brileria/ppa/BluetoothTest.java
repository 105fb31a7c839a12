/*
 * Drives MainActivity through a simulated camera adapter under Robolectric. It covers scanning and
 * binding, the missing-camera screen, reconnecting and alarms, forgetting the device, and the
 * exact command strings that focus, hold and timed exposure write. Each test builds a fresh
 * Camera, which resets BluetoothController's static state. Results are read from the preferences
 * file, the views, toasts, started activities and the sounds played on MainActivity.mSdp.
 */
package com.brileria.ppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brileria.ppa.activity.MainActivity;
import com.brileria.ppa.activity.Prazi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Runs after every test, so a trap installed by one exit test does not carry over to the next.
     */
    @After
    public void tearDown() {
        ExitTrap.remove();
    }

    /**
     * Sends the event straight to the view at point 0,0, so it reaches touch listeners without
     * producing a click.
     */
    static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    static String text(android.app.Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The preferences file the activity uses, the same one Camera.start writes the bound address
     * into.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("activity.MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Two advertisements of the camera and one from a device named Phone must give a single row,
     * so repeats are not listed twice and the phone is left out. Tapping the row stores the
     * address, sets Mushroom to false and shows the reboot notice. Pressing bt_iKnow then stores
     * sound and finishes the activity.
     */
    @Test
    public void bindListsPraziDevicesSavesTheTappedOneAndExits() {
        Camera camera = new Camera("Prazi-01");
        MainActivity main = camera.start(false);
        main.findViewById(R.id.camera).performClick();
        camera.advertise();
        camera.advertise();
        android.bluetooth.BluetoothDevice phone = camera.adapter.getRemoteDevice("66:55:44:33:22:11");
        shadowOf(phone).setName("Phone");
        camera.advertise(phone);
        ListView list = main.findViewById(R.id.list_devices);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Prazi-01", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(Camera.ADDRESS, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        list.performItemClick(row, 0, 0);
        assertEquals(Camera.ADDRESS, prefs().getString("DeviceAdd", ""));
        assertEquals(false, prefs().getBoolean("Mushroom", true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.plz_Reboot).getVisibility());

        ExitTrap.install();
        try {
            touch(main.findViewById(R.id.bt_iKnow), MotionEvent.ACTION_DOWN);
        } catch (ExitTrap.Exit expected) {
            // System.exit reached
        }
        assertTrue(prefs().contains("sound"));
        assertTrue(main.isFinishing());
    }

    /**
     * When only a device named Other is heard, 8 seconds of scanning ends by starting the Prazi
     * screen. Afterwards, a disabled adapter gives the enable toast, and a phone without the LE
     * feature gives the noBle toast.
     */
    @Test
    public void scanWithoutPraziOpensThePraziScreenAndRefusesWithoutBle() {
        Camera camera = new Camera("Other");
        MainActivity main = camera.start(false);
        main.findViewById(R.id.camera).performClick();
        camera.advertise();
        // Advances the main looper's clock 8 seconds so that scheduled scan timeouts run.
        Camera.idle(8000);
        assertEquals(Prazi.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(camera.adapter).setEnabled(false);
        main.findViewById(R.id.camera).performClick();
        assertEquals(main.getString(R.string.plzEnableBle), ShadowToast.getTextOfLatestToast());
        shadowOf(main.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
        main.findViewById(R.id.camera).performClick();
        assertEquals(main.getString(R.string.noBle), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Once a Prazi device has been heard, the Prazi screen stays shut after the scan time, and
     * each later scan lists the device once despite two advertisements.
     */
    @Test
    public void aPraziHeardOnceKeepsThePraziScreenShutAndEachScanListsItAgain() {
        Camera camera = new Camera("Prazi-01");
        MainActivity main = camera.start(false);
        ListView list = main.findViewById(R.id.list_devices);
        main.findViewById(R.id.camera).performClick();
        camera.advertise();
        Camera.idle(8000);
        assertNull(shadowOf(main).getNextStartedActivity());
        for (int scan = 0; scan < 2; scan++) {
            main.findViewById(R.id.camera).performClick();
            camera.advertise();
            camera.advertise();
            assertEquals(1, list.getAdapter().getCount());
        }
    }

    /**
     * With the address already bound, two advertisements and a connection show the address and the
     * connection indicator, and tapping camera only shows a toast. Three losses show BleLost
     * without any sound; the fourth plays s_alarm once.
     */
    @Test
    public void reconnectsTheSavedCameraAndAlarmsFromTheFourthLoss() {
        Camera camera = new Camera("Prazi-01");
        MainActivity main = camera.start(true);
        camera.advertise();
        camera.advertise();
        camera.connect(false);
        assertEquals(Camera.ADDRESS, text(main, R.id.connectedDevice));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connection).getVisibility());
        main.findViewById(R.id.camera).performClick();
        assertEquals("Already bound to " + Camera.ADDRESS + ", no scan needed", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) camera.drop();
        assertEquals(main.getString(R.string.BleLost), text(main, R.id.connectedDevice));
        assertEquals(0, shadowOf(MainActivity.mSdp).getResourcePlaybacks(R.raw.s_alarm).size());
        camera.drop();
        assertEquals(1, shadowOf(MainActivity.mSdp).getResourcePlaybacks(R.raw.s_alarm).size());
    }

    /**
     * A touch down on mobile with no matching up is still held when camera is clicked. The address
     * is then written as "" rather than removed, since the null default is not what is read back.
     */
    @Test
    public void holdingThePhoneWhileTappingTheCameraForgetsIt() {
        MainActivity main = new Camera("Prazi-01").start(true);
        touch(main.findViewById(R.id.mobile), MotionEvent.ACTION_DOWN);
        main.findViewById(R.id.camera).performClick();
        assertEquals("", prefs().getString("DeviceAdd", null));
        assertEquals(main.getString(R.string.disConnected), text(main, R.id.plz_Reboot));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_iKnow).getVisibility());
    }

    /**
     * Back must close the camera's GATT link and store swGPS before the app exits.
     */
    @Test
    public void backKeyDisconnectsSavesAndExits() {
        Camera camera = connected(false);
        MainActivity main = camera.controller.get();
        ExitTrap.install();
        try {
            main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        } catch (ExitTrap.Exit expected) {
            // System.exit reached
        }
        assertTrue(shadowOf(camera.gatt).isClosed());
        assertTrue(prefs().contains("swGPS"));
    }

    /**
     * Starts bound and connected, offering the ffe0 service when ffe0 is true and fff0 otherwise.
     */
    static Camera connected(boolean ffe0) {
        Camera camera = new Camera("Prazi-01");
        camera.start(true);
        camera.advertise();
        camera.advertise();
        camera.connect(ffe0);
        return camera;
    }

    /**
     * On either service, a touch down writes AT+PIO30 and a touch up writes AT+PIO31. The
     * notifying characteristic is the last one Camera.connect added, ffe1 or fff3.
     */
    @Test
    public void focusWritesPio30ThenPio31OnEitherAdapter() {
        for (boolean ffe0 : new boolean[]{false, true}) {
            Camera camera = connected(ffe0);
            MainActivity main = camera.controller.get();
            touch(main.findViewById(R.id.focusButton), MotionEvent.ACTION_DOWN);
            touch(main.findViewById(R.id.focusButton), MotionEvent.ACTION_UP);
            assertEquals(Arrays.asList("AT+PIO30", "AT+PIO31"), camera.writes);
            assertEquals(ffe0 ? "0000ffe1-0000-1000-8000-00805f9b34fb" : "0000fff3-0000-1000-8000-00805f9b34fb",
                    camera.notifying.getUuid().toString());
        }
    }

    /**
     * After an ffe0 link is lost, an fff0 link must get its commands on fff3, not on a
     * characteristic left over from the first link.
     */
    @Test
    public void anFff0AdapterAfterAnFfe0OneGetsItsCommandsOnFff3() {
        Camera camera = connected(true);
        MainActivity main = camera.controller.get();
        camera.drop();
        // the first reconnect closes the old link, the second opens a new one
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.camera).performClick();
            camera.advertise();
            camera.advertise();
        }
        camera.connect(false);
        camera.writes.clear();
        touch(main.findViewById(R.id.focusButton), MotionEvent.ACTION_DOWN);
        assertEquals(Arrays.asList("AT+PIO30"), camera.writes);
        assertEquals("0000fff3-0000-1000-8000-00805f9b34fb", camera.target.toString());
    }

    /**
     * Held for 3.1 s, the shutter has written the opening pair and the counter shows 3 seconds.
     * Releasing it appends the four closing writes within 300 ms.
     */
    @Test
    public void holdModeExposesWhileHeldAndCountsSeconds() {
        Camera camera = connected(false);
        MainActivity main = camera.controller.get();
        View shutter = main.findViewById(R.id.shutterButton);
        touch(shutter, MotionEvent.ACTION_DOWN);
        Camera.idle(3100);
        assertEquals(Arrays.asList("AT+PIO30", "AT+PIO21"), camera.writes);
        assertEquals("3", text(main, R.id.txtExpTime));
        touch(shutter, MotionEvent.ACTION_UP);
        Camera.idle(300);
        assertEquals(Arrays.asList("AT+PIO30", "AT+PIO21", "AT+PIO20", "AT+PIO31", "AT+PIO31", "AT+PIO20"), camera.writes);
    }

    /**
     * Two increases set a timed exposure that closes between 1.5 and 2.5 s after the press, as the
     * 100 + 1400 ms and then 1000 ms trace shows. A second press 500 ms in closes it within 300
     * ms. subList(2, ...) skips the opening pair.
     */
    @Test
    public void timedExposureClosesByItselfOrOnASecondPress() {
        Camera camera = connected(false);
        MainActivity main = camera.controller.get();
        main.findViewById(R.id.ibtIncrease).performClick();
        main.findViewById(R.id.ibtIncrease).performClick();
        View shutter = main.findViewById(R.id.shutterButton);
        // endLongExp runs the close sequence (20, 31, 31, 20) twice, so each step is written twice
        List<String> close = Arrays.asList("AT+PIO20", "AT+PIO20", "AT+PIO31", "AT+PIO31", "AT+PIO31", "AT+PIO31", "AT+PIO20", "AT+PIO20");

        touch(shutter, MotionEvent.ACTION_DOWN);
        Camera.idle(100);
        touch(shutter, MotionEvent.ACTION_UP);
        Camera.idle(1400);
        assertEquals(Arrays.asList("AT+PIO30", "AT+PIO21"), camera.writes);
        Camera.idle(1000);
        assertEquals(close, camera.writes.subList(2, camera.writes.size()));

        camera.writes.clear();
        touch(shutter, MotionEvent.ACTION_DOWN);
        Camera.idle(100);
        touch(shutter, MotionEvent.ACTION_UP);
        Camera.idle(400);
        touch(shutter, MotionEvent.ACTION_DOWN);
        Camera.idle(300);
        assertEquals(close, camera.writes.subList(2, camera.writes.size()));
    }

    /**
     * A notification from the camera must reach the activity and play shutter_open once;
     * clearPlayed discards the sounds played while connecting.
     */
    @Test
    public void theCamerasOwnShotReachesMainActivity() {
        Camera camera = connected(false);
        MainActivity main = camera.controller.get();
        shadowOf(MainActivity.mSdp).clearPlayed();
        camera.shot();
        assertEquals(1, shadowOf(MainActivity.mSdp).getResourcePlaybacks(R.raw.shutter_open).size());
    }
}
