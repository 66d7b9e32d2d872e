/*
 * Full-screen dialog of auto-disconnect radio buttons, each tied by the AutoDisconnect enum to a
 * time in seconds, that reports the chosen seconds to the target fragment. The starting seconds
 * come from the arguments or saved state and are mapped with timeOf. onResume checks the matching
 * button, onPause maps the checked button back with idOf, and onSaveInstanceState stores the
 * seconds. The result is sent from onDestroy with RESULT_OK, so it carries the choice taken at the
 * last onPause whichever way the dialog closes.
 */
package com.velralio.mlp.smartdeviceconnector.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velralio.mlp.smartdeviceconnector.Const.Fonts;
import com.velralio.mlp.smartdeviceconnector.R;

import timber.log.Timber;

public class SelectDialog extends DialogFragment {

    /**
     * Pairs each option's seconds with its radio button; MANUAL uses 0 and is the fallback for any
     * unknown time or id.
     */
    private enum AutoDisconnect {
        MANUAL(0, R.id.radio_manual),
        MIN5(300, R.id.radio_5min),
        MIN15(900, R.id.radio_15min),
        MIN30(1800, R.id.radio_30min),
        HOUR(3600, R.id.radio_hour),
        HOUR3(10800, R.id.radio_3hour),
        HOUR6(21600, R.id.radio_6hour),
        HOUR12(43200, R.id.radio_12hour),
        ;

        private final int time;
        private final int id;

        private AutoDisconnect(int time, int id) {
            this.time = time;
            this.id = id;
        }

        /**
         * Linear search over the constants; a time not in the table, for example 600, gives
         * MANUAL.
         */
        public static AutoDisconnect timeOf(int time) {
            for (AutoDisconnect item : values()) {
                if (item.time == time) {
                    return item;
                }
            }

            // error
            return MANUAL;
        }

        /**
         * An id not in the table, such as -1 when no button is checked, gives MANUAL.
         */
        public static AutoDisconnect idOf(int id) {
            for (AutoDisconnect item : values()) {
                if (item.id == id) {
                    return item;
                }
            }

            // error
            return MANUAL;
        }

        /**
         * @return int 自動切断の状態
         */
        public int getTime() {
            return time;
        }

        /**
         * @return int 自動切断に相当するラジオボタンID
         */
        public int getId() {
            return id;
        }
    }

    /**
     * Stays MANUAL until onCreateDialog reads the starting time.
     */
    private AutoDisconnect mAutoDisconnect = AutoDisconnect.MANUAL;
    private RadioGroup mAutoDisconnectGroup = null;

    /**
     * Returns null when a fragment tagged with this class name already exists; autoDisconnect is
     * the starting time in seconds, stored under the key "int".
     */
    public static SelectDialog showDialogForResult(Fragment parentFragment, int requestCode, int autoDisconnect) {
        Timber.v("showDialogForResult(Fragment, int, int) - start");

        FragmentManager manager = parentFragment.getFragmentManager();
        String tag = SelectDialog.class.getName();

        if (manager.findFragmentByTag(tag) != null) {
            Timber.w("showDialogForResult(Fragment, int, int) - end [already showing]");
            return null;
        } else {
            SelectDialog fragment = new SelectDialog();

            // argument
            Bundle bundle = new Bundle();
            bundle.putInt(int.class.getName(), autoDisconnect);
            fragment.setArguments(bundle);

            fragment.setTargetFragment(parentFragment, requestCode);
            fragment.show(manager, tag);

            Timber.v("showDialogForResult(Fragment, int, int) - end");
            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("onCreateDialog(Bundle) - start");

        // setting argument, or the selection saved before the dialog was recreated
        Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getArguments();
        // A missing key reads as 0 and an unlisted time maps to MANUAL, so the dialog opens with
        // one of the listed options.
        mAutoDisconnect = AutoDisconnect.timeOf(bundle.getInt(int.class.getName()));

        final Dialog dialog = new Dialog(getActivity(), R.style.dialog_translate);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_select);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // setting back button
        dialog.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; the selection is delivered by onDestroy, after onPause
                // has read it.
                dismiss();
            }
        });

        // setting auto disconnect group
        mAutoDisconnectGroup = (RadioGroup) dialog.findViewById(R.id.group_auto_disconnect);

        ((TextView) dialog.findViewById(R.id.text_title)).setTypeface(Fonts.getHGMaruGothicM());
        ((TextView) dialog.findViewById(R.id.text_guidance)).setTypeface(Fonts.getHGMaruGothicM());
        ((TextView) dialog.findViewById(R.id.text_advice)).setTypeface(Fonts.getHGMaruGothicM());
        ((RadioButton) dialog.findViewById(R.id.radio_manual)).setTypeface(Fonts.getHGMaruGothicM());
        ((RadioButton) dialog.findViewById(R.id.radio_5min)).setTypeface(Fonts.getHGMaruGothicM());
        ((RadioButton) dialog.findViewById(R.id.radio_15min)).setTypeface(Fonts.getHGMaruGothicM());
        ((RadioButton) dialog.findViewById(R.id.radio_30min)).setTypeface(Fonts.getHGMaruGothicM());
        ((RadioButton) dialog.findViewById(R.id.radio_hour)).setTypeface(Fonts.getHGMaruGothicM());
        ((RadioButton) dialog.findViewById(R.id.radio_3hour)).setTypeface(Fonts.getHGMaruGothicM());
        ((RadioButton) dialog.findViewById(R.id.radio_6hour)).setTypeface(Fonts.getHGMaruGothicM());
        ((RadioButton) dialog.findViewById(R.id.radio_12hour)).setTypeface(Fonts.getHGMaruGothicM());

        Timber.v("onCreateDialog(Bundle) - end");
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.v("onResume() - start");

        // restore dialog data
        mAutoDisconnectGroup.check(mAutoDisconnect.getId());

        Timber.v("onResume() - end");
    }

    @Override
    public void onPause() {
        // The value read here is what onSaveInstanceState stores and onDestroy reports.
        Timber.v("onPause() - start");

        // save dialog data
        mAutoDisconnect = AutoDisconnect.idOf(mAutoDisconnectGroup.getCheckedRadioButtonId());

        Timber.v("onPause() - end");
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as seconds, so onCreateDialog maps it back through timeOf, the same as the
        // arguments.
        super.onSaveInstanceState(outState);

        // save the selection that onPause took, for the recreated dialog
        outState.putInt(int.class.getName(), mAutoDisconnect.getTime());
    }

    @Override
    public void onDestroy() {
        Timber.v("onDestroy() - start");

        // Sends the result whenever the fragment is destroyed and a target is set; there is no
        // cancel path, and the code is always RESULT_OK.
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            Intent intent = new Intent();
            // The extra key "int" matches the argument key; the value is seconds, for example 900
            // for the 15-minute option.
            intent.putExtra(int.class.getName(), mAutoDisconnect.getTime());

            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }

        Timber.v("onDestroy() - end");
        super.onDestroy();
    }
}
