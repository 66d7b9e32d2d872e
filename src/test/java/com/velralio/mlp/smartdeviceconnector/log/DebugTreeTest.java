/*
 * Checks the file logging that DebugTree adds. Every Timber line must land in a file named
 * log-<date>-<time>.txt under LOGS, as a level letter, a timestamp, the QR: tag and the message,
 * followed by the caller's package and file position. A new file must start when the date-change
 * alarm fires or the system time is set. The second test checks how lines over 4000 characters and
 * multi-line messages are split. All tests share the directory, so files are found by a random
 * UUID written into the message.
 */
package com.velralio.mlp.smartdeviceconnector.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velralio.mlp.smartdeviceconnector.AppTestCase;
import com.velralio.mlp.smartdeviceconnector.panel.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public class DebugTreeTest extends AppTestCase {

    /**
     * Files from earlier tests stay here, so lookups go by content, never by file name.
     */
    private static final File LOGS = new File("/mnt/hdd/com.velralio.mlp.smartdeviceconnector/logs");

    /**
     * The alarm action that Host.alarms searches for to find the tree's date-change alarm.
     */
    private static final String DATE_CHANGED = "com.velralio.mlp.bluetoothdatareceiver.DATE_CHANGED";

    @Test
    public void everyLineGoesToADatedFileThatChangesWithTheDate() throws Exception {
        String first = UUID.randomUUID().toString();
        Timber.i("first %s", first);
        File file = fileWith(first);
        // Eight digits of date and six of time of day, to the second.
        assertTrue(file.getName().matches("log-\\d{8}-\\d{6}\\.txt"));
        String line = linesWith(first).get(0);
        assertTrue(line, line.matches("I \\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} QR:DebugTreeTest first " + first
                + " \\[at com\\.velralio\\.mlp\\.smartdeviceconnector\\.log\\(DebugTreeTest\\.java:\\d+\\)\\]"));

        // The alarm must be set for the next local midnight: today at 00:00:00.000 plus one day.
        ShadowAlarmManager.ScheduledAlarm alarm = dateChangeAlarm();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(midnight.getTimeInMillis(), alarm.triggerAtTime);

        // the file name has seconds: let the clock pass one before the date changes
        Thread.sleep(1100);
        // Firing the alarm by hand must start a new file and schedule the alarm again, so exactly
        // one remains with the same trigger time.
        Host.alarmManager(app).fireAlarm(alarm);
        idle();
        String second = UUID.randomUUID().toString();
        Timber.w("second %s", second);
        File secondFile = fileWith(second);
        assertNotEquals(file, secondFile);
        assertEquals(midnight.getTimeInMillis(), dateChangeAlarm().triggerAtTime);

        Thread.sleep(1100);
        // TIME_SET is the system broadcast for a manual clock change; the tree must roll to a new
        // file on it as well.
        app.sendBroadcast(new Intent("android.intent.action.TIME_SET"));
        idle();
        String third = UUID.randomUUID().toString();
        Timber.e("third %s", third);
        assertNotEquals(secondFile, fileWith(third));
    }

    @Test
    public void longMessagesAreSplitAndEachLevelHasItsLetter() throws Exception {
        String marker = UUID.randomUUID().toString();
        StringBuilder longLine = new StringBuilder(marker);
        // 4500 characters make one full 4000-character piece and a 500-character rest.
        while (longLine.length() < 4500) {
            longLine.append('x');
        }
        Timber.d(longLine + "\nshort " + marker);

        List<String> lines = Files.readAllLines(fileWith(marker).toPath(), StandardCharsets.UTF_8);
        int at = indexOf(lines, marker);
        // Searching for a space from index 24 skips the spaces inside the level and timestamp
        // prefix. It lands on the space after QR:DebugTreeTest, so the first line must hold
        // exactly the first 4000 characters.
        assertEquals(" " + longLine.substring(0, 4000), lines.get(at).substring(lines.get(at).indexOf(' ', 24)));
        // Next come the rest of the long line and the text after the newline, each on its own
        // line. The line after them has an empty message and only the caller suffix.
        assertTrue(lines.get(at + 1).endsWith(" " + longLine.substring(4000)));
        assertTrue(lines.get(at + 2).endsWith(" short " + marker));
        assertTrue(lines.get(at + 3).matches("D .* QR:DebugTreeTest  \\[at .*\\(DebugTreeTest\\.java:\\d+\\)\\]"));

        Timber.v("level %s", marker);
        Timber.d("level %s", marker);
        Timber.i("level %s", marker);
        Timber.w("level %s", marker);
        Timber.e("level %s", marker);
        Timber.wtf("level %s", marker);
        StringBuilder letters = new StringBuilder();
        for (String line : linesWith("level " + marker)) {
            letters.append(line.charAt(0));
        }
        // One line per call, in call order, with letters V, D, I, W, E and A; wtf is written as A.
        assertEquals("VDIWEA", letters.toString());
    }

    private static int indexOf(List<String> lines, String text) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(text)) {
                return i;
            }
        }
        // Fails the test, naming the missing text, instead of returning -1.
        throw new AssertionError(text);
    }

    private static File fileWith(String text) throws Exception {
        // listFiles returns null when the directory does not exist, which surfaces here as a
        // NullPointerException.
        for (File file : LOGS.listFiles()) {
            if (new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return file;
            }
        }
        throw new AssertionError(text);
    }

    private static List<String> linesWith(String text) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(fileWith(text).toPath(), StandardCharsets.UTF_8)) {
            if (line.contains(text)) {
                lines.add(line);
            }
        }
        return lines;
    }

    private ShadowAlarmManager.ScheduledAlarm dateChangeAlarm() {
        // Exactly one alarm must be pending for the action, so rescheduling replaces the alarm
        // rather than adding another.
        List<ShadowAlarmManager.ScheduledAlarm> found = Host.alarms(app, DATE_CHANGED);
        assertEquals(1, found.size());
        return found.get(0);
    }
}
