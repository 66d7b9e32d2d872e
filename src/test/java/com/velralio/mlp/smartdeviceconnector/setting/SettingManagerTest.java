/*
 * Tests SettingManager against the panel. A refresh fetches every setting source, reports an error
 * while any source fails, and builds the tag and BLE data only once all sources succeed. A change
 * notice fetches again and posts the manager on the Otto bus. Each setting (network info, port
 * forwarding, supported PDLs, certification, Wi-Fi Direct, user settings) is checked for how panel
 * values are parsed and how they reach the tag. Values set on panel fields take effect on the next
 * fetch, started by Host.refresh, obtain() or announceChanges().
 */
package com.velralio.mlp.smartdeviceconnector.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.otto.Subscribe;
import com.velralio.mlp.smartdeviceconnector.AppTestCase;
import com.velralio.mlp.smartdeviceconnector.panel.Host;
import com.velralio.mlp.smartdeviceconnector.panel.PrinterPanel;
import com.velralio.smartdeviceconnector.format.TagFormatV2;

import org.junit.Test;

public class SettingManagerTest extends AppTestCase {

    /**
     * Counts the SettingManager posts that mSubscriber receives.
     */
    private int mPosts;

    private final Object mSubscriber = new Object() {
        @Subscribe
        public void onUpdate(SettingManager manager) {
            mPosts++;
        }
    };

    @Test
    public void aggregateIsLoadingThenErrorThenTheTagOnceTheFailedSourceRecovers() {
        // Before the first refresh nothing has been fetched, so there is no tag and no error
        // either.
        assertNull(manager().getTagData());
        assertFalse(manager().isError());

        // A 500 with an HTML body from the device info source makes the whole refresh an error and
        // withholds both the tag and the BLE data.
        panel.deviceInfoStatus = 500;
        panel.errorPage = "<html>Internal Server Error</html>";
        Host.refresh(app);
        assertTrue(manager().isError());
        assertNull(manager().getTagData());
        assertNull(manager().getBleData());

        panel.deviceInfoStatus = 200;
        Host.refresh(app);
        assertFalse(manager().isError());
        assertEquals("E123456789", tag().getId());
        assertNotNull(manager().getBleData());
        assertEquals("1679854592", panel.receivedApplicationId);
    }

    @Test
    public void networkInformationIsParsed() {
        // An empty domain name still leaves the host name "mfp", and a MAC with only three groups
        // is dropped to null.
        panel.domainName = "";
        panel.macAddr = "00-26-73";
        Host.refresh(app);
        ControllerNetworkInfo info = manager().getControllerNetworkInfo();
        assertEquals("mfp", info.getHostName());
        assertNull(info.getMacAddr());
        assertEquals(0x7F000A14, info.getIpv4Addr());

        // Six hyphen-separated hex pairs become boxed bytes, so 0xAA and 0xFF come back as -86 and
        // -1.
        assertArrayEquals(new Byte[] {(byte) 0xAA, 0x0B, 0, 1, 2, (byte) 0xFF},
                ControllerNetworkInfo.parseMacAddress("AA-0B-00-01-02-FF"));
        assertNull(ControllerNetworkInfo.parseMacAddress(null));

        // Three groups is not a valid IPv4 address, so the address becomes 0 while the host name
        // is kept.
        panel.ipv4Addr = "10.0.1";
        panel.announceChanges();
        Host.idleUntil(() -> info.getIpv4Addr() == 0);
        assertEquals("mfp", info.getHostName());

        // With IPv4 off the host name is cleared too, and the tag's local network then has no
        // host.
        panel.ipv4Enable = false;
        panel.announceChanges();
        Host.idleUntil(() -> info.getHostName() == null);
        assertFalse(info.getIpv4Enable());
        assertNull(tag().getLocalNetwork().getHost());
    }

