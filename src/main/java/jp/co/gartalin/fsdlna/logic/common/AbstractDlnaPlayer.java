package jp.co.gartalin.fsdlna.logic.common;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;

import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaRendererInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;

/**
 * レンダラ^で扱うコンテンツ再生モジュ`ルの基
 * 音楽や映像再生にった表示や制御を管理する。
 */
public abstract class AbstractDlnaPlayer extends AbstractDaoModule 
        implements TaskCanceler {
    /**
     * Holds the task of the rendering in progress. startRendering sets it and endRendering clears
     * it, so it is null before the first start and after each end.
     */
    protected BasicPlayerTaskInfo mPlayerTask;

    public AbstractDlnaPlayer(AbstractDlnaService service) {
        super(service);
    }
    
    /**
     * Opening and closing do nothing by default, so subclasses override them only when they hold
     * resources.
     */
    public void openModule() {
    }

    public void closeModule() {
    }
    
    /**
     * タスク情を取得する。
     * @return タスク情報
     */
    protected BasicPlayerTaskInfo getPlayerTask() {
        return mPlayerTask;
    }
    
    
    /**
     * 再生を開始する。タスク情報を設定する。
     * @param content コンテンツオブジェクト
     * @param activity アクティビティ
     * @param taskInfo タスク情
     * @throws DlnaServiceException Dlna通信エラ`例外
     */
    public void startRendering(DlnaContentInfo content, Activity activity,
            BasicPlayerTaskInfo taskInfo) 
            throws DlnaServiceException {
        // Only records the task and does not start playback. endRendering dereferences this field,
        // so a non-null task must have been set first.
        mPlayerTask = taskInfo;
        return;
    }
    
    /**
     * 再生を終了する。タスクを完了状態にして解放する。
     * @throws DlnaServiceException Dlna通信エラ`例外
     */
    public void endRendering() throws DlnaServiceException {
        // Progress 1 of 1 marks the task complete before it is released. With no task set, for
        // example on a second call or before any start, this throws NullPointerException.
        mPlayerTask.setProgress(1L, 1L);
        // Cleared so that a later getPlayerTask does not return the finished task.
        mPlayerTask = null;
        return;
    }

    /**
     * ビデオ再生を_始し、レンダラへ再生要求を行う。
     * @throws DlnaServiceException Dlnaサ`ビス例外
     */
    public abstract void play() throws DlnaServiceException;
    /**
     * ビデオ再生を一時停止する。
     * @throws DlnaServiceException Dlnaサ`ビス例外
     */
    public abstract void pause() throws DlnaServiceException;
    /**
     * ビデオ再生を止し、レンダラに停止通知を行う。
     * @throws DlnaServiceException Dlnaサ`ビス例外
     */
    public abstract void stop() throws DlnaServiceException;
    /**
     * 再生位置を指定位置へシークする。
     * @param pos 再生始位(ミリ喔
     * @throws DlnaServiceException Dlnaサ`ビス例外
     */
    public abstract void seekTo(long pos) throws DlnaServiceException;
    /**
     * 再生位置を相対的に移動する。
     * @param ms 移動量(ミリ秒)
     * @throws DlnaServiceException Dlnaサ`ビス例外
     */
    public abstract void seekBy(long ms) throws DlnaServiceException;
    /**
     * Plugの抜き差しを通知する。
     * @param value trueならPlug状rにする。
     */
    public abstract void setPlugged(boolean value);

    /**
     * ローカルのレンダラを取得する。
     * @return ローカルレンダラ
     * @throws DlnaServiceException レンダラ通信エラ`例外
     */
    public abstract DlnaRendererInfo getLocalRenderer() throws DlnaServiceException;
    /**
     * 現在のレンダラの情報を取得する。
     * @return レンダラの情報
     * @throws DlnaServiceException レンダラ通信エラ`例外
     */
    public abstract DlnaRendererInfo getCurrentRenderer() throws DlnaServiceException;
    /**
     * レンダラ再生に用いるサ`フェスを通知する。
     * @param surfaceView 描画サ`フェス
     * @throws DlnaServiceException レンダラ通信エラ`例外
     */
    public abstract void setDisplay(final SurfaceView surfaceView) throws DlnaServiceException;
    /**
     * ミュ`ト状rを取得する。
     * @return trueならミュ`ト状r
     * @throws DlnaServiceException レンダラ通信エラ`例外
     */
    public abstract boolean isMute() throws DlnaServiceException;
    /**
     * ミュ`ト状rを更新する。
     * @param value trueならミュ`トとする
     * @throws DlnaServiceException レンダラ通信エラ`例外
     */
    public abstract void setMute(boolean value) throws DlnaServiceException;
    
    /**
     * ミュート表示に用いるビューを設定する。
     * @param root ミュート表示のビュー
     * @throws DlnaServiceException レンダラ通信エラ`例外
     */
    public abstract void setMuteLayer(View root) throws DlnaServiceException;

    /**
     * 音量を変更する。
     * @param level 音量レベル
     * @throws DlnaServiceException レンダラ通信エラ`例外
     */
    public abstract void setVolume(int  level) throws DlnaServiceException;
    /**
     * 音量を取得する。
     * @return int 音量レベル
     * @throws DlnaServiceException レンダラ通信エラ`例外
     */
    public abstract int getVolume() throws DlnaServiceException;
    
    /**
     * レンダラを更する。
     * @param remote リモ`トレンダラ
     * @throws DlnaServiceException レンダラ通信エラ`例外
     */
    public abstract void setCurrentRenderer(final DlnaRendererInfo remote) throws DlnaServiceException;
    
}
