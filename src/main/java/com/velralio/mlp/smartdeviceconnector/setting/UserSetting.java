/*
 * Holds the per-user connection settings (SSL flag, user/guest login flag, Bluetooth flag,
 * auto-disconnect time, custom-port switch and port number) and keeps them in the private
 * SharedPreferences file "qr_setting_data". The constructor loads every value and calls
 * onUpdate(true). While loading, it converts SSL and permission entries stored as booleans into
 * the "1"/"0" strings this class now writes. Later changes arrive through update(), which writes
 * all six values back only when at least one differs and reports that result to onUpdate. getPorts
 * derives the list of accepted ports from the port switch and the port number.
 */
package com.velralio.mlp.smartdeviceconnector.setting;

import android.content.Context;
import android.content.SharedPreferences;

import timber.log.Timber;

/**
 * ユーザ個別設定値(SSL設定、ユーザ認証、Bluetooth設定）
 */
public class UserSetting extends SettingManager.Setting {
	/**
	 * 値詰め替え情報
	 */
	public static class Value {
		/**
		 * 機器のSSL設定(true)
		 */
		public static final String ITEM_SSL_ENABLED_TRUE = "1";
		/**
		 * 機器のSSL設定(false)
		 */
		public static final String ITEM_SSL_ENABLED_FALSE = "0";

		/**
		 * 機器のユーザ認証設定（true）
		 */
		public static final String ITEM_GEST_ENABLED_TRUE = "1";
		/**
		 * 機器のユーザ認証設定（false）
		 */
		public static final String ITEM_GEST_ENABLED_FALSE = "0";

		/**
		 * ユーザ定義可能なポートの下限値
		 */
		public static final Integer MIN_PORT = 1024;

		/**
		 * ユーザ定義可能なポートの上限値
		 */
		public static final Integer MAX_PORT = 65535;

		/**
		 * 既定のポート値
		 */
		public static final Integer DEFAULT_PORT = 8080;

		/**
		 * ポート80
		 */
		public static final Integer SUBSTITUTE_PORT = 80;

		/**
		 * ユーザ定義の既定値
		 */
		public static final Integer USER_PORT = 8081;
	}

	/**
	 * 機器のキー定義
	 */
	public static class Key {
		/**
		 * 機器のSSL設定
		 */
		public static final String SSL_ENABLED = "SSL_ENABLED";

		/**
		 * 機器のユーザ認証設定
		 */
		public static final String USER_PERMISSION = "PERMITION";

		/**
		 * 機器のBluetooth設定
		 */
		public static final String BLUETOOTHE_ENABLED = "BLUETOOTHE_ENABLED";

		/**
		 * 機器の自動切断時間設定
		 */
		public static final String AUTO_DISCONNECT = "AUTO_DISCONNECT";

		/**
		 * 機器のポート設定
		 */
		public static final String PORT_SETTING = "PORT_SETTING";

		/**
		 * ポート番号
		 */
		public static final String PORT_NUMBER = "PORT_NUMBER";
	}

	/**
	 * プリファレンス名情報
	 */
	private static final String PREFERENCE_NAME = "qr_setting_data";

	/**
	 * SSL設定
	 */
	private boolean mSslEenabled = false;

	/**
	 * ユーザ権限(true:ユーザ)
	 */
	private boolean mUserPermission = false;

	/**
	 * Bluetooth設定
	 */
	private boolean mBluetoothEnabled = false;

	/**
	 * 自動切断時間
	 */
	private int mAutoDisconnect = 0;

	/**
	 * ポート設定
	 */
	private boolean mPortSetting = false;

	/**
	 * ポート番号
	 */
	private Integer mPortNumber = Value.USER_PORT;

	/**
	 * 個別設定値
	 */
	private final SharedPreferences mSharedPreferences;

	/**
	 * 機器SSLEnableState状態取得
	 * 
	 * @return 機器SSLEnableStateの設定状態
	 */
	public boolean getSslEenabled() {
		return mSslEenabled;
	}

	/**
	 * ログイン種別取得(ゲスト or ユーザ)
	 * 
	 * @return ログイン種別（ユーザ又はゲスト）
	 */
	public boolean getUserPermission() {
		return mUserPermission;
	}

	/**
	 * Bluetooth設定状態取得
	 * 
	 * @return Bluetooth設定状態
	 */
	public boolean getBluetoothEnabled() {
		return mBluetoothEnabled;
	}

