/*
 * Answers the rating password dialog: when permitted it resumes playback through the PLAY command,
 * and when refused it finishes the activity.
 */
package jp.co.gartalin.fsdlna.ui.player;

import android.app.Activity;
import android.content.DialogInterface;

import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.dialog.PasswordConfirmListener;

class RatingCheck implements PasswordConfirmListener{
    /**
     * レーティング画面でOKだった場合
     */
    @Override public void onPermit(DialogInterface dialog, Activity activity){
        Logger.v();
        PlayCommand.PLAY.doExec();
    }
    /**
     * レーティング画面でキャンセルだった場合
     */
    @Override public void onForbid(DialogInterface dialog, Activity activity){
        Logger.v();
        activity.finish();
    }
}
