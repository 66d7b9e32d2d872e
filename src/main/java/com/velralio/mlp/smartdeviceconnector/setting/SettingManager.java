/*
 * Combines several printer settings into one state and publishes itself on a process-wide Otto bus
 * when that state changes. Each Setting adds itself to the static SETTING_MAP from its
 * constructor, fetches its data with obtain, and posts a recompute to the main looper when its own
 * state changes. onUpdate merges all states, with ERROR outranking UPDATE and UPDATE outranking
 * ESTABLISHED, and builds the tag and BLE byte arrays only when every setting is ESTABLISHED. A
 * repeating alarm, started by start and cancelled by stop, drives Receiver, which calls reload to
 * refetch settings that are not yet established.
 */
package com.velralio.mlp.smartdeviceconnector.setting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velralio.smartdeviceconnector.format.TagFormatV2;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * プリンターの設定を管理するクラス
 */
public class SettingManager {

    /**
     * インスタンス
     */
    static SettingManager sInstance = null;

    /**
     * 設定マップ
     */
    private static final Map<String, Setting> SETTING_MAP = new HashMap<String, Setting>();

    /**
     * Otto BUS
     */
    private static final Bus BUS = new Bus();

    /**
     * コンテキスト
     */
    private final Context mContext;

    /**
     * PendingIntent
     */
    private PendingIntent mOperation = null;
    /**
     * Alarm Manager
     */
    private final AlarmManager mAlarmManager;

    /**
     * タグ情報
     */
    private byte[] mTagData = null;

    /**
     * BLE情報
     */
    private byte[] mBleData = null;

    /**
     * 設定状態
     */
    private Setting.State mState = Setting.State.UPDATE;

    /**
     * インスタンスの取得
     *
     * @param context コンテキスト
     * @return SettingManagerのインスタンス
     */
    public synchronized static SettingManager getInstance(Context context) {
        Timber.v("getInstance(Context) - start");

        // getInstance is synchronized, so concurrent first calls create one instance; once
        // sInstance exists, the context passed in is ignored.
        if (sInstance == null) {
            sInstance = new SettingManager(context);
        }

        Timber.v("getInstance(Context) - end");
        return sInstance;
    }

    /**
     * バスにイベントを登録します。
     *
     * @param object イベントを登録するオブジェクト
     */
    public static void register(Object object) {
        Timber.v("register(Object) - start");

        try {
            // Otto reports misuse such as a second producer for the same type as
            // IllegalArgumentException; it is logged as a warning here instead of propagating.
            BUS.register(object);
        } catch (IllegalArgumentException e) {
            Timber.w(e, "register(Object) - warn");
        }

        Timber.v("register(Object) - end");
    }

    /**
     * バスからイベントを登録解除します
     *
     * @param object イベントを解除するオブジェクト
     */
    public static void unregister(Object object) {
        Timber.v("unregister(Object) - start");

        try {
            // Unregistering an object Otto does not hold raises IllegalArgumentException, which is
            // logged instead of thrown, so repeated unregister calls are harmless to the caller.
            BUS.unregister(object);
        } catch (IllegalArgumentException e) {
            Timber.w(e, "unregister(Object subscriber) - warn");
        }

        Timber.v("unregister(Object) - end");
    }

    /**
     * イベントを投稿します。
     *
     * @param object イベントに紐づくオブジェクト
     */
    public static void post(Object object) {
        Timber.v("post(Object) - start");

        // setState passes the SettingManager itself, so subscribers receive this manager and read
        // its state and data through the getters.
        BUS.post(object);

        Timber.v("post(Object) - end");
    }

