/*
 * Collects a new four-digit password and its confirmation for the first-run flow. Its field checks
 * match PasswordChange: each text change in either field re-evaluates both with PasswordValidator
 * to update the hint, the confirmation field and OK. Unlike PasswordChange, OK puts the password
 * straight into the activity's pending Bundle and calls complete without asking for confirmation.
 * The fields are never reset, neither afterwards nor on show and hide, so their starting state
 * comes from the firstsettings_password layout.
 */
package jp.co.gartalin.fsdlna.ui.settings;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;

/**
 * パスワード設定
 *
 */
public class PasswordSetting extends Fragment implements View.OnClickListener, TextWatcher,
        TextView.OnEditorActionListener {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle state) {
        final View view = inflater.inflate(R.layout.firstsettings_password, null);
        UiUtils.setOnClickListener(view, this, R.id.ok);
        final EditText newPassword = findNewPassword(view);
        final EditText confirmPassword = findConfirmPassword(view);
        // One watcher and one editor listener serve both fields, so an edit in either one
        // refreshes the whole form.
        newPassword.addTextChangedListener(this);
        confirmPassword.addTextChangedListener(this);
        newPassword.setOnEditorActionListener(this);
        confirmPassword.setOnEditorActionListener(this);
        return view;
    }


    @Override
    public void onClick(final View v) {
        final BaseSettingsActivity parent = getParent(this);
        // afterTextChanged enables OK only when both fields hold the same four digits. complete
        // then either shows the next step or finishes setup.
        parent.setPassword(findNewPassword(getView()).getText().toString());
        parent.complete(this);
    }


    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count,
            final int after) {
        //NOP
    }


    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
            final int count) {
        //NOP
    }


    @Override
    public void afterTextChanged(final Editable s) {
        Logger.v("s=%s", s);
        final View view = getView();
        // The null check covers text events that arrive while the fragment has no view.
        if (view != null) {
            final EditText newPassword = findNewPassword(view);
            // For example, "0000" in both fields gives 0 and enables OK, while "0000" and "0001"
            // give 1 and show the mismatch hint with OK disabled.
            final int compare = PasswordValidator.compare(newPassword,
                    findConfirmPassword(view));

            final CheckBox hint = findEditHint(view);
            hint.setChecked(compare == 0);
            if (TextUtils.isEmpty(newPassword.getText())) {
                hint.setText(R.string.prompt_enter_password);
            } else if (compare < 0) {
                hint.setText(R.string.prompt_not_enough_default_password);
            } else if (compare > 0) {
                hint.setText(R.string.prompt_not_match_password);
            } else {
                hint.setText(R.string.prompt_match_password);
            }
            // A valid new password is enough to unlock the confirmation field; OK needs an exact
            // match.
            findConfirmPassword(view).setEnabled(compare != -1);
            findOK(view).setEnabled(compare == 0);
        }
    }


    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        boolean consume = true;
        // Handles Enter key events only; a null event from an IME action returns false.
        if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {  //IMEを消す
            final View view = getView();
            final EditText newPassword = findNewPassword(view);
            final EditText confirmPassword = findConfirmPassword(view);
            final Button ok = findOK(view);

            // Enter moves focus from the new field to an enabled confirmation field, or hides the
            // keyboard from the confirmation field once OK is enabled. Other cases return false
            // and are left to the default handling.
            if (newPassword.hasFocus() && confirmPassword.isEnabled()) {
                Logger.v("confirmPassword.requestFocus()");
                confirmPassword.requestFocus();
            } else if (confirmPassword.hasFocus() && ok.isEnabled()) {
                Logger.v("close ime");
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(confirmPassword.getWindowToken(), 0);
            } else {
                consume = false;
            }
        } else {
            consume = false;
        }
        return consume;
    }


    private static BaseSettingsActivity getParent(final Fragment f) {
        return (BaseSettingsActivity) f.getActivity();
    }


    /** @return 新パスワード */
    private static EditText findNewPassword(final View view) {
        return (EditText) view.findViewById(R.id.new_password);
    }


    /** @return 確認パスワード */
    private static EditText findConfirmPassword(final View view) {
        return (EditText) view.findViewById(R.id.confirm_password);
    }


    /** @return edit_hint */
    private static CheckBox findEditHint(final View view) {
        return (CheckBox) view.findViewById(R.id.edit_hint);
    }


    /** @return OKボタン */
    private static Button findOK(final View view) {
        return (Button) view.findViewById(R.id.ok);
    }

}
