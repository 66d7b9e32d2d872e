/*
 * Part of the Robolectric host: Robolectric's widget host updates widgets by id only, so an update
 * by provider, as ShowQRAppWidget sends it, goes to every widget id placed for that provider.
 */
package com.velralio.mlp.smartdeviceconnector.panel;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

    /** The views of the last update by provider, as the host received them. */
    public RemoteViews lastViews;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        lastViews = views;
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
