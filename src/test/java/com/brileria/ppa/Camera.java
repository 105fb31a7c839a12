/*
 * Stands in for the camera adapter on Robolectric's Bluetooth shadows. A test creates it, then
 * calls start to build MainActivity and run the BLEService it requests, advertise to feed scan
 * callbacks, and connect to answer the app's GATT link. drop and shot report a lost connection or
 * a camera event. Writes are captured by a replacement GATT callback, and every step idles the
 * main looper so that posted work runs before the test checks.
 */
package com.brileria.ppa;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brileria.ppa.activity.MainActivity;
import com.brileria.ppa.service.BLEService;
import com.brileria.ppa.utils.BluetoothController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Plays the Prazi camera adapter on Robolectric's Bluetooth shadows, and starts MainActivity with
 * BLEService as Android would.
 */
public final class Camera {
    /**
     * The adapter's address; start stores it as the bound device when asked to.
     */
    public static final String ADDRESS = "11:22:33:44:55:66";
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    /** Every value written to the adapter, as text, in order. */
    public final List<String> writes = new ArrayList<>();
    /** The characteristic of the latest write. */
    public UUID target;
    /** How long a write keeps the adapter busy, rejecting the next one: none unless a test sets it. */
    public long busyMs;
    /**
     * Set by connect to the app's latest link to this device.
     */
    public BluetoothGatt gatt;
    /**
     * The last characteristic connect adds, ffe1 or fff3; shot notifies on it.
     */
    public BluetoothGattCharacteristic notifying;
    /**
     * The app's own GATT callback, kept so that connection changes and notifications can still be
     * delivered to it.
     */
    private BluetoothGattCallback app;
    public ActivityController<MainActivity> controller;

    public Camera(String name) {
        shadowOf(device).setName(name);
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Clears BluetoothController's static singleton and cached GATT objects, so one test's
        // connection cannot leak into the next.
        for (String field : new String[]{"instance", "bleGatt", "bleGattCharacteristic", "bleGattCharacteristic1"})
            ReflectionHelpers.setStaticField(BluetoothController.class, field, null);
        // Runs AsyncTask work inline on the calling thread, so it completes before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** MainActivity, bound to this camera when bound, with the BLEService it asked for running. */
    public MainActivity start(boolean bound) {
        Context app = RuntimeEnvironment.getApplication();
        if (bound)
            app.getSharedPreferences("activity.MainActivity", Context.MODE_PRIVATE).edit().putString("DeviceAdd", ADDRESS).commit();
        // setup runs create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Takes the service intent the activity started and runs that service's create and one
        // start command, with flags 0 and start id 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BLEService.class, service).create().startCommand(0, 1);
        idle(0);
        return main;
    }

    /** A scan result from this adapter. */
    public void advertise() {
        advertise(device);
    }

    public void advertise(BluetoothDevice found) {
        // Iterates over a copy, so a callback that stops the scan cannot disturb the loop; each
        // callback gets RSSI -40 and an empty scan record.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            callback.onLeScan(found, -40, new byte[0]);
        idle(0);
    }

    /** Answers the app's connection and offers the fff0 (or ffe0) service. */
    public void connect(boolean ffe0) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Uses the most recent link, because older links stay in the list after a reconnect.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(uuid(ffe0 ? "ffe0" : "fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : ffe0 ? new String[]{"ffe1"} : new String[]{"fff2", "fff3"}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            // 2902 is the descriptor the app writes to turn on notifications; shot reads it back.
            c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            notifying = c;
        }
        shadowOf(gatt).addDiscoverableService(service);
        app = shadowOf(gatt).getGattCallback();
        // Replaces the app's callback so that writes are recorded; only service discovery is
        // passed on to the app.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(new String(c.getValue(), StandardCharsets.US_ASCII));
                target = c.getUuid();
                // With busyMs set, each write makes the next one report busy until a real-time
                // delay on another thread resets it; Camera.idle does not advance that delay.
                if (busyMs > 0) {
                    ShadowBluetoothGatt busy = shadowOf(gatt);
                    busy.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                    CompletableFuture.delayedExecutor(busyMs, TimeUnit.MILLISECONDS)
                            .execute(() -> busy.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS));
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }
        });
        // Status 0 means success and is reported straight to the app's callback.
        app.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        idle(0);
    }

    public void drop() {
        // Needs connect to have run first, since it uses the saved callback and link.
        app.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        idle(0);
    }

    /** The camera reports its own shot, if the app turned its notifications on. */
    public void shot() {
        notifying.setValue(new byte[]{0x61});
        // Delivers the value only when the descriptor holds ENABLE_NOTIFICATION_VALUE, so it
        // checks that the app turned notifications on.
        if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifying.getDescriptor(uuid("2902")).getValue()))
            app.onCharacteristicChanged(gatt, notifying);
        idle(0);
    }

    public static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then; 0 runs only what
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private static UUID uuid(String id) {
        // Expands a short id, so "fff3" becomes "0000fff3-0000-1000-8000-00805f9b34fb".
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }
}
