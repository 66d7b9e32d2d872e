/*
 * Robolectric tests that drive ShowQRActivity through its loading, QR and error states. Each test
 * first sets user settings or fields of the inherited panel object, then starts the activity.
 * Host.refresh fires the refresh alarm and runs the main looper until SettingManager holds tag
 * data or reports an error. The test then checks the layout's background drawable and which views
 * are visible. The QR test decodes the shown image to text, strips the app URL prefix,
 * Base64-decodes the rest and parses it as a version-2 tag.
 */
package com.velralio.mlp.smartdeviceconnector.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.velralio.mlp.smartdeviceconnector.AppTestCase;
import com.velralio.mlp.smartdeviceconnector.R;
import com.velralio.mlp.smartdeviceconnector.SmartDeviceConnectorApplication;
import com.velralio.mlp.smartdeviceconnector.panel.Host;
import com.velralio.mlp.smartdeviceconnector.panel.Start;
import com.velralio.smartdeviceconnector.format.TagFormatV2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Native graphics mode makes Robolectric draw real bitmap pixels, so the QR image can be read back
 * as text.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowQRActivityTest extends AppTestCase {

    @Test
    public void opensFromTheManifestApplicationAndShowsLoading() {
        assertTrue(app instanceof SmartDeviceConnectorApplication);

        // setupActivity runs the activity up to resumed before any refresh alarm has fired, so no
        // settings have arrived yet and the loading state must show.
        ShowQRActivity activity = Robolectric.setupActivity(ShowQRActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.image_qr).getVisibility());
        assertBackground(activity, R.drawable.back_rimoco_qrcode_loading);
    }

    @Test
    public void showsTheQrCodeOfThePanelsSettings() throws Exception {
        // Of these arguments, 300 comes back as the P2P timeout and 8081 as the first
        // port-extension entry in the parsed tag below.
        manager().getUserSetting().update(true, true, false, 300, true, 8081);
        ShowQRActivity activity = Robolectric.setupActivity(ShowQRActivity.class);

        // The refresh comes after the activity is up, so the activity has to react to settings
        // that arrive while it is already showing.
        Host.refresh(app);

        assertBackground(activity, R.drawable.back_rimoco_qrcode);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_loading).getVisibility());
        ImageView image = (ImageView) activity.findViewById(R.id.image_qr);
        String text = Start.decode(image);
        String url = app.getString(R.string.app_url);
        assertTrue(text.startsWith(url));
        // Everything after the app URL prefix is URL-safe Base64 of the tag's bytes, which
        // Tag.parse reads back.
        TagFormatV2.Tag tag = TagFormatV2.Tag.parse(Base64.decode(text.substring(url.length()), Base64.URL_SAFE));

        // The expected values match PrinterPanel's default fields. For example, serialNumber is
        // E123456789, and the input ports 8080 and 8443 come back as the P2P http and https ports.
        assertEquals("E123456789", tag.getId());
        assertTrue(tag.getAdmin());
        assertArrayEquals(new Byte[] {0, 1, 2}, tag.getPdlExtension());
        assertArrayEquals(new Short[] {8081, 8080, 80}, tag.getPortExtension());
        TagFormatV2.Network local = tag.getLocalNetwork();
        // The MAC text 00-26-73-AB-CD-EF arrives as six bytes, with bytes above 0x7F cast to their
        // negative Byte values.
        assertArrayEquals(new Byte[] {0x00, 0x26, 0x73, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF}, local.getMac());
        // Host name mfp and domain office.example are joined with a dot.
        assertEquals("mfp.office.example", local.getHost());
        assertEquals(Integer.valueOf(0x7F000A14), local.getIp());
        assertTrue(local.getSsl());
        TagFormatV2.Network p2p = tag.getP2pNetwork();
        assertTrue(p2p.getAllowed());
        assertEquals("DIRECT-mfp", p2p.getSsid());
        assertEquals("passw0rd", p2p.getPassword());
        assertFalse(p2p.getHidden());
        assertEquals(TagFormatV2.WifiSecurity.WPA, p2p.getSecurity());
        assertTrue(p2p.getAutojoin());
        assertEquals(Integer.valueOf(300), p2p.getTimeout());
        assertEquals(Short.valueOf((short) 8080), p2p.getHttp());
        assertEquals(Short.valueOf((short) 8443), p2p.getHttps());
        assertEquals(Integer.valueOf(0x7F001401), p2p.getIp());
        assertTrue(p2p.getSsl());
    }

    @Test
    public void showsTheErrorBackgroundWhenASourceFails() {
        // A 500 on the supported-PDL request must end in the error state. In that state both the
        // QR image and the spinner are hidden.
        panel.supportedPdlStatus = 500;
        ShowQRActivity activity = Robolectric.setupActivity(ShowQRActivity.class);
        Host.refresh(app);
        assertBackground(activity, R.drawable.back_rimoco_qrcode_error);
        assertEquals(View.GONE, activity.findViewById(R.id.image_qr).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_loading).getVisibility());
    }

    @Test
    public void showsTheErrorBackgroundWhenPortForwardingGetsNoAnswer() {
        // With null ports, PrinterPanel finishes the ordered port-forwarding broadcast without
        // setting any result. The app must turn that into an error, or Host.refresh would fail
        // with a timeout.
        panel.inputPorts = null;
        ShowQRActivity activity = Robolectric.setupActivity(ShowQRActivity.class);
        Host.refresh(app);
        assertBackground(activity, R.drawable.back_rimoco_qrcode_error);
    }

    @Test
    public void backKeyPlaysTheToneAndKeepsTheScreenWhileLeavingFinishesIt() {
        // The controller is kept so the test can later drive userLeaving on the same activity.
        ActivityController<ShowQRActivity> controller = Robolectric.buildActivity(ShowQRActivity.class).setup();
        ShowQRActivity activity = controller.get();

        // A true return means the activity consumed the back key instead of finishing.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        assertEquals(108, ShadowToneGenerator.getPlayedTones().get(0).type());

        // userLeaving runs the user-leave callback, and that path must finish the activity, unlike
        // the back key.
        controller.userLeaving();
        assertTrue(activity.isFinishing());
    }

    /**
     * The check compares the resource ID that Robolectric records for a drawable inflated from
     * resources. It therefore works only for backgrounds set from a drawable resource.
     */
    private static void assertBackground(ShowQRActivity activity, int drawable) {
        View layout = activity.findViewById(R.id.layout_rimoco_qrcode);
        assertEquals(drawable, shadowOf(layout.getBackground()).getCreatedFromResId());
    }
}
