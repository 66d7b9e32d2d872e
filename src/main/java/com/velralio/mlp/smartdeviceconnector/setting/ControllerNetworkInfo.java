/*
 * Keeps the controller's IPv4 enable flag, IPv4 address, MAC address and host name, filled from
 * broadcasts. obtain() only sends a request. The reply comes back as a separate RESULT broadcast,
 * which the receiver registered in the constructor catches along with change notices, and both
 * feed update(). update() clears all four fields, refills them from the extras, and calls
 * onUpdate() with whether any value changed, or onError() when no extras arrive.
 */
package com.velralio.mlp.smartdeviceconnector.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;

import timber.log.Timber;

/**
 * コントローラネットワーク情報を保持するクラス
 */
public class ControllerNetworkInfo extends SettingManager.Setting {
    private boolean mIpv4Enable;

    /**
     * Packed big-endian into an int, so the first octet sits in the top byte.
     */
    private int mIpv4Addr;

    /**
     * Six bytes, or null when unknown or when IPv4 is disabled.
     */
    private Byte[] mMacAddr;

    private String mHostName;

    /** インテントの Action、Key、Value の定数 */
    private static class Action {
        public static final String GET_CONTROLLER_NETWORK_INFO =
                "jp.co.ricoh.advop.settings2.GET_CONTROLLER_NETWORK_INFO";

        public static final String GET_CONTROLLER_NETWORK_INFO_RESULT =
                "jp.co.ricoh.advop.settings2.GET_CONTROLLER_NETWORK_INFO_RESULT";

        public static final String NOTIFY_CONTROLLER_NETWORK_INFO =
                "jp.co.ricoh.advop.settings2.NOTIFY_CONTROLLER_NETWORK_INFO";
    }

    private static class Key {
        public static final String DOMAIN_NAME = "domain_name";

        public static final String HOST_NAME = "host_name";

        public static final String IPV4_ADDR = "ipv4_addr";

        public static final String IPV4_ENABLE = "ipv4_enable";

        public static final String MAC_ADDR = "mac_addr";

        public static final String RESULT = "result";
    }

    private static class Value {
        public static final int ERROR = -3;

        public static final int INVALID = 0;

        /**
         * INVALID and SUCCESS share 0; they are compared against different keys.
         */
        public static final int SUCCESS = 0;

        public static final int VALID = 1;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.v("onReceive(Context, Intent) - start");

            String action = intent.getAction();

            if (Action.NOTIFY_CONTROLLER_NETWORK_INFO.equals(action)) {
                // A change notice carries the values directly and is not checked for RESULT.
                update(intent.getExtras());
            }

            if (Action.GET_CONTROLLER_NETWORK_INFO_RESULT.equals(action)) {
                Bundle extras = intent.getExtras();
                // A reply with no extras or no RESULT key counts as ERROR and clears the values.
                if (extras != null && extras.getInt(Key.RESULT, Value.ERROR) == Value.SUCCESS) {
                    update(extras);
                } else {
                    update(null);
                }
            }

