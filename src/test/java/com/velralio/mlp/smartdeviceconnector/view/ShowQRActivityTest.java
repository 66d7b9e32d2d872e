package com.velralio.mlp.smartdeviceconnector.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.velralio.mlp.smartdeviceconnector.AppTestCase;
import com.velralio.mlp.smartdeviceconnector.R;
import com.velralio.mlp.smartdeviceconnector.SmartDeviceConnectorApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ShowQRActivityTest extends AppTestCase {

    @Test
    public void opensFromTheManifestApplicationAndShowsLoading() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SmartDeviceConnectorApplication);

        ShowQRActivity activity = Robolectric.setupActivity(ShowQRActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.image_qr).getVisibility());
        assertEquals(R.drawable.back_rimoco_qrcode_loading,
                shadowOf(activity.findViewById(R.id.layout_rimoco_qrcode).getBackground()).getCreatedFromResId());
    }
}
