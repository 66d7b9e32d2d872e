/*
 * The start: runs the app as the launcher does, under Robolectric, on the stand-in printer panel.
 * Run it with the README's start command; the panel's values come from stubs/panel/panel.properties
 * and can be overridden on the command line as -Dpanel.NAME=VALUE (lists comma-separated).
 */
package com.velralio.mlp.smartdeviceconnector.panel;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velralio.mlp.smartdeviceconnector.R;
import com.velralio.mlp.smartdeviceconnector.setting.SettingManager;
import com.velralio.mlp.smartdeviceconnector.view.ShowQRActivity;
import com.velralio.smartdeviceconnector.format.TagFormatV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrinterPanel panel = configure(new PrinterPanel()).install(app);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ShowQRActivity> controller = Robolectric.buildActivity(ShowQRActivity.class, launch).setup();
        Host.refresh(app);

        ShowQRActivity activity = controller.get();
        ImageView image = (ImageView) activity.findViewById(R.id.image_qr);
        SettingManager manager = SettingManager.getInstance(app);
        if (image.getVisibility() == View.VISIBLE) {
            String text = decode(image);
            System.out.println("screen: QR code");
            System.out.println("text: " + text);
            String data = text.substring(app.getString(R.string.app_url).length());
            System.out.println(describe(TagFormatV2.Tag.parse(Base64.decode(data, Base64.URL_SAFE))));
        } else {
            System.out.println("screen: " + (manager.isError() ? "error" : "loading"));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);

        controller.pause().stop().destroy();
        panel.uninstall();
    }

    /** Reads the text of the QR code that the image shows. */
    public static String decode(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static String describe(TagFormatV2.Tag tag) {
        StringBuilder text = new StringBuilder("tag: version=" + tag.getVersion() + " type=" + tag.getDeviceType()
                + " id=" + tag.getId() + " admin=" + tag.getAdmin()
                + " pdl=" + Arrays.toString(tag.getPdlExtension()) + " port=" + Arrays.toString(tag.getPortExtension()));
        for (String name : new String[] {"local", "p2p"}) {
            TagFormatV2.Network network = name.equals("local") ? tag.getLocalNetwork() : tag.getP2pNetwork();
            text.append("\n").append(name).append(": allowed=").append(network.getAllowed())
                    .append(" mac=").append(Arrays.toString(network.getMac())).append(" host=").append(network.getHost())
                    .append(" ip=").append(ip(network.getIp())).append(" ssl=").append(network.getSsl())
                    .append(" ssid=").append(network.getSsid()).append(" pw=").append(network.getPassword())
                    .append(" hidden=").append(network.getHidden()).append(" sec=").append(network.getSecurity())
                    .append(" autojoin=").append(network.getAutojoin()).append(" timeout=").append(network.getTimeout())
                    .append(" http=").append(network.getHttp()).append(" https=").append(network.getHttps());
        }
        return text.toString();
    }

    private static String ip(Integer ip) {
        return ip == null ? "null" : ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }

    /** Sets the panel's fields from panel.properties, then from -Dpanel.NAME system properties. */
    private static PrinterPanel configure(PrinterPanel panel) throws Exception {
        Properties values = new Properties();
        try (FileReader reader = new FileReader("stubs/panel/panel.properties")) {
            values.load(reader);
        }
        for (Field field : PrinterPanel.class.getFields()) {
            String value = System.getProperty("panel." + field.getName(), values.getProperty(field.getName()));
            if (value == null) {
                continue;
            }
            Class<?> type = field.getType();
            field.set(panel, type == int.class ? Integer.valueOf(value)
                    : type == boolean.class ? Boolean.valueOf(value)
                    : type == String[].class ? (value.isEmpty() ? null : value.split(","))
                    : value);
        }
        return panel;
    }
}
