/*
 * Full-screen dialog where the user chooses whether to set a port and types its number, then hands
 * both to the target fragment through onActivityResult. showDialogForResult puts the starting
 * values in the arguments. onCreateDialog reads them, or saved state, into mPortSetting and
 * mPortNumber and wires the views. onResume pushes those fields into the radio group and edit
 * field, and onPause reads them back. updateView enables OK and shows the error text on each radio
 * or text change, and the edit field lifts the frame while typing and drops it on Enter or Back.
 */
package com.velralio.mlp.smartdeviceconnector.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velralio.mlp.smartdeviceconnector.Const.Fonts;
import com.velralio.mlp.smartdeviceconnector.R;
import com.velralio.mlp.smartdeviceconnector.setting.UserSetting;

import timber.log.Timber;

public class PortDialog extends DialogFragment {

    /**
     * Alpha for the OK button: full when the port is in range, half when updateView disables it.
     */
    private static float FULL_BRIGHTNESS = 1.0f;
    private static float HALF_BRIGHTNESS = 0.5f;
    /**
     * Pixels the frame moves up when the edit field is clicked; the window is set not to adjust
     * for the keyboard, so this shift is the only movement, undone on Enter or Back.
     */
    private static float INPUT_TRANSLATION_Y = -100.0f;

    private InputMethodManager mInputMethodManager = null;
    private RelativeLayout mFrameLayout = null;
    private Button mOkButton = null;
    private TextView mErrorPortText = null;
    private RadioGroup mPortSettingGroup = null;
    private InterceptEditText mPortNumberEdit = null;

    /**
     * Working copy of the dialog state between onPause and onResume and across recreation;
     * onCreateDialog overwrites both starting values.
     */
    private boolean mPortSetting = false;
    private int mPortNumber = UserSetting.Value.USER_PORT;

