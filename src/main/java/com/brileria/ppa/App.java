/*
 * Keeps the running Application in a static field once onCreate runs; the field is null before
 * that.
 */
package com.brileria.ppa;

import android.app.Application;

/**
 * The application. BluetoothController reads the context through the static app.
 */
public class App extends Application {
    public static App app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }
}
