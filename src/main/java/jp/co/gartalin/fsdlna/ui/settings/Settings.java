/*
 * Settings activity that flips between a list menu and per-item fragments, and asks for a password
 * once before rating changes. mPasswordPermitted is set when the password dialog succeeds, lets
 * later showPasswordConfirm calls skip the dialog, and is cleared in onUserLeaveHint.
 * DlnaService's rating lock is put back when the user leaves, or when the activity finishes after
 * a permit. Fragments report a finished edit through complete, which commits and toasts the
 * outcome.
 */
package jp.co.gartalin.fsdlna.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ViewFlipper;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;
import jp.co.gartalin.fsdlna.ui.dialog.PasswordConfirm;
import jp.co.gartalin.fsdlna.ui.dialog.PasswordConfirmListener;

public class Settings extends BaseSettingsActivity implements PasswordConfirmListener{

    private static final String CLASS_NAME = Settings.class.getSimpleName();
    /**
     * Starts false in each new instance and is cleared when the user leaves the app.
     */
    private boolean mPasswordPermitted;

    public Settings(){
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.stv(savedInstanceState);
        super.onCreate(savedInstanceState);

        // 画面設定
        setTitle("  " + getString(R.string.settings));
        setContentView(R.layout.settings);
        createListAdapter(false);

        Logger.edv();
    }

    @Override
    protected void onPause() {
        Logger.v();
        super.onPause();
        // Only relock when the activity is really going away and a password had unlocked it;
        // failures here are reported through handleException, unlike in onUserLeaveHint.
        if(isFinishing() && mPasswordPermitted){
            try {
                DlnaService.INSTANCE.lockRating();
            } catch (DlnaServiceException e) {
                UiUtils.handleException(e, CLASS_NAME);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        Logger.v();
        try {
            // Leaving the app, for example via Home, drops the permission so the password is asked
            // again on return; a failed relock is ignored without a dialog.
            mPasswordPermitted = false;
            DlnaService.INSTANCE.lockRating();
        } catch (DlnaServiceException e) {
            // 失敗してもエラーダイアログは出さない
        }
    }

    @Override
    public void onBackPressed() {
        ViewFlipper flipper = findFlipper();
        // Child 0 is the list menu, so back leaves the activity only from there; from any other
        // child it hides that child's fragment and returns to the list.
        if(flipper.getDisplayedChild() == 0){
            super.onBackPressed();
        }else{
            // Fragmentを隠す
            int nowid = flipper.getCurrentView().getId();
            FragmentManager fm = getFragmentManager();
            Fragment tempFragment = fm.findFragmentById (nowid);
            if(tempFragment != null){
                fm.beginTransaction().hide (tempFragment).commit();
            }
            // 一覧メニューを表示
            flipper.setDisplayedChild(0);
        }
    }

    @Override
    public void showPasswordConfirm(PasswordConfirmListener l){
        // Once permitted, the listener is granted directly with a null dialog instead of showing
        // the password dialog again.
        if(mPasswordPermitted){
            l.onPermit(null, this);
        }else{
            PasswordConfirm.show(getFragmentManager(), this, l);
        }
    }

    @Override
    public void onPermit(DialogInterface dialog, Activity activity) {
        // パスワード入力に成功したことを記録する
        mPasswordPermitted = true;
    }

    @Override
    public void onForbid(DialogInterface dialog, Activity activity) {
    }

    @Override
    public void complete(Fragment f) {
        Logger.v();
        try {
            commit();
            UiUtils.showToast (this, R.string.toast_changed);
        } catch (DlnaServiceException e) {
            UiUtils.showToast (this, R.string.toast_change_failed);
            UiUtils.handleException (e, CLASS_NAME);
        }
    }

}
