package com.velralio.mlp.smartdeviceconnector;

import com.squareup.otto.Bus;
import com.velralio.mlp.smartdeviceconnector.ble.BleService;
import com.velralio.mlp.smartdeviceconnector.setting.SettingManager;
import com.velralio.mlp.smartdeviceconnector.view.ShowQRAppWidget;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import timber.log.Timber;

/**
 * Robolectric keeps static fields between tests in one sandbox: this puts the app's singletons,
 * bus and trees back as a new process has them, so each test starts from a fresh app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void resetProcess() throws Exception {
        Timber.uprootAll();
        staticField(SettingManager.class, "sInstance").set(null, null);
        ((Map<?, ?>) staticField(SettingManager.class, "SETTING_MAP").get(null)).clear();
        Bus bus = (Bus) staticField(SettingManager.class, "BUS").get(null);
        for (String name : new String[] {"handlersByType", "producersByType"}) {
            Field field = Bus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(bus)).clear();
        }
        staticField(ShowQRAppWidget.class, "sInstance").set(null, null);
        staticField(BleService.class, "sInstance").set(null, null);
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
