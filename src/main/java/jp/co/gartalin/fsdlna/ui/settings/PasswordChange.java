/*
 * Changes the password through a two-field form: a new password, and a confirmation that must
 * match it as four digits. Each text change re-evaluates both fields with PasswordValidator to set
 * the hint checkbox, enable the confirmation field and enable OK. OK asks the hosting activity for
 * password confirmation. On permission, the new password goes into the activity's pending Bundle,
 * complete is called and the form is reset. The form is also reset each time the fragment is shown
 * or hidden.
 */
package jp.co.gartalin.fsdlna.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import jp.co.gartalin.fsdlna.ui.dialog.PasswordConfirmListener;

/**
 * パスワード変更画面
 *
 */
public class PasswordChange extends Fragment implements View.OnClickListener, TextWatcher,
        PasswordConfirmListener, TextView.OnEditorActionListener {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle state) {
        final View view = inflater.inflate(R.layout.settings_password, null);
        UiUtils.setOnClickListener(view, this, R.id.ok);

        final EditText newPassword = findNewPassword(view);
        final EditText confirmPassword = findConfirmPassword(view);
        // Both fields share one watcher and one editor listener, so typing in either one
        // recomputes the whole form state.
        newPassword.addTextChangedListener(this);
        confirmPassword.addTextChangedListener(this);

        newPassword.setOnEditorActionListener(this);
        confirmPassword.setOnEditorActionListener(this);

        // initItems runs before the view is returned, while the fragment has no view yet, so the
        // afterTextChanged calls caused by clearing the text stop at its null check.
        initItems(view);
        return view;
    }


    @Override
    public void onHiddenChanged(final boolean hidden) {
        Logger.v(hidden);
        super.onHiddenChanged(hidden);
        // Resetting on every show or hide drops any half-typed password.
        initItems(getView());
    }


    @Override
    public void onClick(final View v) {
        // Only the OK button is registered with this listener, so other ids are ignored.
        switch (v.getId()) {
        case R.id.ok:
            getParent(this).showPasswordConfirm(this);
            break;

        default:
            //NOP
            break;
        }
    }


    /** パスワードの変更処理をする。 */
    private void changePassword() {
        final BaseSettingsActivity parent = getParent(this);
        // The text is read before initItems clears it; reversing the order would pass an empty
        // password.
        parent.setPassword(findNewPassword(getView()).getText().toString());
        parent.complete(this);
        initItems(getView());
    }


    private static void initItems(final View rootView) {
        // Restores the starting state: only the new-password field is editable, both fields are
        // empty, the hint is unchecked and asks for input, and OK is disabled. When the view
        // exists, clearing the new password also fires afterTextChanged, which reaches the same
        // state because an empty value compares as -1.
        findNewPassword(rootView).setEnabled(true);
        findNewPassword(rootView).setText("");
        findConfirmPassword(rootView).setEnabled(false);
        findConfirmPassword(rootView).setText("");
        findEditHint(rootView).setEnabled(true);
        findEditHint(rootView).setChecked(false);
        findEditHint(rootView).setText(R.string.prompt_enter_password);
        findOK(rootView).setEnabled(false);
    }


    @Override
    public void onPermit(final DialogInterface dialog, final Activity activity) {
        changePassword();
    }


    @Override
    public void onForbid(final DialogInterface dialog, final Activity activity) {
        //NOP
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
        // getView is null while onCreateView is still running, which is when initItems first
        // clears the fields.
        if (view != null) {
            final EditText newPassword = findNewPassword(view);
            // Worked cases: a new password of "12" gives -1, so the hint shows
            // prompt_not_enough_default_password and confirmation stays disabled. "1234" with an
            // empty confirmation gives 1, which shows the mismatch hint and enables confirmation.
            // "1234" in both fields gives 0, which checks the hint and enables OK. An empty new
            // password also gives -1, but it shows the enter prompt because that test comes first.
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
            // compare only returns -1, 0 or 1, so the confirmation field becomes editable once the
            // new password is valid, even before it matches.
            findConfirmPassword(view).setEnabled(compare != -1);
            findOK(view).setEnabled(compare == 0);
        }
    }


    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        boolean consume = true;
        // Only Enter key events are handled; IME action calls arrive with a null event and return
        // false, leaving the default handling in place.
        if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {  //IMEを消す
            final View view = getView();
            final EditText newPassword = findNewPassword(view);
            final EditText confirmPassword = findConfirmPassword(view);
            final Button ok = findOK(view);

            // Enter on the new field moves focus to confirmation when that field is enabled. Enter
            // on confirmation hides the keyboard only once OK is enabled, and it does not press
            // OK.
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
        // The cast requires the hosting activity to extend BaseSettingsActivity.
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
