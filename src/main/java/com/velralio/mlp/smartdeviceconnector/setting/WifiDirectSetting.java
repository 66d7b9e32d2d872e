/*
 * Tracks the device's Wi-Fi Direct group-owner settings (enable flags, SSID, password, IP, stealth
 * flag, security type) as reported by broadcasts from the system settings. The constructor
 * registers one receiver for change notifications, accepting only senders that hold
 * SENDER_PERMISSION. obtain() sends an ordered request broadcast whose answer returns to that same
 * receiver. Both paths end in update(Bundle), which resets every field, reads the bundle, and
 * calls onUpdate with whether anything changed, or onError when no data came back. Network details
 * are kept only while both Wi-Fi Direct and group-owner mode are enabled.
 */
package com.velralio.mlp.smartdeviceconnector.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.velralio.smartdeviceconnector.format.TagFormatV2;

import timber.log.Timber;

/**
 * Wi-Fi Direct設定値
 */
public class WifiDirectSetting extends SettingManager.Setting {
	/**
	 * 定義
	 */
	private static class Value {
		/**
		 * WPA/WPA2-PSK
		 */
		public static final int WPA_WPA2_PSK = 0;
	}

	/**
	 * Action
	 */
	private static class Action {
		/**
		 * Wi-Fi Direct設定変更通知
		 */
		public static final String NOTIFY_WIFI_DIRECT_SETTINGS = "com.android.settings.NOTIFY_WIFI_DIRECT_SETTINGS";

		/**
		 * Wi-Fi Direct設定を取得
		 */
		public static final String GET_WIFI_DIRECT_SETTINGS_DETAIL = "com.android.settings.GET_WIFI_DIRECT_SETTINGS_DETAIL";
	}

	/**
	 * Key
	 */
	private static class Key {
		/**
		 * Wi-Fi Direct有効設定
		 */
		public static final String WIFI_DIRECT_ENABLE = "WIFI_DIRECT_ENABLE";

		/**
		 * Wi-Fi Direct GO有効設定
		 */
		public static final String WIFI_DIRECT_GO_ENABLE = "WIFI_DIRECT_GO_ENABLE";

		/**
		 * SSID
		 */
		public static final String SSID = "SSID";

		/**
		 * Password
		 */
		public static final String PASS = "PASS";

		/**
		 * IP Address
		 */
		public static final String IP = "IP";

		/**
		 * ステルス設定
		 */
		public static final String STEALTH = "STEALTH";

		/**
		 * 暗号
		 */
		public static final String SECURITY = "SECURITY";
	}

	/**
	 * 通知結果コード
	 */
	private static class ResultCode {
		/**
		 * 成功
		 */
		public static final int SUCCESS = 0;

		/**
		 * エラー
		 */
		public static final int ERROR = -1;
	}

	/**
	 * Wi-Fi Direct 有効
	 */
	private boolean mWifiDirectEnable = false;

	/**
	 * Wi-Fi Direct GO 有効
	 */
	private boolean mWifiDirectGoEnable = false;

	/**
	 * SSID
	 */
	private String mSSID = null;

	/**
	 * Password
	 */
	private String mPass = null;

	/**
	 * IP
	 */
	private int mIP = 0;
	/**
	 * STEALTH
	 */
	private boolean mStealth = false;

	/**
	 * Security
	 */
	private byte mSecurity = TagFormatV2.WifiSecurity.WPA;

	/**
	 * @return Wi-Fi Direct と GO が共に有効か
	 */
	public boolean getWifiDirectEnable() {
		// update() leaves the GO flag false whenever Wi-Fi Direct is off, so this is true only
		// when both bundle flags were true.
		return mWifiDirectEnable & mWifiDirectGoEnable;
	}

	/**
	 * @return SSID
	 */
	public String getSSID() {
		return mSSID;
	}

	/**
	 * @return PASS
	 */
	public String getPass() {
		return mPass;
	}

	/**
	 * @return IP
	 */
	public int getIP() {
		return mIP;
	}

	/**
	 * @return ステルス設定
	 */
	public boolean getStealth() {
		return mStealth;
	}

	/**
	 * @return SECURITY
	 */
	public byte getSecurity() {
		return mSecurity;
	}

	/**
	 * Wi-Fi Direct設定変更通知受信用BroadcastReceiver
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Timber.v("onReceive(Context, Intent) - start");

			// A notification carries its data in the intent extras, while the answer to obtain()'s
			// ordered broadcast comes back in the result extras set along the receiver chain.
			String action = intent.getAction();
			if (Action.NOTIFY_WIFI_DIRECT_SETTINGS.equals(action)) {
				Bundle bundle = intent.getExtras();
				update(bundle);
			}
			if (Action.GET_WIFI_DIRECT_SETTINGS_DETAIL.equals(action)) {
				// getResultExtras(false) returns null rather than creating an empty Bundle.
				// obtain() starts with result code 0 (SUCCESS) and no extras, so if no receiver
				// supplies data the failure path is taken.
				Bundle bundle = getResultExtras(false);
				if ((bundle != null) && (getResultCode() == ResultCode.SUCCESS)) {
					update(bundle);
				} else {
					// 取得に失敗した場合
					update(null);
				}
			}
			Timber.v("onReceive(Context, Intent) - end");
		}
	};

	@Override
	protected void obtain() {
		Timber.v("obtain() - start");
		// Wi-Fi Direct設定を取得するインテントを投げる。
		Intent i = new Intent(Action.GET_WIFI_DIRECT_SETTINGS_DETAIL);
		// Naming mBroadcastReceiver as the result receiver makes it run last, after every other
		// receiver of the ordered broadcast, so it sees the final result code and extras.
		getContext().sendOrderedBroadcast(i, null, mBroadcastReceiver, null, 0, null, null);
		Timber.v("obtain() - end");
	}

	/**
	 * コンストラクタ
	 *
	 * @param context
	 *            context
	 */
	protected WifiDirectSetting(Context context) {
		super(context);

		Timber.v("WifiDirectSetting(Context) - start");
		// Wi-Fi Direct設定変更通知を受信
		IntentFilter intentFilter = new IntentFilter(Action.NOTIFY_WIFI_DIRECT_SETTINGS);
		// Only broadcasts from senders holding SENDER_PERMISSION reach the receiver; the null
		// scheduler means delivery on the main thread.
		getContext().registerReceiver(mBroadcastReceiver, intentFilter, SENDER_PERMISSION, null);
		Timber.v("WifiDirectSetting(Context) - end");
	}

