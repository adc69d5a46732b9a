/*
 * Maps each dialog button set to the string resources for the positive, negative and neutral
 * slots. set() adds only the slots whose id is non-zero, all with the same click listener.
 */
package jp.co.gartalin.fsdlna.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.gartalin.fsdlna.R;

public enum DialogButtonLayout {

    OK(R.string.ok, 0, 0),

    /**
     * Cancel sits in the neutral slot here, so its clicks arrive as neutral clicks, not negative
     * ones.
     */
    OK_CANCEL(R.string.ok, 0, R.string.cancel),

    YES_NO(R.string.yes, R.string.no, 0),

    YES_NO_CANCEL(R.string.yes, R.string.no, R.string.cancel),

    /**
     * Slot order differs from the labels: the cancel label goes on the positive slot, exit on
     * negative, and setting on neutral.
     */
    EXIT_SETTING_CANCEL(R.string.cancel, R.string.exit, R.string.setting);

    private int mPositiveResID;

    private int mNegativeResID;

    private int mNeutralResID;

    DialogButtonLayout(int positive, int negative, int neutral) {
        mPositiveResID = positive;
        mNegativeResID = negative;
        mNeutralResID = neutral;
    }

    /**
     * Set the buttons of this layout on the {@link AlertDialog.Builder}.
     * 
     * @param builder
     *            {@link AlertDialog.Builder}
     * @param l
     *            {@link DialogInterface.OnClickListener}
     * @return {@link AlertDialog.Builder}
     */
    public AlertDialog.Builder set(AlertDialog.Builder builder, DialogInterface.OnClickListener l) {
        // An id of 0 marks an unused slot, and no button is added for it.
        if (mPositiveResID != 0) {
            builder.setPositiveButton(mPositiveResID, l);
        }

        if (mNegativeResID != 0) {
            builder.setNegativeButton(mNegativeResID, l);
        }

        if (mNeutralResID != 0) {
            builder.setNeutralButton(mNeutralResID, l);
        }

        return builder;
    }

}
