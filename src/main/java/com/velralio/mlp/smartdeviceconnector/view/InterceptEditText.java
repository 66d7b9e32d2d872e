/*
 * An EditText that passes each key event to an optional listener before the input method handles
 * it. This lets a caller react to keys such as Back while the soft keyboard is up.
 */
package com.velralio.mlp.smartdeviceconnector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import timber.log.Timber;

public class InterceptEditText extends EditText {

    private OnKeyListener mOnKeyListener = null;

    public InterceptEditText(Context context) {
        super(context);
    }

    public InterceptEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        Timber.v("onKeyPreIme(int, KeyEvent) - start");

        // The listener's return value is ignored, so it can observe keys but never consume them;
        // the superclass decides the result.
        if (mOnKeyListener != null) {
            mOnKeyListener.onKey(this, keyCode, event);
        }

        Timber.v("onKeyPreIme(int, KeyEvent) - end");
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnKeyPreImeListener(OnKeyListener l) {
        Timber.v("setOnKeyPreImeListener(OnKeyListener) - start");

        mOnKeyListener = l;

        Timber.v("setOnKeyPreImeListener(OnKeyListener) - end");
    }
}
