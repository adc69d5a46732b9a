/*
 * Holds the shared behaviour of the settings screens: a list of headers built from the children of
 * a ViewFlipper, and a Bundle of pending changes that child fragments fill and commit pushes to
 * DlnaService. createListAdapter must run after the content view is set, because it reads the
 * flipper with id android.R.id.summary. Tapping a header clears the pending Bundle, shows that
 * child's fragment and flips to it. Subclasses decide, through complete and showPasswordConfirm,
 * when a step is finished and whether a password is asked.
 */
package jp.co.gartalin.fsdlna.ui.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.dialog.PasswordConfirmListener;

/**
 * 設定系画面の親Activity
 *
 */
public abstract class BaseSettingsActivity extends ListActivity {

    /** パスワード */
    private static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";
    /** 年齢制限の有効or無効 */
    private static final String EXTRA_PARENTAL_ENABLE = "EXTRA_PARENTAL_ENABLE";
    /** 年齢制限の年齢 */
    private static final String EXTRA_PARENTAL_AGE = "EXTRA_PARENTAL_AGE";

    /** 子画面の表示に引き継ぎたいデータ */
    private Bundle arguments = new Bundle();


    /**
     * ListViewのItemClickListenerと一緒に使うAdapterを生成する。
     * @param needIcon ListViewのアイコン表示が必要ならtrue
     * @return 生成したHeaderAdapterのインスタンス
     */
    protected HeaderAdapter createListAdapter(final boolean needIcon) {
        // Each flipper child except the list itself becomes one header. Its view id is stored as
        // the item, and HeaderAdapter.getView later passes that id to setText as the title, so
        // each such child's id must also be a string resource id.
        final ViewFlipper flipper = findFlipper();
        final HeaderAdapter headerAdapter = new HeaderAdapter(this);
        headerAdapter.setNeedIcon(needIcon);

        final int count = flipper.getChildCount();
        for (int index = 0; index < count; ++index) {
            final int id = flipper.getChildAt(index).getId();
            if (id != android.R.id.list) {
                headerAdapter.add(id);
            }
        }
        setListAdapter(headerAdapter);
        return headerAdapter;
    }


    @Override
    protected void onListItemClick(final ListView l, final View v, final int position,
            final long id) {
        Logger.v("position=%d, id=%#08x", position, id);
        // Pending password and parental values are dropped whenever a header is chosen, so commit
        // only sees what was entered after the newly shown page appeared.
        clearArguments();
        final ViewFlipper flipper = findFlipper();
        final int count = flipper.getChildCount();
        for (int index = 0; index < count; ++index) {
            // Matching is done by view id: HeaderAdapter.getView gives each row the id of its
            // flipper child, so this finds the child behind the tapped row.
            final int nextid = flipper.getChildAt(index).getId();
            if (nextid == v.getId()) {
                final FragmentManager fm = getFragmentManager();
                // The fragment is looked up by the same id, so its container shares the child's
                // id. Showing a hidden fragment fires onHiddenChanged, which ParentalSetting,
                // PasswordChange and QualitySetting use to reload their fields.
                final Fragment tempFragment = fm.findFragmentById(nextid);
                if (tempFragment != null) {
                    fm.beginTransaction().show(tempFragment).commit();
                }

                //ViewFlipperに表示状態を反映
                flipper.setDisplayedChild(index);
            }
        }
    }


    /** 引き継ぎデータをクリアする。 */
    public void clearArguments() {
        arguments.clear();
    }


    /**
     * 設定を完了
     * @throws DlnaServiceException DLNAサービスの例外
     */
    protected void commit() throws DlnaServiceException {
        // Each setting is sent only if a fragment asked for it: a null password, an absent enable
        // key or the age default of -1 each mean untouched. For example, after setAge(12) alone,
        // only setRatingAge(12) is called. A DlnaServiceException from an earlier call stops the
        // later ones.
        final String password = arguments.getString(EXTRA_PASSWORD);
        if (password != null) {
            DlnaService.INSTANCE.changePinCode(password);
        }

        if (arguments.containsKey(EXTRA_PARENTAL_ENABLE)) {
            DlnaService.INSTANCE.setRatingEnable(arguments.getBoolean(EXTRA_PARENTAL_ENABLE));
        }

        final int age = arguments.getInt(EXTRA_PARENTAL_AGE, -1);
        if (age != -1) {
            DlnaService.INSTANCE.setRatingAge(age);
        }
    }


    /**
     * パスワード変更を要求する。
     * @param password パスワード
     */
    public void setPassword(final String password) {
        arguments.putString(EXTRA_PASSWORD, password);
    }


    /**
     * 年齢制限の有効/無効切替を要求する。
     * @param enable 有効: true 無効: false
     */
    public void setParentalEnable(final boolean enable) {
        arguments.putBoolean(EXTRA_PARENTAL_ENABLE, enable);
    }


    /**
     * 年齢制限の年齢を指定する。
     * @param age 年齢
     */
    public void setAge(final int age) {
        arguments.putInt(EXTRA_PARENTAL_AGE, age);
    }


    /**
     * ViewFlipperを返す。
     * @return 返すViewFlipper
     */
    protected ViewFlipper findFlipper() {
        // The subclass layout must hold the ViewFlipper under android.R.id.summary.
        return (ViewFlipper) findViewById(android.R.id.summary);
    }


    /**
     * 完了処理をする。
     * @param requestor 処理をリクエストしたFragment
     */
    public abstract void complete(final Fragment requestor);


    /**
     * パスワード入力画面を表示する。
     * @param l 入力完了時のリスナー
     */
    public abstract void showPasswordConfirm(final PasswordConfirmListener l);

}
