/*
 * Drives the DLNA service from activity lifecycle events. When a target activity (Initializer or
 * VideoPlayer) is created, started or resumed, an open is queued on one background worker thread.
 * When such an activity finishes for good, the service is closed, the license check released and
 * any rating locked. The opened flag, read and written inside the synchronized open and close,
 * keeps a single open across all target activities. The same FIFO worker queue lets
 * runAfterWorkerThread run UI code only after earlier queued opens are done, and creation also
 * forces Japanese, rejects unsupported devices and records the intent's quality mode.
 */
package jp.co.gartalin.fsdlna;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.fsdmp.player.VideoPlayer;

import java.util.Locale;

import jp.co.gartalin.fsdlna.controller.DlnaLicenseCheck;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.common.Logs;
import jp.co.gartalin.fsdlna.logic.common.SettingPreferences;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;
import jp.co.gartalin.fsdlna.ui.contents.ContentsNavigator;
import jp.co.gartalin.fsdlna.ui.dialog.WifiSetting;

/**
 * アプリケーション唯一のApplicationクラス.
 * 
 * <p>アプリケーションのライフサイクルイベントを受け、サービスの起動停止などを行う。</p>
 */
public class DlnaApp extends Application implements Application.ActivityLifecycleCallbacks {
    
    //===============================
    // Field.
    //===============================
    /** CLASS_NAME*/
    private static final String CLASS_NAME = DlnaApp.class.getSimpleName();
    
    /** DEFAULT_LOCALE_JP */
    private static final boolean DEFAULT_LOCALE_JP = true;
    
    /** バックグランドでの処理を実行するハンドラ */
    private static Handler workerThreadHandler;
    
    /** DLNAサービスを起動しているか */
    private boolean opened;
    
    /** WIFI設定確認表示済みかどうか */
    private boolean mWifiCheckShown;
    
    /**DLNAライセンス認証クラス */
    private DlnaLicenseCheck mLicenseCheck;
    
    /**DTCP KeyStore Manager */
    private DTCPKeyStoreManager   mKeyStoreManager;
    

