/*
 * Application entry point that initialises xUtils once per process and exposes one static BLE
 * client field that the whole app shares.
 */
package com.bs.flt;

import android.app.Application;

import com.welrator.bsitblesdk.BleClient;

import org.xutils.x;

public class BsApplication extends Application {
    public static BleClient bleManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in onCreate, before any activity starts, so xUtils is ready before screens use it.
        x.Ext.init(this);
    }
}
