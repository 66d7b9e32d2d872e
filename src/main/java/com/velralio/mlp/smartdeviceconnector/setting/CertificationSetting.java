/*
 * Tracks two integer flags, a setting and a state, taken from authentication broadcasts, and
 * derives from them whether the admin case holds. obtain() sends two ordered broadcasts whose
 * final results come back to mBroadcastReceiver. The same receiver, registered in the constructor,
 * also takes the CER_SETTING and CER_STATE broadcasts that arrive unasked. Each update replaces
 * one of the two values, and a change is reported through onUpdate() only once both values are
 * known.
 */
package com.velralio.mlp.smartdeviceconnector.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import timber.log.Timber;

/**
 * 認証設定情報を保持するクラス
 */
public class CertificationSetting extends SettingManager.Setting {
    /**
     * Null until a setting arrives, and cleared again at the start of each update.
     */
    private Integer mSetting;

    private Integer mState;

    /** インテントの Action、Key、Value の定数 */
    private static class Action {
        public static final String CER_SETTING = "jp.co.ricoh.advop.auth.CER_SETTING";

        public static final String CER_STATE = "jp.co.ricoh.advop.auth.CER_STATE";

        public static final String CER_SETTING_ASK = "jp.co.ricoh.advop.auth.CER_SETTING_ASK";

        public static final String CER_STATE_ASK = "jp.co.ricoh.advop.auth.CER_STATE_ASK";
    }

    private static class Key {
        public static final String KIND = "kind";

        public static final String LIMIT_FUNC_SYS = "limit_func_sys";

        public static final String RESULT = "result";
    }

    private static class Value {
        public static final String ALL = "all";

        public static final String SYSTEM = "sys";

        public static final int ADMIN_FLAG = 0x01;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.v("onReceive(Context, Intent) - start");

            String action = intent.getAction();

            if (Action.CER_SETTING.equals(action)) {
                updateSetting(intent.getExtras());
            }

            if (Action.CER_STATE.equals(action)) {
                updateState(intent.getExtras());
            }

            if (Action.CER_SETTING_ASK.equals(action)) {
                // Replies to the ask broadcasts carry their data in the result extras, which count
                // only when their RESULT flag is true; otherwise the value is cleared as a
                // failure.
                Bundle extras = this.getResultExtras(false);
                if (extras != null && extras.getBoolean(Key.RESULT, false)) {
                    updateSetting(extras);
                } else {
                    updateSetting(null);
                }
            }

            if (Action.CER_STATE_ASK.equals(action)) {
                Bundle extras = this.getResultExtras(false);
                if (extras != null && extras.getBoolean(Key.RESULT, false)) {
                    updateState(extras);
                } else {
                    updateState(null);
                }
            }

            Timber.v("onReceive(Context, Intent) - end");
        }
    };

    public boolean getAdmin() {
        Timber.v("getAdmin() - start");
        boolean admin = false;
        if (mSetting != null && mState != null) {
            // True when the ADMIN_FLAG bit is clear in the setting, the state or both. Setting
            // 0x03 with state 0x01 gives 0x01 and false; setting 0x02 gives 0 and true. False
            // while either value is null.
            admin = (mSetting & mState & Value.ADMIN_FLAG) == 0;
        }
        Timber.v("getAdmin() - start");
        return admin;
    }

    @Override
    protected void obtain() {
        // The two requests are independent, so their replies may arrive in either order.
        Timber.v("obtain() - start");

        // 認証設定取得
        getContext().sendOrderedBroadcast(
                new Intent(Action.CER_SETTING_ASK).putExtra(Key.KIND, Value.ALL), null,
                mBroadcastReceiver, null, 0, null, null);

        // 認証状態取得
        getContext().sendOrderedBroadcast(
                new Intent(Action.CER_STATE_ASK).putExtra(Key.KIND, Value.ALL), null,
                mBroadcastReceiver, null, 0, null, null);

        Timber.v("obtain() - end");
    }

    protected CertificationSetting(Context context) {
        super(context);
        Timber.v("CertificationSetting(Context) - start");

        // 認証設定・認証状態 設定・取得リスナ
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action.CER_SETTING);
        filter.addAction(Action.CER_STATE);
        // Only broadcasts from senders holding SENDER_PERMISSION reach this registration; replies
        // to the ask broadcasts come back through the receiver passed to sendOrderedBroadcast
        // instead.
        getContext().registerReceiver(mBroadcastReceiver, filter, SENDER_PERMISSION, null);

        Timber.v("CertificationSetting(Context) - end");
    }

    private void updateSetting(Bundle extra) {
        Timber.v("updateSetting(Bundle) - start");

        // Taken before the change and compared afterwards, so onUpdate() gets true only when the
        // admin value flipped.
        boolean preAdmin = getAdmin();

        mSetting = null;

        if (extra == null) {
            // A missing setting is reported as an error.
            onError();
        } else {
            // Bundle.getInt gives 0 when the key is absent.
            mSetting = extra.getInt(Key.LIMIT_FUNC_SYS);

            if (mState != null) {
                onUpdate(getAdmin() ^ preAdmin);
            }
        }

        Timber.i("update() - info : mSetting=%s", mSetting);
        Timber.i("update() - info : mState=%s", mState);

        Timber.v("updateSetting(Bundle) - end");
    }

    private void updateState(Bundle extra) {
        Timber.v("updateState(Bundle) - start");

        boolean preAdmin = getAdmin();

        mState = null;

        if (extra == null) {
            // A missing state is reported as an update with no change, not as an error.
            onUpdate(false);
        } else {
            mState = extra.getInt(Key.LIMIT_FUNC_SYS);

            if (mSetting != null) {
                onUpdate(getAdmin() ^ preAdmin);
            }
        }

        Timber.i("update() - info : mSetting=%s", mSetting);
        Timber.i("update() - info : mState=%s", mState);

        Timber.v("updateState(Bundle) - end");
    }
}
