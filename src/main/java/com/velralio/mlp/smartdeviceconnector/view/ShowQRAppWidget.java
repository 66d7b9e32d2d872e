/*
 * Keeps home-screen widgets showing the same QR code as ShowQRActivity, through RemoteViews
 * instead of live views. The AppWidgetProvider callback and SettingManager bus events both call
 * updateView on the single shared instance. Each call builds a fresh RemoteViews for the current
 * state (QR, error or loading) and pushes it to every widget of the provider. When the QR bitmap
 * cannot be created, updateView schedules itself again on the main thread, a bounded number of
 * times.
 */
package com.velralio.mlp.smartdeviceconnector.view;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.velralio.mlp.smartdeviceconnector.R;
import com.velralio.mlp.smartdeviceconnector.qrcode.QRCodeBuilder;
import com.velralio.mlp.smartdeviceconnector.setting.SettingManager;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

/**
 * Process-wide singleton. Each update targets the ComponentName, so every placed widget shows the
 * same image.
 */
public class ShowQRAppWidget
{
    /**
     * Static nested class, so the system can create it without an outer instance; its first
     * onUpdate creates the singleton, which then also follows bus events.
     */
    public static class Provider extends AppWidgetProvider
    {
        @Override
        public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
        {
            super.onUpdate(context, appWidgetManager, appWidgetIds);

            Timber.v("onUpdate(Context, AppWidgetManager, int[]) - start");

            ShowQRAppWidget.getInstance(context).updateView();

            Timber.v("onUpdate(Context, AppWidgetManager, int[]) - end");
        }
    }

    //-----------------------------------------------------------------------------
    // static fields
    //-----------------------------------------------------------------------------
    private static final int RETRY_COUNT = 6;
    /**
     * At most 6 retries spaced 10 seconds apart, so about a minute after the first failed bitmap.
     */
    private static final int DELAY_MILLIS = 10 * 1000;

    private static final int CODE_SIZE = 300;

    //-----------------------------------------------------------------------------
    // private fields
    //-----------------------------------------------------------------------------
    private static ShowQRAppWidget sInstance = null;

    /**
     * Synchronized so concurrent first calls build only one instance and register only one
     * subscriber; later calls ignore their context.
     */
    public static synchronized ShowQRAppWidget getInstance(Context context)
    {
        Timber.v("getInstance(Context) - start");
        if (sInstance == null)
        {
            sInstance = new ShowQRAppWidget(context);
        }
        Timber.v("getInstance(Context) - end");
        return sInstance;
    }

    private final Context mContext;

    private final AppWidgetManager mAppWidgetManager;
    private final ComponentName mComponentName;
    private final Resources mResources;
    /**
     * Bound to the main looper, so delayed retries run on the main thread whichever thread posted
     * them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Retries since the last successful bitmap; reset only on success and shared by retry runs and
     * bus-driven updates.
     */
    private int mRetryCount = 0;

    private final Object mSubscriber = new Object()
    {
        @Subscribe
        public void onUpdate(SettingManager settingManager)
        {
            Timber.v("onUpdate(SettingManager) - start");

            ShowQRAppWidget.this.updateView();

            Timber.v("onUpdate(SettingManager) - end");
        }
    };

    private ShowQRAppWidget(Context context)
    {
        Timber.v("ShowQRAppWidget(Context) - start");
        // The application context is kept because the singleton outlives the receiver context it
        // was created from.
        mContext = context.getApplicationContext();
        mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        // Targets the Provider component rather than widget ids, so updateAppWidget covers every
        // placed widget.
        mComponentName = new ComponentName(mContext, Provider.class);
        mResources = context.getResources();

        // 設定情報のバスを登録
        SettingManager.register(mSubscriber);
        Timber.v("ShowQRAppWidget(Context) - end");
    }

    private void updateView()
    {
        Timber.v("updateView() - start");

        SettingManager settingManager = SettingManager.getInstance(mContext);

        // New views each time, so the actions and bitmaps of earlier updates are not sent again.
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_show_qr);

        byte[] data = settingManager.getTagData();
        if (data != null)
        {
            remoteViews.setViewVisibility(R.id.qr_image, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.progress_loading, View.GONE);
            Bitmap bitmap = QRCodeBuilder.createQRCode(mResources.getString(R.string.app_url), data, CODE_SIZE);
            if (bitmap != null)
            {
                remoteViews.setImageViewBitmap(R.id.qr_image, bitmap);
                mRetryCount = 0;
            }
            else
            {
                // Bitmapが生成できなかった場合は、リトライを行う
                remoteViews.setImageViewResource(R.id.qr_image, R.drawable.sys_back_rimoco_qrcode_error);
                // Trace: the first failure takes the count from 0 to 1 and posts a retry, the
                // sixth takes it to 6, and a seventh finds 6 not below 6 and schedules nothing,
                // leaving the error image until a later event.
                if (mRetryCount < RETRY_COUNT)
                {
                    mRetryCount++;

                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateView();
                        }
                    }, DELAY_MILLIS);
                }
            }

        }
        else if (settingManager.isError())
        {
            remoteViews.setImageViewResource(R.id.qr_image, R.drawable.sys_back_rimoco_qrcode_error);
            // Error and loading hide the image view, so only the progress bar visibility tells the
            // two apart on screen.
            remoteViews.setViewVisibility(R.id.qr_image, View.GONE);
            remoteViews.setViewVisibility(R.id.progress_loading, View.GONE);
        }
        else
        {
            remoteViews.setImageViewResource(R.id.qr_image, R.drawable.sys_back_rimoco_qrcode_loading);
            remoteViews.setViewVisibility(R.id.qr_image, View.GONE);
            remoteViews.setViewVisibility(R.id.progress_loading, View.VISIBLE);
        }
        // The whole RemoteViews is pushed each time; every branch above sets the image.
        mAppWidgetManager.updateAppWidget(mComponentName, remoteViews);

        Timber.v("updateView() - end");
    }

}