    /**
     * Returns null and shows nothing when a fragment tagged with this class name already exists;
     * otherwise the dialog is shown and reports back to parentFragment with requestCode.
     */
    public static PortDialog showDialogForResult(Fragment parentFragment, int requestCode,
                                                 boolean portSetting, int portNumber) {
        Timber.v("showDialogForResult(Fragment, int, boolean, int) - start");

        FragmentManager manager = parentFragment.getFragmentManager();
        String tag = PortDialog.class.getName();

        if (manager.findFragmentByTag(tag) != null) {
            Timber.w("showDialogForResult(Fragment, int, boolean, int) - end [already showing]");
            return null;
        } else {
            PortDialog fragment = new PortDialog();

            // argument
            Bundle bundle = new Bundle();
            // Keys are the names of the primitive classes, "boolean" and "int"; saved state and
            // the result Intent use the same keys, so a change must be made in every place.
            bundle.putBoolean(boolean.class.getName(), portSetting);
            bundle.putInt(int.class.getName(), portNumber);
            fragment.setArguments(bundle);

            fragment.setTargetFragment(parentFragment, requestCode);
            fragment.show(manager, tag);

            Timber.v("showDialogForResult(Fragment, int, boolean, int) - end");
            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("onCreateDialog(Bundle) - start");

        // setting argument, or the values saved before the dialog was recreated
        Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getArguments();
        // Missing keys give false and 0; saved state is preferred over arguments, so a recreated
        // dialog keeps what the user had entered rather than the starting values.
        mPortSetting = bundle.getBoolean(boolean.class.getName(), false);
        mPortNumber = bundle.getInt(int.class.getName(), 0);

        // Used by the key listeners to hide the soft keyboard.
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        final Dialog dialog = new Dialog(getActivity(), R.style.dialog_translate);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The keyboard starts hidden and the window never resizes for it, which is why the edit
        // field's click listener moves the frame itself.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dialog.setContentView(R.layout.dialog_port);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // setting title text
        ((TextView) dialog.findViewById(R.id.text_title)).setTypeface(Fonts.getHGMaruGothicM());

        // setting cancel button
        dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.v("onClick(View) - start");
                // Cancel also goes through dismiss(int), so the target gets RESULT_CANCELED
                // together with the current choice and port.
                dismiss(Activity.RESULT_CANCELED);
                Timber.v("onClick(View) - end");
            }
        });

        // setting ok button
        mFrameLayout = (RelativeLayout) dialog.findViewById(R.id.layout_frame);
        mOkButton = (Button) dialog.findViewById(R.id.button_ok);
        // OK sends RESULT_OK; updateView keeps it disabled while the typed port is out of range.
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.v("onClick(View) - start");
                dismiss(Activity.RESULT_OK);
                Timber.v("onClick(View) - end");
            }
        });

        ((TextView) dialog.findViewById(R.id.text_guidance)).setTypeface(Fonts.getHGMaruGothicM());
        mErrorPortText = (TextView) dialog.findViewById(R.id.text_error_port);

        // setting port setting radio group
        mPortSettingGroup = (RadioGroup) dialog.findViewById(R.id.group_port_setting);
        mPortSettingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int selectedId) {
                Timber.v("onCheckedChanged(RadioGroup, int) - start");
                // Re-validates with the current text; mPortNumberEdit is assigned further down,
                // and this listener only runs on later checks, such as the one in onResume.
                updateView((selectedId == R.id.radio_set), getPortNumber(mPortNumberEdit.getText()));
                Timber.v("afterTextChanged(RadioGroup, int) - end");
            }
        });
        ((TextView) dialog.findViewById(R.id.radio_set)).setTypeface(Fonts.getHGMaruGothicM());
        ((TextView) dialog.findViewById(R.id.radio_unset)).setTypeface(Fonts.getHGMaruGothicM());

        // setting port number edit
        mPortNumberEdit = (InterceptEditText) dialog.findViewById(R.id.edit_port_number);
        mPortNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Timber.v("afterTextChanged(Editable) - start");
                // Every edit re-validates; empty or non-numeric text counts as port 0 through
                // getPortNumber.
                updateView(getPortSetting(), getPortNumber(s));
                Timber.v("afterTextChanged(Editable) - end");
            }
        });
        mPortNumberEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.v("PortNumberEdit.onClick(View) - start");
                if (mFrameLayout.getY() != INPUT_TRANSLATION_Y) {
                    // Lifts the frame by INPUT_TRANSLATION_Y so the field sits higher while the
                    // soft keyboard is up.
                    mFrameLayout.setTranslationY(INPUT_TRANSLATION_Y);
                }
                Timber.v("PortNumberEdit.onClick(View) - end");
            }
        });
        mPortNumberEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                Timber.v("onKey(View, int, KeyEvent) - start : keyCode=%d, action=%d", keyCode, event.getAction());
                boolean result = false;
                // Enter on key down is consumed by returning true, so the EditText does nothing
                // more with it; the keyboard is hidden and the frame returns to its place.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    result = true;
                    mInputMethodManager.hideSoftInputFromWindow(mPortNumberEdit.getWindowToken(), 0);
                    mFrameLayout.setTranslationY(0.0f);
                }
                Timber.v("onKey(View, int, KeyEvent) - end");
                return result;
            }
        });
        mPortNumberEdit.setOnKeyPreImeListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                Timber.v("onKeyPreIme(View, int, KeyEvent) - start : keyCode=%d, action=%d", keyCode, event.getAction());
                boolean result = false;
                // Back is caught on key up before the input method sees it, so the frame drops
                // back as the keyboard closes; returning false leaves the event to continue.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    mInputMethodManager.hideSoftInputFromWindow(mPortNumberEdit.getWindowToken(), 0);
                    mFrameLayout.setTranslationY(0.0f);
                }
                Timber.v("onKeyPreIme(View, int, KeyEvent) - end");
                return result;
            }
        });

        Timber.v("onCreateDialog(Bundle) - end");
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.v("onResume() - start");

        // restore dialog data
        mPortSettingGroup.check((mPortSetting) ? R.id.radio_set : R.id.radio_unset);
        // check above fires the radio listener with the old text and setText fires
        // afterTextChanged, so the explicit updateView call after them settles the view on the
        // restored values.
        mPortNumberEdit.setText(String.valueOf(mPortNumber));
        updateView(mPortSetting, mPortNumber);

        Timber.v("onResume() - end");
    }

    @Override
    public void onPause() {
        Timber.v("onPause() - start");

        // save dialog data
        mPortSetting = getPortSetting();
        try {
            // Empty or non-numeric text throws NumberFormatException and keeps the previous
            // mPortNumber; the range check below then decides.
            mPortNumber = Integer.valueOf(mPortNumberEdit.getText().toString());
        } catch (NumberFormatException e) {
            Timber.e(e, "onPause() - error : NumberFormatException");
        } catch (NullPointerException e) {
            Timber.e(e, "onPause() - error : NullPointerException");
        }

        if (mPortNumber < UserSetting.Value.MIN_PORT || mPortNumber > UserSetting.Value.MAX_PORT) {
            // An out-of-range port falls back to the one passed to showDialogForResult, not to the
            // last valid entry.
            mPortNumber = getArguments().getInt(int.class.getName(), 0);
        }

        Timber.v("onPause() - end");
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the values that onPause took, for the recreated dialog
        outState.putBoolean(boolean.class.getName(), mPortSetting);
        outState.putInt(int.class.getName(), mPortNumber);
    }

    private void updateView(boolean portSetting, int portNumber) {
        Timber.v("updateView(boolean, int) - start");

        // Typing is allowed only while the set option is chosen.
        mPortNumberEdit.setEnabled(portSetting);

        // OK is disabled whenever the number is out of range, whatever the radio choice, but the
        // error text appears only when the set option is chosen. For example, with unset chosen
        // and an out-of-range number, OK is greyed and the error text stays hidden.
        if (portNumber < UserSetting.Value.MIN_PORT || portNumber > UserSetting.Value.MAX_PORT) {
            // error
            mOkButton.setEnabled(false);
            mOkButton.setAlpha(HALF_BRIGHTNESS);

            // error port edit
            mPortNumberEdit.setTextColor(Color.RED);

            // error port text
            mErrorPortText.setVisibility(portSetting ? View.VISIBLE : View.INVISIBLE);
        } else {
            // normal

            // ok button
            mOkButton.setEnabled(true);
            mOkButton.setAlpha(FULL_BRIGHTNESS);

            // port edit
            mPortNumberEdit.setTextColor(Color.BLACK);

            // error port text
            mErrorPortText.setVisibility(View.INVISIBLE);
        }

        Timber.v("updateView(boolean, int) - end");
    }

    /**
     * Reports to the target fragment before closing. An out-of-range typed port is replaced by the
     * starting port from the arguments, so the target gets that port rather than the bad entry.
     */
    private void dismiss(int result) {
        Timber.v("dismiss(int) - start");

        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            int port = getPortNumber(mPortNumberEdit.getText());
            if (port < UserSetting.Value.MIN_PORT || port > UserSetting.Value.MAX_PORT) {
                port = getArguments().getInt(int.class.getName(), 0);
            }

            Intent intent = new Intent();
            intent.putExtra(boolean.class.getName(), getPortSetting());
            intent.putExtra(int.class.getName(), port);

            // Calls the target's onActivityResult directly and synchronously, with the request
            // code given to showDialogForResult.
            fragment.onActivityResult(getTargetRequestCode(), result, intent);
        }

        Timber.v("dismiss(int) - end");
        dismiss();
    }

    /**
     * @return boolean <code>true</code>：ポート設定する<br/>
     *         <code>false</code>：ポート設定しない
     */
    private boolean getPortSetting() {
        // False when no button is checked, since getCheckedRadioButtonId then returns -1.
        return mPortSettingGroup.getCheckedRadioButtonId() == R.id.radio_set;
    }

    /**
     * @param s ポート番号のTextEditable<br/>
     * @return int ポート番号<br/>
     *         文字列が入力されていた場合は「0」を返す
     */
    private int getPortNumber(Editable s) {
        Timber.v("getPortNumber(Editable) - start");

        int portNumber = 0;
        try {
            // For example, "8080" gives 8080, while "", "12a" or "99999999999" (beyond int) throw
            // NumberFormatException and leave 0.
            portNumber = Integer.valueOf(s.toString());
        } catch (NumberFormatException e) {
            Timber.e(e, "getPortNumber(Editable) - error : NumberFormatException");
        } catch (NullPointerException e) {
            Timber.e(e, "getPortNumber(Editable) - error : NullPointerException");
        }

        Timber.v("getPortNumber(Editable) - end");
        return portNumber;
    }
}
