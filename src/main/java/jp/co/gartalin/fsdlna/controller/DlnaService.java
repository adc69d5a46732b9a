package jp.co.gartalin.fsdlna.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;

import jp.co.gartalin.fsdlna.logic.AsyncCallback;
import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaFolderInfo;
import jp.co.gartalin.fsdlna.logic.DlnaObjectInfo;
import jp.co.gartalin.fsdlna.logic.DlnaRendererInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.DlnaTaskFilter;
import jp.co.gartalin.fsdlna.logic.DlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.ObservableList;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo;
import jp.co.gartalin.fsdlna.logic.common.BasicRating;
import jp.co.gartalin.fsdlna.logic.common.Configration;

/**
 * サービスとして提供されるDLNA機能のインタフェース
 * 
 */
public interface DlnaService {
	/**
	 * DLNA機能アクセス用のインスタンス
	 */
	public static final DlnaService INSTANCE = Configration.createService();

	/**
	 * サービスの有効性を取得します。
	 * @return サービス利用期限にある場合にのみtrue
	 */
	public boolean canExecute();

	/**
	 * 初期化を行います。
	 * 
	 * @param context
	 * 
	 * @throws DlnaServiceException
	 */
	public void openService(Context context) throws DlnaServiceException;

	/**
	 * 解放処理を行います。
	 * 
	 * @throws DlnaServiceException
	 */
	public void closeService() throws DlnaServiceException;

	/**
	 * Unlike most operations here, this has no AsyncCallback overload and no throws clause.
	 * Callers need not catch DlnaServiceException and get no completion signal, so any failure can
	 * only surface as an unchecked exception. Like every method here it is reached through
	 * INSTANCE. INSTANCE is built once by Configration.createService() when this interface is
	 * first initialized, so that factory picks the implementation, not callers.
	 */
	public void stopLoading();

	/**
	 * 接続状態の変化を通知します 。
	 * 
	 * @param plugged 接続状態
	 */
	public void setPlugged(boolean plugged);

	/**
	 * 接続状態の変化を通知します 。
	 * 
	 * @param plugged 接続状態
	 * @param callback 実行結果を受け取る
	 */
	public void setPlugged(boolean plugged, AsyncCallback<Void> callback);

	/**
	 * サーバーリストを取得します。
	 * 
	 * @return サーバーリスト
	 */
	public ObservableList<DlnaServerInfo> getServerList();

	/**
	 * コンテンツ一覧を取得します。
	 * 
	 * @return コンテンツ一覧
	 */
	public ObservableList<DlnaObjectInfo> getContentList();

	/**
	 * レンダラーリストを取得します。
	 * 
	 * @return レンダラーリスト
	 */
	public ObservableList<DlnaRendererInfo> getRendererList();

	/**
	 * ローカルのレンダラ情報を取得します。
	 * 
	 * @return ローカルのレンダラ情報
	 * 
	 * @throws DlnaServiceException
	 */
	public DlnaRendererInfo getLocalRenderer() throws DlnaServiceException;

	/**
	 * ローカルのレンダラ情報を取得します。
	 * 
	 * @param callback 実行結果を受け取る
	 */
	public void getLocalRenderer(AsyncCallback<DlnaRendererInfo> callback);

	/**
	 * 再生開始要求を発行します。
	 * 
	 * @param content
	 *            レンダリングするコンテンツ情報
	 * @param activity
	 *            レンダリング時に必要となるActivity
	 * @return 再生状況情報、必要に応じてリスナを登録して状況を確認すること
	 * 
	 * @throws DlnaServiceException
	 */
	public PlayerTaskInfo startRendering(DlnaContentInfo content,
			Activity activity) throws DlnaServiceException;

	/**
	 * 再生開始要求を発行します。
	 * 
	 * @param content
	 *            レンダリングするコンテンツ情報
	 * @param activity
	 *            レンダリング時に必要となるActivity
	 * @param callback 実行結果を受け取る
	 */
	public void startRendering(DlnaContentInfo content, Activity activity,
			AsyncCallback<PlayerTaskInfo> callback);

	/**
	 * 再生終了要求を発行します。
	 * 
	 * @throws DlnaServiceException
	 */
	public void endRendering() throws DlnaServiceException;

	/**
	 * 再生終了要求を発行します。
	 * 
	 * @param callback 実行結果を受け取る
	 */
	public void endRendering(AsyncCallback<Void> callback);

	/**
	 * 現在選択中のレンダーを取得します。 nullの場合はローカルを返します。
	 * 
	 * @return 現在選択中のレンダー情報
	 * @throws DlnaServiceException
	 */
	public DlnaRendererInfo getCurrentRenderer() throws DlnaServiceException;

