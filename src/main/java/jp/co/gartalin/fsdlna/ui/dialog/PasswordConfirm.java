/*
 * Asks for a password to unlock the rating and reports the outcome to PasswordConfirmListener
 * callbacks. Listeners come from show() and are re-collected in onAttach from the host activity
 * and the target fragment. OK passes the typed text to DlnaService.INSTANCE.unlockRating: success
 * notifies onPermit, while failure shows a toast and notifies onForbid. Cancel and cancel events
 * notify onForbid. Every button path ends by dismissing the dialog. Pressing Enter in the field
 * triggers the OK path.
 */
package jp.co.gartalin.fsdlna.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;

/**
 * A dialog which asks the password to unlock the rating.<br>
 *
 */
public class PasswordConfirm extends DialogFragment implements DialogButtonClickHelper.OnClickListener,
        TextView.OnEditorActionListener {

    private static final String CLASS_NAME = PasswordConfirm.class.getSimpleName();


    /**
     * Create and show {@link PasswordConfirm}.<br>
     *
     * @param fm
     *            {@link FragmentManager}
     * @param listeners
     *            {@link PasswordConfirmListener}s which should be notified the result
     */
    public static void show(FragmentManager fm, PasswordConfirmListener ... listeners) {
        // Listeners live in this instance's field. A copy recreated through the no-arg
        // constructor gets the activity and the target fragment back in onAttach.
        PasswordConfirm dialog = new PasswordConfirm();

        // A fragment listener also becomes the target fragment, so onAttach can add it back when
        // the dialog is rebuilt without the listener set.
        for (PasswordConfirmListener l : listeners) {
            dialog.addOnClickListener(l);
            if (l instanceof Fragment) {
                dialog.setTargetFragment((Fragment) l, 0);
            }
        }

        // The tag is what dismiss(FragmentManager) searches for.
        dialog.show(fm, CLASS_NAME);
    }

    /**
     * The tag of this dialog must be {@link #CLASS_NAME}.<br>
     */
    public static void dismiss(FragmentManager fm) {
        Fragment fragment = fm.findFragmentByTag(CLASS_NAME);

        if (fragment instanceof PasswordConfirm) {
            PasswordConfirm dialog = (PasswordConfirm) fragment;
            dialog.dismiss();
        }
    }

    /**
     * Return the text which is input by user.
     *
     * @return
     */
    public static String getText(DialogInterface dialog) {
        // The cast requires an AlertDialog whose layout contains a field with id
        // android.R.id.edit.
        EditText editText = findInputPassword((AlertDialog) dialog);
        return editText.getText().toString();
    }

    /**
     * A set, because onAttach re-adds the target fragment already added by show(). That fragment
     * is still notified only once, though the order across listeners is not defined.
     */
    private HashSet<PasswordConfirmListener> listeners = new HashSet<>();


    /**
     * You should use {@link #show(FragmentManager, PasswordConfirmListener...)} instead of calling this directly.<br>
     */
    public PasswordConfirm() {
        // With this off, the back key and outside touches do not close the dialog. It ends only
        // through its buttons or dismiss.
        setCancelable(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PasswordConfirmListener) {
            addOnClickListener((PasswordConfirmListener) activity);
        }
        if (getTargetFragment() instanceof PasswordConfirmListener) {
            addOnClickListener((PasswordConfirmListener) getTargetFragment());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.v(savedInstanceState);

        Activity context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_password_confirm, null);
        // Lets the Enter key in the password field act as the OK button, via onEditorAction.
        findInputPassword(view).setOnEditorActionListener(this);

        builder.setView(view);
        builder.setTitle(R.string.password_auth);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the keys that UiUtils.isIgnoreKey flags, so they never
                // reach the dialog.
                return UiUtils.isIgnoreKey(keyCode);
            }
        });

        DialogButtonClickHelper clickHelper = new DialogButtonClickHelper();
        // OK_CANCEL has no negative slot, so Cancel reaches this class as onNeutralClick.
        clickHelper.initialize(builder, DialogButtonLayout.OK_CANCEL);
        clickHelper.addOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unhooks this fragment from the field before the dialog goes away.
        findInputPassword((AlertDialog) dialog).setOnEditorActionListener(null);

        super.onDismiss(dialog);
    }

    /**
     * Add a listener which should be notified the result.<br>
     *
     * @param l
     */
    public void addOnClickListener(PasswordConfirmListener l) {
        // Null is ignored, so listeners never holds null.
        if (l != null) {
            listeners.add(l);
        }
    }

    private void callOnPermit() {
        for (PasswordConfirmListener l : listeners) {
            l.onPermit(getDialog(), getActivity());
        }
    }

    private void callOnForbid() {
        for (PasswordConfirmListener l : listeners) {
            l.onForbid(getDialog(), getActivity());
        }
    }

    @Override
    public void onPositiveClick(DialogInterface dialog) {
        String password = getText(dialog);
        // Any DlnaServiceException from unlockRating counts as a wrong password.
        boolean permit = true;

        try {
            DlnaService.INSTANCE.unlockRating(password);

        } catch (DlnaServiceException e) {
            permit = false;
        }

        if (permit) {
            callOnPermit();

        } else {
            // The application context is used for the toast, so it stays valid after the dialog is
            // dismissed below.
            UiUtils.showToast(((AlertDialog) dialog).getContext().getApplicationContext(), R.string.prompt_password_not_correct);
            callOnForbid();
        }

        dismiss();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        AlertDialog dialog = (AlertDialog) getDialog();
        boolean handled = false;

        // Only key events carrying KEYCODE_ENTER are handled. IME action calls with a null event
        // return false and are left to the keyboard.
        if ((event != null) && (dialog != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // Clicking the real OK button sends Enter through the same helper path as a tap, so
            // validation and dismissal are not duplicated.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
            handled = true;
        }

        return handled;
    }

    @Override
    public void onNegativeClick(DialogInterface dialog) {
        callOnForbid();
        dismiss();
    }

    @Override
    public void onNeutralClick(DialogInterface dialog) {
        // This is the Cancel button's path, since OK_CANCEL places Cancel in the neutral slot.
        callOnForbid();
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dialog cancelled.
        callOnForbid();
        dismiss();
    }

    private static EditText findInputPassword(View view) {
        // Used while building the dialog, before the AlertDialog exists.
        return (EditText) view.findViewById(android.R.id.edit);
    }

    private static EditText findInputPassword(Dialog dialog) {
        // Used once the dialog exists, for example from getText and onDismiss.
        return (EditText) dialog.findViewById(android.R.id.edit);
    }

}