    @Test
    public void portForwardingPairsOutputPortsWithInputPorts() {
        // The same config object is refetched with obtain(), and its values change some time
        // later, so the test waits with idleUntil.
        PortForwardingConfig config = manager().getPortForwardingConfig();
        // Output ports pair with input ports by position: 80 gives 9080 and 443 gives 9443. Only
        // those two pairs are read back.
        panel.outputPorts = new String[] {"443", "22", "80"};
        panel.inputPorts = new String[] {"9443", "9022", "9080"};
        config.obtain();
        Host.idleUntil(() -> config.getHttpPort() == 9080);
        assertEquals(9443, config.getHttpsPort());

        // With no pair given for 443, the HTTPS port falls back to 443 itself.
        panel.outputPorts = new String[] {"80"};
        panel.inputPorts = new String[] {"7080"};
        config.obtain();
        Host.idleUntil(() -> config.getHttpPort() == 7080);
        assertEquals(443, config.getHttpsPort());

        // With forwarding off, the plain port 80 is used and the state is still ESTABLISHED, so
        // forwarding off is not an error.
        panel.portForwardingState = false;
        config.obtain();
        Host.idleUntil(() -> config.getHttpPort() == 80);
        assertEquals(SettingManager.Setting.State.ESTABLISHED, config.getState());

        // Missing input ports, however, make the fetch end in ERROR.
        panel.inputPorts = null;
        config.obtain();
        Host.idleUntil(() -> config.getState() == SettingManager.Setting.State.ERROR);
    }

    @Test
    public void supportedPdlNamesAreMappedAndA404MeansPdfAndRpcs() {
        SupportedPDLSetting pdl = manager().getSupportedPDLSetting();
        // pcl maps to PCL6 and pdf to PDF, while xps and ps do not appear in the result.
        panel.pdls = new String[] {"pcl", "xps", "pdf", "ps"};
        pdl.obtain();
        Host.idleUntil(() -> pdl.getPDLArray() != null);
        assertArrayEquals(new Byte[] {TagFormatV2.PdlType.PCL6, TagFormatV2.PdlType.PDF}, pdl.getPDLArray());

        // A 404 is not an error: the list becomes PDF then RPCS.
        panel.supportedPdlStatus = 404;
        pdl.obtain();
        Host.idleUntil(() -> pdl.getPDLArray().length == 2 && pdl.getPDLArray()[1] == TagFormatV2.PdlType.RPCS);
        assertEquals(TagFormatV2.PdlType.PDF, pdl.getPDLArray()[0]);

        // The 404 is repeated after a one-entry list and with an HTML error body, showing that the
        // fallback depends on neither the previous list nor the body.
        panel.supportedPdlStatus = 200;
        panel.pdls = new String[] {"pcl"};
        pdl.obtain();
        Host.idleUntil(() -> pdl.getPDLArray().length == 1);
        panel.supportedPdlStatus = 404;
        panel.errorPage = "<html>Not Found</html>";
        pdl.obtain();
        Host.idleUntil(() -> pdl.getPDLArray().length == 2 && pdl.getPDLArray()[1] == TagFormatV2.PdlType.RPCS);
    }

    @Test
    public void changeNoticesFromAnAppWithoutThePanelsPermissionAreNotTaken() {
        Host.refresh(app);
        // With the sender permission denied, the notice must be ignored. Otherwise it would turn
        // admin off and replace the address and the SSID.
        shadowOf(app).denyPermissions(PrinterPanel.senderPermission());
        panel.limitFuncSysSetting = 1;
        panel.limitFuncSysState = 1;
        panel.ipv4Addr = "127.0.0.66";
        panel.ssid = "DIRECT-forged";
        panel.announceChanges();
        idle();

        assertTrue(manager().getCertificationSetting().getAdmin());
        assertEquals(0x7F000A14, manager().getControllerNetworkInfo().getIpv4Addr());
        assertEquals("DIRECT-mfp", manager().getWifiDirectSetting().getSSID());
    }

