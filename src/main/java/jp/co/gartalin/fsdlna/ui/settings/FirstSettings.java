/*
 * Runs the first-run setup as a wizard: the headers are shown with icons and cannot be tapped, the
 * checked header follows the displayed flipper child, and each fragment's complete call moves on
 * to the next child. After the last child, pending values are committed to DlnaService while the
 * rating lock is lifted. The first-setting and licence-agreement steps are then completed, and the
 * activity finishes with RESULT_OK. No password is requested during this flow.
 */
package jp.co.gartalin.fsdlna.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.ViewFlipper;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;
import jp.co.gartalin.fsdlna.ui.dialog.PasswordConfirmListener;

/**
 * 初期設定画面
 *
 */
public class FirstSettings extends BaseSettingsActivity {

    /** クラス名 */
    private static final String CLASS_NAME = FirstSettings.class.getSimpleName();

    /** リクエストコード: 初期設定画面の呼び出し */
    public static final int REQUEST_FIRSTSETTING = 1;


    /**
     * 初期設定処理を開始する。
     * @param act Activity
     */
    public static void startFirstSettingsIfNeed(final Activity act) {
        try {
            // Launched when either first setup or licence agreement is pending; the caller
            // receives the outcome in onActivityResult under REQUEST_FIRSTSETTING.
            if (DlnaService.INSTANCE.isFirstSetting() || DlnaService.INSTANCE.needEula()) {
                act.startActivityForResult(new Intent(act, FirstSettings.class),
                        REQUEST_FIRSTSETTING);
            }
        } catch (DlnaServiceException e) {
            UiUtils.handleException(e, CLASS_NAME);
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.stv(savedInstanceState);
        super.onCreate(savedInstanceState);
        setTitle("  " + getString(R.string.firstsettings));
        setContentView(R.layout.firstsettings);
        // Passing true makes the headers non-clickable and shows their icons, so navigation
        // happens only through complete. Row 0 is checked to match the flipper's first child.
        createListAdapter(true);
        setListPosition(0);
        setPosition(0);
        Logger.edv();
    }


    /**
     * 処理完了。
     * 最後の項目を表示中なら完了とし、それ以外は次の項目を表示する。
     * @param requestor 処理完了を通知してきたFragment
     */
    @Override
    public void complete(final Fragment requestor) {
        final ViewFlipper flipper = findFlipper();
        final int checkChildCount = flipper.getChildCount();
        final int currentPos = flipper.getDisplayedChild();
        // The last child is reached when the displayed index equals count minus one. With three
        // children, finishing at index 2 ends setup, while finishing at index 0 shows index 1 and
        // checks list row 1.
        if ((checkChildCount) == (currentPos + 1)) {  //最終項目まで完了したら終わり
            complete();
        } else {
            flipper.showNext();

            final int pos = flipper.getDisplayedChild();
            setListPosition(pos);
            setPosition(pos);
        }
    }


    /**
     * リストの現在位置選択を指定する。
     * @param pos リストの現在位置
     */
    private void setListPosition(final int pos) {
        final ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(pos, true);
    }


    /**
     * 現在位置を設定する。
     * 今は何もしない。
     * @param pos 現在位置
     */
    @SuppressWarnings("static-method")
    private void setPosition(final int pos) {
    }


    /** 完了処理 */
    private void complete() {
        Logger.v();

        try {
            final DlnaService dlnaService = DlnaService.INSTANCE;
            // Pending password and parental values are applied only on first setup. The rating
            // lock is lifted for commit and restored right after, and completeFirstSetting runs
            // only if those calls succeed.
            if (DlnaService.INSTANCE.isFirstSetting()) {
                //年齢制限の一時ロック解除
                dlnaService.unlockRating("0000");

                //設定を確定
                commit();

                //年齢制限の再ロック
                dlnaService.lockRating();

                //初回設定の完了を宣言
                dlnaService.completeFirstSetting();
            }

            //使用許諾
            dlnaService.completeEula();
        } catch (DlnaServiceException e) {
            UiUtils.handleException(e, CLASS_NAME);
        }

        // The result and finish come after the try block, so the activity also closes with
        // RESULT_OK when a DlnaServiceException was caught.
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Grants permission at once with a null dialog, so a fragment's onPermit writes its values
     * straight into the pending Bundle.
     */
    @Override
    public void showPasswordConfirm(final PasswordConfirmListener l) {
        //初回設定ではパスワードを入力させない。
        l.onPermit(null, this);
    }

}
