/*
 * The host's part of a run under Robolectric, which stands in for the panel's Android: it fires
 * the refresh alarm that SettingManager schedules and runs the main looper until answers are in.
 */
package com.velralio.mlp.smartdeviceconnector.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.velralio.mlp.smartdeviceconnector.setting.SettingManager;

import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Host {

    /** The scheduled alarms whose broadcast has that action. */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context context, String action) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager(context).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }

    public static ShadowAlarmManager alarmManager(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the scheduled refresh alarm; the broadcast reaches SettingManager.Receiver. */
    public static void fireRefreshAlarm(Context context) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context, PrinterPanel.action(SettingManager.class, "ALARM_BURST"))) {
            alarmManager(context).fireAlarm(alarm);
        }
    }

    /** Fires the refresh alarm and runs the main looper until the settings are in or one failed. */
    public static void refresh(Context context) {
        fireRefreshAlarm(context);
        SettingManager manager = SettingManager.getInstance(context);
        idleUntil(() -> manager.getTagData() != null || manager.isError());
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
