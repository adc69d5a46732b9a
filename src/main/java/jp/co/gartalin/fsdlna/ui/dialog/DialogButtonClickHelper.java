package jp.co.gartalin.fsdlna.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Click event helper for AlertDialog.<br>
 * It is also possible to display Dialog list item clicked.<br>
 * 
 */
public class DialogButtonClickHelper implements DialogInterface.OnClickListener {

    /**
     * LinkedHashSet calls listeners in the order they were added, and adding the same listener
     * twice has no effect.
     */
    private Set<OnClickListener> mClickListener = new LinkedHashSet<OnClickListener>();

    /**
     * Create this class (for {@link #initialize}).
     */
    public DialogButtonClickHelper() {
    }

    /**
     * Create this object with initialized {@link AlertDialog.Builder}.
     * 
     * @param builder
     * @param layout
     */
    public DialogButtonClickHelper(AlertDialog.Builder builder, DialogButtonLayout layout) {
        initialize(builder, layout);
    }

    /**
     * Initialize {@link AlertDialog.Builder} with same {@link DialogInterface.OnClickListener}.<br>
     * 
     * @param builder
     * @param layout
     */
    public void initialize(AlertDialog.Builder builder, DialogButtonLayout layout) {
        // This helper becomes the listener of every button the layout defines.
        layout.set(builder, this);
    }

    /**
     * Add {@link OnClickListener}.<br>
     * 
     * @param l
     */
    public final void addOnClickListener(OnClickListener l) {
        mClickListener.add(l);
    }

    /**
     * Remove {@link OnClickListener}.<br>
     * 
     * @param l
     */
    public final void removeOnClickListener(OnClickListener l) {
        mClickListener.remove(l);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The BUTTON_* constants are negative (-1, -2, -3), so any other value is taken as a list
        // item index.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            callOnPositiveClick(dialog);
            break;

        case DialogInterface.BUTTON_NEGATIVE:
            callOnNegativeClick(dialog);
            break;

        case DialogInterface.BUTTON_NEUTRAL:
            callOnNeutralClick(dialog);
            break;

        default:
            callOnListItemClick(dialog, which);
            break;
        }
    }

    private void callOnPositiveClick(DialogInterface dialog) {
        for (OnClickListener l : mClickListener) {
            l.onPositiveClick(dialog);
        }
    }

    private void callOnNegativeClick(DialogInterface dialog) {
        for (OnClickListener l : mClickListener) {
            l.onNegativeClick(dialog);
        }
    }

    private void callOnNeutralClick(DialogInterface dialog) {
        for (OnClickListener l : mClickListener) {
            l.onNeutralClick(dialog);
        }
    }

    private void callOnListItemClick(DialogInterface dialog, int position) {
        // List clicks reach listeners only for an AlertDialog; on other dialogs they are dropped.
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            ListView listView = alert.getListView();
            View v = null;

            if (listView != null) {
                // The view is null when there is no ListView or the row is not on screen.
                v = listView.getChildAt(position - listView.getFirstVisiblePosition());
            }

            for (OnClickListener l : mClickListener) {
                // Only listeners that implement OnItemClickListener receive list clicks.
                if (l instanceof OnItemClickListener) {
                    ((OnItemClickListener) l).onListItemClick(dialog, listView, v, position);
                }
            }
        }
    }

    /**
     * Listener interface of DialogButtonClickHelper.<br>
     * 
     */
    public static interface OnClickListener {

        /**
         * Called when the positive button is clicked.<br>
         * 
         * @param dialog
         */
        void onPositiveClick(DialogInterface dialog);

        /**
         * Called when the negative button is clicked.<br>
         * 
         * @param dialog
         */
        void onNegativeClick(DialogInterface dialog);

        /**
         * Called when the third button clicked.<br>
         * 
         * @param dialog
         */
        void onNeutralClick(DialogInterface dialog);

    }

    /**
     * Listener interface of DialogButtonClickHelper.<br>
     * 
     */
    public static interface OnItemClickListener extends OnClickListener {

        /**
         * Called when list item is clicked.<br>
         * 
         * @param dialog
         * @param listView
         * @param v
         * @param position
         */
        void onListItemClick(DialogInterface dialog, ListView listView, View v, int position);

    }

    /**
     * Simple {@link DialogButtonClickHelper.OnClickListener} implementation.<br>
     * 
     * Override required events and overwrite unnecessary events.<br>
     * Each events are override with empty method.<br>
     */
    public static class SimpleOnClickListener implements OnClickListener {

        @Override
        public void onPositiveClick(DialogInterface dialog) {
        }

        @Override
        public void onNegativeClick(DialogInterface dialog) {
        }

        @Override
        public void onNeutralClick(DialogInterface dialog) {
        }

    }

}
