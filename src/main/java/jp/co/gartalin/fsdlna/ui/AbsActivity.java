/*
 * Base activity that asks DlnaService to lock rating when the user leaves the app, unless the
 * leave comes from starting an activity for a result. Failures from the lock are ignored.
 */
package jp.co.gartalin.fsdlna.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;

public abstract class AbsActivity extends Activity {
    
    private boolean calling = false;

    @Override
    protected void onResume() {
        calling = false;
        super.onResume();
    } 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        calling = false;
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        // Set after the call so the onUserLeaveHint caused by launching the child sees the flag
        // and skips locking; onResume and onActivityResult clear it again.
        calling = true;
    } 
    @Override
    protected void onUserLeaveHint() {
        Logger.v();
        if (!this.calling) {
            try {
                DlnaService.INSTANCE.lockRating();
            } catch (DlnaServiceException ex) {
                // 何もしない
            }
        }
    }

}
