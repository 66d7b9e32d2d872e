/*
 * Stand-in for the panel's BLE service app and for a phone at the other end, devices that can't be
 * had here. The service asks BleService.Receiver for the GATT profile, answers the ordered
 * response with a result code, keeps each characteristic value it is given, and asks again when
 * the whole profile is updated; the phone runs a small HTTP server on 127.0.0.1 and writes its URL,
 * encrypted, to the START characteristic, as a phone that wants the app to call it back does.
 */
package com.velralio.mlp.smartdeviceconnector.panel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.velralio.encryptutil.EncryptUtil;
import com.velralio.mlp.smartdeviceconnector.ble.BleService;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PanelBleService {

    public static final String START = (String) PrinterPanel.constant(BleService.class, "Profile", "START_CHARACTERISTIC_UUID");
    public static final String END = (String) PrinterPanel.constant(BleService.class, "Profile", "END_CHARACTERISTIC_UUID");
    public static final String TAG = (String) PrinterPanel.constant(BleService.class, "Profile", "TAG_CHARACTERISTIC_UUID");

    /** Result codes for the next profile responses; 0 (success) once it is empty. */
    public final Deque<Integer> resultCodes = new ArrayDeque<Integer>();

    /** The extras of every profile response, in order. */
    public final List<Bundle> responses = new ArrayList<Bundle>();

    /** The value of each characteristic, by UUID. */
    public final Map<String, byte[]> values = new HashMap<String, byte[]>();

    /** What reached the service, in order: "RESPONSE id code", "VALUE uuid", "ALL_UPDATE". */
    public final List<String> events = new ArrayList<String>();

    private final List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();
    private Context mContext;
    private int mId = 0;

    public PanelBleService install(Context context) {
        mContext = context.getApplicationContext();
        listen("RESPONSE_GATT_PROFILE", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int code = resultCodes.isEmpty() ? 0 : resultCodes.poll();
                responses.add(intent.getExtras());
                events.add("RESPONSE " + intent.getIntExtra("ID", -1) + " " + code);
                setResultCode(code);
            }
        });
        listen("GATT_PROFILE_VALUE_UPDATE", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                values.put(intent.getStringExtra("UUID").toUpperCase(), intent.getByteArrayExtra("VALUE"));
                events.add("VALUE " + intent.getStringExtra("UUID"));
            }
        });
        listen("GATT_PROFILE_ALL_UPDATE", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("ALL_UPDATE");
                requestProfile();
            }
        });
        return this;
    }

    public void uninstall() {
        for (BroadcastReceiver receiver : mReceivers) {
            mContext.unregisterReceiver(receiver);
        }
    }

    /** Asks the app for its GATT profile, with the next request ID. */
    public void requestProfile() {
        mContext.sendBroadcast(new Intent(PrinterPanel.action(BleService.class, "REQUEST_GATT_PROFILE")).putExtra("ID", ++mId));
    }

    /** A phone's write to a characteristic. */
    public void write(String uuid, byte[] value) {
        mContext.sendBroadcast(new Intent(PrinterPanel.action(BleService.class, "NOTIFY_WRITE_REQUEST_EVENT"))
                .putExtra("UUID", uuid).putExtra("VALUE", value));
    }

    /** The tag as a phone reads it: the data characteristics that the tag characteristic lists, joined. */
    public byte[] tagData() throws JSONException {
        JSONArray uuids = new JSONArray(new String(values.get(TAG), StandardCharsets.UTF_8));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < uuids.length(); i++) {
            byte[] chunk = values.get(uuids.getString(i).toUpperCase());
            data.write(chunk, 0, chunk.length);
        }
        return data.toByteArray();
    }

    private void listen(String action, BroadcastReceiver receiver) {
        mContext.registerReceiver(receiver, new IntentFilter(PrinterPanel.action(BleService.class, action)));
        mReceivers.add(receiver);
    }

    /** A phone that wants to be called back: it answers the app's POSTs, failing the first few. */
    public static class Phone {

        /** How many of the next POSTs get a 500. */
        public volatile int failures = 0;

        /** The Client and Direct headers of each POST received. */
        public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

        private final HttpServer mServer;

        public Phone() throws IOException {
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            mServer.createContext("/", exchange -> {
                requests.add(exchange.getRequestMethod() + " Client=" + exchange.getRequestHeaders().getFirst("Client")
                        + " Direct=" + exchange.getRequestHeaders().getFirst("Direct"));
                int status = failures > 0 ? 500 : 200;
                failures--;
                PrinterPanel.respond(exchange, status, "application/json", status == 200 ? "{}" : "{\"status\":500}");
            });
            mServer.start();
        }

        public String url() {
            return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/connect";
        }

        /** Writes its URL, encrypted, to the START characteristic. */
        public void start(PanelBleService service) {
            service.write(START, EncryptUtil.encryptText(url()));
        }

        public void stop() {
            mServer.stop(0);
        }
    }
}
