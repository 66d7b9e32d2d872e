/*
 * Shows the license text in a full-screen, untitled dialog with a transparent window background
 * and a back button that closes it. showDialog adds the fragment under its class name as tag, and
 * onCreateDialog builds the window, sets fonts on the title and license views and fills the
 * license view from Assets.getLicense.
 */
package com.velralio.mlp.smartdeviceconnector.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velralio.mlp.smartdeviceconnector.Const.Assets;
import com.velralio.mlp.smartdeviceconnector.Const.Fonts;
import com.velralio.mlp.smartdeviceconnector.R;

import timber.log.Timber;

public class InfomationDialog extends DialogFragment {

    /**
     * Returns the new dialog, or null when a fragment tagged with this class name is already in
     * the parent's fragment manager, so repeated calls don't add a second copy.
     */
    public static InfomationDialog showDialog(Fragment parentFragment) {
        Timber.v("showDialog(Fragment) - start");

        FragmentManager manager = parentFragment.getFragmentManager();
        String tag = InfomationDialog.class.getName();

        if (manager.findFragmentByTag(tag) != null) {
            Timber.w("showDialog(Fragment) - end [already showing]");
            return null;
        } else {
            InfomationDialog fragment = new InfomationDialog();
            fragment.show(manager, tag);

            Timber.v("showDialog(Fragment) - end");
            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("onCreateDialog(Bundle) - start");

        final Dialog dialog = new Dialog(getActivity(), R.style.dialog_translate);
        // The no-title feature is requested before setContentView, since Android rejects
        // requestFeature once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_infomation);
        // Sizing to match parent and clearing the background come after setContentView, so the
        // layout spans the screen over a transparent window background.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // setting back button
        dialog.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through DialogFragment.dismiss, so the fragment is removed along with the
                // dialog.
                dismiss();
            }
        });

        // setting license text
        TextView textView = (TextView) dialog.findViewById(R.id.text_license);
        textView.setTypeface(Fonts.getHGUMSansMedium());
        textView.setText(Assets.getLicense(getActivity()));

        // setting title text
        ((TextView) dialog.findViewById(R.id.text_title)).setTypeface(Fonts.getHGMaruGothicM());

        Timber.v("onCreateDialog(Bundle) - end");
        return dialog;
    }

}
