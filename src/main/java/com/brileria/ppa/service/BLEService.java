/*
 * Turns messages from the shared BluetoothController into app-wide broadcasts, so screens learn of
 * found devices, connections, received data and disconnects without holding the controller. The
 * handler is installed on each start, and nothing binds to the service.
 */
package com.brileria.ppa.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.brileria.ppa.utils.BluetoothController;

public class BLEService extends Service {
    BluetoothController bleCtrl;
    /**
     * Created with the service, so messages run on the thread that built it; what codes 1 to 5
     * match those BluetoothController sends, and any other code is ignored.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Code 1 arrives 2000 ms after startScanBLE and ends the scan.
                case 1:bleCtrl.stopScanBLE();break;
                case 2:
                    Intent intent = new Intent("action.update.device.list");
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    intent.putExtra("name", device.getName());
                    intent.putExtra("address", device.getAddress());
                    sendBroadcast(intent);break;
                case 3:
                    // The controller's bundle is copied key by key into a new one, so only name
                    // and address reach the broadcast.
                    Bundle bundle=(Bundle)msg.obj;
                    String address=bundle.getString("address");
                    String name=bundle.getString("name");
                    Bundle bundle1=new Bundle();
                    bundle1.putString("address",address);
                    bundle1.putString("name",name);
                    Intent intent1=new Intent("action.connected.one.device");
                    intent1.putExtras(bundle1);
                    sendBroadcast(intent1);break;
                case 4:
                    String message=(String)msg.obj;
                    Intent intent2 = new Intent("action.receive.message");
                    intent2.putExtra("message", message);
                    sendBroadcast(intent2);
                    break;
                case 5:
                    Intent intent3 = new Intent("action.stop.connect");
                    sendBroadcast(intent3);
            }
        }
    };

    @Override
    public void onStart(Intent intent, int startId) {
        // Replaces any earlier handler, so only the latest start receives controller messages.
        bleCtrl=BluetoothController.getInstance();
        bleCtrl.setServiceHandler(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {return null;}
}