    /**
     * 情報更新の開始
     */
    public synchronized void start() {
        Timber.v("start() - start");

        // The null check keeps start idempotent: a second call while running adds no second alarm,
        // and stop clears mOperation so start can schedule again.
        if (mOperation == null) {
            Intent intent = new Intent(Action.ALARM_BURST);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses the matching PendingIntent for this
            // action, so cancel in stop matches the alarm set here.
            mOperation = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The first alarm fires at the current time and then every TIME_INTERVAL, 60 * 1000 =
            // 60000 ms; RTC alarms do not wake the device, and on newer Android releases repeating
            // alarms are inexact.
            mAlarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), Value.TIME_INTERVAL, mOperation);
        }

        Timber.v("start() - end");
    }

    /**
     * 情報更新の停止
     */
    public synchronized void stop() {
        Timber.v("stop() - start");

        if (mOperation != null) {
            mAlarmManager.cancel(mOperation);
            mOperation = null;
        }

        Timber.v("stop() - end");
    }

    /**
     * エラーステータス
     *
     * @return エラー時は {@code true}
     */
    public boolean isError() {
        // True only after the last onUpdate found at least one setting in ERROR.
        return (mState == Setting.State.ERROR);
    }

    /**
     * タグの取得
     *
     * @return タグ
     */
    public byte[] getTagData() {
        // Non-null only while the combined state is ESTABLISHED, because onUpdate clears it first;
        // the stored array is returned directly.
        return mTagData;
    }

    /**
     * BLEデータの取得
     *
     * @return BLEデータ
     */
    public byte[] getBleData() {
        return mBleData;
    }

    /**
     * CertificationSettingの取得
     *
     * @return CertificationSetting
     */
    public CertificationSetting getCertificationSetting() {
        // Each of these getters returns the final instance created in the constructor, so none is
        // null once construction finishes.
        return mCertificationSetting;
    }

    /**
     * ControllerNetworkInfoの取得
     *
     * @return ControllerNetworkInfo
     */
    public ControllerNetworkInfo getControllerNetworkInfo() {
        return mControllerNetworkInfo;
    }

    /**
     * PortForwardingConfigの取得
     *
     * @return PortForwardingConfig
     */
    public PortForwardingConfig getPortForwardingConfig() {
        return mPortForwardingConfig;
    }

    /**
     * UserSettingの取得
     *
     * @return UserSetting
     */
    public UserSetting getUserSetting() {
        return mUserSetting;
    }

    /**
     * WifiDirectSettingの取得
     *
     * @return WifiDirectSetting
     */
    public WifiDirectSetting getWifiDirectSetting() {
        return mWifiDirectSetting;
    }

    /**
     * WifiSettingの取得
     *
     * @return WifiSetting
     */
    public WifiSetting getWifiSetting() {
        return mWifiSetting;
    }

    /**
     * SupportedPDLの取得
     *
     * @return SupportedPDL
     */
    public SupportedPDLSetting getSupportedPDLSetting() {
        return mSupportedPDLSetting;
    }

    /**
     * DeviceDescriptionSettingの取得
     *
     * @return DeviceDescriptionSetting
     */
    public DeviceDescriptionSetting getDeviceDescriptionSetting() {
        return mDeviceDescriptionSetting;
    }

    /**
     * 複数設定状態更新イベント
     * <p>
     * 一箇所でもErrorが有る場合、Errorとする<br>
     * Errorが無く、一箇所でもUpdateが有る場合には、Updateとする<br>
     * 全て取得済みの場合にはEstablishedとする
     */
    public synchronized void onUpdate() {
        Timber.v("onUpdate() - start");

        // States are read from the static map, which holds one entry per Setting class name.
        List<Setting.State> stateList = new ArrayList<Setting.State>();
        for (Setting setting : SETTING_MAP.values()) {
            stateList.add(setting.getState());
        }
        Timber.i("onUpdate() - info : states=%s", stateList.toString());

        // Both arrays are cleared first so that an ERROR or UPDATE result leaves them null rather
        // than stale.
        mTagData = null;
        mBleData = null;

        // Example: states [ESTABLISHED, UPDATE, ERROR] give ERROR, [ESTABLISHED, UPDATE] give
        // UPDATE, and only an all-ESTABLISHED list reaches the else branch.
        if (stateList.contains(Setting.State.ERROR)) {
            setState(Setting.State.ERROR);
        } else if (stateList.contains(Setting.State.UPDATE)) {
            setState(Setting.State.UPDATE);
        } else {
            // Tag and BLE data are rebuilt from the settings' current values on every ESTABLISHED
            // pass, even if nothing changed, and setState then posts again.
            mTagData = updateTag();
            mBleData = updateBle();
            setState(Setting.State.ESTABLISHED);
        }

        Timber.v("onUpdate() - end");
    }

    /**
     * 証明書情報
     */
    private final CertificationSetting mCertificationSetting;

    /**
     * コントローラーネットワーク情報
     */
    private final ControllerNetworkInfo mControllerNetworkInfo;

    /**
     * ポートフォワーディング設定
     */
    private final PortForwardingConfig mPortForwardingConfig;

    /**
     * ユーザー設定
     */
    private final UserSetting mUserSetting;

    /**
     * ワイヤレスダイレクト設定
     */
    private final WifiDirectSetting mWifiDirectSetting;

    /**
     * ワイヤレス設定
     */
    private final WifiSetting mWifiSetting;

    /**
     * サポートPDL
     */
    private final SupportedPDLSetting mSupportedPDLSetting;

    /**
     * デバイスディスクリプション設定
     */
    private final DeviceDescriptionSetting mDeviceDescriptionSetting;

    /**
     * バス生成オブジェクト
     */
    private final Object mProducer = new Object() {
        // @Produce makes Otto hand the current SettingManager to each new subscriber of this type
        // when it registers, so a late subscriber does not wait for the next state change.
        @Produce
        public SettingManager produceSettingManager() {
            return SettingManager.this;
        }
    };

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    private SettingManager(Context context) {
        Timber.v("SettingManager(Context) - start");

        // The application context is kept, so the singleton holds no shorter-lived context. The
        // producer is registered before the settings are built, and each Setting constructor puts
        // itself into SETTING_MAP keyed by class name.
        mContext = context.getApplicationContext();

        // バスへの登録
        register(mProducer);

        // 証明書情報
        mCertificationSetting = new CertificationSetting(mContext);

        // コントローラーネットワーク情報
        mControllerNetworkInfo = new ControllerNetworkInfo(mContext);

        // ポートフォワーディング設定
        mPortForwardingConfig = new PortForwardingConfig(mContext);

        // ユーザー設定
        mUserSetting = new UserSetting(mContext);

        // ワイヤレスダイレクト設定
        mWifiDirectSetting = new WifiDirectSetting(mContext);

        // ワイヤレス設定
        mWifiSetting = new WifiSetting(mContext);

        // サポートPDL
        mSupportedPDLSetting = new SupportedPDLSetting(mContext);

        // デバイスディスクリプション設定
        mDeviceDescriptionSetting = new DeviceDescriptionSetting(mContext);

        // Alarm Manager
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Timber.v("SettingManager(Context) - end");
    }

    /**
     * データの再取得
     */
    private void reload() {
        Timber.v("reload() - start");

        // Each setting decides for itself: Setting.reload refetches only settings that are not
        // ESTABLISHED.
        for (Setting setting : SETTING_MAP.values()) {
            setting.reload();
        }
        // WifiDirectSetting is refetched even once ESTABLISHED, on its own thread and without
        // first switching its state to UPDATE; when it is not ESTABLISHED, the loop above has
        // already started its obtain.
        if (mWifiDirectSetting.getState() == Setting.State.ESTABLISHED) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mWifiDirectSetting.obtain();
                }
            }).start();
        }
        Timber.v("reload() - end");
    }

    /**
     * タグデータの更新
     *
     * @return タグデータ
     */
    private byte[] updateTag() {
        Timber.v("updateTag() - start");

        TagFormatV2.Tag tag = TagFormatV2.Tag.create();
        TagFormatV2.Network localNetwork = tag.getLocalNetwork();
        TagFormatV2.Network p2pNetwork = tag.getP2pNetwork();

        tag.setDeviceType(TagFormatV2.DeviceType.MFP);
        tag.setId(mDeviceDescriptionSetting.getSerialNumber());
        tag.setAdmin(mCertificationSetting.getAdmin());
        tag.setPdlExtension(mSupportedPDLSetting.getPDLArray());
        tag.setPortExtension(mUserSetting.getPorts());
        localNetwork.setMac(mControllerNetworkInfo.getMacAddr());
        localNetwork.setHost(mControllerNetworkInfo.getHostName());
        localNetwork.setIp(mControllerNetworkInfo.getIpv4Addr());
        localNetwork.setSsl(mUserSetting.getSslEenabled());

        // WiFi-Direct発見許可及びWiFi-Direct有効の場合
        if (mUserSetting.getUserPermission() && mWifiDirectSetting.getWifiDirectEnable()) {
            p2pNetwork.setAllowed(true);
            p2pNetwork.setSsid(mWifiDirectSetting.getSSID());
            p2pNetwork.setPassword(mWifiDirectSetting.getPass());
            p2pNetwork.setHidden(mWifiDirectSetting.getStealth());
            p2pNetwork.setSecurity(mWifiDirectSetting.getSecurity());
            // MANUAL_DISCONNECT (0) turns autojoin off and sets no timeout; any other value, for
            // example 300, turns autojoin on and passes 300 unchanged as the timeout.
            int autoDisconnect = mUserSetting.getAutoDisconnect();
            if (autoDisconnect == Value.MANUAL_DISCONNECT) {
                p2pNetwork.setAutojoin(false);
            } else {
                p2pNetwork.setAutojoin(true);
                p2pNetwork.setTimeout(autoDisconnect);
            }
            p2pNetwork.setMac(mWifiSetting.getMacAddress());
            // Ports come from PortForwardingConfig, which falls back to 80 and 443.
            p2pNetwork.setHttp(mPortForwardingConfig.getHttpPort());
            p2pNetwork.setHttps(mPortForwardingConfig.getHttpsPort());
            p2pNetwork.setIp(mWifiDirectSetting.getIP());
            p2pNetwork.setSsl(mUserSetting.getSslEenabled());
        }

        byte[] byteData = tag.build();

        Timber.v("updateTag() - end");
        return byteData;
    }

    /**
     * BLEデータの更新
     *
     * @return BLEデータ
     */
    private byte[] updateBle() {
        Timber.v("updateBle() - start");

        // Builds the same tag as updateTag minus five address fields: the local MAC, host name and
        // IPv4 address, and the Wi-Fi Direct MAC and IP.
        TagFormatV2.Tag tag = TagFormatV2.Tag.create();
        TagFormatV2.Network localNetwork = tag.getLocalNetwork();
        TagFormatV2.Network p2pNetwork = tag.getP2pNetwork();

        tag.setDeviceType(TagFormatV2.DeviceType.MFP);
        tag.setId(mDeviceDescriptionSetting.getSerialNumber());
        tag.setAdmin(mCertificationSetting.getAdmin());
        tag.setPdlExtension(mSupportedPDLSetting.getPDLArray());
        tag.setPortExtension(mUserSetting.getPorts());
        localNetwork.setSsl(mUserSetting.getSslEenabled());

        // WiFi-Direct発見許可及びWiFi-Direct有効の場合
        if (mUserSetting.getUserPermission() && mWifiDirectSetting.getWifiDirectEnable()) {
            p2pNetwork.setAllowed(true);
            p2pNetwork.setSsid(mWifiDirectSetting.getSSID());
            p2pNetwork.setPassword(mWifiDirectSetting.getPass());
            p2pNetwork.setHidden(mWifiDirectSetting.getStealth());
            p2pNetwork.setSecurity(mWifiDirectSetting.getSecurity());
            int autoDisconnect = mUserSetting.getAutoDisconnect();
            if (autoDisconnect == Value.MANUAL_DISCONNECT) {
                p2pNetwork.setAutojoin(false);
            } else {
                p2pNetwork.setAutojoin(true);
                p2pNetwork.setTimeout(autoDisconnect);
            }
            p2pNetwork.setHttp(mPortForwardingConfig.getHttpPort());
            p2pNetwork.setHttps(mPortForwardingConfig.getHttpsPort());
            p2pNetwork.setSsl(mUserSetting.getSslEenabled());
        }

        byte[] byteData = tag.build();

        Timber.v("updateBle() - end");
        return byteData;
    }

    /**
     * 状態の設定
     *
     * @param state 状態
     */
    private synchronized void setState(Setting.State state) {
        Timber.v("setState(State) - start");

        // ESTABLISHED always publishes, even unchanged, because each ESTABLISHED pass rebuilds the
        // tag and BLE data; UPDATE and ERROR publish only on a transition. Example: UPDATE to
        // UPDATE posts nothing, ESTABLISHED to ESTABLISHED posts.
        boolean publishable = (mState != state) || (state == Setting.State.ESTABLISHED);

        Timber.i("setState(State) - info : %s > %s [post=%b]", mState, state, publishable);

        // The state is stored before posting, so subscribers calling isError see the new value.
        mState = state;

        if (publishable) {
            // Otto's default Bus requires the main thread. This is reached only from onUpdate,
            // which runs through the main-looper Handler.
            post(SettingManager.this);
        }

        Timber.v("setState(State) - end");
    }

    /**
     * イベントを受け取るレシーバー
     */
    public static class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.v("onReceive(Context, Intent) - start");

            // Only ALARM_BURST is acted on; getInstance creates the manager if none exists yet,
            // but that does not call start.
            if (Action.ALARM_BURST.equals(intent.getAction())) {
                getInstance(context).reload();
            }

            Timber.v("onReceive(Context, Intent) - end");
        }
    }

    /**
     * Action
     */
    private static class Action {

        /**
         * アラーム通知
         */
        public static final String ALARM_BURST = "com.velralio.mlp.smartdeviceconnector.action.ALARM_BURST";
    }

    /**
     * 設定
     */
    public static abstract class Setting {

        /**
         * 設定変更通知の送信元に求める権限: the panel's system apps hold it, an app installed on the
         * panel can't, so its notices with forged extras are not received.
         */
        protected static final String SENDER_PERMISSION = "android.permission.WRITE_SECURE_SETTINGS";

        /**
         * コンテキスト
         */
        private final Context mContext;

        /**
         * ハンドラ
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        /**
         * 状態
         */
        private State mState = State.UPDATE;

        /**
         * 設定の状態の取得
         *
         * @return 設定の状態
         */
        public synchronized State getState() {
            // Synchronized with setState, so readers on other threads see the latest state.
            return mState;
        }

        /**
         * データの再取得
         */
        public synchronized void reload() {
            Timber.v("reload() - start");

            // ESTABLISHED settings are skipped, so the periodic alarm refetches only settings that
            // are pending or failed.
            if (mState != State.ESTABLISHED) {
                // With changed=false, moving to UPDATE posts a recompute only when the state was
                // ERROR; UPDATE to UPDATE posts nothing.
                setState(State.UPDATE, false);
                // obtain runs on a new thread so reload returns without waiting; the subclass
                // reports back later through onUpdate or onError.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        obtain();
                    }
                }).start();
            } else {
                Timber.v("reload() - info[%s] : skip", getClass().getSimpleName());
            }
            Timber.v("reload() - end");
        }

        /**
         * 状態更新イベント
         *
         * @param changed 変更があった場合 {@code true}
         */
        protected synchronized void onUpdate(boolean changed) {
            Timber.v("onUpdate(boolean) - start");

            // Entering ESTABLISHED from another state always publishes; ESTABLISHED to ESTABLISHED
            // publishes only when changed is true, for example when a port or the PDL list
            // differs.
            setState(State.ESTABLISHED, changed);

            Timber.v("onUpdate(boolean) - end");
        }

        /**
         * エラーイベント
         */
        protected synchronized void onError() {
            Timber.v("onError() - start");

            // ERROR publishes only on entering it; repeated failures while already in ERROR post
            // nothing.
            setState(State.ERROR, false);

            Timber.v("onError() - end");
        }

        /**
         * コンテキストの取得
         *
         * @return コンテキスト
         */
        protected Context getContext() {
            return mContext;
        }

        /**
         * 設定の取得
         */
        protected abstract void obtain();

        /**
         * コンストラクタ
         *
         * @param context コンテキスト
         */
        protected Setting(Context context) {
            Timber.v("Setting(Context) - start");
            mContext = context.getApplicationContext();
            // Keyed by class name, so one instance per Setting class is tracked and a second
            // instance of the same class replaces the first.
            SETTING_MAP.put(getClass().getName(), this);

            Timber.v("Setting(Context) - end");
        }

        /**
         * 状態の設定
         *
         * @param state   状態
         * @param changed 変更があった場合 {@code true}
         */
        private synchronized void setState(State state, boolean changed) {
            Timber.v("setState(State, boolean) - start");

            Timber.i("setState(State, boolean) - info[%s] : %s > %s [change=%s]"
                    , this.getClass().getSimpleName(), mState, state, changed);

            // Publishes when the state differs or the caller flags a data change.
            boolean publichable = (mState != state) || changed;

            mState = state;

            if (publichable) {
                // The combined recompute is posted to the main looper, so onUpdate and the Otto
                // post inside it run on the main thread whichever thread called setState.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If no SettingManager has been created, the update is dropped.
                        if (sInstance != null) {
                            sInstance.onUpdate();
                        }
                    }
                });
            }
            Timber.v("setState(State, boolean) - end");
        }

        /**
         * 状態
         */
        public static enum State {
            /**
             * 更新中
             */
            UPDATE,

            /**
             * 確立
             */
            ESTABLISHED,

            /**
             * エラー
             */
            ERROR,
        }
    }

    /**
     * Value
     */
    private static class Value {

        /**
         * 更新間隔
         */
        public static final int TIME_INTERVAL = 60 * 1000;

        /**
         * 自動切断時間：切断しない場合
         */
        public static final int MANUAL_DISCONNECT = 0;
    }
}
