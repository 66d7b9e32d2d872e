/*
 * UI tests for the settings dialog opened from ShowQRActivity and the dialogs it opens in turn:
 * auto-disconnect choice, port entry and licence text. Each test starts with the adapter on and
 * permission and Bluetooth on, a 15-minute auto-disconnect and port 9000. It opens each dialog by
 * clicking its button, then reads the DialogFragment registered under its class name. The checks
 * cover loading and saving, which controls the admin state, Wi-Fi Direct and the adapter enable,
 * the port dialog's validation and keyboard handling, and that a dialog already showing is not
 * opened twice.
 */
package com.velralio.mlp.smartdeviceconnector.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velralio.mlp.smartdeviceconnector.AppTestCase;
import com.velralio.mlp.smartdeviceconnector.Const;
import com.velralio.mlp.smartdeviceconnector.R;
import com.velralio.mlp.smartdeviceconnector.panel.Host;
import com.velralio.smartdeviceconnector.format.TagFormatV2;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingDialogTest extends AppTestCase {

    private ShowQRActivity mActivity;

    private SharedPreferences mPreferences;

    @Before
    public void openQrScreen() {
        // The same file the user settings are saved in, read directly to check what was stored.
        mPreferences = app.getSharedPreferences("qr_setting_data", Context.MODE_PRIVATE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // 900 seconds is shown as 15 minutes, and 9000 as the port.
        manager().getUserSetting().update(false, true, true, 900, true, 9000);
        // setupActivity takes the activity through create, start, resume and visible, so its views
        // exist before the refresh.
        mActivity = Robolectric.setupActivity(ShowQRActivity.class);
        Host.refresh(app);
    }

    @Test
    public void loadsTheUserSettingsAndSavesThemWhenLeft() {
        View dialog = open(SettingDialog.class, mActivity.findViewById(R.id.btn_rimoco_setting));

        CheckBox permission = (CheckBox) dialog.findViewById(R.id.chkbox_user_permission);
        CheckBox bluetooth = (CheckBox) dialog.findViewById(R.id.chkbox_bluetooth_enabled);
        CheckBox ssl = (CheckBox) dialog.findViewById(R.id.chkbox_ssl_enabled);
        // Admin, the group owner and the adapter are all on here, so every control is enabled.
        assertTrue(permission.isChecked() && permission.isEnabled());
        assertTrue(bluetooth.isChecked() && bluetooth.isEnabled());
        assertFalse(ssl.isChecked());
        assertTrue(ssl.isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_auto_disconnect).getVisibility());
        assertEquals(app.getString(R.string.string_item_15min), text(dialog, R.id.text_auto_disconnect));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_port).getVisibility());
        assertEquals("9000", text(dialog, R.id.text_port_setting));

        // Unchecking Bluetooth hides the port row, and unchecking permission hides the
        // auto-disconnect row. Permission is clicked twice, so it ends up checked.
        bluetooth.performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.button_port).getVisibility());
        ssl.performClick();
        permission.performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.button_auto_disconnect).getVisibility());
        permission.performClick();
        // OK saves the shown values and closes the dialog. SSL is stored as "1" and Bluetooth as
        // false, and the tag keeps timeout 900 and first port 9000.
        dialog.findViewById(R.id.button_ok).performClick();
        idle();

        assertNull(mActivity.getFragmentManager().findFragmentByTag(SettingDialog.class.getName()));
        assertEquals("1", mPreferences.getString("SSL_ENABLED", null));
        assertFalse(mPreferences.getBoolean("BLUETOOTHE_ENABLED", true));
        assertTrue(tag().getLocalNetwork().getSsl());
        assertEquals(Integer.valueOf(900), tag().getP2pNetwork().getTimeout());
        assertEquals(9000, (int) tag().getPortExtension()[0]);
    }

    @Test
    public void controlsFollowAdminWifiDirectAndTheBluetoothAdapter() {
        // Setting both limitFuncSys values to 1 turns admin off, which disables every control in
        // the dialog.
        panel.limitFuncSysSetting = 1;
        panel.limitFuncSysState = 1;
        panel.announceChanges();
        Host.idleUntil(() -> !manager().getCertificationSetting().getAdmin());
        View dialog = open(SettingDialog.class, mActivity.findViewById(R.id.btn_rimoco_setting));
        assertEnabled(false, dialog, R.id.chkbox_user_permission, R.id.button_auto_disconnect,
                R.id.chkbox_bluetooth_enabled, R.id.button_port, R.id.chkbox_ssl_enabled);

        // admin again, Wi-Fi Direct's group owner off and the adapter off: re-applied on the post
        panel.limitFuncSysSetting = 0;
        panel.wifiDirectGoEnable = false;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        panel.announceChanges();
        // SSL comes back with admin, but with the group owner and the adapter off the permission,
        // auto-disconnect, Bluetooth and port controls stay disabled.
        Host.idleUntil(() -> dialog.findViewById(R.id.chkbox_ssl_enabled).isEnabled());
        assertEnabled(false, dialog, R.id.chkbox_user_permission, R.id.button_auto_disconnect,
                R.id.chkbox_bluetooth_enabled, R.id.button_port);

        // Turning both on again re-enables those controls on the next post, without reopening the
        // dialog.
        panel.wifiDirectGoEnable = true;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        panel.announceChanges();
        Host.idleUntil(() -> dialog.findViewById(R.id.chkbox_user_permission).isEnabled());
        assertEnabled(true, dialog, R.id.button_auto_disconnect, R.id.chkbox_bluetooth_enabled, R.id.button_port);
    }

    @Test
    public void theChosenAutoDisconnectTimeComesBackAndIsSaved() {
        View settings = open(SettingDialog.class, mActivity.findViewById(R.id.btn_rimoco_setting));
        View select = open(SelectDialog.class, settings.findViewById(R.id.button_auto_disconnect));
        RadioGroup group = (RadioGroup) select.findViewById(R.id.group_auto_disconnect);
        // The 900 seconds loaded in setup pre-select the 15-minute button.
        assertEquals(R.id.radio_15min, group.getCheckedRadioButtonId());

        select.findViewById(R.id.radio_hour).performClick();
        select.findViewById(R.id.button_back).performClick();
        idle();

        assertEquals(app.getString(R.string.string_item_one_hour), text(settings, R.id.text_auto_disconnect));
        settings.findViewById(R.id.button_ok).performClick();
        idle();
        // One hour is stored as 3600 seconds, and the tag then has autojoin on with that timeout.
        assertEquals(3600, mPreferences.getInt("AUTO_DISCONNECT", 0));
        TagFormatV2.Network p2p = tag().getP2pNetwork();
        assertTrue(p2p.getAutojoin());
        assertEquals(Integer.valueOf(3600), p2p.getTimeout());
    }

    @Test
    public void aValidPortIsReturnedAndSavedAtOnceWhileCancelChangesNothing() {
        View settings = open(SettingDialog.class, mActivity.findViewById(R.id.btn_rimoco_setting));
        View port = open(PortDialog.class, settings.findViewById(R.id.button_port));
        EditText number = (EditText) port.findViewById(R.id.edit_port_number);
        View ok = port.findViewById(R.id.button_ok);
        View error = port.findViewById(R.id.text_error_port);
        // Port setting on with 9000 selects "set" and fills in the number.
        assertEquals(R.id.radio_set, ((RadioGroup) port.findViewById(R.id.group_port_setting)).getCheckedRadioButtonId());
        assertEquals("9000", number.getText().toString());
        assertTrue(ok.isEnabled());

        // 1023 is refused: OK goes off, the number turns red and the error shows. Choosing "unset"
        // hides the error and disables the field, but OK stays off while the number is invalid.
        number.setText("1023");
        assertFalse(ok.isEnabled());
        assertEquals(Color.RED, number.getCurrentTextColor());
        assertEquals(View.VISIBLE, error.getVisibility());
        port.findViewById(R.id.radio_unset).performClick();
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertFalse(ok.isEnabled());
        assertFalse(number.isEnabled());
        port.findViewById(R.id.radio_set).performClick();
        // Empty and 65536 are refused as well. 9100 is accepted, which enables OK and turns the
        // text black again.
        number.setText("");
        assertFalse(ok.isEnabled());
        number.setText("65536");
        assertEquals(View.VISIBLE, error.getVisibility());
        number.setText("9100");
        assertTrue(ok.isEnabled());
        assertEquals(Color.BLACK, number.getCurrentTextColor());

        // Unlike the auto-disconnect choice, the port is saved as soon as the port dialog's OK is
        // pressed, without the settings dialog's OK.
        ok.performClick();
        idle();
        assertEquals("9100", text(settings, R.id.text_port_setting));
        assertEquals(9100, mPreferences.getInt("PORT_NUMBER", 0));
        assertEquals(9100, (int) tag().getPortExtension()[0]);

        // Cancel discards both the new number and the "unset" choice.
        port = open(PortDialog.class, settings.findViewById(R.id.button_port));
        ((EditText) port.findViewById(R.id.edit_port_number)).setText("9200");
        port.findViewById(R.id.radio_unset).performClick();
        port.findViewById(R.id.button_cancel).performClick();
        idle();
        assertEquals("9100", text(settings, R.id.text_port_setting));
        assertEquals(9100, mPreferences.getInt("PORT_NUMBER", 0));
        assertTrue(mPreferences.getBoolean("PORT_SETTING", false));
    }

    @Test
    public void theFrameLiftedForTheNumberComesBackAndKeepsOkOnScreen() {
        View settings = open(SettingDialog.class, mActivity.findViewById(R.id.btn_rimoco_setting));
        View port = open(PortDialog.class, settings.findViewById(R.id.button_port));
        InterceptEditText number = (InterceptEditText) port.findViewById(R.id.edit_port_number);
        View frame = port.findViewById(R.id.layout_frame);

        // Tapping the number lifts the frame by 100, and Enter puts it back.
        number.performClick();
        assertEquals(-100f, frame.getTranslationY(), 0f);
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(0f, frame.getTranslationY(), 0f);

        number.performClick();
        // onKeyPreIme is called directly, as for the back key that closes the keyboard; the frame
        // must come down here too.
        number.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0f, frame.getTranslationY(), 0f);

        // "Not set" disables the field while the frame is up: the lifted OK is still on screen
        port.findViewById(R.id.radio_set).performClick();
        number.performClick();
        port.findViewById(R.id.radio_unset).performClick();
        idle();
        // OK must lie fully inside the window, and a real touch at its centre must reach it, so
        // "unset" is saved.
        View ok = port.findViewById(R.id.button_ok);
        int[] at = new int[2];
        ok.getLocationOnScreen(at);
        View window = port.getRootView();
        assertTrue(at[1] >= 0 && at[1] + ok.getHeight() <= window.getHeight());
        long now = SystemClock.uptimeMillis();
        float x = at[0] + ok.getWidth() / 2f;
        float y = at[1] + ok.getHeight() / 2f;
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals(app.getString(R.string.string_item_unset), text(settings, R.id.text_port_setting));
    }

    @Test
    public void theLicenceDialogShowsTheLegalInformationAndBackClosesIt() {
        View settings = open(SettingDialog.class, mActivity.findViewById(R.id.btn_rimoco_setting));
        View information = open(InfomationDialog.class, settings.findViewById(R.id.button_license));

        String licence = text(information, R.id.text_license);
        assertEquals(Const.Assets.getLicense(app), licence);
        assertTrue(licence.startsWith("This application uses the following open source software."));

        information.findViewById(R.id.button_back).performClick();
        idle();
        assertNull(mActivity.getFragmentManager().findFragmentByTag(InfomationDialog.class.getName()));
    }

    @Test
    public void aSecondTapOnAShowingDialogsButtonOpensNothingMore() {
        // showDialog returns null while a dialog of that class is showing. idle() comes first
        // because the fragment is added only when its transaction runs.
        assertNotNull(SettingDialog.showDialog(mActivity));
        idle();
        assertNull(SettingDialog.showDialog(mActivity));
        SettingDialog settings = fragment(SettingDialog.class);
        assertNotNull(InfomationDialog.showDialog(settings));
        idle();
        assertNull(InfomationDialog.showDialog(settings));
        // The repeated call with the same arguments must also return null for the result dialogs.
        assertNotNull(SelectDialog.showDialogForResult(settings, 1, 0));
        idle();
        assertNull(SelectDialog.showDialogForResult(settings, 1, 0));
        assertNotNull(PortDialog.showDialogForResult(settings, 2, false, 8081));
        idle();
        assertNull(PortDialog.showDialogForResult(settings, 2, false, 8081));
    }

    /** Clicks the button and returns the content of the dialog it opens. */
    private View open(Class<? extends DialogFragment> type, View button) {
        // idle() runs the fragment transaction the click committed, so the lookup finds the
        // fragment.
        button.performClick();
        idle();
        // Fragments are tagged with their class name, and android.R.id.content is the root of the
        // dialog window's content.
        return fragment(type).getDialog().findViewById(android.R.id.content);
    }

    private <T extends DialogFragment> T fragment(Class<T> type) {
        return type.cast(mActivity.getFragmentManager().findFragmentByTag(type.getName()));
    }

    private static void assertEnabled(boolean enabled, View parent, int... ids) {
        for (int id : ids) {
            // The resource entry name is the failure message, so a failure names the control that
            // was wrong.
            assertEquals(parent.getResources().getResourceEntryName(id), enabled, parent.findViewById(id).isEnabled());
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