	/**
	 * 現在選択中のレンダーを取得します。 nullの場合はローカルを返します。
	 * 
	 * @param callback 実行結果を受け取る
	 */
	public void getCurrentRenderer(AsyncCallback<DlnaRendererInfo> callback);

	/**
	 * 現在選択中のレンダーを設定します。
	 * 
	 * @param renderer 現在選択中のレンダー
	 * @throws DlnaServiceException
	 */
	public void setCurrentRenderer(DlnaRendererInfo renderer)
			throws DlnaServiceException;

	/**
	 * 現在選択中のレンダーを設定します。
	 * 
	 * @param renderer 現在選択中のレンダー
	 * @param callback 実行結果を受け取る
	 */
	public void setCurrentRenderer(final DlnaRendererInfo renderer,
			AsyncCallback<Void> callback);

	/**
	 * 現在選択中のサーバーを取得します。
	 * 
	 * @return 現在選択中のサーバー
	 */
	public DlnaServerInfo getCurrentServer();

	/**
	 * 現在選択中のサーバーを設定します、イベントは発生しません
	 * 
	 * @param server  現在選択中のサーバー
	 * @param force 同じ情報でも再取得する場合はtrue
	 * @throws DlnaServiceException
	 */
	public void setCurrentServer(DlnaServerInfo server, boolean force)
			throws DlnaServiceException;

	/**
	 * サーバを現在選択中のルートフォルダとして指定します、イベントが発生します
	 * @param server 対象となるサーバ
	 * @param force 同じ情報でも再取得する場合はtrue
	 * @throws DlnaServiceException
	 */
	public void setCurrentServerRoot(DlnaServerInfo server, boolean force)
			throws DlnaServiceException;

	/**
	 * 現在フォルダを設定します。
	 * 
	 * @param folder 現在フォルダ
	 * @param force 同じ情報でも再取得する場合はtrue
	 * @throws DlnaServiceException
	 */
	public void setCurrentFolder(DlnaFolderInfo folder, boolean force)
			throws DlnaServiceException;

	/**
	 * 選択されているコンテンツリストをダウンロードします。
	 * 
	 * @param contents ダウンロードするコンテンツリスト
	 * @return ダウンロード状況情報
	 * @throws DlnaServiceException
	 */
	public DlnaTaskInfo download(List<DlnaContentInfo> contents)
			throws DlnaServiceException;

	/**
	 * 選択されているコンテンツリストを移動します。
	 * 
	 * @param contents 移動するコンテンツリスト
	 * @return 移動状況情報
	 * @throws DlnaServiceException
	 */
	@Deprecated
	public DlnaTaskInfo move(List<DlnaContentInfo> contents)
			throws DlnaServiceException;

	/**
	 * 選択されているコンテンツリストをコピーします。
	 * 
	 * @param contents コピーするコンテンツリスト
	 * @return コピー状況情報
	 * @throws DlnaServiceException
	 */
	@Deprecated
	public DlnaTaskInfo copy(List<DlnaContentInfo> contents)
			throws DlnaServiceException;

	/**
	 * 選択されているコンテンツリストを削除します。
	 * 
	 * @param contents 削除するコンテンツリスト
	 * @return 削除指示情報
	 * 
	 * @throws DlnaServiceException
	 */
	public DlnaTaskInfo delete(List<DlnaContentInfo> contents)
			throws DlnaServiceException;

	/**
	 * 指定した処理をキャンセルします。
	 */
	public void cancelTask(DlnaTaskInfo task) throws DlnaServiceException;

	/**
	 * すべての処理をキャンセルします。
	 */
	public void cancelAllTask() throws DlnaServiceException;

	/**
	 * ダウンロード可能なサイズを取得します。
	 * 
	 * @return ダウンロード可能サイズ
	 */
	public long getDownloadableSize();

	/**
	 * 現在のフォルダ階層を取得します。
	 * 
	 * @return 現在のフォルダ階層
	 */
	public List<DlnaFolderInfo> getCurrentPath();

	/**
	 * 現在のフォルダオブジェクトを取得します。
	 * 
	 * @return 現在のフォルダオブジェクト
	 */
	public DlnaFolderInfo getCurrentFolder();

	/**
	 * 処理のタスクリストを返します、読み取り専用です
	 * 
	 * @return タスク情報リスト
	 */
	public ObservableList<DlnaTaskInfo> getTaskList();

	/**
	 * 指定した位置に移動します
	 * 
	 * @param location シーク先のポイント 現在の位置からの移動の場合は現在の位置 + 移動量、
	 *            シークポイントまでの移動の場合は、シークポイントの値を指定してください。
	 * @see DlnaContentInfo#getDuration()
	 * @see PlayerTaskInfo#getSeekPoint()
	 * 
	 * @throws DlnaServiceException
	 */
	public void seekTo(long location) throws DlnaServiceException;