    //===============================
    // Method
    //===============================
    /**
     * 指定されたアクティビティのUIスレッド上にrunnableをスケジューリングする.
     * 
     * <p>既に指定されたアクティビティがfinish状態の場合にはスケジューリングは行わない。</p>
     * 
     * @param act スケジューリング対象となるアクティビティ
     * @param runnable スケジューリングする処理
     */
    public static void runAfterWorkerThread(final Activity act, final Runnable runnable) {
        // The finishing check runs on the worker thread after everything queued before it; the
        // runnable then goes to the UI thread, and is dropped if the activity has started
        // finishing by that time.
        workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (act.isFinishing()) {
                    Logger.v("activity is finishing! cancel next waiting action on worker thread. activity: %s, action: ", act, runnable);
                } else {
                    Logger.v("execute next waiting action on worker thread. activity: %s action: %s", act, runnable);
                    act.runOnUiThread(runnable);
                }
            }
        });
    }
    
    /**
     * 指定されたフラグメントのUIスレッド上にrunnableをスケジューリングする.
     * 
     * <p>既に指定されたフラグメントがdetachもしくは親アクティビティがfinish状態の場合にはスケジューリングを行わない。</p>
     * 
     * @param fragment スケジューリング対象となるフラグメント
     * @param runnable スケジューリングする処理
     */
    public static void runAfterWorkerThread(final Fragment fragment, final Runnable runnable) {
        // Works like the activity version, but also drops the runnable when the fragment is null,
        // detached, being removed, or no longer has an activity.
        workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != fragment && !fragment.isDetached() && !fragment.isRemoving()) {
                    Activity act = fragment.getActivity();
                    if (null != act && !act.isFinishing()) {
                        Logger.v("execute next waiting action on worker thread. activity: %s action: %s", act, runnable);
                        act.runOnUiThread(runnable);
                    } else {
                        Logger.v("activity is finishing! cancel next waiting action on worker thread. activity: %s, action: ", act, runnable);
                    }
                } else {
                    Logger.v("fragment is finishing! cancel next waiting action on worker thread. fragment: %s, action: ", fragment, runnable);
                }
            }
        });
    }
    
    /**
     * workerThreadHandler is static and set only here, so the static runAfterWorkerThread methods
     * and every lifecycle callback depend on this having run.
     */
    @Override
    public void onCreate() {
        Logger.v();
        
        super.onCreate();
        // WIFI設定確認表示済みフラグの初期化
        mWifiCheckShown = false;
        // DLNAライセンス認証クラスの設定
        mLicenseCheck = new DlnaLicenseCheck();
         // DTCP KeyStore Manager 取得
        mKeyStoreManager = DTCPKeyStoreManager.Impl.getInstance(); 
        // DEFAULT_LOCALE_JP is a constant true, so the application resources are always switched
        // to Japanese here and again for each created activity.
        if (DEFAULT_LOCALE_JP == true){
            // 日本語をデフォルトに設定
            changeLocale(getApplicationContext(), Locale.JAPAN);  
        }
        
        // バックグランドでの処理を実行するハンドラの設定
        HandlerThread workerThread = new HandlerThread("worker-thread");
        workerThread.start();
        // The Looper belongs to the started HandlerThread, so posted runnables run one at a time,
        // in posting order, off the main thread.
        workerThreadHandler = new Handler(workerThread.getLooper());
        
        // 画面遷移を検出するコールバック設定
        registerActivityLifecycleCallbacks(this);
    }
    
    /**
     * DTCP KeyStoreManagerを取得.
     * @return KeyStoreManager
     */
    public DTCPKeyStoreManager getKeyStoreManager(){
        return mKeyStoreManager;
    }
    
    /**
     * 端末の言語を変更する
     * 
     * @param locale 言語
     */
    private static void changeLocale(Context context, Locale locale){
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, null);
    }
    
    /**
     * サービスをバックグラウンドで起動する.
     */
    private void openServiceOnBackground(final Activity act) {
        // Only queues the open; isOpenable later decides on the worker thread, using the
        // activity's state at that moment.
        workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                openService(act);
            }
        });
    }
    
    /**
     * サービスを起動する.
     * 
     * @param act 起動するためのアクティビティ
     */
    private synchronized void openService(Activity act) {
        // isOpenable sets opened when it lets a target activity open, so an open runs at most once
        // until closeService resets it. Calls from start and resume are then no-ops. Synchronized
        // with closeService, so the worker thread's open and the main thread's close do not race.
        if (isOpenable(act)) {
            // The service is opened before the license check, so a failing check also reaches the
            // handler below with the service already open.
            DlnaService service = DlnaService.INSTANCE;
            Context applicationContext = getApplicationContext();
            try {
                Logger.v();
                service.openService(applicationContext);
                mLicenseCheck.check(applicationContext);
            } catch (DlnaServiceException e) {
                // サービスの起動に失敗
                UiUtils.handleException(e, CLASS_NAME, applicationContext, R.string.toast_error);
                              
                try {
                    // サービスのクローズを試みる。成功失敗に関わらずアクティビティは終了する
                    service.closeService();
                } catch (DlnaServiceException e2) {
                    // サービスのクローズに失敗した不測の事態
                    // しかし、起動に失敗している場合は特に処理をせず、ログの吐き出しのみ
                    UiUtils.handleException(e2, CLASS_NAME);
                } finally {
                    act.finish();
                }
            }
        }
    }
    
    /**
     * サービスを終了する.
     * 
     * @param act 終了するためのアクティビティ
     */
    private synchronized void closeService(final Activity act) {
        // Clearing the worker queue first cancels opens and runAfterWorkerThread callbacks still
        // waiting, so none runs after the close. opened is reset before the close call, so a later
        // target activity can open again even if closing throws.
        if (isCloseable(act)) {
            try {
                workerThreadHandler.removeCallbacksAndMessages(null);
                mLicenseCheck.release();
                Logger.v();
                opened = false;
                // レーティングが設定されている場合はロックする
                if (null != DlnaService.INSTANCE.getRating()){
                    DlnaService.INSTANCE.lockRating();
                }
                // ダイコンサービスのクローズ
                DlnaService.INSTANCE.closeService();
            } catch (DlnaServiceException e) {
                // ダイコンサービスのクローズに失敗しても、特に処理をせず、ログの吐き出しのみ
                UiUtils.handleException(e, CLASS_NAME);
            }
        }
    }

    /**
     * サービスをオープン可能か.
     * 
     * <p>サービスの起動可否を判定する。サービスが未起動、かつインテント起動したアクティビティの条件を満たし、
     * かつ終了中でない場合はtrue。trueの場合のみ起動済みとする。</p>
     * 
     * @param act サービス起動を試みるアクティビティ
     * @return サービスをオープン可能か
     */
    private boolean isOpenable(Activity act) {
        
        ComponentName componentName = act.getComponentName();
        boolean openable;
        // opened stays true even when the open in openService then fails; only closeService sets
        // it back to false.
        if (opened || !isTargetClass(act) || act.isFinishing()) {
            // 既に開始済みもしくはターゲットクラス外、もしくは終了中(対象端末外での終了を含む)
            openable = false;
        } else {
            // データ通信用のサービス起動
            openable = true;
            opened = true;
        }
        Logger.v("[%s] %s", openable, componentName);
        return openable;
    }
    
    /**
     * サービスがクローズ可能か.
     * 
     * <p>サービスの停止可否を判定する。サービスが既に起動済、インテント起動したアクティビティの条件を満たし、
     * かつコンフィグレーション変化以外で終了されている場合はtrueを返す。</p>
     * 
     * @param ac サービス停止を試みるアクティビティ
     * @return サービスを停止可能か
     */
    private boolean isCloseable(Activity ac) {
        
        ComponentName componentName = ac.getComponentName();

        boolean closeable;
        // Closing needs the service open, a target class, no configuration change and a real
        // finish, so rotating or merely backgrounding a target activity keeps the service open.
        // After finish, the stop callback closes it and the later destroy callback finds opened
        // false.
        if (!opened || !isTargetClass(ac)) {
            // サービスが起動されていない、もしくはターゲットクラスじゃない
            closeable = false;
        } else if (ac.isChangingConfigurations()) {
            // 画面回転等による終了は除外
            closeable = false;
        } else if (!ac.isFinishing()) {
            // 完全な終了ではない
            closeable = false;
        } else {
            closeable = true;
        }

        Logger.v("[%s] %s", closeable, componentName);
        return closeable;
    }
    
    /**
     * サービスの開始終了の対象となるクラスか.
     * 
     * @param ac クラスを取得する対象のアクティビティ
     * @return アクティビティが開始終了トリガー対象のクラスか
     */
    private static boolean isTargetClass(Activity ac) {
        // Exact class comparison: subclasses of these two activities are not targets.
        Class<?> targetClass = ac.getClass();
        return (   targetClass == Initializer.class
                || targetClass == VideoPlayer.class);
    }
    
    /**
     * WIFIサービスの起動チェック.
     *
     * 必要な場合はWIFI設定ダイアログを表示する.
     *
     * @param ac WIFIチェックを試みるアクティビティ
     */
    private void checkWifiService(Activity ac) {
        // The dialog is offered only for ContentsNavigator and only when the service asks for it;
        // once shown, mWifiCheckShown stays true until the application is created again, since
        // only onCreate clears it.
        Class<?> targetClass = ac.getClass();
        // ContentsNavigatorのみ遷移確認用ダイアログを表示する
        if ((targetClass == ContentsNavigator.class) && (true == DlnaService.INSTANCE.isShowWifiSettingDialog(this))) {
            WifiSetting.showDialog(ac, false);
            mWifiCheckShown = true;
        }
    }
    
    /**
     * WIFIサービスの起動キャンセル初期化.
     * 
     * アクティビティ破棄時に初期化する
     *
     * @param ac WIFIチェックを試みるアクティビティ
     */
    private static void wifiSettingInit(Activity ac) {
        Class<?> targetClass = ac.getClass();
        // Resets the service's WiFi-setting canceled flag to false whenever a ContentsNavigator is
        // destroyed, rotation included.
        if (targetClass == ContentsNavigator.class) {
            DlnaService.INSTANCE.setWifiSettingCanceled(false);
        }

    }
    
    //===============================
    // Method for ActivityLifecycleCallbacks
    //===============================
    /**
     * {@inheritDoc}.
     * 
     * <p>対象端末でない場合はアクティビティを終了する。対象端末の場合はインテントから
     * 画質モードを取得して設定し、サービスを起動する。</p>
     */
    @Override
    public void onActivityCreated(Activity act, Bundle savedInstanceState) {
        if (DEFAULT_LOCALE_JP == true){
            // 日本語をデフォルトに設定
            changeLocale(act, Locale.JAPAN);  
        }
        Logger.v(act);
        
        // DLNAアプリ起動対象Pad端末確認
        if(false == isMediaPad7Youth()) {
            // On unsupported devices the user gets a toast and the activity finishes 3 s later.
            // The sleep blocks the worker thread, delaying every task queued behind it, so the
            // opens queued by start and resume find the activity finishing and do not open.
            final Activity activity = act; 
            UiUtils.showLongToast(this, R.string.toast_start_failed_tablet);
            workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {     
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }                    
                    activity.finish();                 
                }
            });
        }
        else {
            //-----------------------------------------
            // 汎用機能のイニシャライズ
            //-----------------------------------------
            SettingPreferences.INSTANCE.initialize(getApplicationContext());
            
            //-----------------------------------------
            // Intentから画質モードを取得して設定
            //-----------------------------------------
            int intentQuality = SettingPreferences.INTENT_QUALITY_PLAYER;
        
            try {
                // A missing extras bundle makes getExtras return null, so the call throws and the
                // catch falls back to INTENT_QUALITY_PLAYER; a missing key gives getInt's default
                // of 0.
                intentQuality = act.getIntent().getExtras().getInt("Quality_mode");
                // Only the three known modes pass through; any other value, such as 7, becomes
                // INTENT_QUALITY_PLAYER.
                switch(intentQuality) {
                case SettingPreferences.INTENT_QUALITY_PLAYER:
                case SettingPreferences.INTENT_QUALITY_HIGH:
                case SettingPreferences.INTENT_QUALITY_LOW:
                    break;
                default:
                    // Intentの値が不正な場合は0を設定
                    intentQuality = SettingPreferences.INTENT_QUALITY_PLAYER;
                    break;
                }
                Logs.debug(this, "Quality_mode[%d]", intentQuality);
            }
            catch (Exception e) {
                intentQuality = SettingPreferences.INTENT_QUALITY_PLAYER;
                Logs.debug(this, "Quality_mode[none]");
                // 取得に失敗した場合は0を設定
            }
            // The quality is stored before the open is queued, for every activity created on a
            // supported device, target or not.
            SettingPreferences.INSTANCE.setIntentQuality(intentQuality);
            
            // サービス起動処理
            openServiceOnBackground(act);
        }
    }

    @Override
    public void onActivityStarted(Activity act) {
        Logger.v(act);
        // サービス起動処理
        openServiceOnBackground(act);       
    }

    @Override
    public void onActivityResumed(Activity act) {
        Logger.v(act);

        // アクティビティ起動開始時に非同期でサービスを起動
        openServiceOnBackground(act);

        /*-----------------------------------------------------------------------------
         * 未確認の場合はWIFI設定確認を行う
         *---------------------------------------------------------------------------*/
        if (!this.mWifiCheckShown) {
            // Checked on each resume until the dialog has been shown once.
            checkWifiService(act);
        } 
    }

    @Override
    public void onActivityPaused(Activity act) {
        Logger.v(act);    
    }

    @Override
    public void onActivityStopped(Activity act) {
        // Closing on stop releases the service as soon as a finishing target activity leaves the
        // screen.
        Logger.v(act);
        // サービス停止処理
        closeService(act);
    }

    @Override
    public void onActivitySaveInstanceState(Activity act, Bundle outState) {
        Logger.v(act);        
    }

    @Override
    public void onActivityDestroyed(Activity act) {
        Logger.v(act);
        
        // WIFIサービス起動キャンセルの初期化(フラグ実行したい場合はこのシーケンスの前に行う)
        wifiSettingInit(act);
        
        // サービス停止処理
        closeService(act);
    }
    
       
    /**
     * DLNA起動対象PAD端末の確認を行う.
     * 
     * <p>DLNAサービスを起動する前にDLNA起動対象PAD端末の確認を行う。製品名及び
     * DISPLAY値を参照し、該当の場合はtrueを返却する。</p>
     * 
     */
    private static boolean isMediaPad7Youth() {
        
        boolean bResult = false;

        // Both a product-name match and a display build-string match are needed; a product name
        // containing neither name fails whatever the build string is.
        if ( Build.PRODUCT.indexOf("MediaPad") >= 0 ||
             Build.PRODUCT.indexOf("Ascend") >= 0 ) {
            if ( Build.DISPLAY.indexOf("C364B") >= 0 ||
                 Build.DISPLAY.indexOf("C343B") >= 0 ||
                 Build.DISPLAY.indexOf("C356B") >= 0) {
                bResult = true;
            }
        }
        return bResult;
    }

}
