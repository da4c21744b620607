/*
 * Stores the application in a static field and calls MoIDR.init when the process starts, before
 * any activity runs.
 */
package com.ellefen.idrsdk.demo;

import android.app.Application;

import com.ellefen.idrsdk.MoIDR;

public class DemoApp extends Application {

    private static DemoApp sApp;
    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
        MoIDR.init(this,null);
    }

    public static DemoApp getInstance(){
        return sApp;
    }

}
