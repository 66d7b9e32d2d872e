/*
 * Reads the hardware (MAC) address of the "wlan0" network interface once, in the constructor, and
 * exposes it as a boxed Byte array; obtain() fetches nothing. The address stays null when no such
 * interface exists, when it reports no address, or when enumeration fails. onUpdate(true) is
 * called in every case.
 */
package com.velralio.mlp.smartdeviceconnector.setting;

import android.content.Context;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * WiFi設定値
 */
public class WifiSetting extends SettingManager.Setting {
	/**
	 * 定義
	 */
	private static class Value {
		/**
		 * WIFIインターフェース名
		 */
		public static final String WIFI_INTERFACE_NAME = "wlan0";
	}

	/**
	 * MACアドレス
	 */
	private Byte[] mMacAddress = null;

	/**
	 * @return the mMacAddress
	 */
	public Byte[] getMacAddress() {
		return mMacAddress;
	}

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
	protected WifiSetting(Context context) {
		super(context);
		Timber.v("WifiSetting(Context) - start");

		try {
			// 全インターフェース取得
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				// WIFIインターフェース抽出
				if (Value.WIFI_INTERFACE_NAME.equals(intf.getName())) {
					// MACアドレス格納
					byte[] macAddress = intf.getHardwareAddress();
					// An interface without a hardware address does not end the search; the loop
					// moves on to the next one.
					if (macAddress != null) {
						// Each byte is boxed one by one because a byte[] cannot be assigned to a
						// Byte[].
						mMacAddress = new Byte[macAddress.length];
						for (int i = 0; i < macAddress.length; i++) {
							mMacAddress[i] = macAddress[i];
						}
						break;
					}
				}
			}
		} catch (SocketException e) {
			Timber.e(e, "WifiSetting(Context) - error");
		}
		Timber.i("update() - info : mMacAddress=%s", (mMacAddress == null ? "null" : Arrays.asList(mMacAddress)));

		onUpdate(true);
		Timber.v("WifiSetting(Context, SettingManager) - end");
	}
}
