/*
 * Runs once per process, before any activity, service or receiver is created. Logging is set up
 * first, so the lines logged around the manager's start already reach the file tree.
 */
package com.velralio.mlp.smartdeviceconnector;

import android.app.Application;

import com.velralio.mlp.smartdeviceconnector.log.DebugTree;
import com.velralio.mlp.smartdeviceconnector.setting.SettingManager;

import timber.log.Timber;

/**
 * アプリケーション
 * <p>
 * Plants the log file tree, then creates and starts the SettingManager before any component runs,
 * so that the widget and the BLE receiver find it in place.
 */
public class SmartDeviceConnectorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // The tree is planted before anything else logs; lines logged before this point would
        // reach no file.
        Timber.plant(new DebugTree(this));

        Timber.v("onCreate() - start");

        SettingManager.getInstance(this).start();

        Timber.v("onCreate() - end");
    }
}
