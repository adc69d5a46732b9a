/*
 * Checks the password fields used by the settings screens. A password is valid only as exactly
 * four ASCII digits, and compare ranks a pair as -1 when the first is invalid, 0 when both are
 * valid and equal, and 1 otherwise.
 */
package jp.co.gartalin.fsdlna.ui.settings;

import android.widget.EditText;

/**
 * パスワード検証クラス
 *
 */
class PasswordValidator {

    /**
     * パスワードを比較する。
     * @param lhs 左
     * @param rhs 右
     * @return 左のパスワードが無効ならマイナス値、両方有効で一致すれば0、それ以外はプラス値を返す。
     */
    public static int compare(final EditText lhs, final EditText rhs) {
        int result;
        if (isValid(lhs)) {
            if (isValid(rhs)) {
                final String lhsString = lhs.getText().toString();
                final String rhsString = rhs.getText().toString();
                if (lhsString.equals(rhsString)) {
                    result = 0;
                } else {
                    result = 1;
                }
            } else {
                result = 1;
            }
        } else {
            result = -1;
        }
        return result;
    }


    /**
     * 入力されたパスワードが有効か検査する。
     * @param value 比較対象
     * @return 有効時はtrue
     */
    public static boolean isValid(final EditText value) {
        final String password = value.getText().toString();
        // matches tests the whole string, so "0123" passes while "123", "12345" and "12a4" fail.
        return (password != null) && password.matches("[0-9]{4}");
    }

}
