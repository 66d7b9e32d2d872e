/*
 * Shows the connector settings as a full-screen dialog fragment. onResume loads the stored user
 * settings into its checkboxes and text rows, and onPause writes them all back through
 * SettingManager's user setting. Two child dialogs return their choices to onActivityResult under
 * the two request codes, and the enums translate between stored values (seconds, a boolean) and
 * the label resources shown in the rows. Which controls can be touched depends on the admin flag,
 * the Wi-Fi Direct setting and the Bluetooth adapter state; onResume applies this and the bus
 * subscriber reapplies it on each SettingManager event while resumed.
 */
package com.velralio.mlp.smartdeviceconnector.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velralio.mlp.smartdeviceconnector.Const;
import com.velralio.mlp.smartdeviceconnector.R;
import com.velralio.mlp.smartdeviceconnector.setting.SettingManager;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

public class SettingDialog extends DialogFragment
{

    //-----------------------------------------------------------------------------
    // static fields
    //-----------------------------------------------------------------------------


    /**
     * REQUEST IDの総称
     */
    private static final int REQUEST_SELECT_DIALOG = 1;   /** SELECT_DIALOGコード */
    /**
     * Request codes handed to SelectDialog and PortDialog and matched again in onActivityResult,
     * so the two values must stay distinct.
     */
    private static final int REQUEST_PORT_DIALOG = 2;      /** PORT_DIALOGコード */


    /**
     * 自動切断のタイマー
     */
    private enum AutoDisconnect
    {
        /**
         * Each entry pairs a timeout in seconds, the value stored in the user setting and sent to
         * SelectDialog, with the label resource shown in the auto-disconnect row; MANUAL carries
         * 0.
         */
        MANUAL( /* 0 */0, /* 手動で切断 */R.string.string_item_manual_disconnect),
        MIN5( /* 5分 */5 * 60, /* 5分 */R.string.string_item_5min),
        MIN15( /* 15分 */15 * 60, /* 15分 */R.string.string_item_15min),
        MIN30( /* 30分 */30 * 60, /* 30分 */R.string.string_item_30min),
        HOUR( /* 1時間 */60 * 60, /* 1時間 */R.string.string_item_one_hour),
        HOUR3( /* 3時間 */3 * 60 * 60, /* 3時間 */R.string.string_item_3hour),
        HOUR6( /* 6時間 */6 * 60 * 60, /* 6時間 */R.string.stirng_item_6hour),
        HOUR12( /* 12時間 */12 * 60 * 60, /* 12時間 */R.string.stirng_item_12hour);

        /**
         * Linear search for an exact match with no rounding: 1800 gives MIN30, but a stored 600
         * matches nothing and becomes MANUAL, so onPause would then save it back as 0.
         */
        public static AutoDisconnect timeOf(int time)
        {
            for (AutoDisconnect value : AutoDisconnect.values())
            {
                if (value.time == time)
                {
                    return value;
                }
            }
            return MANUAL;
        }

        public int getTime()
        {
            return this.time;
        }

        public int getId()
        {
            return this.id;
        }

        private final int time;
        private final int id;

        private AutoDisconnect(int time, int id)
        {
            this.time = time;
            this.id = id;
        }
    }

    /**
     * ポート設定
     */
    private enum PortSetting
    {
        /**
         * Mirrors the stored port flag; only the UNSET label is ever displayed, because a set port
         * shows its number instead.
         */
        SET( /* true */true, /* 設定する */R.string.string_item_set),
        UNSET( /* false */false, /* 設定しない */R.string.string_item_unset);

        public static PortSetting settingOf(boolean setting)
        {
            if (setting)
            {
                return PortSetting.SET;
            }
            else
            {
                return PortSetting.UNSET;
            }
        }

        public boolean getSetting()
        {
            return this.setting;
        }

        public int getId()
        {
            return this.id;
        }

        private final boolean setting;
        private final int id;

        private PortSetting(boolean setting, int id)
        {
            this.setting = setting;
            this.id = id;
        }
    }