    @Test
    public void wifiDirectReachesTheTagOnlyWithPermissionAndGroupOwner() {
        // User permission on and everything else off: Wi-Fi Direct is allowed, and auto-disconnect
        // 0 leaves autojoin false and no timeout.
        manager().getUserSetting().update(false, true, false, 0, false, 8081);
        Host.refresh(app);
        TagFormatV2.Network p2p = tag().getP2pNetwork();
        assertTrue(p2p.getAllowed());
        assertFalse(p2p.getAutojoin());
        assertNull(p2p.getTimeout());
        // With port setting off only 8080 and 80 are listed; with it on, the user's port comes
        // first, as {9000, 8080, 80} below shows.
        assertArrayEquals(new Short[] {8080, 80}, tag().getPortExtension());
        // The BLE data is a separate tag and has no local host.
        assertNull(TagFormatV2.Tag.parse(manager().getBleData()).getLocalNetwork().getHost());

        // Turning off the group owner disables Wi-Fi Direct, clears the SSID and withdraws the
        // tag's P2P permission.
        panel.wifiDirectGoEnable = false;
        panel.announceChanges();
        Host.idleUntil(() -> !manager().getWifiDirectSetting().getWifiDirectEnable());
        assertFalse(tag().getP2pNetwork().getAllowed());
        assertNull(manager().getWifiDirectSetting().getSSID());
    }

    @Test
    public void aChangeNoticeFetchesAgainAndPostsTheNewTag() {
        manager().getUserSetting().update(false, true, false, 0, false, 8081);
        Host.refresh(app);
        // Registered after the first refresh and measured from this count, so only posts caused by
        // the change notice are counted.
        SettingManager.register(mSubscriber);
        int posts = mPosts;

        // 6080 is expected to become the P2P HTTP port once the notice has been handled.
        panel.inputPorts = new String[] {"6080", "6443"};
        panel.ssid = "DIRECT-new";
        panel.announceChanges();
        Host.idleUntil(() -> tag() != null && "DIRECT-new".equals(tag().getP2pNetwork().getSsid())
                && tag().getP2pNetwork().getHttp() == 6080);

        assertTrue(mPosts > posts);
    }

    @Test
    public void userSettingsArePersistedAndTheOldBooleanFormIsMigrated() {
        // SSL and permission are stored as the strings "1"/"0"; the other values are stored as
        // booleans and ints.
        manager().getUserSetting().update(true, true, true, 900, true, 9000);
        SharedPreferences preferences = app.getSharedPreferences("qr_setting_data", Context.MODE_PRIVATE);
        assertEquals("1", preferences.getString("SSL_ENABLED", null));
        assertEquals("1", preferences.getString("PERMITION", null));
        assertTrue(preferences.getBoolean("BLUETOOTHE_ENABLED", false));
        assertEquals(900, preferences.getInt("AUTO_DISCONNECT", 0));
        assertTrue(preferences.getBoolean("PORT_SETTING", false));
        assertEquals(9000, preferences.getInt("PORT_NUMBER", 0));
        assertArrayEquals(new Short[] {9000, 8080, 80}, manager().getUserSetting().getPorts());

        // Writes the older boolean form of the two keys; commit() writes synchronously, so the new
        // UserSetting reads it at once.
        preferences.edit().putBoolean("SSL_ENABLED", true).putBoolean("PERMITION", false).commit();
        // Constructing a UserSetting reads the booleans and rewrites them as "1" and "0" strings,
        // leaving the other values unchanged.
        UserSetting migrated = new UserSetting(app);
        assertTrue(migrated.getSslEenabled());
        assertFalse(migrated.getUserPermission());
        assertEquals("1", preferences.getString("SSL_ENABLED", null));
        assertEquals("0", preferences.getString("PERMITION", null));
        assertEquals(9000, migrated.getPortNumber());
    }

    @Test
    public void startSchedulesOneRefreshAlarmAndStopCancelsIt() {
        // One alarm already exists because the application's onCreate started the manager. A
        // second start must not add another, and stop must remove it.
        assertEquals(1, refreshAlarms());
        manager().start();
        assertEquals(1, refreshAlarms());
        manager().stop();
        assertEquals(0, refreshAlarms());
        manager().start();
        assertEquals(1, refreshAlarms());
    }

    private int refreshAlarms() {
        // Counts the pending alarms whose action PrinterPanel.action builds for the manager's
        // ALARM_BURST.
        return Host.alarms(app, PrinterPanel.action(SettingManager.class, "ALARM_BURST")).size();
    }
}
