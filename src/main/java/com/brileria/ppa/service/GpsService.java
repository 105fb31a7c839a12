package com.brileria.ppa.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binding always throws, so this service can only be started, not bound.
 */
public class GpsService extends Service {
    public GpsService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
