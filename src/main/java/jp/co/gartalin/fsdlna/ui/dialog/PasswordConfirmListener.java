package jp.co.gartalin.fsdlna.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Receives the outcome of PasswordConfirm. Both calls pass the fragment's dialog and getActivity()
 * as they are at that moment, before it is dismissed.
 */
public interface PasswordConfirmListener {

    /**
     * When the password is accepted, this is called.<br>
     *
     * @param dialog
     *            {@link DialogInterface}
     * @param act
     *            {@link Activity}
     */
    void onPermit(DialogInterface dialog, Activity act);

    /**
     * When the password is rejected or the dialog is cancelled, this is called.<br>
     *
     * @param dialog
     *            {@link DialogInterface}
     * @param act
     *            {@link Activity}
     */
    void onForbid(DialogInterface dialog, Activity act);

}