	/**
	 * 自動切断時間の取得
	 * 
	 * @return 自動切断時間
	 */
	public int getAutoDisconnect() {
		return mAutoDisconnect;
	}

	/**
	 * ポート設定状態取得
	 * 
	 * @return ポート設定
	 */
	public boolean getPortSetting() {
		return mPortSetting;
	}

	/**
	 * ポート番号
	 * 
	 * @return ポート番号
	 */
	public int getPortNumber() {
		// Auto-unboxes the stored Integer; the field is never null because both its initializer
		// and the constructor give it an int value.
		return mPortNumber;
	}

	/**
	 * 接続を許可するポート番号を取得する。
	 * 
	 * @return 接続を許可するポート番号の配列
	 */
	public Short[] getPorts() {
		Short[] ports;
		// The custom port is listed first only when the switch is on and the number differs from
		// DEFAULT_PORT, so the default never appears twice. Example: switch on with 8081 gives
		// {8081, 8080, 80}; switch off, or the number set to 8080, gives {8080, 80}.
		if (mPortSetting && !mPortNumber.equals(Value.DEFAULT_PORT)) {
			// shortValue keeps only the low 16 bits, so a stored number above 32767 comes out
			// negative; 65535, for example, becomes -1.
			ports = new Short[] { mPortNumber.shortValue(), Value.DEFAULT_PORT.shortValue(), Value.SUBSTITUTE_PORT.shortValue() };
		} else {
			ports = new Short[] { Value.DEFAULT_PORT.shortValue(), Value.SUBSTITUTE_PORT.shortValue() };
		}
		return ports;
	}

	/**
	 * ユーザ個別設定の更新
	 * 
	 * @param sslEenabled
	 *            機器のSSL設定
	 * @param userPermission
	 *            ログイン区分(true:ユーザ)
	 * @param autoDisconnect
	 *            自動切断時間
	 */
	public void update(boolean sslEenabled, boolean userPermission, boolean bluetoothEnabled, int autoDisconnect, boolean portSetting, int portNumber) {
		Timber.v("update(boolean, boolean, boolean, int, boolean, int) - start");

		// Snapshot the current values before overwriting them so the change check can compare old
		// against new.
		boolean preSslEenabled = mSslEenabled;
		boolean preUserPermission = mUserPermission;
		boolean preBluetoothEnabled = mBluetoothEnabled;
		int preAutoDisconnect = mAutoDisconnect;
		boolean prePortSetting = mPortSetting;
		int prePortNumber = mPortNumber;

		mSslEenabled = sslEenabled;
		mUserPermission = userPermission;
		mBluetoothEnabled = bluetoothEnabled;
		mAutoDisconnect = autoDisconnect;
		mPortSetting = portSetting;
		// Assigning the int boxes it into the Integer field. The change check then compares
		// prePortNumber, an int, with this field, which unboxes and compares values, not
		// references.
		mPortNumber = portNumber;

		// 変更有れば個別設定にも反映
		boolean change = ((preSslEenabled != mSslEenabled) || (preUserPermission != mUserPermission) || (preBluetoothEnabled != mBluetoothEnabled) || (preAutoDisconnect != mAutoDisconnect) || (prePortSetting != mPortSetting) || (prePortNumber != mPortNumber));
		// Nothing is written when all six values match the previous ones; otherwise every key is
		// rewritten, not just the changed one.
		if (change) {
			// SSL and permission are stored as "1"/"0" strings, the form the constructor reads.
			// commit() writes synchronously, so the file is updated before onUpdate runs.
			mSharedPreferences.edit().putString(Key.SSL_ENABLED, (sslEenabled ? Value.ITEM_SSL_ENABLED_TRUE : Value.ITEM_SSL_ENABLED_FALSE)).putString(Key.USER_PERMISSION, (userPermission ? Value.ITEM_GEST_ENABLED_TRUE : Value.ITEM_GEST_ENABLED_FALSE)).putBoolean(Key.BLUETOOTHE_ENABLED, bluetoothEnabled).putInt(Key.AUTO_DISCONNECT, autoDisconnect).putBoolean(Key.PORT_SETTING, mPortSetting).putInt(Key.PORT_NUMBER, mPortNumber).commit();
		}

		// onUpdate runs on every call, with change telling it whether any value differed.
		onUpdate(change);
		Timber.i("update() - info : mSslEenabled=%s", mSslEenabled);
		Timber.i("update() - info : mUserPermission=%s", mUserPermission);
		Timber.i("update() - info : mBluetoothEnabled=%s", mBluetoothEnabled);
		Timber.i("update() - info : mAutoDisconnect=%s", mAutoDisconnect);
		Timber.i("update() - info : mPortSetting=%b", mPortSetting);
		Timber.i("update() - info : mPortNumber=%d", mPortNumber);

		Timber.v("update(boolean, boolean, boolean, boolean, int, boolean, int) - end");
	}

