/*
 * Keeps the printer's forwarded HTTP and HTTPS port numbers, which start at 80 and 443, and
 * refreshes them by sending an ordered GET_PORT_FORWARDING_CONFIG broadcast whose final result
 * comes back to the same receiver. That receiver is also registered for the change notice, so a
 * change triggers a new request instead of carrying the data itself. update parses the result
 * extras and reports through the inherited onUpdate or onError, which feed the shared
 * SettingManager state.
 */
package com.velralio.mlp.smartdeviceconnector.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.Arrays;

import timber.log.Timber;

/**
 * プリンターのポートフォワーディング設定と関連データ
 */
public class PortForwardingConfig extends SettingManager.Setting {

    /**
     * HTTPポート
     */
    private int mHttpPort = Value.DEFAULT_HTTP_PORT;

    /**
     * HTTPSポート
     */
    private int mHttpsPort = Value.DEFAULT_HTTPS_PORT;

    /**
     * ブロードキャストレシーバー
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // One receiver serves two roles: as a registered receiver it gets change notices, and as
        // the result receiver of obtain it gets the final ordered-broadcast result; the action
        // decides which branch runs.
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.v("onReceive(Context, Intent) - start");

            String action = intent.getAction();
            if (Action.PORT_FORWARDING_CONFIG_CHANGE.equals(action)) {
                // A change notice is only a trigger; the new values come from a fresh ordered
                // broadcast, and the state is not set to UPDATE first.
                obtain();
            }
            if (Action.GET_PORT_FORWARDING_CONFIG.equals(action)) {
                // Passing false creates no empty Bundle, so a result without extras gives null and
                // is treated as a failure, the same as a non-zero result code.
                Bundle bundle = getResultExtras(false);
                if ((bundle != null) && (getResultCode() == ResultCode.SUCCESS)) {
                    update(bundle);
                } else {
                    update(null);
                }
            }
            Timber.v("onReceive(Context, Intent) - end");
        }
    };

    /**
     * HTTPポートを取得します。
     *
     * @return HTTPポート
     */
    public int getHttpPort() {
        return mHttpPort;
    }

    /**
     * HTTPSポートを取得します。
     *
     * @return HTTPSポート
     */
    public int getHttpsPort() {
        return mHttpsPort;
    }

    @Override
    public void obtain() {
        Timber.v("obtain() - start");

        Intent intent = new Intent(Action.GET_PORT_FORWARDING_CONFIG);
        // The initial code 0 equals ResultCode.SUCCESS and the initial extras are null, so if no
        // receiver fills in a result, onReceive sees success with no extras and update(null)
        // reports an error. With a null scheduler the result callback runs on the main thread.
        getContext().sendOrderedBroadcast(intent, null, mBroadcastReceiver, null, 0, null, null);

        Timber.v("obtain() - end");
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    protected PortForwardingConfig(Context context) {
        super(context);
        Timber.v("PortForwardingConfig(Context) - start");

        IntentFilter filter = new IntentFilter(Action.PORT_FORWARDING_CONFIG_CHANGE);
        // Only the change action goes through this filter; the GET result reaches the receiver as
        // the ordered broadcast's result receiver.
        getContext().registerReceiver(mBroadcastReceiver, filter);

        Timber.v("PortForwardingConfig(Context) - end");
    }

    /**
     * Bundleを元にステータスを更新します。
     *
     * @param extras Bundle
     */
    private void update(Bundle extras) {
        Timber.v("update(Bundle) - start");

        int preHttpPort = mHttpPort;
        int preHttpsPort = mHttpsPort;

        // Ports are reset before parsing, so a disabled STATE, a null bundle or a parse failure
        // leaves 80 and 443 unless a value was already parsed in this call.
        mHttpPort = Value.DEFAULT_HTTP_PORT;
        mHttpsPort = Value.DEFAULT_HTTPS_PORT;

        if (extras == null) {
            // The ports still fall back to the defaults, but onUpdate is not called, so the
            // setting moves to ERROR.
            onError();
        } else {
            // When STATE is false or absent, only the defaults remain and onUpdate still runs,
            // flagging a change if the previous ports differed.
            if (extras.getBoolean(Key.STATE)) {
                String[] oPort = extras.getStringArray(Key.INPUT_PORT);
                String[] iPort = extras.getStringArray(Key.OUTPUT_PORT);
                try {
                    // The two arrays are parallel: the index of "80" in the OUTPUT_PORT array
                    // selects the entry of the INPUT_PORT array. Example: OUTPUT_PORT {"80","443"}
                    // and INPUT_PORT {"8080","8443"} give 8080 and 8443. If "443" is missing,
                    // indexOf returns -1, the lookup throws, and mHttpsPort stays 443 while
                    // mHttpPort keeps 8080.
                    mHttpPort = Integer.valueOf(oPort[Arrays.asList(iPort).indexOf(Value.OUTPUT_HTTP_PORT)]);
                    mHttpsPort = Integer.valueOf(oPort[Arrays.asList(iPort).indexOf(Value.OUTPUT_HTTPS_PORT)]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Timber.e(e, "update(Bundle) - error");
                } catch (NumberFormatException e) {
                    Timber.e(e, "update(Bundle) - error");
                }
            }
            onUpdate((preHttpPort != mHttpPort) || (preHttpsPort != mHttpsPort));
        }

        Timber.i("update() - info : mHttpPort=%s", mHttpPort);
        Timber.i("update() - info : mHttpsPort=%s", mHttpsPort);
        Timber.v("update(Bundle) - end");
    }

    /**
     * Action
     */
    private static class Action {

        /**
         * ポートフォワーディング設定取得依頼
         */
        public static final String GET_PORT_FORWARDING_CONFIG = "jp.co.ricoh.advop.settings2.GET_PORT_FORWARDING_CONFIG";

        /**
         * ポートフォワーディング設定変更通知
         */
        public static final String PORT_FORWARDING_CONFIG_CHANGE = "jp.co.ricoh.advop.settings2.PORT_FORWARDING_CONFIG_CHANGE";
    }

    /**
     * Key
     */
    private static class Key {

        /**
         * 転送設定　Enable/Disable
         */
        public static final String STATE = "STATE";

        /**
         * 転送プロトコル
         */
        public static final String PROTOCOL = "PROTOCOL";

        /**
         * 外部ポート
         */
        public static final String INPUT_PORT = "INPUT_PORT";

        /**
         * 内部ポート
         */
        public static final String OUTPUT_PORT = "OUTPUT_PORT";

        /**
         * 外部ポート毎の転送設定
         */
        public static final String EACH_STATE = "EACH_STATE";
    }

    /**
     * Value
     */
    private static class Value {

        /**
         * 内部ポート：HTTP
         */
        public static final String OUTPUT_HTTP_PORT = "80";

        /**
         * 内部ポート：HTTPS
         */
        public static final String OUTPUT_HTTPS_PORT = "443";

        /**
         * デフォルト値：HTTP
         */
        public static final Short DEFAULT_HTTP_PORT = 80;

        /**
         * デフォルト値：HTTPS
         */
        public static final Short DEFAULT_HTTPS_PORT = 443;
    }

    /**
     * ResultCode
     */
    private static class ResultCode {

        /**
         * 正常終了
         */
        public static final int SUCCESS = 0;

        /**
         * 異常終了
         */
        public static final int ERROR = -1;
    }
}
