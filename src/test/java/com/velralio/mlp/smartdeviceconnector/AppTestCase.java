/*
 * Base class for the app's Robolectric tests. Before each test it installs a PrinterPanel on the
 * application, and after each test it uninstalls the panel and empties, by reflection, the static
 * state the app keeps. Subclasses use manager(), tag() and idle() to reach the live
 * SettingManager, parse its current tag and drain the main looper. The reset relies on private
 * field names in SettingManager, Bus, ShowQRAppWidget and BleService. If one of them is renamed,
 * every test fails in resetProcess with NoSuchFieldException.
 */
package com.velralio.mlp.smartdeviceconnector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.velralio.mlp.smartdeviceconnector.ble.BleService;
import com.velralio.mlp.smartdeviceconnector.setting.SettingManager;
import com.velralio.mlp.smartdeviceconnector.panel.PrinterPanel;
import com.velralio.mlp.smartdeviceconnector.view.ShowQRAppWidget;
import com.velralio.smartdeviceconnector.format.TagFormatV2;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import timber.log.Timber;

/**
 * Robolectric keeps static fields between tests in one sandbox: this puts the app's singletons,
 * bus and trees back as a new process has them, so each test starts from a fresh app. Each test
 * runs on the stand-in printer panel.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * This is the application Robolectric created for this test, the one whose onCreate handed
     * itself to SettingManager.getInstance, so manager() reaches the same singleton.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    protected PrinterPanel panel;

    @Before
    public void installPanel() throws Exception {
        panel = new PrinterPanel().install(app);
    }

    protected SettingManager manager() {
        return SettingManager.getInstance(app);
    }

    protected TagFormatV2.Tag tag() {
        // getTagData is null until the settings have been fetched (SettingManagerTest asserts
        // this), so tests call Host.refresh before relying on the tag.
        return TagFormatV2.Tag.parse(manager().getTagData());
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        // This runs only what is queued now and does not wait for posts made later from other
        // threads, which is why tests also loop with Host.idleUntil or settle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetProcess() throws Exception {
        panel.uninstall();
        // Robolectric runs the application's onCreate for every test, and each run plants a new
        // DebugTree. Without uprooting, every line would be written once per earlier test.
        Timber.uprootAll();
        // Clearing sInstance makes the next getInstance build a new manager. SETTING_MAP is static
        // too and would otherwise still hold entries from the previous test.
        staticField(SettingManager.class, "sInstance").set(null, null);
        ((Map<?, ?>) staticField(SettingManager.class, "SETTING_MAP").get(null)).clear();
        // Otto keeps registrations in these private maps. Clearing both drops subscribers and
        // producers left by earlier activities, widgets or tests, which would otherwise receive
        // this test's posts.
        Bus bus = (Bus) staticField(SettingManager.class, "BUS").get(null);
        for (String name : new String[] {"handlersByType", "producersByType"}) {
            Field field = Bus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(bus)).clear();
        }
        staticField(ShowQRAppWidget.class, "sInstance").set(null, null);
        staticField(BleService.class, "sInstance").set(null, null);
    }

    /**
     * Looks the field up on exactly this class, not its superclasses, and opens it so that get and
     * set with a null receiver act on the static value.
     */
    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
