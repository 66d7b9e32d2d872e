/*
 * Drives the app's BLE service through a recording PanelBleService and a simulated Phone. When
 * asked, the service must answer with the package, a USE_BLE flag and a running ID. It must
 * publish the GATT profile and tag values only while the user's Bluetooth setting is on. After the
 * phone starts, the service sends requests to it, retrying failures until one succeeds or an END
 * write arrives. The assertions compare the responses, events and values that mBle records in
 * order.
 */
package com.velralio.mlp.smartdeviceconnector.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.velralio.mlp.smartdeviceconnector.AppTestCase;
import com.velralio.mlp.smartdeviceconnector.Const;
import com.velralio.mlp.smartdeviceconnector.panel.Host;
import com.velralio.mlp.smartdeviceconnector.panel.PanelBleService;
import com.velralio.smartdeviceconnector.format.TagFormatV2;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BleServiceTest extends AppTestCase {

    private PanelBleService mBle;

    private PanelBleService.Phone mPhone;

    @Before
    public void installBleService() throws Exception {
        mBle = new PanelBleService().install(app);
        mPhone = new PanelBleService.Phone();
    }

    @After
    public void uninstallBleService() {
        mPhone.stop();
        mBle.uninstall();
    }

    @Test
    public void theProfileAndTagArePublishedAndAStartWriteCallsThePhoneBack() throws Exception {
        bluetooth(true);
        // Fetches the panel settings first, so the tag exists before the profile is requested.
        Host.refresh(app);

        mBle.requestProfile();
        idle();

        Bundle response = mBle.responses.get(0);
        assertEquals(app.getPackageName(), response.getString("PACKAGE"));
        assertTrue(response.getBoolean("USE_BLE"));
        // IDs count the service's responses from 1. In the setting test below they run 1, 2, 3 as
        // Bluetooth is turned on and off.
        assertEquals(1, response.getInt("ID"));
        String profile = response.getString("GATT");
        assertEquals(Const.Assets.getProfile(app), profile);
        assertTrue(profile.contains(PanelBleService.START) && profile.contains(PanelBleService.TAG));
        // The value stored under TAG is UTF-8 JSON text, an array with one element.
        assertEquals(1, new JSONArray(new String(mBle.values.get(PanelBleService.TAG), StandardCharsets.UTF_8)).length());
        assertArrayEquals(manager().getBleData(), mBle.tagData());
        TagFormatV2.Tag tag = TagFormatV2.Tag.parse(mBle.tagData());
        assertEquals("E123456789", tag.getId());
        assertArrayEquals(new Byte[] {0, 1, 2}, tag.getPdlExtension());
        // The BLE tag carries no local host, IP or MAC, although the panel provides a host name
        // (SettingManagerTest reads "mfp").
        assertNull(tag.getLocalNetwork().getHost());
        assertNull(tag.getLocalNetwork().getIp());
        assertNull(tag.getLocalNetwork().getMac());

        // The phone fails its first two requests, so a third is expected. settle() then waits long
        // enough for a fourth to appear if retrying did not stop after the success.
        mPhone.failures = 2;
        mPhone.start(mBle);
        Host.idleUntil(() -> mPhone.requests.size() >= 3);
        for (String request : mPhone.requests) {
            // Direct=false matches the user permission left off in bluetooth().
            assertEquals("POST Client=127.0.10.20 Direct=false", request);
        }
        settle();
        assertEquals(3, mPhone.requests.size());
    }

    @Test
    public void anEndWriteStopsTheRetries() throws Exception {
        bluetooth(true);
        Host.refresh(app);
        mBle.requestProfile();
        idle();

        // A phone that never succeeds would keep the service retrying forever; only the END write
        // can stop it.
        mPhone.failures = Integer.MAX_VALUE;
        mPhone.start(mBle);
        Host.idleUntil(() -> mPhone.requests.size() >= 2);
        mBle.write(PanelBleService.END, new byte[] {1});
        idle();
        int requests = mPhone.requests.size();
        settle();
        // One request may already be under way when END is handled, so one more is allowed.
        assertTrue(mPhone.requests.size() <= requests + 1);
    }

    @Test
    public void withBluetoothOffNothingIsPublishedUntilTheSettingTurnsItOn() {
        Host.refresh(app);
        mBle.requestProfile();
        idle();
        assertFalse(mBle.responses.get(0).getBoolean("USE_BLE"));
        // With the setting off, the response says USE_BLE false and no characteristic value is set
        // at all.
        assertTrue(mBle.values.isEmpty());

        bluetooth(true);
        idle();
        // Turning the setting on makes the service announce ALL_UPDATE and answer again with ID 2.
        // The fourth event is "VALUE " followed by a characteristic name; substring(6) strips the
        // prefix, and that characteristic's value must equal the BLE tag.
        assertEquals(Arrays.asList("RESPONSE 1 0", "ALL_UPDATE", "RESPONSE 2 0"), mBle.events.subList(0, 3));
        assertTrue(mBle.responses.get(1).getBoolean("USE_BLE"));
        assertArrayEquals(manager().getBleData(), mBle.values.get(mBle.events.get(3).substring(6)));

        mBle.events.clear();
        bluetooth(false);
        idle();
        // Turning it off gives ALL_UPDATE and a third response, with no VALUE events.
        assertEquals(Arrays.asList("ALL_UPDATE", "RESPONSE 3 0"), mBle.events);
        assertFalse(mBle.responses.get(2).getBoolean("USE_BLE"));
    }

    @Test
    public void anErrorResultDoesNotPublishTheProfile() {
        bluetooth(true);
        Host.refresh(app);
        // Queues -1 as the result code of the next response. After that error the service
        // announces ALL_UPDATE and answers again, and VALUE events follow only the second,
        // successful response.
        mBle.resultCodes.add(-1);

        mBle.requestProfile();
        idle();

        assertEquals(Arrays.asList("RESPONSE 1 -1", "ALL_UPDATE", "RESPONSE 2 0"), mBle.events.subList(0, 3));
        assertTrue(mBle.events.get(3).startsWith("VALUE "));
    }

    private void bluetooth(boolean enabled) {
        // Only the Bluetooth flag varies. SSL, permission, auto-disconnect and port setting stay
        // off, with port 8081.
        manager().getUserSetting().update(false, false, enabled, 0, false, 8081);
    }

    /** Runs the main looper for a while, long enough for a retry to be sent. */
    private static void settle() throws InterruptedException {
        // 15 rounds of 100 ms give background threads about 1.5 s of real time, with the looper
        // drained after each round.
        for (int i = 0; i < 15; i++) {
            idle();
            Thread.sleep(100);
        }
    }
}
