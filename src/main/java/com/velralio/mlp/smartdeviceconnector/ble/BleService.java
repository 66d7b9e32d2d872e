/*
 * Runs a singleton state machine that answers broadcast requests for a BLE GATT profile and
 * publishes stored BLE data as characteristic values. When a peer writes the start characteristic,
 * it posts over HTTP to a decrypted URL. Receiver passes incoming intents to request or write.
 * request replies with an ordered broadcast, and mBroadcastReceiver feeds that broadcast's final
 * result code back into connect. Every public method delegates to the current State, which decides
 * what happens and calls setState, so the same call acts differently depending on earlier calls.
 * An Otto subscriber registered in the constructor turns settings changes into start and stop.
 */
package com.velralio.mlp.smartdeviceconnector.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.velralio.encryptutil.EncryptUtil;
import com.velralio.mlp.smartdeviceconnector.Const;
import com.velralio.mlp.smartdeviceconnector.setting.SettingManager;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class BleService {

	/**
	 * Intentアクションの定義
	 */
	private static class Action {
		/**
		 * Incoming action; Receiver answers it by calling request with the intent's ID extra.
		 */
		public static final String REQUEST_GATT_PROFILE = "jp.co.ricoh.advop.bleservice.REQUEST_GATT_PROFILE";
		public static final String GATT_PROFILE_ALL_UPDATE = "jp.co.ricoh.advop.bleservice.GATT_PROFILE_ALL_UPDATE";
		public static final String GATT_PROFILE_VALUE_UPDATE = "jp.co.ricoh.advop.bleservice.GATT_PROFILE_VALUE_UPDATE";
		/**
		 * Incoming action carrying a characteristic UUID and the written bytes, forwarded to
		 * write.
		 */
		public static final String NOTIFY_WRITE_REQUEST_EVENT = "jp.co.ricoh.advop.bleservice.NOTIFY_WRITE_REQUEST_EVENT";
		/**
		 * Sent as an ordered broadcast by gattProfileResponse; mBroadcastReceiver reads its final
		 * result code.
		 */
		public static final String RESPONSE_GATT_PROFILE = "jp.co.ricoh.advop.bleservice.RESPONSE_GATT_PROFILE";
		public static final String NOTIFY_LISTEN_EVENT = "jp.co.ricoh.advop.bleservice.NOTIFY_LISTEN_EVENT";
	}
	
	/**
	 * キーの定義
	 */
	private static class Key {
        public static final String PACKAGE = "PACKAGE";
        public static final String USE_BLE = "USE_BLE";
        public static final String GATT = "GATT";
        public static final String ID = "ID";
        public static final String SERVICE_UUID = "SERVICE_UUID";
        public static final String UUID = "UUID";
        public static final String VALUE = "VALUE";
        public static final String NOTIFICATION = "NOTIFICATION";
        public static final String CONFIRM = "CONFIRM";
        public static final String START = "START";
	}
	
	/**
	 * プロファイル定義
	 */
	private static class Profile {
		public static final String TAG_SERVICE_UUID = "62901A77-7F59-4488-9670-379329425ED2";
		public static final String TAG_CHARACTERISTIC_UUID = "9C949BCF-76A2-4078-B600-1A061EF0A494";
		public static final String START_CHARACTERISTIC_UUID = "B4A4A230-8488-464C-BA18-B0EDDF196688";
		public static final String END_CHARACTERISTIC_UUID = "80E8F6C3-DC8B-4B4F-B5DD-9ADF874269B6";
		/**
		 * Characteristics that receive consecutive chunks of the BLE data in gattProfileUdate;
		 * chunk i goes to entry i.
		 */
		public static final String[] TAG_DATA_UUIDS = {
			"BE52E237-FA7F-4BB3-94BE-50A4BB130EF2",
			"E2E74D62-15D1-46AE-B6E5-84670682945F",
		};
	}
	
	/**
	 * 値の定義
	 */
	private static class Value {
		/**
		 * Default used when the request intent carries no ID extra.
		 */
		public static final int ID = 0;
		public static final String CHARSET = "UTF-8";
		/**
		 * Prefix that, together with the Wi-Fi Direct setting, makes startResponse announce the
		 * direct-connection IP.
		 */
		public static final String DIRECT_SEGMENT = "http://192.168.20.";
		/**
		 * Chunk size in bytes for splitting BLE data across TAG_DATA_UUIDS.
		 */
		public static final int MAX_VALUE = 512;
	}

	/**
	 * 結果コードの定義
	 */
	private static class ResultCode {
		/**
		 * Initial result code of the response broadcast; receivers down the chain may replace it,
		 * and IGNORE or any other code leads to no connect call.
		 */
		public static final int SUCCESS = 0;
		public static final int ERROR = -1;
		public static final int IGNORE = -2;
	}
	
	/**
	 * Hands request and write actions to the singleton, creating it if needed; the two checks are
	 * independent, so an intent matching neither does nothing.
	 */
	public static class Receiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Timber.v("onReceive(Context, Intent) - start");
			
			if (Action.REQUEST_GATT_PROFILE.equals(intent.getAction())) {
				getInstance(context).request(intent.getIntExtra(Key.ID, Value.ID));
			}
			
			if (Action.NOTIFY_WRITE_REQUEST_EVENT.equals(intent.getAction())) {
				getInstance(context).write(intent.getStringExtra(Key.UUID), intent.getByteArrayExtra(Key.VALUE));
			}
			
			Timber.v("onReceive(Context, Intent) - end");
		}
	}
	
	/**
	 * Runs last in the ordered chain, so getResultCode is whatever earlier receivers left: SUCCESS
	 * and ERROR both pass the echoed USE_BLE flag into connect, differing only in makeProfile.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Timber.v("onReceive(Context, Intent) - start");
			
			if (Action.RESPONSE_GATT_PROFILE.equals(intent.getAction())) {
				if (getResultCode() == ResultCode.SUCCESS) {
					getInstance(context).connect(intent.getBooleanExtra(Key.USE_BLE, false), true);
				}
				
				else if (getResultCode() == ResultCode.ERROR) {
					getInstance(context).connect(intent.getBooleanExtra(Key.USE_BLE, false), false);
				}
			}
			
			
			Timber.v("onReceive(Context, Intent) - end");
		}
	};
	
	/**
	 * Application context, so the long-lived singleton keeps no shorter-lived caller context.
	 */
	private final Context mContext;
	private State mState;
	/**
	 * At most one active poster; startResponse replaces it and endResponse clears it.
	 */
	private HttpClient mHttpClient;
	
	/**
	 * 設定変更を監視するサブスクライバ
	 */
	private final Object mSubscriber = new Object() {
		
		@SuppressWarnings("unused")
		@Subscribe
		public void onUpdate(SettingManager setting) {
			Timber.v("onUpdate(SettingManager) - start");
			
			// Any posted SettingManager update routes into start or stop, whose effect depends on
			// the current state.
			if (setting.getUserSetting().getBluetoothEnabled()) {
				start();
			}
			
			else {
				stop();
			}
			
			Timber.v("onUpdate(SettingManager) - end");
		}
	};
	
	private static BleService sInstance = null;

	/**
	 * Synchronized so concurrent first calls share one instance; later calls ignore the context
	 * argument.
	 */
	public synchronized static BleService getInstance(Context context) {
		Timber.v("getInstance(Context) - start");
		if(sInstance == null) {
			sInstance = new BleService(context);
		}
		Timber.v("getInstance(Context) - end");
		return sInstance;
	}
	
	public void start() {
		Timber.v("start() - start");
		mState.start(this);
		Timber.v("start() - end");
	}
	
	public void stop() {
		Timber.v("stop() - start");
		mState.stop(this);
		Timber.v("stop() - end");
	}
	
	/**
	 * isGatt is the USE_BLE flag echoed back; makeProfile is true when the ordered broadcast ended
	 * in SUCCESS.
	 */
	public void connect(boolean isGatt,boolean makeProfile) {
		Timber.v("connect(boolean, boolean) - start");
		mState.connect(this, isGatt,makeProfile);
		Timber.v("connect(boolean, boolean) - end");
	}
	
	public void request(int id) {
		Timber.v("request(int) - start");
		mState.request(this, id);
		Timber.v("request(int) - end");
	}
	
	public void write(String uuid, byte[] value) {
		Timber.v("write(String, byte[]) - start");
		mState.write(this, uuid, value);
		Timber.v("write(String, byte[]) - end");
	}
	
	private BleService(Context context) {
		Timber.v("BleService(Context) - start");
		
		mState = State.INITIAL;
		mHttpClient = null;
		mContext = context.getApplicationContext();
		// Registered at construction, so settings posts can move the state from the moment the
		// singleton exists.
		SettingManager.register(mSubscriber);
		
		Timber.v("BleService(Context) - end");
	}
	
	/**
	 * Broadcasts a bare full-profile update carrying only this package name; several states send
	 * it for calls they do not otherwise act on.
	 */
	private void gattProfileAllUpdate() {
		Timber.v("gattProfileAllUpdate() - start");
		
		Intent intent = new Intent(Action.GATT_PROFILE_ALL_UPDATE);
		intent.putExtra(Key.PACKAGE, mContext.getPackageName());
		mContext.sendBroadcast(intent);
		
		Timber.v("gattProfileAllUpdate() - end");
	}
	
	private void gattProfileResponse(boolean isGatt, int id) {
		Timber.v("gattProfileResponse(boolean, int) - start : useBle=%s, sequence=%d", isGatt, id);

		Intent intent = new Intent(Action.RESPONSE_GATT_PROFILE);
		intent.putExtra(Key.PACKAGE, mContext.getPackageName());
		intent.putExtra(Key.USE_BLE, isGatt);
		intent.putExtra(Key.GATT, Const.Assets.getProfile(mContext));
		intent.putExtra(Key.ID, id);
		// mBroadcastReceiver is the result receiver and sees the code, starting from SUCCESS,
		// after all other receivers.
		mContext.sendOrderedBroadcast(intent, null, mBroadcastReceiver, null, ResultCode.SUCCESS, null, null);
		
		Timber.v("gattProfileResponse(boolean, int) - end");
	}
	
	private void gattProfileValueUpdate(String serviceUUID, String characteristicUUID, byte[] value) {
		Timber.v("gattProfileValueUpdate(String, String, byte[]) - start : characteristic=%s", characteristicUUID);
		
		Intent intent = new Intent(Action.GATT_PROFILE_VALUE_UPDATE);
		intent.putExtra(Key.PACKAGE, mContext.getPackageName());
		intent.putExtra(Key.SERVICE_UUID, serviceUUID);
		intent.putExtra(Key.UUID, characteristicUUID);
		intent.putExtra(Key.VALUE, value);
		intent.putExtra(Key.NOTIFICATION, false);
		intent.putExtra(Key.CONFIRM, false);
		mContext.sendBroadcast(intent);
		
		Timber.v("gattProfileValueUpdate(String, String, byte[]) - end");
	}
	
	/**
	 * Publishes each MAX_VALUE-byte chunk to the matching TAG_DATA_UUIDS entry, then publishes a
	 * JSON array of the used UUIDs to the tag characteristic. For example, 700 bytes gives count
	 * 700/512+1 = 2, with chunks [0,512) and [512,700). Null data publishes nothing.
	 */
	private void gattProfileUdate() {
		Timber.v("gattProfileUdate() - start");
		
		byte[] value = SettingManager.getInstance(mContext).getBleData();
		if (value != null) {
			int count = value.length / Value.MAX_VALUE + 1;
			JSONArray uuids = new JSONArray();

			for (int i = 0; i < count; i++) {
				String uuid = Profile.TAG_DATA_UUIDS[i];
				gattProfileValueUpdate(
					Profile.TAG_SERVICE_UUID, uuid,
					Arrays.copyOfRange(value, i * Value.MAX_VALUE,
						value.length < (i + 1) * Value.MAX_VALUE ? value.length : (i + 1) * Value.MAX_VALUE));
				uuids.put(uuid);
			}

			// UTF-8 support is required of every Java platform, so the catch only logs.
			try {
				gattProfileValueUpdate(
					Profile.TAG_SERVICE_UUID, Profile.TAG_CHARACTERISTIC_UUID,
					uuids.toString().getBytes(Value.CHARSET));
			} catch (UnsupportedEncodingException e) {
				Timber.e(e, "gattProfileUdate() - error");
			}
		}

		Timber.v("gattProfileUdate() - end");
	}
	
	/**
	 * Only assigns and logs the transition; callers send any broadcast afterwards.
	 */
	private void setState(State state) {
		Timber.v("setState(State) - start");
		Timber.i("setState(State) - info : %s > %s [%s]", mState, state, getClass().getSimpleName());
		mState = state;
		Timber.v("setState(State) - end");
	}
	
	/**
	 * Decrypts the written bytes into a URL, picks the local IP to announce, and starts a new
	 * poster. A null URL or an IP of 0 only logs an error.
	 */
	private void startResponse(byte[] value) {
		Timber.v("startResponse(byte[] data) - start");

		String url = EncryptUtil.decryptToText(value);

		if (url != null) {
			SettingManager setting = SettingManager.getInstance(mContext);
			
			// Direct mode needs both the enabled setting and the DIRECT_SEGMENT prefix; otherwise
			// the controller network address is used.
			boolean direct = setting.getWifiDirectSetting().getWifiDirectEnable()
				&& url.startsWith(Value.DIRECT_SEGMENT);

			int ip = direct
				? setting.getWifiDirectSetting().getIP()
				: setting.getControllerNetworkInfo().getIpv4Addr();

			if (ip != 0) {
				// The first octet sits in the top byte, so 0x01020304 formats as 1.2.3.4.
				String clientIP = String.format("%d.%d.%d.%d",
					(ip >> 24) & 0xff, (ip >> 16) & 0xff, (ip >> 8) & 0xff, ip & 0xff);
				
				Timber.i("startResponse(byte[] data) - info : url=%s", url);
				Timber.i("startResponse(byte[] data) - info : address=%s", clientIP);
				Timber.i("startResponse(byte[] data) - info : direct=%b", direct);
				
				// Closing the previous client first keeps only one retry loop alive.
				if(mHttpClient != null) {
					mHttpClient.close();
				}
				
				mHttpClient = new HttpClient(url, clientIP, direct);
				mHttpClient.request();
				
				Timber.v("startResponse(byte[] data) - end");
			}
			
			else {
				Timber.e("startResponse(byte[] data) - error : ip=0");
			}
		}
		
		else {
			Timber.e("startResponse(byte[] data) - error : url=null");
		}
	}
	
	
	/**
	 * Reached on an END characteristic write and when a post succeeds or exhausts its retries;
	 * nulling the field tells startResponse that nothing needs closing.
	 */
	private void endResponse() {
		Timber.v("endResponse() - start");

		if (mHttpClient != null) {
			mHttpClient.close();
			mHttpClient = null;
		}
		
		Timber.v("endResponse() - end");
	}
	
	/**
	 * Posts to one URL with Client and Direct headers, retrying on failure; each instance serves a
	 * single startResponse.
	 */
	private class HttpClient extends AsyncHttpClient {

		private static final String CLIENT = "Client";
		private static final String DIRECT = "Direct";
		
		/**
		 * Passed to setTimeout, in milliseconds.
		 */
		private static final int TIMEOUT = 500;
		private static final int RETRY_COUNT = 120;
		
		private final JsonHttpResponseHandler mResponseHandler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				
				Timber.v("onSuccess(int, Header[], JSONObject) - start");
				
				Timber.w("onSuccess(int, Header[], JSONObject) - info : statusCode=%d", statusCode);

				// Any JSON success ends the exchange and releases this client through endResponse.
				endResponse();
				
				Timber.v("onSuccess(int, Header[], JSONObject) - end");
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				
				Timber.v("onFailure(int, Header[], Throwable, JSONObject) - start");
				
				Timber.w(throwable,
						"onFailure(int, Header[], Throwable, JSONObject) - info : statusCode=%d", statusCode);
				
				// The post-increment compares the old count, so up to RETRY_COUNT reposts follow
				// the first attempt.
				if (mRetryCount++ < RETRY_COUNT) {
					request();
				}
				
				else {
					endResponse();
				}
				
				Timber.v("onFailure(int, Header[], Throwable, JSONObject) - end");
			}
		};
		
		private final String mUrl;
		/**
		 * Incremented by onFailure and forced to the limit by close.
		 */
		private int mRetryCount = 0;

		private HttpClient(String url, String clientIP, boolean direct) {
			// コンストラクタ
			Timber.v("HttpClient(String, String) - start");
			mUrl = url;
			// Headers apply to every post from this client, retries included.
			addHeader(CLIENT, clientIP);
			addHeader(DIRECT, String.valueOf(direct));
			setTimeout(TIMEOUT);
			Timber.v("HttpClient(String, String) - end");
		}

		private void request() {
			// リクエスト
			Timber.v("request() - start");
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					Timber.i("post() - info : post=%s", mUrl);
					post(mUrl, mResponseHandler);
				}
			}).start();
			
			Timber.v("request() - end");
		}
		
		private void close() {
			// クローズ
			Timber.v("close() - start");
			// Setting the counter to the limit makes any later onFailure end instead of reposting.
			mRetryCount = RETRY_COUNT;

			// true asks the library to interrupt requests already running.
			cancelAllRequests(true);
			
			Timber.v("close() - end");
		}
	}
	
	/**
	 * Each constant overrides only the calls it reacts to; the rest fall to the empty defaults,
	 * and every state shares request.
	 */
	private enum State {

		INITIAL {
			@Override
			public void start(BleService self) {
				Timber.v("INITIAL.start(BleService) - start");

				self.setState(START);

				Timber.v("INITIAL.start(BleService) - end");
			}

			@Override
			public void stop(BleService self) {
				Timber.v("INITIAL.stop(BleService) - start");

				self.setState(STOP);

				Timber.v("INITIAL.stop(BleService) - end");
			}
		},

		START {
			@Override
			public void stop(BleService self) {
				Timber.v("START.stop(BleService) - start");

				self.setState(STOP);

				Timber.v("START.stop(BleService) - end");
			}
		},

		STOP {
			@Override
			public void start(BleService self) {
				Timber.v("STOP.start(BleService) - start");

				self.setState(START);
				// Leaving STOP announces the full profile; leaving INITIAL does not.
				self.gattProfileAllUpdate();

				Timber.v("STOP.start(BleService) - end");
			}
		},
		
		CONNECT {
			@Override
			public void stop(BleService self) {
				Timber.v("CONNECT.stop(BleService) - start");

				// stop keeps the state and only rebroadcasts the full profile.
				self.gattProfileAllUpdate();

				Timber.v("CONNECT.stop(BleService) - end");
			}

			@Override
			public void connect(BleService self, boolean isGatt, boolean makeProfile) {
				Timber.v("CONNECT.connect(BleService, boolean, boolean) - start");

				// Only a Bluetooth-enabled reply matters here: success moves to TRANSMISSION and
				// publishes the data, and failure rebroadcasts the full profile.
				if (isGatt) {
					if (makeProfile) {
						self.setState(TRANSMISSION);
						self.gattProfileUdate();
					}
					
					else {
						self.gattProfileAllUpdate();
					}
				}

				Timber.v("CONNECT.connect(BleService, boolean, boolean) - end");
			}
		},

		DISCONNECT {
			@Override
			public void start(BleService self) {
				Timber.v("DISCONNECT.start(BleService) - start");

				self.gattProfileAllUpdate();

				Timber.v("DISCONNECT.start(BleService) - end");
			}

			@Override
			public void connect(BleService self, boolean isGatt, boolean makeProfile) {
				Timber.v("DISCONNECT.connect(BleService, boolean) - start");

				// Handles only replies with USE_BLE false; success returns to START or STOP
				// according to the Bluetooth setting at that moment.
				if (!isGatt) {
					if (makeProfile) {
						self.setState(
								SettingManager.getInstance(self.mContext).getUserSetting()
										.getBluetoothEnabled() ? START : STOP);
					}
					
					else {
						self.gattProfileAllUpdate();
					}
				}

				Timber.v("DISCONNECT.connect(BleService, boolean) - end");
			}
		},

		TRANSMISSION {
			@Override
			public void start(BleService self) {
				Timber.v("TRANSMISSION.start(BleService) - start");

				// start while transmitting republishes the data instead of changing state.
				self.gattProfileUdate();

				Timber.v("TRANSMISSION.start(BleService) - end");
			}

			@Override
			public void stop(BleService self) {
				Timber.v("TRANSMISSION.stop(BleService) - start");

				self.gattProfileAllUpdate();

				Timber.v("TRANSMISSION.stop(BleService) - end");
			}

			@Override
			public void connect(BleService self, boolean isGatt, boolean makeProfile) {
				Timber.v("TRANSMISSION.connect(BleService, boolean, boolean) - start");

				// Failure rebroadcasts whatever isGatt is; success with Bluetooth off drops to
				// STOP.
				if (!makeProfile) {
					self.gattProfileAllUpdate();
				}
				
				else if (!isGatt) {
					self.setState(STOP);
				}

				Timber.v("TRANSMISSION.connect(BleService, boolean, boolean) - end");
			}

			@Override
			public void write(BleService self, String uuid, byte[] value) {
				Timber.v("TRANSMISSION.write(BleService, String, byte[]) - start : uuid=%s", uuid);

				// Writes act only in this state; both comparisons ignore case and are independent.
				if (Profile.START_CHARACTERISTIC_UUID.equalsIgnoreCase(uuid)) {
					self.startResponse(value);
				}

				if (Profile.END_CHARACTERISTIC_UUID.equalsIgnoreCase(uuid)) {
					self.endResponse();
				}

				Timber.v("TRANSMISSION.write(BleService, String, byte[]) - end   : uuid=%s", uuid);
			}
		};

		public void start(BleService self) {
		}

		public void stop(BleService self) {
		}

		public void connect(BleService self, boolean isGatt, boolean makeProfile) {
		}

		public void request(BleService self, int id) {
			Timber.v("request(BleService, int) - start");

			// Reads the current setting, not the state, so a request from any state moves to
			// CONNECT or DISCONNECT before the response goes out; the matching connect arrives
			// later through mBroadcastReceiver.
			boolean isGatt = SettingManager.getInstance(self.mContext).getUserSetting()
					.getBluetoothEnabled();
			self.setState(isGatt ? CONNECT : DISCONNECT);
			self.gattProfileResponse(isGatt, id);

			Timber.v("request(BleService, int) - end");
		}

		public void write(BleService self, String uuid, byte[] value) {
		}
	}
}