	/**
	 * Wi-Fi Direct設定更新
	 *
	 * @param bundle
	 *            パラメータ
	 */
	private void update(Bundle bundle) {
		Timber.v("update(Bundle) - start");

		// Keep the old values for the change test at the end.
		boolean preWifiDirectEnable = mWifiDirectEnable;
		boolean preWifiDirectGoEnable = mWifiDirectGoEnable;
		String preSSID = mSSID;
		String prePass = mPass;
		int preIP = mIP;
		boolean preStealth = mStealth;
		byte preSecurity = mSecurity;

		// Reset to defaults first, so fields the bundle omits, or skips because a flag is off,
		// never keep stale values.
		mWifiDirectEnable = false;
		mWifiDirectGoEnable = false;
		mSSID = null;
		mPass = null;
		mIP = 0;
		mStealth = false;
		mSecurity = TagFormatV2.WifiSecurity.WPA;

		if (bundle == null) {
			// A failed fetch leaves every field at its default and reports onError instead of
			// onUpdate.
			onError();
		} else {
			mWifiDirectEnable = bundle.getBoolean(Key.WIFI_DIRECT_ENABLE);
			if (mWifiDirectEnable) {
				// The GO flag is read only when Wi-Fi Direct itself is enabled; Bundle.getBoolean
				// gives false for a missing key.
				mWifiDirectGoEnable = bundle.getBoolean(Key.WIFI_DIRECT_GO_ENABLE);
			}

			if (mWifiDirectEnable && mWifiDirectGoEnable) {
				mSSID = bundle.getString(Key.SSID);
				mPass = bundle.getString(Key.PASS);
				mIP = parseIpAddress(bundle.getString(Key.IP));
				mStealth = bundle.getBoolean(Key.STEALTH);
				mSecurity = parseSecurityType(bundle.getInt(Key.SECURITY));
			}

			// TextUtils.equals treats two nulls as equal, so a setting that stays disabled, with
			// SSID and password null, counts as unchanged.
			onUpdate((preWifiDirectEnable != mWifiDirectEnable) || (preWifiDirectGoEnable != mWifiDirectGoEnable) || !TextUtils.equals(preSSID, mSSID) || !TextUtils.equals(prePass, mPass) || (preIP != mIP) || (preStealth != mStealth) || (preSecurity != mSecurity));
		}
		Timber.i("update() - info : mWifiDirectEnable=%s", mWifiDirectEnable);
		Timber.i("update() - info : mWifiDirectGoEnable=%s", mWifiDirectGoEnable);
		Timber.i("update() - info : mSSID=%s", mSSID);
		// The password is masked; only whether one is present is logged.
		Timber.v("update() - info : mPass=%s", (mPass == null ? "null" : "****"));
		Timber.i("update() - info : mIP=%s", mIP);
		Timber.i("update() - info : mStealth=%s", mStealth);
		Timber.i("update() - info : mSecurity=%s", mSecurity);

		Timber.v("update(Bundle) - end");
	}

	/**
	 * IPアドレス文字列をintに変換する。
	 *
	 * IPアドレス文字列がnullまたは解析失敗の場合、0を返す。
	 *
	 * @param ipaddr
	 *            IPアドレス文字列
	 * @return 変換した値
	 */
	private static int parseIpAddress(String ipaddr) {
		Timber.v("parseIpAddress(String) - start");

		int ip = 0;
		if (ipaddr != null) {
			// split takes a regular expression, so the dot is escaped; text that does not yield
			// exactly four parts returns 0.
			String[] strArray = ipaddr.split("\\.");
			if (strArray.length == 4) {
				try {
					ip += Integer.parseInt(strArray[0]) << 24;
					ip += Integer.parseInt(strArray[1]) << 16;
					ip += Integer.parseInt(strArray[2]) << 8;
					ip += Integer.parseInt(strArray[3]);
				} catch (NumberFormatException e) {
					Timber.e(e, "parseIpAddress() - error");
				}
			}
		}

		Timber.v("parseIpAddress(String) - end");

		return ip;
	}

	/**
	 * Securityを変換する。
	 *
	 * @param securityType
	 *            暗号種別
	 * @return 変換した値
	 */
	private static byte parseSecurityType(int securityType) {
		Timber.v("parseSecurityType(int) - start");

		byte security;
		// Both branches give TagFormatV2.WifiSecurity.WPA, so every code, known or not, maps to
		// WPA.
		switch (securityType) {
		case Value.WPA_WPA2_PSK:
			security = TagFormatV2.WifiSecurity.WPA;
			break;
		default:
			security = TagFormatV2.WifiSecurity.WPA;
			break;
		}

		Timber.v("parseSecurityType(int) - end");

		return security;
	}
}
