/*
 * Holds the app's single Bluetooth LE link as a lazily created singleton: initBLE fetches the
 * adapter, scans report named devices, connect opens a GATT link, and on discovery findService
 * picks the fff0 or ffe0 layout and enables notifications. Outgoing data goes through sendGPS and
 * write. Events go back as Messages to the handler set by setServiceHandler, with what codes 1
 * scan timeout, 2 device found, 3 connected, 4 data received and 5 disconnected. initBLE must run
 * before any scan or connect, since they use the adapter it stores.
 */
package com.brileria.ppa.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brileria.ppa.App;
import com.brileria.ppa.entity.EntityDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothController {
    private String deviceAddress;
    private String deviceName;
    private static BluetoothController instance=null;
    /**
     * Static like bleGatt, and assigned only in findService.
     */
    private static BluetoothGattCharacteristic bleGattCharacteristic,bleGattCharacteristic1;
    private Handler serviceHandler;
    /**
     * True for the fff0 layout, false for ffe0; findService sets it for each connected device.
     */
    private boolean mushroom =true;
    private static BluetoothGatt bleGatt;
    private BluetoothAdapter bleAdapter;

    private BluetoothController(){}

    public static BluetoothController getInstance(){
        if (instance==null)
            instance=new BluetoothController();
        return instance;
    }

    public boolean initBLE(){
        // Returns true when the device lacks BLE and false once the adapter is stored, so true
        // means BLE is unavailable.
        if (!App.app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return true;
        BluetoothManager bleManager=(BluetoothManager)App.app.getSystemService(Context.BLUETOOTH_SERVICE);
        bleAdapter=bleManager.getAdapter();
        return false;
    }
    public void setServiceHandler(Handler handler) {
        this.serviceHandler=handler;
    }

    public void startScanBLE() {
        bleAdapter.startLeScan(bleScanCallback);
        // Without a handler, the scan is not stopped here; with one, code 1 comes back after 2000
        // ms and BLEService calls stopScanBLE.
        if (serviceHandler != null)serviceHandler.sendEmptyMessageDelayed(1, 2000);
    }

    public void stopScanBLE() {
        bleAdapter.stopLeScan(bleScanCallback);
    }

    public boolean isBleOpen(){
        return this.bleAdapter.isEnabled();
    }

    public boolean connect(EntityDevice device) {
        deviceAddress = device.getAddress();
        deviceName = device.getName();
        // getRemoteDevice throws IllegalArgumentException for a malformed address, before any
        // existing link is touched.
        BluetoothDevice remoteDevice = bleAdapter.getRemoteDevice(device.getAddress());
        // With a link already open, this call only tears it down and returns false without
        // connecting, so a second call is needed to connect. A true result means connectGatt was
        // issued, not that the link is up.
        if (bleGatt != null) {
            bleGatt.disconnect();
            bleGatt.close();
            bleGatt = null;
            return false;
        } else
            bleGatt = remoteDevice.connectGatt(App.app, true, bleGattCallback);
        return true;
    }

    public void disConnect(){
        if (bleGatt != null) {
            bleGatt.disconnect();
            bleGatt.close();
            bleGatt = null;
        }
    }

    public void sendGPS(String gps) {
        // In fff0 mode the whole string goes to fff2 in one write, without splitting.
        if (mushroom){
            if (bleGattCharacteristic != null && bleGatt != null) {
                bleGattCharacteristic.setValue(gps.getBytes());
                bleGatt.writeCharacteristic(bleGattCharacteristic);
            }
        }else {
            // split into 20-byte chunks
            List<String> list = new ArrayList<>();
            // Example: 45 characters give counter 2 for two full chunks; then the 5-character tail
            // is added and counter becomes 3.
            int counter = gps.length() / 20;
            for (int i = 0; i < counter; i++)
                list.add(gps.substring(i * 20, 20 * (i + 1)));
            if (gps.length() > 20 * counter) {
                list.add(gps.substring(counter * 20));
                ++counter;
            }
            if (bleGattCharacteristic != null && bleGatt != null)
                for (int i = 0; i < counter; i++) {
                    bleGattCharacteristic.setValue(list.get(i).getBytes());
                    // A rejected chunk is issued again, up to 10 times, so it is not lost.
                    for (int tries = 0; tries < 10; tries++) {
                        try {
                            // Waits 20 ms before each write so the previous one can finish; a GATT
                            // write issued while another is pending is rejected.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // writeCharacteristic returns false when the write could not be started;
                        // after ten failed tries the chunk is skipped and the next one is sent.
                        if (bleGatt.writeCharacteristic(bleGattCharacteristic)) break;
                    }
                }
        }
    }

    public boolean write(byte[] value) {
        if(mushroom){
            // false means there is no link or characteristic yet; true means the write was issued,
            // whatever writeCharacteristic returned.
            if (bleGattCharacteristic1 == null) return false;
            if (bleGatt == null) return false;
            bleGattCharacteristic1.setValue(value);
            bleGatt.writeCharacteristic(bleGattCharacteristic1);
        }else{
            if (bleGattCharacteristic == null) return false;
            if (bleGatt == null) return false;
            bleGattCharacteristic.setValue(value);
            bleGatt.writeCharacteristic(bleGattCharacteristic);
        }
        return true;
    }

    private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Message message = new Message();
                message.what = 3;
                Bundle bundle = new Bundle();
                bundle.putString("address", deviceAddress);
                bundle.putString("name", deviceName);
                message.obj = bundle;
                // The device is reported connected before discovery, so a write right after code 3
                // finds no characteristic and returns false until findService has run.
                serviceHandler.sendMessage(message);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only code 5 is sent and the link is not closed here, so a later connect call
                // finds bleGatt set and first tears it down.
                serviceHandler.sendEmptyMessage(5);
                return;
            } else {
                // Any other state, such as connecting or disconnecting, closes this GATT object.
                gatt.disconnect();
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> services = gatt.getServices();
            findService(services);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            if (serviceHandler != null) {
                Message msg = new Message();
                msg.what = 4;
                // Data is passed on as a hex string built by ConvertUtils, which BLEService
                // broadcasts as code 4.
                msg.obj = ConvertUtils.getInstance().bytesToHexString(data);
                serviceHandler.sendMessage(msg);
            }
            Log.i("TEST", ConvertUtils.getInstance().bytesToHexString(data));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }
    };

    private final BluetoothAdapter.LeScanCallback bleScanCallback = (device, rssi, scanRecord) -> {
        // Devices advertising no name, or an empty one, are not reported.
        String name = device.getName();
        if (name == null) return;
        if (serviceHandler != null&&!name.isEmpty()) {
            Message msg = new Message();
            msg.what = 2;
            // The BluetoothDevice itself is sent; BLEService reads its name and address.
            msg.obj = device;
            serviceHandler.sendMessage(msg);
        }
    };

    /**
     * UUIDs are 16-bit ids in the Bluetooth base form. The first matching service wins. In fff0,
     * fff2 is used by sendGPS and fff3 by write and notifications. In ffe0, ffe1 serves both, and
     * notifications are enabled on the chosen characteristic. The characteristics of an earlier
     * device are dropped first.
     */
    private void findService(List<BluetoothGattService> services) {
        // With neither service found, both stay null, and write and sendGPS do nothing.
        bleGattCharacteristic = bleGattCharacteristic1 = null;
        for (BluetoothGattService service : services)
            if (service.getUuid().toString().equalsIgnoreCase("0000fff0-0000-1000-8000-00805f9b34fb")) {
                mushroom =true;
                List<BluetoothGattCharacteristic> characteristics =service.getCharacteristics();
                for (BluetoothGattCharacteristic bgc : characteristics) {
                    if(bgc.getUuid().toString().equalsIgnoreCase("0000fff2-0000-1000-8000-00805f9b34fb")){bleGattCharacteristic=bgc;}
                    if (bgc.getUuid().toString().equalsIgnoreCase("0000fff3-0000-1000-8000-00805f9b34fb")){bleGattCharacteristic1=bgc;}
                }
                // Called after the whole characteristic list is scanned, so fff2 and fff3 may
                // appear in any order.
                enableNotification(bleGattCharacteristic1);
                break;
            }else if (service.getUuid().toString().equalsIgnoreCase("0000ffe0-0000-1000-8000-00805f9b34fb")){
                mushroom =false;
                List<BluetoothGattCharacteristic> characteristics =service.getCharacteristics();
                for (BluetoothGattCharacteristic bgc : characteristics)
                    if (bgc.getUuid().toString().equalsIgnoreCase("0000ffe1-0000-1000-8000-00805f9b34fb")){
                        bleGattCharacteristic=bgc;
                        // The first ffe1 ends the inner loop, and the break below then stops the
                        // service loop as well.
                        break;
                    }
                enableNotification(bleGattCharacteristic);
                break;
            }
    }

    /**
     * Notifications are enabled here and on the device, through its client configuration
     * descriptor, or the device sends none.
     */
    private void enableNotification(BluetoothGattCharacteristic characteristic) {
        // Uses the static bleGatt, which is set once connect has run and services were discovered
        // on it.
        bleGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor config = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        // A characteristic without the configuration descriptor gets only the local enable.
        if (config == null) return;
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // writeDescriptor is asynchronous, and onDescriptorWrite is empty, so no result is
        // checked.
        bleGatt.writeDescriptor(config);
    }
}
