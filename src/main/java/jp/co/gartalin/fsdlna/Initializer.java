/*
 * Entry activity that routes the launch intent. A launcher start opens ContentsNavigator, an
 * ACTION_PLAY intent opens Player, and Initializer finishes itself when that activity returns.
 */
package jp.co.gartalin.fsdlna;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.gartalin.fsdlna.ui.contents.ContentsNavigator;
import jp.co.gartalin.fsdlna.ui.player.Player;

/**
 * インテントを処理するActivity.
 */
public class Initializer extends Activity implements Runnable {
    
    //===============================
    // Method.
    //===============================
    /**
     * onCreate.
     * 
     * ワーカースレッドの処理後に画面遷移を行う
     * 
     * {@inheritDoc}.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // super.onCreate dispatches the application's onActivityCreated, which queues the service
        // open first, so run executes only after the open attempt. On an unsupported device the
        // earlier queued task finishes this activity, and run is dropped.
        super.onCreate(savedInstanceState);
        
        // 起動・終了中の画面表示
        setContentView(R.layout.service_opening);
        
        // サービス・画面起動処理            
        DlnaApp.runAfterWorkerThread(this, this);
        
    }
    
    
    /**
     * run.
     * 
     * Intentにて各アクティビティを遷移する
     * 
     * {@inheritDoc}.
     */
    @Override
    public void run() {
        Intent openActivityIntent = null;

        //-----------------------------------------
        // Activity遷移用のIntentのアクション種別に従って
        // パラメータを設定
        //-----------------------------------------
        Intent callerIntent = getIntent();        
        // putExtras copies all of the caller's extras, such as Quality_mode, into the new intent.
        if(null != callerIntent) {
            // Intentのアクションによる分岐
            String action = callerIntent.getAction();

            // Any other action, or a null intent, starts nothing and leaves this screen open.
            if(Intent.ACTION_MAIN.equals(action)) {
                // ランチャーから起動の場合
                openActivityIntent = new Intent(this, ContentsNavigator.class);
            }
            else if("ACTION_PLAY".equals(action)) {
                // アプリ起動の場合
                openActivityIntent = new Intent(this, Player.class);
            }


            //-----------------------------------------
            // アクティビティの遷移
            //-----------------------------------------
            if(null != openActivityIntent) {
                // 指定したクラスに遷移
                startActivityForResult( openActivityIntent.putExtras(callerIntent), 0);
            }
        }
    }
    
    
    /**
     * onActivityResult.
     * 
     * 遷移先アクティビティの終了を受けて終了する
     * 
     * {@inheritDoc}.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishing here, whatever the result code, makes Initializer a finishing target activity,
        // which lets the application close the service when it stops.
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