            Timber.v("onReceive(Context, Intent) - end");
        }
    };

    public boolean getIpv4Enable() {
        return mIpv4Enable;
    }

    public int getIpv4Addr() {
        return mIpv4Addr;
    }

    public Byte[] getMacAddr() {
        return mMacAddr;
    }

    public String getHostName() {
        return mHostName;
    }

    @Override
    protected void obtain() {
        Timber.v("obtain() - start");

        Intent intent = new Intent(Action.GET_CONTROLLER_NETWORK_INFO);
        getContext().sendBroadcast(intent);

        Timber.v("obtain() - end");
    }

    protected ControllerNetworkInfo(Context context) {
        super(context);
        Timber.v("ControllerNetworkInfo(Context) - start");

        // 設定情報変更通知リスナ
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action.NOTIFY_CONTROLLER_NETWORK_INFO);
        filter.addAction(Action.GET_CONTROLLER_NETWORK_INFO_RESULT);
        getContext().registerReceiver(mBroadcastReceiver, filter, SENDER_PERMISSION, null);

        Timber.v("ControllerNetworkInfo(Context) - end");
    }

    private void update(Bundle extra) {
        Timber.v("update(Bundle) - start");

        boolean preIpv4Enable = mIpv4Enable;
        int preIpv4Addr = mIpv4Addr;
        Byte[] preMacAddr = mMacAddr;
        String preHostName = mHostName;

        // Reset first, so a null extra or disabled IPv4 leaves the fields at false, 0 and null.
        mIpv4Enable = false;
        mIpv4Addr = 0;
        mMacAddr = null;
        mHostName = null;

        if (extra == null) {
            onError();
        } else {
            // The address, MAC and host name are read only when IPV4_ENABLE is VALID.
            mIpv4Enable = extra.getInt(Key.IPV4_ENABLE) == Value.VALID;
            if (mIpv4Enable) {
                mIpv4Addr = parseIpAddress(extra.getString(Key.IPV4_ADDR));
                mMacAddr = parseMacAddress(extra.getString(Key.MAC_ADDR));

                String hostName = extra.getString(Key.HOST_NAME);
                String domainName = extra.getString(Key.DOMAIN_NAME);
                if (!TextUtils.isEmpty(hostName)) {
                    if (!TextUtils.isEmpty(domainName)) {
                        // Host "printer" with domain "example.local" becomes
                        // "printer.example.local". An empty domain leaves the bare host, and an
                        // empty host leaves null.
                        mHostName = String.format("%s.%s", hostName, domainName);
                    } else {
                        mHostName = hostName;
                    }
                }
            }

            // Arrays.equals and TextUtils.equals treat two nulls as equal, so receiving the same
            // values again gives false.
            onUpdate(preIpv4Enable != mIpv4Enable
                    || preIpv4Addr != mIpv4Addr
                    || !Arrays.equals(preMacAddr, mMacAddr)
                    || !TextUtils.equals(preHostName, mHostName));
        }

        Timber.i("update() - info : mIpv4Enable=%s", mIpv4Enable);
        // %x prints the packed address in hex, for example c0a8010a.
        Timber.i("update() - info : mIpv4Addr=%x", mIpv4Addr);
        Timber.i("update() - info : mMacAddr=%s", mMacAddr == null ? "null" : Arrays
                .asList(mMacAddr));
        Timber.i("update() - info : mHostName=%s", mHostName);

        Timber.v("update() - end");
    }

    private static int parseIpAddress(String ip) {
        Timber.v("parseIpAddress(String) - start");

        int ipAddress = 0;
        if (ip != null) {
            String[] array = ip.split("\\.");
            // Any count of dot-separated parts other than four gives 0.
            if (array.length == 4) {
                try {
                    ipAddress += Integer.parseInt(array[0]) << 24;
                    ipAddress += Integer.parseInt(array[1]) << 16;
                    ipAddress += Integer.parseInt(array[2]) << 8;
                    ipAddress += Integer.parseInt(array[3]);
                } catch (NumberFormatException e) {
                    Timber.e(e, "parseIpAddress() - error");
                }
            }
        }

        Timber.v("parseIpAddress(String) - end");
        return ipAddress;
    }

    public static Byte[] parseMacAddress(String mac) {
        Timber.v("parseMacAddress(String) - start");

        Byte[] macAddress = null;
        if (mac != null) {
            String[] array = mac.split("-");
            // Only six dash-separated parts are parsed; anything else returns null.
            if (array.length == 6) {
                macAddress = new Byte[array.length];
                for (int i = 0; i < macAddress.length; i++) {
                    // Each part is read as hex into a short and then narrowed to a byte. So "FF"
                    // becomes -1, and "00-1A-2B-3C-4D-5E" gives 0, 26, 43, 60, 77, 94.
                    macAddress[i] = Short.valueOf(array[i], 16).byteValue();
                }
            }
        }

        Timber.v("parseMacAddress(String) - end");
        return macAddress;
    }
}
