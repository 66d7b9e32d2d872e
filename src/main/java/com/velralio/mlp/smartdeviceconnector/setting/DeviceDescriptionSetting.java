/*
 * Fetches the device serial number over HTTP. obtain() starts an asynchronous GET of the
 * deviceInfo REST resource, carrying the X-Application-Id header set in the constructor. The
 * response handler passes a parsed JSON body to update(), and every failure passes null instead.
 * update() then keeps the serial number and calls onUpdate() with whether it changed, or onError()
 * when there was no response.
 */
package com.velralio.mlp.smartdeviceconnector.setting;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.velralio.mlp.smartdeviceconnector.Const;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * デバイス内のDevice Descriptionを保持するクラス
 */
public class DeviceDescriptionSetting extends SettingManager.Setting {
    private final AsyncHttpClient mHttpClient;

    /**
     * Null until a response has been read, and null again after a failure or after a body without
     * the field.
     */
    private String mSerialNumber;

    private static class Key {
        public static final String X_APPLICATION_ID = "X-Application-Id";

        public static final String DEVICE_DESCRIPTION = "deviceDescription";

        public static final String SERIAL_NUMBER = "serialNumber";

        public static final String MODEL_NAME = "modelName";

        public static final String VENDOR_NAME = "vendorName";

        public static final String PLOTTER = "plotter";

        public static final String SCANNER = "scanner";

        public static final String DESCRIPTION = "description";

        public static final String DEVICE_UUID = "deviceUUID";

        public static final String COLOR_SUPPORTED = "colorSupported";

        public static final String LOCATION = "location";

        public static final String DESTINATION = "destination";
    }

    private static class Value {
        public static final String MONO = "mono";

        public static final String TWO_COLOR = "two_color";

        public static final String FULL_COLOR = "full_color";

        public static final String JAPAN = "japan";

        public static final String NORTH_AMERICA = "north_america";

        public static final String EUROPE = "europe";

        public static final String CHINA = "china";

        public static final String ASIA = "asia";

        public static final String KOREA = "korea";

        public static final String TAIWAN = "taiwan";
    }

    public static class Rest {
        public static final String DEVICE_INFO =
                "http://gw.machine.address:54080/rws/property/deviceInfo";
    }

    /**
     * AsyncHttpClient calls one of these methods when the request ends, whether it succeeded or
     * failed.
     */
    private JsonHttpResponseHandler mResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            Timber.v("onSuccess(int, Header[], JSONObject) - start");
            update(response);
            Timber.v("onSuccess(int, Header[], JSONObject) - end");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                JSONObject errorResponse) {
            Timber.v("onFailure(int, Header[], Throwable, JSONObject) - start");
            Timber.w(throwable, "onFailure(int, Header[], Throwable, JSONObject) - warn");
            update(null);
            Timber.v("onFailure(int, Header[], Throwable, JSONObject) - end");
        }

        // Forwards to the JSON failure method, so every failure ends in update(null).
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString,
                Throwable throwable) {
            // A body that is not JSON, such as an error page, comes here instead.
            onFailure(statusCode, headers, throwable, (JSONObject) null);
        }
    };

    public String getSerialNumber() {
        return mSerialNumber;
    }

    @Override
    protected void obtain() {
        Timber.v("obtain() - start");
        // Returns at once; the result arrives later through mResponseHandler.
        mHttpClient.get(Rest.DEVICE_INFO, mResponseHandler);
        Timber.v("obtain() - end");
    }

    protected DeviceDescriptionSetting(Context context) {
        super(context);
        Timber.v("DeviceDescriptionSetting(Context) - start");
        mHttpClient = new AsyncHttpClient();
        // The product id comes from Const.Package and is sent as a header on every request this
        // client makes.
        String productId = Const.Package.getProductId(getContext());
        mHttpClient.addHeader(Key.X_APPLICATION_ID, productId);
        Timber.v("DeviceDescriptionSetting(Context) - end");
    }

    private void update(JSONObject response) {
        Timber.v("update(JSONObject) - start");

        String preSerialNumber = mSerialNumber;

        mSerialNumber = null;

        if (response == null) {
            onError();
        } else {
            try {
                // getJSONObject and getString throw JSONException for a missing key; the catch
                // leaves mSerialNumber null, and onUpdate() still runs.
                JSONObject info = response.getJSONObject(Key.DEVICE_DESCRIPTION);
                if (info != null) {
                    mSerialNumber = info.getString(Key.SERIAL_NUMBER);
                }
            } catch (JSONException e) {
                Timber.e(e, "update(JSONObject) - error");
            }
            // Reports a change whenever the serial number differs, including a change to null. A
            // value of "ABC" followed by a body without serialNumber gives true.
            onUpdate(!TextUtils.equals(preSerialNumber, mSerialNumber));
        }

        Timber.i("update() - info : mSerialNumber=%s", mSerialNumber);

        Timber.v("update(JSONObject) - end");
    }
}
