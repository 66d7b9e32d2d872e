/*
 * Robolectric tests for the QR app widget. Before each test, one widget instance is placed through
 * the shadow AppWidgetManager, with WidgetHost installed as a shadow. Each test optionally changes
 * a panel field and calls Host.refresh to deliver the settings. It then reads the widget's current
 * views with getViewFor to check visibilities and decode the QR image. WidgetHost's lastViews, the
 * last RemoteViews sent, is written to a Parcel so that its size can measure what one update
 * carries.
 */
package com.velralio.mlp.smartdeviceconnector.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Parcel;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.velralio.mlp.smartdeviceconnector.AppTestCase;
import com.velralio.mlp.smartdeviceconnector.R;
import com.velralio.mlp.smartdeviceconnector.panel.Host;
import com.velralio.mlp.smartdeviceconnector.panel.Start;
import com.velralio.mlp.smartdeviceconnector.panel.WidgetHost;
import com.velralio.smartdeviceconnector.format.TagFormatV2;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Native graphics lets the QR bitmap hold real pixels that can be decoded.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetHost.class)
public class ShowQRAppWidgetTest extends AppTestCase {

    private ShadowAppWidgetManager mWidgets;

    private int mWidgetId;

    @Before
    public void placeWidget() {
        mWidgets = shadowOf(AppWidgetManager.getInstance(app));
        // the widget is the first component that runs: the host places it and sends APPWIDGET_UPDATE
        mWidgetId = mWidgets.createWidget(ShowQRAppWidget.Provider.class, R.layout.appwidget_show_qr);
    }

    @Test
    public void showsLoadingThenTheQrCodeOfTheSettings() throws Exception {
        // Before any refresh, the widget must already show the spinner and hide the image.
        View widget = mWidgets.getViewFor(mWidgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progress_loading).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.qr_image).getVisibility());

        Host.refresh(app);

        // The views are fetched again after the refresh so that the checks see the result of the
        // latest update, not the earlier snapshot.
        widget = mWidgets.getViewFor(mWidgetId);
        assertEquals(View.GONE, widget.findViewById(R.id.progress_loading).getVisibility());
        ImageView image = (ImageView) widget.findViewById(R.id.qr_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        String text = Start.decode(image);
        String url = app.getString(R.string.app_url);
        assertTrue(text.startsWith(url));
        // This is the same decoding as in the activity test. Only the ID is checked here, since
        // that is enough to show the settings reached the widget.
        byte[] data = Base64.decode(text.substring(url.length()), Base64.URL_SAFE);
        assertEquals("E123456789", TagFormatV2.Tag.parse(data).getId());
    }

    @Test
    public void aRepeatedUpdateSendsNoMoreThanTheFirst() {
        Host.refresh(app);
        int size = lastViewsSize();

        // Calling onUpdate directly repeats the update the host sends. A RemoteViews parcel grows
        // with every action recorded in it, so an equal size shows that the repeat added nothing
        // to what the first update sent.
        mWidgets.getAppWidgetProviderFor(mWidgetId).onUpdate(app, AppWidgetManager.getInstance(app), new int[] {mWidgetId});
        assertEquals(size, lastViewsSize());
    }

    private int lastViewsSize() {
        // dataSize is the number of bytes written. The obtained parcel is recycled once it has
        // been measured.
        Parcel parcel = Parcel.obtain();
        ((WidgetHost) mWidgets).lastViews.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    @Test
    public void showsNeitherCodeNorProgressWhenASourceFails() {
        // A 503 on the device-info request makes the refresh end in an error.
        panel.deviceInfoStatus = 503;

        Host.refresh(app);

        View widget = mWidgets.getViewFor(mWidgetId);
        // On failure the widget hides both views. Unlike the activity test, no error background is
        // checked here.
        assertEquals(View.GONE, widget.findViewById(R.id.progress_loading).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.qr_image).getVisibility());
    }
}
