package jp.co.gartalin.fsdlna.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;

/**
 * A dialog which calls Wifi setting activity.<br>
 * The negative button finishes the host activity.<br>
 * 
 */
public class WifiSetting extends DialogFragment implements DialogButtonClickHelper.OnClickListener {

    private static final String CLASS_NAME = WifiSetting.class.getSimpleName();

    /**
     * Create and show {@link WifiSetting} in the context of specified {@link Activity}.<br>
     *
     * @param act
     *            {@link Activity}
     */
    public static void showDialog(Activity act, boolean aIgnoreCanceled) {
        showDialog(act.getFragmentManager(), aIgnoreCanceled);
    }

    /**
     * Create and show {@link WifiSetting} in the context of specified {@link FragmentManager}.<br>
     *
     * @param fm
     *            {@link FragmentManager}
     */
    public static void showDialog(FragmentManager fm, boolean aIgnoreCanceled) {
        // Shown when aIgnoreCanceled is true, or when the user has not chosen cancel before. The
        // positive button sets that flag.
        if (aIgnoreCanceled || !DlnaService.INSTANCE.isWifiSettingCanceled()) {
            WifiSetting dialog = new WifiSetting();

            try {
                // If show() throws IllegalStateException, the dialog is simply not shown.
                dialog.show(fm, CLASS_NAME);

            } catch (IllegalStateException ignored) {
                // Thrown when the host Activity has already saved its state.
            }
        }
    }

    /**
     * You should use {@link WifiSetting#showDialog(Activity, boolean)} instead of calling this directly.<br>
     */
    public WifiSetting() {
        // Back and outside touches do not close the dialog.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.v(savedInstanceState);

        Activity context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(R.drawable.ic_error_normal);
        builder.setTitle(R.string.wifi_setting_title);
        builder.setMessage(R.string.wifi_setting_message);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return UiUtils.isIgnoreKey(keyCode);
            }
        });

        DialogButtonClickHelper clickHelper = new DialogButtonClickHelper();
        // The positive button carries the cancel label, negative carries exit, and neutral carries
        // setting, so the handlers below follow that mapping.
        clickHelper.initialize(builder, DialogButtonLayout.EXIT_SETTING_CANCEL);
        clickHelper.addOnClickListener(this);

        return builder.create();
    }

    // ========================================
    // @@@ implements DialogButtonClickHelper.OnClickListener
    // ----------------------------------------

    @Override
    public void onPositiveClick(DialogInterface dialog) {
        Logger.edv();

        // Remembers the cancel choice, so later showDialog calls with aIgnoreCanceled false show
        // nothing.
        DlnaService.INSTANCE.setWifiSettingCanceled(true);
        dismiss();
    }

    @Override
    public void onNegativeClick(DialogInterface dialog) {
        Logger.edv();

        // Dismisses before finishing, while getActivity() still refers to the host.
        dismiss();

        getActivity().finish();
    }

    @Override
    public void onNeutralClick(DialogInterface dialog) {
        // Opens the system Wi-Fi settings in a new task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The settings class name differs by API level; HONEYCOMB and later use
        // Settings$WifiSettingsActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity");

        } else {
            intent.setClassName("com.android.settings", "com.android.settings.wifi.WifiSettings");
        }

        startActivity(intent);
    }

    // ========================================

}