	/**
	 * Nothing to fetch: the values come from preferences in the constructor and from update().
	 */
	@Override
	protected void obtain() {
		// 処理なし
		Timber.v("obtain() - start");
		Timber.v("obtain() - end");
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            context
	 */
	protected UserSetting(Context context) {
		super(context);
		Timber.v("UserSetting(Context) - start");

		// MODE_PRIVATE limits the file to this app; the same instance serves loading here and
		// saving in update().
		mSharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

		// プリファレンスデータからSSL設定を作成
		try {
			// getString throws ClassCastException when the key holds a boolean written in the
			// older form, which the catch branch handles. A missing key defaults to "0", i.e.
			// false.
			mSslEenabled = Value.ITEM_SSL_ENABLED_TRUE.equals(mSharedPreferences.getString(Key.SSL_ENABLED, Value.ITEM_SSL_ENABLED_FALSE));
		} catch (ClassCastException ex) {
			Timber.i(ex, "UserSetting(Context) - info : SslEenabled preference version up.");
			// Read the legacy boolean and rewrite the key as a "1"/"0" string, so later loads take
			// the try path and update() keeps a single format.
			mSslEenabled = mSharedPreferences.getBoolean(Key.SSL_ENABLED, false);
			// バージョンアップ対応でプリファレンス削除
			mSharedPreferences.edit().remove(Key.SSL_ENABLED).putString(Key.SSL_ENABLED, (mSslEenabled ? Value.ITEM_SSL_ENABLED_TRUE : Value.ITEM_SSL_ENABLED_FALSE)).commit();
		}

		// プリファレンスデータから、ログイン区分（ユーザ or ゲスト)の設定を作成
		try {
			// Same migration as for SSL: the string form is tried first, and the legacy boolean is
			// read in the catch branch.
			mUserPermission = Value.ITEM_GEST_ENABLED_TRUE.equals(mSharedPreferences.getString(Key.USER_PERMISSION, Value.ITEM_GEST_ENABLED_FALSE));
		} catch (ClassCastException ex) {
			Timber.i(ex, "UserSetting(Context) - info : UserPermission preference version up.");
			mUserPermission = mSharedPreferences.getBoolean(Key.USER_PERMISSION, false);
			// バージョンアップ対応でプリファレンス削除
			mSharedPreferences.edit().remove(Key.USER_PERMISSION).putString(Key.USER_PERMISSION, (mUserPermission ? Value.ITEM_GEST_ENABLED_TRUE : Value.ITEM_GEST_ENABLED_FALSE)).commit();
		}

		// The remaining keys are always written with one type, so they are read directly; absent
		// keys give false, 0 and USER_PORT.
		mBluetoothEnabled = mSharedPreferences.getBoolean(Key.BLUETOOTHE_ENABLED, false);
		mAutoDisconnect = mSharedPreferences.getInt(Key.AUTO_DISCONNECT, 0);
		mPortSetting = mSharedPreferences.getBoolean(Key.PORT_SETTING, false);
		mPortNumber = mSharedPreferences.getInt(Key.PORT_NUMBER, Value.USER_PORT);
		Timber.i("update() - info : mSslEenabled=%s", mSslEenabled);
		Timber.i("update() - info : mUserPermission=%s", mUserPermission);
		Timber.i("update() - info : mBluetoothEnabled=%s", mBluetoothEnabled);
		Timber.i("update() - info : mAutoDisconnect=%s", mAutoDisconnect);
		Timber.i("update() - info : mPortSetting=%b", mPortSetting);
		Timber.i("update() - info : mPortNumber=%d", mPortNumber);

		// Passing true reports the freshly loaded values as changed even when they equal the field
		// initializers.
		onUpdate(true);
		Timber.v("UserSetting(Context) - end");
	}
}