	/**
	 * 指定した位置に移動します
	 * 
	 * @param location シーク先のポイント 現在の位置からの移動の場合は現在の位置 + 移動量、
	 *            シークポイントまでの移動の場合は、シークポイントの値を指定してください。
	 * @param callback 実行結果を受け取る
	 * @see DlnaContentInfo#getDuration()
	 * @see PlayerTaskInfo#getSeekPoint()
	 */
	public void seekTo(long location, AsyncCallback<Void> callback);

	/**
	 * 現在の再生位置に対して、指定されたミリ秒分シークします。
	 * <p>
	 * シークポイントの場合は 再生位置 + 移動量のシークポイントとなります。
	 * <p>
	 * 結果は分からないため、PlayerTaskInfo#getSeekPoint()を使って再生位置を取得してください。
	 * 
	 * @param offset 現在の再生位置からのシーク量
	 * 
	 * @throws DlnaServiceException
	 */
	public void seekBy(long offset) throws DlnaServiceException;

	/**
	 * 現在の再生位置に対して、指定されたミリ秒分シークします。
	 * <p>
	 * シークポイントの場合は 再生位置 + 移動量のシークポイントとなります。
	 * <p>
	 * 結果は分からないため、PlayerTaskInfo#getSeekPoint()を使って再生位置を取得してください。
	 * 
	 * @param offset 現在の再生位置からのシーク量
	 * @param callback 実行結果を受け取る
	 */
	public void seekBy(long offset, AsyncCallback<Void> callback);

	/**
	 * ミュートのオン/オフを行います。
	 * 
	 * @param mute trueであればミュート状態にします
	 * @throws DlnaServiceException
	 */
	public void setMute(boolean mute) throws DlnaServiceException;

	/**
	 * ミュートのオン/オフを行います。
	 * 
	 * @param mute trueであればミュート状態にします
	 * @param callback 実行結果を受け取る
	 */
	public void setMute(boolean mute, AsyncCallback<Void> callback);

	/**
	 * ミュートの状態を取得します。
	 * 
	 * @return ミュートされているときにtrue
	 * @throws DlnaServiceException
	 */
	public boolean isMute() throws DlnaServiceException;

	/**
	 * ミュートの状態を取得します。
	 * 
	 * @param callback 実行結果を受け取る
	 */
	public void isMute(AsyncCallback<Boolean> callback);

	/**
	 * 音量レベルを設定します。
	 * 
	 * @param volume 音量レベル
	 * @throws DlnaServiceException
	 */
	public void setVolume(int volume) throws DlnaServiceException;

	/**
	 * 音量レベルを設定します。
	 * 
	 * @param volume 音量レベル
	 * @param callback 実行結果を受け取る
	 */
	public void setVolume(int volume, AsyncCallback<Void> callback);

	/**
	 * 音量レベルを取得します。
	 * 
	 * @return 音量レベル
	 * @throws DlnaServiceException
	 */
	public int getVolume() throws DlnaServiceException;

	/**
	 * 音量レベルを取得します。
	 * 
	 * @param callback 実行結果を受け取る
	 */
	public void getVolume(AsyncCallback<Integer> callback);

	/**
	 * ミュート時に表示するViewを登録します（ミュート有効時、本Viewが表示されます）
	 * 
	 * @param muteLayer ミュート時表示レイヤ
	 * @throws DlnaServiceException
	 */
	public void setMuteLayer(View muteLayer) throws DlnaServiceException;

	/**
	 * ミュート時に表示するViewを登録します（ミュート有効時、本Viewが表示されます）
	 * 
	 * @param muteLayer ミュート時表示レイヤ
	 * @param callback 実行結果を受け取る
	 */
	public void setMuteLayer(View muteLayer, AsyncCallback<Void> callback);

	/**
	 * DLNAコンテナの表示に用いるDisplay（SurfaceView）の設定します
	 * 
	 * @param display 表示を行うSurfaceView、nullの場合は指定を解除します。
	 * @throws DlnaServiceException
	 */
	public void setDisplay(SurfaceView display) throws DlnaServiceException;

	/**
	 * DLNAコンテナの表示に用いるDisplay（SurfaceView）の設定します
	 * 
	 * @param display 表示を行うSurfaceView、nullの場合は指定を解除します。
	 * @param callback 実行結果を受け取る
	 */
	public void setDisplay(SurfaceView display, AsyncCallback<Void> callback);

	/**
	 * 本アプリとして再生意図に対して、コンテンツ情報を取り出します。<br>
	 * 再生以外や、正しく該当する形式でないときはnullを返します
	 * 本メソッドはActivity#onNewIntentで使われることを想定しています。
	 * 
	 * @param intent 再生意図
	 * @return 該当する形式の時のみコンテンツ情報
	 */
	public DlnaContentInfo parsePlayIntent(Intent intent);