    //-----------------------------------------------------------------------------
    // public static methods
    //-----------------------------------------------------------------------------
    /**
     * ダイアログ表示処理
     *
     * @param activity
     *            アクティビティ
     * @return
     *         表示したダイアログ(既に同じ種類のダイアログが開いている場合null)
     */
    public static SettingDialog showDialog(Activity activity)
    {
        Timber.v("showDialog(Activity) - start");
        // The class name is used as the fragment tag, so while one SettingDialog shown this way is
        // still in the manager, another call shows nothing and returns null.
        android.app.FragmentManager manager = activity.getFragmentManager();

        String tag = SettingDialog.class.getName();
        if (manager.findFragmentByTag(tag) != null)
        {
            Timber.w("showDialog(Activity) - end [already showing]");
            return null;
        }
        SettingDialog dialog = new SettingDialog();
        dialog.show(manager, tag);

        Timber.v("showDialog(Activity) - end");
        return dialog;
    }

    //-----------------------------------------------------------------------------
    // private fields
    //-----------------------------------------------------------------------------
    private SettingManager mSettingManager = null;
    /**
     * Looked up in onCreateDialog; its isEnabled state decides whether the Bluetooth checkbox and
     * the port row can be used.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Current auto-disconnect choice, loaded in onResume, replaced by a SelectDialog result and
     * read when saving in onPause.
     */
    private AutoDisconnect mAutoDisconnect = AutoDisconnect.MANUAL;
    private CheckBox mUserPermissionCheck = null;
    private android.widget.RelativeLayout mAutoDisconnectLayout = null;
    private TextView mAutoDisconnectText = null;
    private CheckBox mBluetoothEnabledCheck = null;
    private CheckBox mSslEenabledCheck = null;
    private android.widget.RelativeLayout mPortsLayout = null;
    private TextView mPortSettingText = null;
    /**
     * Port choice and number are kept here rather than in a view, because the port row only shows
     * text; both are passed back into PortDialog and into each save.
     */
    private PortSetting mPortSetting = PortSetting.UNSET;
    private int mPortNumber = 0;

    /**
     * Bus subscriber registered in onResume and unregistered in onPause, so it only runs while the
     * views exist. It reapplies only the enabled rules, not the checked values, so edits the user
     * has not saved yet survive a settings event.
     */
    private final Object mSubscriber = new Object()
    {
        @Subscribe
        public void onUpdate(SettingManager settingManager)
        {
            Timber.v("onUpdate(SettingManager) - start");

            if (mSettingManager.getCertificationSetting().getAdmin())
            {
                mUserPermissionCheck.setEnabled(mSettingManager.getWifiDirectSetting().getWifiDirectEnable());
                mAutoDisconnectLayout.setEnabled(mSettingManager.getWifiDirectSetting().getWifiDirectEnable());
                mBluetoothEnabledCheck.setEnabled(mBluetoothAdapter.isEnabled());
                mSslEenabledCheck.setEnabled(true);
                mPortsLayout.setEnabled(mBluetoothAdapter.isEnabled());
            }
            else
            {
                mUserPermissionCheck.setEnabled(false);
                mAutoDisconnectLayout.setEnabled(false);
                mBluetoothEnabledCheck.setEnabled(false);
                mSslEenabledCheck.setEnabled(false);
                mPortsLayout.setEnabled(false);
            }

            Timber.v("onUpdate(SettingManager) - end");
        }
    };

