/*
 * Stand-in for the printer panel, a device that can't be had here: its system services answer
 * the broadcasts that the setting package sends, and its REST API answers on 127.0.0.1:54080
 * (the hosts file beside this folder points gw.machine.address there). Every answer is made from
 * the values a caller sets in the fields below; nothing else is canned.
 */
package com.velralio.mlp.smartdeviceconnector.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velralio.mlp.smartdeviceconnector.setting.CertificationSetting;
import com.velralio.mlp.smartdeviceconnector.setting.ControllerNetworkInfo;
import com.velralio.mlp.smartdeviceconnector.setting.PortForwardingConfig;
import com.velralio.mlp.smartdeviceconnector.setting.SettingManager;
import com.velralio.mlp.smartdeviceconnector.setting.WifiDirectSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class PrinterPanel {

    /** Certification: whether the panel answers, and its limit_func_sys setting and state. */
    public boolean certificationResult = true;
    public int limitFuncSysSetting = 0;
    public int limitFuncSysState = 0;

    /** Controller network information. */
    public int networkResult = 0;
    public boolean ipv4Enable = true;
    public String ipv4Addr = "127.0.10.20";
    public String macAddr = "00-26-73-AB-CD-EF";
    public String hostName = "mfp";
    public String domainName = "office.example";

    /** Port forwarding; null ports mean the request gets no answer. */
    public boolean portForwardingState = true;
    public String[] inputPorts = {"8080", "8443"};
    public String[] outputPorts = {"80", "443"};

    /** Wi-Fi Direct. */
    public int wifiDirectResult = 0;
    public boolean wifiDirectEnable = true;
    public boolean wifiDirectGoEnable = true;
    public String ssid = "DIRECT-mfp";
    public String pass = "passw0rd";
    public String ip = "127.0.20.1";
    public boolean stealth = false;
    public int security = 0;

    /** REST API: the serial number and PDL names, and the status each request is answered with. */
    public String serialNumber = "E123456789";
    public String[] pdls = {"pdf", "rpcs", "pcl", "tiff"};
    public int deviceInfoStatus = 200;
    public int supportedPdlStatus = 200;

    /** When set, a status other than 200 is answered with this page instead of a JSON body. */
    public String errorPage = null;

    /** The X-Application-Id header of the last REST request. */
    public volatile String receivedApplicationId;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Deque<BroadcastReceiver.PendingResult> mAnswers = new ArrayDeque<BroadcastReceiver.PendingResult>();
    private final List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();
    private boolean mAnswering;

    /** Answers one request; ordered ones through their pending result, in turn. */
    private void answer(Context context, Intent intent, BroadcastReceiver.PendingResult answer) {
        String action = intent.getAction();
        if (action.equals(action(CertificationSetting.class, "CER_SETTING_ASK"))) {
            answer.setResultExtras(certification(limitFuncSysSetting));
        } else if (action.equals(action(CertificationSetting.class, "CER_STATE_ASK"))) {
            answer.setResultExtras(certification(limitFuncSysState));
        } else if (action.equals(action(ControllerNetworkInfo.class, "GET_CONTROLLER_NETWORK_INFO"))) {
            context.sendBroadcast(network(action(ControllerNetworkInfo.class, "GET_CONTROLLER_NETWORK_INFO_RESULT")));
        } else if (action.equals(action(PortForwardingConfig.class, "GET_PORT_FORWARDING_CONFIG"))) {
            if (inputPorts != null && outputPorts != null) {
                answer.setResult(0, null, portForwarding());
            }
        } else if (action.equals(action(WifiDirectSetting.class, "GET_WIFI_DIRECT_SETTINGS_DETAIL"))) {
            answer.setResult(wifiDirectResult, null, wifiDirect());
        }
        if (answer != null) {
            mAnswers.add(answer);
            if (!mAnswering) {
                finishNextAnswer();
            }
        }
    }

    /**
     * Robolectric hands a result receiver its pending result when it queues the call, so two
     * answers in flight to one receiver (CertificationSetting asks twice at once) would clash:
     * the next answer is finished only after the previous one has reached its sender.
     */
    private void finishNextAnswer() {
        BroadcastReceiver.PendingResult answer = mAnswers.poll();
        mAnswering = answer != null;
        if (mAnswering) {
            answer.finish();
            mHandler.post(this::finishNextAnswer);
        }
    }

    private Context mContext;
    private HttpServer mServer;

    /** Registers the panel's services in the app's process and starts its REST API. */
    public PrinterPanel install(Context context) throws IOException {
        mContext = context.getApplicationContext();
        // the panel's services hold the permission that the app asks of the senders of its notices
        shadowOf((Application) mContext).grantPermissions(senderPermission());
        // one receiver a request: Robolectric keeps one pending result a receiver
        for (String action : new String[] {action(CertificationSetting.class, "CER_SETTING_ASK"),
                action(CertificationSetting.class, "CER_STATE_ASK"),
                action(ControllerNetworkInfo.class, "GET_CONTROLLER_NETWORK_INFO"),
                action(PortForwardingConfig.class, "GET_PORT_FORWARDING_CONFIG"),
                action(WifiDirectSetting.class, "GET_WIFI_DIRECT_SETTINGS_DETAIL")}) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    answer(context, intent, isOrderedBroadcast() ? goAsync() : null);
                }
            };
            mContext.registerReceiver(receiver, new IntentFilter(action));
            mReceivers.add(receiver);
        }

        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 54080), 0);
        mServer.createContext("/rws/property/deviceInfo", exchange -> answer(exchange, deviceInfoStatus,
                () -> new JSONObject().put("deviceDescription", new JSONObject().put("serialNumber", serialNumber))));
        mServer.createContext("/rws/service/printer/supportedPDL", exchange -> answer(exchange, supportedPdlStatus,
                () -> new JSONObject().put("pdl", new JSONArray(Arrays.asList(pdls)))));
        mServer.start();
        return this;
    }

    public void uninstall() {
        for (BroadcastReceiver receiver : mReceivers) {
            mContext.unregisterReceiver(receiver);
        }
        mServer.stop(0);
    }

    /** Announces that every setting changed, as the panel does after a change on its screen. */
    public void announceChanges() {
        Intent setting = new Intent(action(CertificationSetting.class, "CER_SETTING"));
        mContext.sendBroadcast(setting.putExtras(certification(limitFuncSysSetting)));
        Intent state = new Intent(action(CertificationSetting.class, "CER_STATE"));
        mContext.sendBroadcast(state.putExtras(certification(limitFuncSysState)));
        mContext.sendBroadcast(network(action(ControllerNetworkInfo.class, "NOTIFY_CONTROLLER_NETWORK_INFO")));
        mContext.sendBroadcast(new Intent(action(PortForwardingConfig.class, "PORT_FORWARDING_CONFIG_CHANGE")));
        Intent wifiDirect = new Intent(action(WifiDirectSetting.class, "NOTIFY_WIFI_DIRECT_SETTINGS"));
        mContext.sendBroadcast(wifiDirect.putExtras(wifiDirect()));
    }

    /** The permission that the app's setting receivers ask of a sender. */
    public static String senderPermission() {
        return (String) constant(SettingManager.class, "Setting", "SENDER_PERMISSION");
    }

    /** The action string that the app's own Action class holds under that name. */
    public static String action(Class<?> owner, String name) {
        return (String) constant(owner, "Action", name);
    }

    /** A constant of one of the app's own nested constant classes. */
    public static Object constant(Class<?> owner, String holder, String name) {
        try {
            java.lang.reflect.Field field = Class.forName(owner.getName() + "$" + holder).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private Bundle certification(int limitFuncSys) {
        Bundle extras = new Bundle();
        extras.putBoolean("result", certificationResult);
        extras.putInt("limit_func_sys", limitFuncSys);
        return extras;
    }

    private Intent network(String action) {
        return new Intent(action).putExtra("result", networkResult).putExtra("ipv4_enable", ipv4Enable ? 1 : 0)
                .putExtra("ipv4_addr", ipv4Addr).putExtra("mac_addr", macAddr)
                .putExtra("host_name", hostName).putExtra("domain_name", domainName);
    }

    private Bundle portForwarding() {
        Bundle extras = new Bundle();
        extras.putBoolean("STATE", portForwardingState);
        extras.putStringArray("INPUT_PORT", inputPorts);
        extras.putStringArray("OUTPUT_PORT", outputPorts);
        return extras;
    }

    private Bundle wifiDirect() {
        Bundle extras = new Bundle();
        extras.putBoolean("WIFI_DIRECT_ENABLE", wifiDirectEnable);
        extras.putBoolean("WIFI_DIRECT_GO_ENABLE", wifiDirectGoEnable);
        extras.putString("SSID", ssid);
        extras.putString("PASS", pass);
        extras.putString("IP", ip);
        extras.putBoolean("STEALTH", stealth);
        extras.putInt("SECURITY", security);
        return extras;
    }

    private interface Body {
        JSONObject make() throws JSONException;
    }

    private void answer(HttpExchange exchange, int status, Body okBody) throws IOException {
        receivedApplicationId = exchange.getRequestHeaders().getFirst("X-Application-Id");
        if (status != 200 && errorPage != null) {
            respond(exchange, status, "text/html", errorPage);
            return;
        }
        try {
            respond(exchange, status, "application/json", (status == 200 ? okBody.make()
                    : new JSONObject().put("status", status).put("message", "error")).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Sends an answer of that type with that status. */
    static void respond(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