	/**
	 * 再生中に一時停止します。
	 * 
	 * @throws DlnaServiceException
	 */
	public void pause() throws DlnaServiceException;

	/**
	 * 再生中に一時停止します。
	 * 
	 * @param callback 実行結果を受け取る
	 */
	public void pause(AsyncCallback<Void> callback);

	/**
	 * 一時停止中に再生します。
	 * 
	 * @throws DlnaServiceException
	 */
	public void play() throws DlnaServiceException;

	/**
	 * 一時停止中に再生します。
	 * 
	 * @param callback 実行結果を受け取る
	 */
	public void play(AsyncCallback<Void> callback);

	/**
	 * 再生中、および一時停止中に停止します。
	 * 
	 * @throws DlnaServiceException
	 */
	public void stop() throws DlnaServiceException;

	/**
	 * 再生中、および一時停止中に停止します。
	 *
	 * @param callback 実行結果を受け取る
	 */
	public void stop(AsyncCallback<Void> callback);

	/**
	 * 映像再生のサーバから、指定された情報からレーティングを獲得します。
	 * 
	 * @return レーティング情報
	 */
	public BasicRating getRating();

	/**
	 * レーティング機能の利用有無を設定します。
	 * 
	 * @param enable レーティング機能を利用する場合は、true
	 * @throws DlnaServiceException
	 */
	public void setRatingEnable(boolean enable) throws DlnaServiceException;

	/**
	 * レーティング機能を利用する場合は、true
	 * 
	 * @return レーティング機能を利用する場合は、true
	 * @throws DlnaServiceException
	 */
	public boolean isRatingEnable() throws DlnaServiceException;

	/**
	 * レーティング年齢を設定します。<br>
	 * すでにロックをしている場合は、DlnaRatingExceptonがスローされます。
	 * 
	 * @param age レーティング年齢
	 * @throws DlnaServiceException
	 */
	public void setRatingAge(int age) throws DlnaServiceException;

	/**
	 * レーティング年齢を取得します。
	 * 
	 * @return レーティング年齢
	 * @throws DlnaServiceException
	 */
	public int getRatingAge() throws DlnaServiceException;

	/**
	 * レーティングをロックします。
	 */
	public void lockRating() throws DlnaServiceException;

	/**
	 * レーティングロックを解除します。
	 * 
	 * @param pin PIN値
	 * @throws DlnaServiceException
	 */
	public void unlockRating(String pin) throws DlnaServiceException;

	/**
	 * 対象のPINが適合するか確認します。
	 * 
	 * @param pin 確認するPIN値
	 * @return 確認に成功した場合にのみtrue
	 * @throws DlnaServiceException
	 */
	public boolean confirmPinCode(String pin) throws DlnaServiceException;

	/**
	 * pinコードを変更します。
	 * 
	 * @param pin 設定するPIN値
	 * @throws DlnaServiceException
	 */
	public void changePinCode(String pin) throws DlnaServiceException;

	/**
	 * タスク登録の可否を判断するフィルタを設定します。
	 * 
	 * @param filter タスクフィルタ
	 */
	public void setTaskFilter(DlnaTaskFilter filter);

	/**
	 * Wifi状態変化を通知します。
	 */
	public void onWifiStateChanged();

	/**
	 * Wifi設定ダイアログ表示要求が出ています。
	 * 
	 * @return Wifi設定ダイアログ表示要求が出ていればtrue
	 */
	public boolean isShowWifiSettingDialog(Context context);

	/**
	 * WIFI設定ダイアログキャンセル状態を設定します。
	 * 
	 * @param canceled WIFI設定ダイアログキャンセル状態
	 */
	public void setWifiSettingCanceled(boolean canceled);

	/**
	 * WIFI設定ダイアログキャンセル状態を返します。
	 * 
	 * @return WIFI設定ダイアログキャンセル状態
	 */
	public boolean isWifiSettingCanceled();

	/**
	 * EULA再同意が必要か確認します
	 * @return EULAの再同意が必要な場合にtrue
	 */
	public boolean needEula() throws DlnaServiceException;

	/**
	 * EULAの同意を行います。
	 * @throws DlnaServiceException
	 */
	public void completeEula() throws DlnaServiceException;

	/**
	 * 初回起動時にはtrueを返します
	 * @return 初回起動時にtrue
	 * @throws DlnaServiceException
	 */
	public boolean isFirstSetting() throws DlnaServiceException;

	/**
	 * 初回起動時の設定が終了したことを通知します。
	 * @throws DlnaServiceException
	 */
	public void completeFirstSetting() throws DlnaServiceException;
}
