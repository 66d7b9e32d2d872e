/*
 * Full-screen activity that shows a QR code built from SettingManager's tag data, with a loading
 * or error background until that data exists. onCreate starts the SettingManager, onResume
 * subscribes to its bus and draws the current state, and each bus event redraws through update
 * until onPause unsubscribes. The settings button opens SettingDialog on top. A Back press is
 * swallowed with a tone instead of closing the screen, while leaving for another app finishes the
 * activity.
 */
package com.velralio.mlp.smartdeviceconnector.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velralio.mlp.smartdeviceconnector.R;
import com.velralio.mlp.smartdeviceconnector.qrcode.QRCodeBuilder;
import com.velralio.mlp.smartdeviceconnector.setting.SettingManager;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

/**
 * QRコードを表示するアクティビティ
 */
public class ShowQRActivity extends Activity
{

    //-----------------------------------------------------------------------------
    // static fields
    //-----------------------------------------------------------------------------
    private static final int INVALID_TONE_TYPE = 108;

    /**
     * Side length handed to QRCodeBuilder for this screen; the widget passes its own, smaller
     * size.
     */
    private static final int CODE_SIZE = 350;

    //-----------------------------------------------------------------------------
    // private fields
    //-----------------------------------------------------------------------------
    private ToneGenerator mToneGenerator = null;

    private Button mButton = null;
    private ImageView mImage = null;
    private RelativeLayout mLayout = null;
    private ProgressBar mProgress = null;

    /**
     * Each SettingManager event calls update, so the screen moves between loading, QR and error as
     * the manager's state changes.
     */
    private final Object mSubscriber = new Object()
    {
        @Subscribe
        public void onUpdate(SettingManager settingManager)
        {
            Timber.v("onUpdate(SettingManager) - start");

            ShowQRActivity.this.update();

            Timber.v("onUpdate(SettingManager) - end");
        }
    };

    //-----------------------------------------------------------------------------
    // public methods
    //-----------------------------------------------------------------------------
    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Timber.v("onCreate(Bundle) - start");

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_show_qr);

        mButton = (Button) findViewById(R.id.btn_rimoco_setting);
        mImage = (ImageView) findViewById(R.id.image_qr);
        mProgress = (ProgressBar) findViewById(R.id.progress_loading);
        mLayout = (RelativeLayout) findViewById(R.id.layout_rimoco_qrcode);

        mButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // SettingDialog.showDialog returns null and does nothing if one is already open,
                // so repeated taps show only one dialog.
                SettingDialog.showDialog(ShowQRActivity.this);
            }
        });

        // 設定マネージャを開始
        SettingManager.getInstance(this).start();

        Timber.v("onCreate(Bundle) - end");
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Timber.v("onResume() - start");

        // 設定情報のバスを登録
        SettingManager.register(mSubscriber);

        // Redraws on every resume, because events posted while paused were not delivered to the
        // subscriber.
        update();

        Timber.v("onResume() - end");
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause()
    {
        Timber.v("onPause() - start");

        // 設定情報のバスを登録解除
        SettingManager.unregister(mSubscriber);

        Timber.v("onPause() - end");

        super.onPause();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        Timber.v("onDestroy() - start");

        // The last back key's generator goes with the screen.
        if (mToneGenerator != null)
        {
            mToneGenerator.release();
            mToneGenerator = null;
        }

        Timber.v("onDestroy() - end");

        super.onDestroy();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        Timber.v("dispatchKeyEvent(KeyEvent) - start");

        // Only key-down of Back is handled here; every other key and all key-up events go on to
        // the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_BACK:
                {
                    // The previous generator is released before a new one is made, so at most one
                    // is held at a time, and onDestroy releases the last.
                    if (mToneGenerator != null)
                    {
                        mToneGenerator.release();
                    }
                    // Full volume, 100, on the system stream; the tone type constant is passed to
                    // startTone unchanged.
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
                    if (mToneGenerator != null)
                    {
                        mToneGenerator.startTone(INVALID_TONE_TYPE);
                    }
                    Timber.v("dispatchKeyEvent(KeyEvent) - end [dispatch BACK KEY]");
                    // Returning true keeps the Back press from the Activity, so it never closes
                    // this screen.
                    return true;
                }
            }
        }

        Timber.v("dispatchKeyEvent(KeyEvent) - end");

        return super.dispatchKeyEvent(event);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    public void onUserLeaveHint()
    {
        // Runs when the user moves away on their own, for example with Home; finishing here means
        // returning to the app creates a new instance.
        Timber.v("onUserLeaveHint() - start");

        // 消える
        finish();

        Timber.v("onUserLeaveHint() - end");
    }

    //-----------------------------------------------------------------------------
    // private methods
    //-----------------------------------------------------------------------------
    private void update()
    {
        Timber.v("update() - start");

        // Tag data takes priority even if an error is also flagged; an error comes next; otherwise
        // the manager is still loading and the spinner shows.
        SettingManager settingManager = SettingManager.getInstance(this);

        byte[] data = settingManager.getTagData();
        if (data != null)
        {
            mLayout.setBackgroundResource(R.drawable.back_rimoco_qrcode);
            mImage.setVisibility(View.VISIBLE);
            // The app URL string and the tag data both go to QRCodeBuilder, giving a bitmap for
            // the 350-pixel size.
            Bitmap bitmap = QRCodeBuilder.createQRCode(getString(R.string.app_url), data, CODE_SIZE);
            mImage.setImageBitmap(bitmap);
            mProgress.setVisibility(View.GONE);
        }
        else if (settingManager.isError())
        {
            mLayout.setBackgroundResource(R.drawable.back_rimoco_qrcode_error);
            mImage.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
        }
        else
        {
            mLayout.setBackgroundResource(R.drawable.back_rimoco_qrcode_loading);
            mImage.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        }

        Timber.v("update() - end");
    }
}