    //-----------------------------------------------------------------------------
    // public methods
    //-----------------------------------------------------------------------------
    /*
     * (非 Javadoc)
     *
     * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Timber.v("onCreateDialog(Bundle) - start");

        // Fetched here rather than in a field initializer, because getActivity only returns the
        // activity once the fragment is attached.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mSettingManager = SettingManager.getInstance(getActivity());

        // ダイアログを作成
        Dialog dialog = new Dialog(getActivity());
        // requestFeature has to precede setContentView or the window throws; the full-screen flag,
        // match-parent size and transparent background let the layout draw the whole screen
        // itself.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_setting);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // [OK]ボタン押下時の処理
        View button = dialog.findViewById(R.id.button_ok);
        // OK only dismisses; saving happens in onPause, which runs as the dismissed fragment is
        // removed.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingDialog.this.dismiss();
            }
        });

        mUserPermissionCheck = (CheckBox) dialog.findViewById(R.id.chkbox_user_permission);
        // Hides the auto-disconnect row while user permission is unchecked, so a timeout can only
        // be chosen with permission on.
        mUserPermissionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SettingDialog.this.mAutoDisconnectLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        mAutoDisconnectLayout = (android.widget.RelativeLayout) dialog.findViewById(R.id.button_auto_disconnect);
        mAutoDisconnectLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Sends the current time in seconds; the chosen time comes back to
                // onActivityResult as an int extra under REQUEST_SELECT_DIALOG.
                SelectDialog.showDialogForResult(SettingDialog.this, REQUEST_SELECT_DIALOG, SettingDialog.this.mAutoDisconnect.getTime());
            }
        });
        mAutoDisconnectText = (TextView) dialog.findViewById(R.id.text_auto_disconnect);

        mBluetoothEnabledCheck = (CheckBox) dialog.findViewById(R.id.chkbox_bluetooth_enabled);
        // Same pattern as user permission: the port row is shown only while Bluetooth is checked.
        mBluetoothEnabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SettingDialog.this.mPortsLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        mSslEenabledCheck = (CheckBox) dialog.findViewById(R.id.chkbox_ssl_enabled);

        mPortsLayout = (android.widget.RelativeLayout) dialog.findViewById(R.id.button_port);
        mPortsLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sends the current flag and number; the answer arrives in onActivityResult under
                // REQUEST_PORT_DIALOG.
                PortDialog.showDialogForResult(SettingDialog.this, REQUEST_PORT_DIALOG, SettingDialog.this.mPortSetting.getSetting(),
                    SettingDialog.this.mPortNumber);
            }
        });

        mPortSettingText = (TextView) dialog.findViewById(R.id.text_port_setting);

        button = dialog.findViewById(R.id.button_license);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InfomationDialog.showDialog(SettingDialog.this);
            }
        });

        // タイトルにフォントを設定
        TextView text = (TextView) dialog.findViewById(R.id.text_title);
        text.setTypeface(Const.Fonts.getHGMaruGothicM());

        Timber.v("onCreateDialog(Bundle) - end");
        return dialog;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Timber.v("onResume() - start");

        // Paired with the unregister in onPause.
        SettingManager.register(mSubscriber);

        // Admin: user permission and its timer row follow the Wi-Fi Direct setting, the Bluetooth
        // checkbox and port row follow the adapter state, and SSL is always editable. Otherwise
        // every control is disabled but still shown with its stored value.
        if (mSettingManager.getCertificationSetting().getAdmin())
        {
            mUserPermissionCheck.setEnabled(mSettingManager.getWifiDirectSetting().getWifiDirectEnable());
            mAutoDisconnectLayout.setEnabled(mSettingManager.getWifiDirectSetting().getWifiDirectEnable());
            mBluetoothEnabledCheck.setEnabled(mBluetoothAdapter.isEnabled());
            mPortsLayout.setEnabled(mBluetoothAdapter.isEnabled());
            mSslEenabledCheck.setEnabled(true);
        }
        else
        {
            mUserPermissionCheck.setEnabled(false);
            mAutoDisconnectLayout.setEnabled(false);
            mBluetoothEnabledCheck.setEnabled(false);
            mPortsLayout.setEnabled(false);
            mSslEenabledCheck.setEnabled(false);
        }

        // setChecked fires the listener from onCreateDialog only when the state actually changes,
        // so visibility is also set here to be right when the checkbox already had this value.
        if (mSettingManager.getUserSetting().getUserPermission())
        {
            mUserPermissionCheck.setChecked(true);
            mAutoDisconnectLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mUserPermissionCheck.setChecked(false);
            mAutoDisconnectLayout.setVisibility(View.GONE);
        }
        // For example a stored 900 gives MIN15 and the row shows the 15-minute label.
        mAutoDisconnect = AutoDisconnect.timeOf(mSettingManager.getUserSetting().getAutoDisconnect());
        mAutoDisconnectText.setText(mAutoDisconnect.getId());

        mBluetoothEnabledCheck.setChecked(mSettingManager.getUserSetting().getBluetoothEnabled());
        mSslEenabledCheck.setChecked(mSettingManager.getUserSetting().getSslEenabled());
        mPortsLayout.setVisibility(mSettingManager.getUserSetting().getBluetoothEnabled() ? View.VISIBLE : View.GONE);

        mPortSetting = PortSetting.settingOf(mSettingManager.getUserSetting().getPortSetting());
        mPortNumber = mSettingManager.getUserSetting().getPortNumber();

        // A set port of 8080 shows "8080"; the number is turned into a String first, because
        // setText(int) would read it as a resource id.
        if (mPortSetting.getSetting())
        {
            mPortSettingText.setText(String.valueOf(mPortNumber));
        }
        else
        {
            mPortSettingText.setText(mPortSetting.getId());
        }

        Timber.v("onResume() - end");
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Fragment#onPause()
     */
    @Override
    public void onPause()
    {
        Timber.v("onPause() - start");

        // Reads every control as it stands at pause, including disabled ones, and stores all six
        // values in one update call.
        boolean userPermission = mUserPermissionCheck.isChecked();
        boolean sslEenabled = mSslEenabledCheck.isChecked();
        boolean bluetoothEnabled = mBluetoothEnabledCheck.isChecked();
        int autoDisconnect = mAutoDisconnect.getTime();
        boolean portSetting = mPortSetting.getSetting();

        mSettingManager.getUserSetting().update(sslEenabled, userPermission, bluetoothEnabled, autoDisconnect, portSetting, mPortNumber);

        SettingManager.unregister(mSubscriber);

        Timber.v("onPause() - end");

        super.onPause();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Fragment#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Timber.v("onActivityResult(int, int, Intent) - start");

        switch (requestCode)
        {
            case REQUEST_SELECT_DIALOG:
            {
                // Cancelled results or a missing intent leave the choice untouched. The extra is
                // keyed by the name of the int type, and a missing extra gives 0, i.e. MANUAL.
                if (resultCode == Activity.RESULT_OK && (data != null))
                {
                    // 自動切断の時間を取得
                    mAutoDisconnect = AutoDisconnect.timeOf(data.getIntExtra(int.class.getName(), AutoDisconnect.MANUAL.getTime()));
                    mAutoDisconnectText.setText(mAutoDisconnect.getId());
                }
                break;
            }
            case REQUEST_PORT_DIALOG:
            {
                if (resultCode == Activity.RESULT_OK && (data != null))
                {
                    // ポートの設定を取得
                    mPortSetting = PortSetting.settingOf(data.getBooleanExtra(boolean.class.getName(), false));
                    mPortNumber = data.getIntExtra(int.class.getName(), 0);

                    if (mPortSetting.getSetting())
                    {
                        mPortSettingText.setText(String.valueOf(mPortNumber));
                    }
                    else
                    {
                        mPortSettingText.setText(mPortSetting.getId());
                    }

                    // A port result is saved at once, together with the current state of every
                    // other control, whereas a timer result waits for onPause.
                    boolean userPermission = mUserPermissionCheck.isChecked();
                    boolean sslEenabled = mSslEenabledCheck.isChecked();
                    boolean bluetoothEnabled = mBluetoothEnabledCheck.isChecked();
                    int autoDisconnect = mAutoDisconnect.getTime();
                    boolean portSetting = mPortSetting.getSetting();

                    mSettingManager.getUserSetting().update(sslEenabled, userPermission, bluetoothEnabled, autoDisconnect, portSetting,
                        mPortNumber);
                }
                break;
            }
            default:
            {
                break;
            }
        }

        Timber.v("onActivityResult(int, int, Intent) - end");

        super.onActivityResult(requestCode, resultCode, data);
    }
}
