/*
 * Puts the DLNA service behind one object: openService builds a worker thread, database adapter,
 * task list, file manager, rating and player, opens the library and then both modules, and
 * closeService shuts them down and clears the fields. Player and file operations are posted as
 * Runnables to the mPostable worker; each blocking form creates an AsyncValue, passes it as the
 * callback to its asynchronous overload, and reads it back through getValue or sync. Copy, move,
 * download, delete and rendering register a task in mTaskList only after mTaskFilter accepts it,
 * and remove it when the work ends or fails. Rating and PIN calls go straight to mRating on the
 * caller's thread, and a few helpers cover free storage, Wi-Fi state and XML parsing.
 */
package jp.co.gartalin.fsdlna.logic.common;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.gartalin.fsdlna.controller.DlnaService;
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
import jp.co.gartalin.fsdlna.ui.Logger;

/**
 * 
 * DLNAサービスを実現するFacadeパターンです。<br>
 * ViewController及びControllerが本クラスからDLNAサービスに対する機能を要求します。<br>
 * <br>
 * 本クラスは論理レイヤーを提供し、{@link AbstractDlnaPlayer}と{@link AbstractDlnaFileManager}に対する<br>
 * 要求をバックグラウンドスレッドへ投入します。<br>
 *  
 */
public abstract class AbstractDlnaService implements DlnaService {
	
	/**
	 * Android固有のコンテキストオブジェクト <br>
	 */
	protected Context mContext;
	
	/**
	 * DB管理オブジェクト<br>
	 */
	protected BasicDbAdapter mDbAdapter;
	
	/**
	 * タスク一覧<br>
	 */
	protected ObservableList<DlnaTaskInfo> mTaskList;
	
	/**
	 * タスクフィルター<br>
	 * タスク一覧の状態によってタスクの新規作成は制限されます。<br>
	 * 本クラスでの初期値は{@link SingleTaskFilter}が設定されます。<br>
	 * 別の制限を取るのであれば、このプロパティにオブジェクトを設定してください。<br>
	 */
	protected DlnaTaskFilter mTaskFilter;
	
	/**
	 * ファイラー オブジェクトの実体 <br>
	 */
	protected AbstractDlnaFileManager mFileManager;
	
	/**
	 * プレイヤーオブジェクトの実体<br>
	 */
	protected AbstractDlnaPlayer mPlayer;
	
	/**
	 * Ratingオブジェクトの実体<br>
	 */
	protected BasicRating mRating;
	
	FragmentManager mNowFlagment;

	/**
	 * 非同期リクエストハンドリングオブジェクトです。<br>
	 */
	protected Postable mPostable;
	
	private int mServiceCount = 0;
	
	/**
	 * Created on the first getDocumentBuilder call and kept, together with mBuilder, across
	 * closeService and later opens.
	 */
	private DocumentBuilderFactory mFactory;
	
	private DocumentBuilder mBuilder;
	
	/**
	 * Set only through setWifiSettingCanceled; opening or closing the service leaves it unchanged.
	 */
	private boolean mWifiSettingCanceled;

	/**
	 * {@inheritDoc}
	 * @see jp.co.gartalin.fsdlna.controller.DlnaService#openService(android.content.Context)
	 * @param androidContext アプリケーションより渡される{@link Context}
	 * @throws DlnaServiceException DlnaServiceの開始に失敗した
	 */
	@Override
	public synchronized void openService(Context androidContext) throws DlnaServiceException {
		Logs.trace(this, "ENTER androidContext='%s'", androidContext);
		// mServiceCount only ever holds 0 or 1, so repeated opens are no-ops, and one closeService
		// tears everything down no matter how many opens came before. The counter is set before
		// doOpenService runs; a failed open resets it, so the next open tries again.
		if (mServiceCount == 0) {
			mServiceCount++;
			// The application context is stored rather than the one passed in, so the service
			// holds the application-wide context instead of the caller's.
			doOpenService(androidContext.getApplicationContext());
		}
		Logs.trace(this, "RETURN");
	}

	
	/**
	 * {@inheritDoc}
	 * @see jp.co.gartalin.fsdlna.controller.DlnaService#closeService()
	 * @throws DlnaServiceException 致命的なエラーにより{@link AbstractDlnaService}が破壊された
	 */
	@Override
	public synchronized void closeService() throws DlnaServiceException {
		Logs.trace(this, "ENTER");
		if (mServiceCount != 0) {
			mServiceCount = 0;
			// The count is reset before doCloseService runs, so a close that throws still leaves
			// the service marked closed, and the next openService performs a full setup again.
			doCloseService();
		}
		Logs.trace(this, "RETURN");
	}

	
	/**
	 * Each component is created through an overridable factory method; createPlayer and
	 * createFileManager must be supplied by a subclass, and both modules are opened only after
	 * openLibrary has returned without throwing.
	 */
	private void doOpenService(Context context) throws DlnaServiceException {
		Logger.stv();
		try {
			// スレッドを生成し、コンテキストを構成
			mPostable = new Postable();
			// Starting the worker first means mPostable is already assigned when the catch block
			// calls quit, whichever later step fails.
			Thread thread = new Thread(mPostable);
			thread.start();
			
			// mContext has to be set before the following steps: BasicDbAdapter receives it
			// directly, and createRating passes this, whose getContext returns it.
			mContext = context;
			
			// DB管理を構成
			mDbAdapter = new BasicDbAdapter(mContext);
			
			// タスクの一覧を構成
			mTaskList = createObservableList();
			
			// ファイラーの実体を構成
			mFileManager = createFileManager();
			
			// IRatingの実体を生成
			mRating = createRating();
			// A createRating that returns null makes this toString call throw, and the catch turns
			// that into DlnaServiceException.
			Logs.debug(this, "mRating %s", mRating.toString());
			
			// プレイヤーの実体を構成
			mPlayer = createPlayer();
			
			// タスクの許容量制限を設定
			mTaskFilter = new SingleTaskFilter();
			
			// 古いPDBフォルダを削除する
			String filesFolder = context.getFilesDir().getPath();
			// Derives a sibling of the files directory from its path: for /data/data/app/files the
			// first occurrence of files is at index 15, giving /data/data/app/pdb/. An index of -1
			// (no files in the path) or 0 skips the deletion, and a failed delete is only logged.
			int index = filesFolder.indexOf("files");
			if (index > 0) {
				String pdbFolderPath = filesFolder.substring(0, index) + "pdb/";
				File file = new File(pdbFolderPath);
				if (file.exists()) {
					if (deleteFile(file) == false) {
						Logs.debug(this, "deleteFile failed");
					}
				}
			}
			// ライブラリ側の処理を開始
			openLibrary();
			
			// プレイヤー、ファイラーのモジュールを開始
			mPlayer.openModule();
			mFileManager.openModule();
			
		} catch (Exception e) {
			// Any failure during setup, including a RuntimeException, reaches the caller as
			// DlnaServiceException. The worker thread ends and the service counts as closed, so
			// closeService does not touch the modules that never opened; fields built before the
			// failure stay assigned until the next open replaces them.
			mServiceCount = 0;
			mPostable.quit();
			throw new DlnaServiceException(e);
		}
		
		Logger.edv();
	}
	
	/**
	 * Closes the file manager before the player and stops the worker before closeLibrary, the
	 * reverse of the opening order. A throw from any step skips the rest and leaves later fields
	 * set. mTaskFilter, mPostable, mFactory and mBuilder are not cleared here.
	 */
	private void doCloseService() throws DlnaServiceException {

		// スレッドを終了
		mFileManager.closeModule();
		mPlayer.closeModule();
		mPostable.quit();
		
		// ライブラリの解放を実行
		closeLibrary();
		
		// 内部状態を解放
		mContext = null;
		// Once these are null, getCurrentServer returns null and stopLoading does nothing,
		// isFirstSetting and setCurrentFolder throw DlnaServiceException, and the other direct
		// delegates to mRating or mFileManager throw NullPointerException.
		mTaskList = null;
		mPlayer = null;
		mRating = null;
		mFileManager = null;
		mDbAdapter = null;
		
	}
	
	/**
	 * @return Android固有のコンテキストオブジェクト<br>
	 */
	public Context getContext() {
		// Returns null before the first openService and after closeService; getDbAdapter behaves
		// the same way.
		return mContext;
	}
	
	/**
	 * 
	 * @return DBアダプタ
	 */
	public BasicDbAdapter getDbAdapter() {
		return mDbAdapter;
	}
	
	/**
	 * {@link ObservableList}を生成します。<br>
	 * @param <T> 汎用型インスタンス
	 * @return {@link ObservableList} リストクラス
	 */
	protected <T> ObservableList<T> createObservableList() {
		// Each list is given this service; doOpenService uses it for mTaskList, and a subclass can
		// override it to supply another list type.
		return new BasicObservableList<T>(this);
	}
	
	/**
	 * プレイヤータスクの実体オブジェクトを適切に生成します<br>
	 */
	protected static BasicPlayerTaskInfo createPlayerTask() {
		// Static, so a subclass declaring a method with the same signature hides it; the runnables
		// in this class still call this version, as they do for createTask.
		return new BasicPlayerTaskInfo();
	}
	
	/**
	 * DLNAタスクの実体オブジェクトを適切に生成します。<br>
	 * @param type タスク種別
	 * @return {@link DlnaTaskInfo}
	 */
	protected static BasicDlnaTaskInfo createTask(DlnaTaskInfo.Type type) {
		return new BasicDlnaTaskInfo(type);
	}

	/**
	 * 実際のライブラリプレイヤーを生成します。<br>
	 * @return プレイヤーオブジェクト
	 */
	protected abstract AbstractDlnaPlayer createPlayer();
	
	/**
	 * {@link BasicRating}オブジェクトを適切に生成します。<br>
	 * @return Ratingオブジェクト
	 */
	protected BasicRating createRating() throws DlnaServiceException {
		// Called once per open, after the file manager exists; a failure here aborts openService
		// through its catch.
		return new BasicRating(this);
	}
	
	/**
	 * ファイラーを生成します。<br>
	 */
	protected abstract AbstractDlnaFileManager createFileManager();

	/**
	 * DLNAライブラリを開く準備をして下さい。<br>
	 * @throws DlnaServiceException DlnaServiceの開始に失敗した
	 */
	protected abstract void openLibrary() throws DlnaServiceException;
	
	/**
	 * ライブラリ固有の解放処理を実行して下さい。<br>
	 * @throws DlnaServiceException 致命的なエラーにより{@link AbstractDlnaService}が破壊された
	 */
	protected abstract void closeLibrary() throws DlnaServiceException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean confirmPinCode(String pinCode) throws DlnaServiceException {
		
		// The rating, PIN, first-setting and EULA methods below call mRating directly on the
		// caller's thread; they do not go through the worker thread or the task filter.
		return mRating.confirmPinCode(pinCode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changePinCode(String newPinCode) throws DlnaServiceException {
		mRating.changePinCode(newPinCode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRatingEnable() throws DlnaServiceException {
		
		return mRating.isRatingEnable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRatingEnable(boolean enable) throws DlnaServiceException {
		mRating.setRatingEnable(enable);
		
		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRatingAge() throws DlnaServiceException {
		
		return mRating.getRatingAge();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRatingAge(int rating) throws DlnaServiceException {
		mRating.setRatingAge(rating);
		
		return;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unlockRating(String pinCode) throws DlnaServiceException {
		
		Logs.trace(this, "ENTER");
		
		mRating.unlockRating(pinCode);
		
		Logs.trace(this, "RETURN");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void lockRating() throws DlnaServiceException {
		mRating.lockRating();
		
		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFirstSetting() throws DlnaServiceException {
		
		if (mRating ==  null) {
			throw new DlnaServiceException();
		}
		
		return mRating.isFirstSetting();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void completeFirstSetting() throws DlnaServiceException {
		mRating.completeFirstSetting();
		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean needEula() throws DlnaServiceException {
		
		return mRating.needEula();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void completeEula() throws DlnaServiceException {
		
		mRating.completeEula();
		return;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public BasicRating getRating() {
		return mRating;
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObservableList<DlnaTaskInfo> getTaskList() {
		return mTaskList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTaskFilter(DlnaTaskFilter filter) {
		mTaskFilter = filter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancelTask(DlnaTaskInfo task) throws DlnaServiceException {
		Logs.trace(this, "ENTER");
		// The cast means any task that is not a BasicDlnaTaskInfo fails with ClassCastException.
		// cancel, syncFinish and the removal all run on the caller's thread, not on the worker.
		BasicDlnaTaskInfo taskInfo = (BasicDlnaTaskInfo) task;
		taskInfo.cancel();
		Logs.debug(this, "cancel invoked");
		taskInfo.syncFinish();
		Logs.debug(this, "syncFinish invoked");
		mTaskList.remove(taskInfo);
		Logs.debug(this, "task removed");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancelAllTask() throws DlnaServiceException {
		// Copies the list first because each cancelTask call removes its task from mTaskList;
		// tasks added while the loop runs are not cancelled.
		List<DlnaTaskInfo> temp = new ArrayList<DlnaTaskInfo>(mTaskList);
		for (DlnaTaskInfo dlnaTaskInfo : temp) {
			cancelTask(dlnaTaskInfo);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObservableList<DlnaServerInfo> getServerList() {
		return mFileManager.getServerList();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObservableList<DlnaRendererInfo> getRendererList() {
		return mFileManager.getRendererList();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DlnaServerInfo getCurrentServer() {
		// Unlike the neighbouring getters, this one returns null instead of throwing once the file
		// manager is gone.
		return mFileManager == null ? null : mFileManager.getCurrentServer();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCurrentServer(DlnaServerInfo server, boolean saveIt) throws DlnaServiceException {
		mFileManager.setCurrentServer(server, saveIt);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCurrentServerRoot(DlnaServerInfo server, boolean saveIt) throws DlnaServiceException {
		mFileManager.setCurrentServerRoot(server, saveIt);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DlnaFolderInfo getCurrentFolder() {
		return mFileManager.getCurrentFolder();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<DlnaFolderInfo> getCurrentPath() {
		return mFileManager.getCurrentPath();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCurrentFolder(DlnaFolderInfo folder, boolean saveIt) throws DlnaServiceException {
		if (mFileManager == null)
			throw new DlnaServiceException();

		mFileManager.setCurrentFolder(folder, saveIt);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObservableList<DlnaObjectInfo> getContentList() {
		return mFileManager.getContentList();
	}
	
	/**
	 * リストのロード処理を停止します。<br>
	 */
	@Override
	public void stopLoading() {
		if (mFileManager != null) {
			mFileManager.stopLoading();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DlnaTaskInfo copy(final List<DlnaContentInfo> contentList) throws DlnaServiceException {
		// The returned task is whatever mFileManager.copy passes to the callback; the posted
		// runnable itself only reports failures.
		AsyncValue<DlnaTaskInfo> callback = new AsyncValue<DlnaTaskInfo> ();
		copy(contentList, callback);
		return callback.getValue();
	}
	
	private void copy(final List<DlnaContentInfo> contentList, final AsyncCallback<DlnaTaskInfo> callback) {
		mPostable.post(new Runnable() {
			@Override
			public void run() {
				BasicDlnaTaskInfo task = null;
				try {
					BasicDlnaTaskInfo newTask = createTask(DlnaTaskInfo.Type.COPY);
					// task is assigned only after the filter accepts, so a refusal reaches the
					// catch with task still null and nothing is removed from mTaskList; the
					// refusal arrives as a DlnaServiceException with no message.
					if (!mTaskFilter.canEntry(mTaskList, newTask))
						throw new DlnaServiceException();
					task = newTask;
					
					// Adding the task before the copy starts keeps it visible to the filter for
					// later requests and to cancelTask while the copy runs.
					mTaskList.add(task);
					mFileManager.copy(contentList, task, callback);
					// syncFinish comes before the reload so the folder listing is refreshed after
					// the copy has finished, and the task leaves mTaskList only after that.
					task.syncFinish();
					
					// リスト(現在のフォルダ)を更新する
					mFileManager.reloadCurrentFolder();
					
					mTaskList.remove(task);
					
				} catch (Exception e) {
					// Any failure, including one from the reload, removes the task if it was
					// registered and reports the exception through onFailure.
					if (task != null)
						mTaskList.remove(task);
					callback.onFailure(e);
				}
			}});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DlnaTaskInfo move(final List<DlnaContentInfo> contentList) throws DlnaServiceException {
		AsyncValue<DlnaTaskInfo> callback = new AsyncValue<DlnaTaskInfo> ();
		move(contentList, callback);
		return callback.getValue();
	}
	
	private void move(final List<DlnaContentInfo> contentList, final AsyncCallback<DlnaTaskInfo> callback) {
		mPostable.post(new Runnable() {
			@Override
			public void run() {
				BasicDlnaTaskInfo task = null;
				try {
					// Same flow as copy with a MOVE task: filter check, registration, file manager
					// work, syncFinish, folder reload, removal.
					BasicDlnaTaskInfo newTask = createTask(DlnaTaskInfo.Type.MOVE);
					if (!mTaskFilter.canEntry(mTaskList, newTask))
						throw new DlnaServiceException();
					task = newTask;
					
					mTaskList.add(task);
					mFileManager.move(contentList, task, callback);
					task.syncFinish();
					
					// 移動の場合もリスト(現在のフォルダ)を更新する
					mFileManager.reloadCurrentFolder();
					
					mTaskList.remove(task);
					
				} catch (Exception e) {
					if (task != null)
						mTaskList.remove(task);
					callback.onFailure(e);
				}
			}});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DlnaTaskInfo download(final List<DlnaContentInfo> contentList) throws DlnaServiceException {
		AsyncValue<DlnaTaskInfo> callback = new AsyncValue<DlnaTaskInfo> ();
		download(contentList, callback);
		return callback.getValue();
	}
	
	private void download(final List<DlnaContentInfo> contentList, final AsyncCallback<DlnaTaskInfo> callback) {
		mPostable.post(new Runnable() {
			@Override
			public void run() {
				BasicDlnaTaskInfo task = null;
				try {
					// Same flow again with a DOWNLOAD task; the file manager delivers the task to
					// the callback, as in copy.
					BasicDlnaTaskInfo newTask = createTask(DlnaTaskInfo.Type.DOWNLOAD);
					if (!mTaskFilter.canEntry(mTaskList, newTask))
						throw new DlnaServiceException();
					task = newTask;
					
					mTaskList.add(task);
					mFileManager.download(contentList, task, callback);
					task.syncFinish();
					
					// ダウンロードの場合もリスト(現在のフォルダ)を更新する
					mFileManager.reloadCurrentFolder();
					
					mTaskList.remove(task);
					
				} catch (Exception e) {
					if (task != null)
						mTaskList.remove(task);
					callback.onFailure(e);
				}
			}});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DlnaTaskInfo delete(final List<DlnaContentInfo> contentList) throws DlnaServiceException {
		AsyncValue<DlnaTaskInfo> callback = new AsyncValue<DlnaTaskInfo> ();
		delete(contentList, callback);
		return callback.getValue();
	}
	
	/**
	 * Public, unlike the private copy, move and download overloads, so other code can pass its own
	 * callback; the reload follows directly on mFileManager.delete.
	 */
	public void delete(final List<DlnaContentInfo> contentList, final AsyncCallback<DlnaTaskInfo> callback) {
		mPostable.post(new Runnable() {
			@Override
			public void run() {
				BasicDlnaTaskInfo task = null;
				try {
					BasicDlnaTaskInfo newTask = createTask(DlnaTaskInfo.Type.DELETE);
					if (!mTaskFilter.canEntry(mTaskList, newTask))
						throw new DlnaServiceException();
					task = newTask;
					
					mTaskList.add(task);
					mFileManager.delete(contentList, task, callback);
					
					// 削除の場合もリスト(現在のフォルダ)を更新する
					mFileManager.reloadCurrentFolder();
					
					mTaskList.remove(task);
					
				} catch (Exception e) {
					if (task != null)
						mTaskList.remove(task);
					callback.onFailure(e);
				}
			}});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getDownloadableSize() {
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		StatFs fs = new StatFs(sdcard);
		// getBlockSize returns int but is widened into a long, so the product is computed in long:
		// 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000 bytes, past the int
		// maximum of 2,147,483,647.
		long blockSize = fs.getBlockSize();
		long availableBlock = fs.getAvailableBlocks();
		long externalSize = blockSize * availableBlock;
		Logs.debug(this, "internal sd size %d", externalSize);
		return externalSize;
	}

	/**
	 * 保存しているリストの情報をリロードします。<br>
	 */
	public void reload() {
		// Runs on the worker with no callback, so the caller learns of neither completion nor
		// failure.
		mPostable.post(new Runnable() {
			@Override
			public void run() {
				mFileManager.reloadCurrentFolder();
			}});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DlnaContentInfo parsePlayIntent(Intent intent) {
		return mFileManager.parsePlayIntent(intent);
	}
	
	@Override
	public DlnaRendererInfo getCurrentRenderer() throws DlnaServiceException {
		// The blocking getters post the work to the worker and read back, through getValue, the
		// value the runnable passes to onSuccess or the exception it passes to onFailure.
		AsyncValue<DlnaRendererInfo> callback = new AsyncValue<DlnaRendererInfo> ();
		getCurrentRenderer(callback);
		return callback.getValue();
	}
	
	@Override
	public void getCurrentRenderer(final AsyncCallback<DlnaRendererInfo> callback) {
		mPostable.post(new Runnable() {
			@Override
			public void run() {
				try {
					DlnaRendererInfo renderer = mPlayer.getCurrentRenderer();
					callback.onSuccess(renderer);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DlnaRendererInfo getLocalRenderer() throws DlnaServiceException {
		AsyncValue<DlnaRendererInfo> callback = new AsyncValue<DlnaRendererInfo> ();
		getLocalRenderer(callback);
		return callback.getValue();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getLocalRenderer(final AsyncCallback<DlnaRendererInfo> callback) {
		mPostable.post(new Runnable() {
			@Override
			public void run() {
				try {
					DlnaRendererInfo renderer = mPlayer.getLocalRenderer();
					callback.onSuccess(renderer);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getVolume() throws DlnaServiceException {
		AsyncValue<Integer> callback = new AsyncValue<Integer> ();
		getVolume(callback);
		return callback.getValue();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getVolume(final AsyncCallback<Integer> callback) {
		mPostable.post(new Runnable() {
			@Override
			public void run() {
				try {
					int value = mPlayer.getVolume();
					callback.onSuccess(value);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isMute() throws DlnaServiceException {
		AsyncValue<Boolean> callback = new AsyncValue<Boolean> ();
		isMute(callback);
		return callback.getValue();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void isMute(final AsyncCallback<Boolean> callback) {
		mPostable.post(new Runnable() {
			@Override
			public void run() {
				try {
					boolean value = mPlayer.isMute();
					callback.onSuccess(value);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCurrentRenderer(final DlnaRendererInfo renderer) throws DlnaServiceException {
		AsyncValue<Void> callback = new AsyncValue<Void> ();
		setCurrentRenderer(renderer, callback);
		// Operations with no result call sync instead of getValue, since onSuccess(null) carries
		// nothing to return.
		callback.sync();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCurrentRenderer(final DlnaRendererInfo renderer, final AsyncCallback<Void> callback) {
		mPostable.post(new Runnable() {
			@Override
			public void run() {
				try {
					mPlayer.setCurrentRenderer(renderer);
					callback.onSuccess(null);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDisplay(final SurfaceView view) throws DlnaServiceException {
		AsyncValue<Void> callback = new AsyncValue<Void> ();
		setDisplay(view, callback);
		callback.sync();
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDisplay(final SurfaceView view, final AsyncCallback<Void> callback) {
		mPostable.post(new Runnable() {
			@Override
			public void run() {
				try {
					mPlayer.setDisplay(view);
					callback.onSuccess(null);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMuteLayer(final View view) throws DlnaServiceException {
		AsyncValue<Void> callback = new AsyncValue<Void> ();
		setMuteLayer(view, callback);
		callback.sync();
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMuteLayer(final View view, final AsyncCallback<Void> callback) {
		mPostable.post(new Runnable() {
			@Override
			public void run() {
				try {
					mPlayer.setMuteLayer(view);
					callback.onSuccess(null);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlayerTaskInfo startRendering(final DlnaContentInfo content, Activity activity) throws DlnaServiceException {
		AsyncValue<PlayerTaskInfo> callback = new AsyncValue<PlayerTaskInfo> ();
		startRendering(content, activity, callback);
		return callback.getValue();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startRendering(final DlnaContentInfo content, final Activity activity, final AsyncCallback<PlayerTaskInfo> callback) {

		mPostable.post(new Runnable() {
			@Override
			public void run() {
				BasicPlayerTaskInfo task = null;
				try {
					BasicPlayerTaskInfo newTask = createPlayerTask();
					if (!mTaskFilter.canEntry(mTaskList, newTask))
						throw new DlnaServiceException();
					task = newTask;
					
					// The player is set as the task's canceler before rendering starts, so the
					// task already has it when it joins mTaskList.
					task.setCanceler(mPlayer);

					mPlayer.startRendering(content, activity, task);
					// The task joins mTaskList only after startRendering returns, so a failed
					// start leaves the list unchanged; unlike copy, this runnable reports success
					// itself through onSuccess.
					mTaskList.add(task);
					callback.onSuccess(task);

				} catch (Exception e) {
					if (task != null)
						mTaskList.remove(task);
					callback.onFailure(e);
				}
			}});
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endRendering() throws DlnaServiceException {
		AsyncValue<Void> callback = new AsyncValue<Void> ();
		endRendering(callback);
		callback.sync();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endRendering(final AsyncCallback<Void> callback) {

		mPostable.post(new Runnable() {
			@Override
			public void run() {
				BasicPlayerTaskInfo task = null;
				try {
					// The task is fetched before endRendering so the catch can still remove it if
					// endRendering throws; a null task makes syncFinish throw and the failure goes
					// to the callback.
					task = mPlayer.getPlayerTask();
					
					mPlayer.endRendering();

					task.syncFinish();
					mTaskList.remove(task);

					callback.onSuccess(null);

				} catch (Exception e) {
					if (task != null)
						mTaskList.remove(task);
					callback.onFailure(e);
				}
			}});
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void play() throws DlnaServiceException {
		AsyncValue<Void> callback = new AsyncValue<Void> ();
		play(callback);
		callback.sync();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void play(final AsyncCallback<Void> callback) {

		// The transport calls below (play, stop, pause, volume, mute, seek) share one shape: run
		// the player call on the worker, then onSuccess(null), or onFailure with whatever it
		// threw.
		mPostable.post(new Runnable() {
			@Override
			public void run() {

				try {
					mPlayer.play();
					callback.onSuccess(null);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void stop() throws DlnaServiceException {
		AsyncValue<Void> callback = new AsyncValue<Void> ();
		stop(callback);
		callback.sync();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop(final AsyncCallback<Void> callback) {

		mPostable.post(new Runnable() {
			@Override
			public void run() {

				try {
					mPlayer.stop();
					callback.onSuccess(null);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void pause() throws DlnaServiceException {
		AsyncValue<Void> callback = new AsyncValue<Void> ();
		pause(callback);
		callback.sync();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void pause(final AsyncCallback<Void> callback) {

		mPostable.post(new Runnable() {
			@Override
			public void run() {

				try {
					mPlayer.pause();
					callback.onSuccess(null);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void setVolume(final int volume) throws DlnaServiceException {
		AsyncValue<Void> callback = new AsyncValue<Void> ();
		setVolume(volume, callback);
		callback.sync();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setVolume(final int volume, final AsyncCallback<Void> callback) {
		mPostable.post(new Runnable() {
			@Override
			public void run() {

				try {
					mPlayer.setVolume(volume);
					callback.onSuccess(null);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void setMute(final boolean mute) throws DlnaServiceException {
		AsyncValue<Void> callback = new AsyncValue<Void> ();
		setMute(mute, callback);
		callback.sync();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMute(final boolean mute, final AsyncCallback<Void> callback) {

		mPostable.post(new Runnable() {
			@Override
			public void run() {

				try {
					mPlayer.setMute(mute);
					callback.onSuccess(null);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void seekTo(final long seekTime) throws DlnaServiceException {
		AsyncValue<Void> callback = new AsyncValue<Void> ();
		seekTo(seekTime, callback);
		callback.sync();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void seekTo(final long seekTime, final AsyncCallback<Void> callback) {

		mPostable.post(new Runnable() {
			@Override
			public void run() {

				try {
					mPlayer.seekTo(seekTime);
					callback.onSuccess(null);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void seekBy(final long seekDiff) throws DlnaServiceException {
		AsyncValue<Void> callback = new AsyncValue<Void> ();
		seekBy(seekDiff, callback);
		callback.sync();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void seekBy(final long seekDiff, final AsyncCallback<Void> callback) {

		mPostable.post(new Runnable() {
			@Override
			public void run() {

				try {
					mPlayer.seekBy(seekDiff);
					callback.onSuccess(null);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}
	
	/**
	 * 処理をバックグラウンドスレッドへ投入します。<br>
	 * @param runnable 実行する処理
	 */
	public void post(Runnable runnable) {
		// Lets other code run work on the same worker thread as the facade's own requests; before
		// the first openService mPostable is null and this throws NullPointerException.
		mPostable.post(runnable);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPlugged(final boolean isPlugged, final AsyncCallback<Void> callback) {

		mPostable.post(new Runnable() {
			@Override
			public void run() {

				try {
					mPlayer.setPlugged(isPlugged);
					callback.onSuccess(null);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPlugged(final boolean isPlugged) {
		
		AsyncValue<Void> callback = new AsyncValue<Void> ();
		setPlugged(isPlugged, callback);
		// Unlike the other blocking wrappers, this one never throws: a failure from the worker is
		// only logged, so callers cannot tell it happened.
		try {
			callback.sync();
		} catch (DlnaServiceException e) {
			Logs.error(this, e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canExecute() {
		// Always reports true; nothing in this class makes the answer vary.
		return true;
	}
	
	/**
	 * XML解析に使用されるDocumentBuilderを返します。<br>
	 * 一度生成したオブジェクトは保持され、再利用されます。<br>
	 * @return DocumentBuilderオブジェクト
	 */
	public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		
		// Both objects are built once and shared: every call after the first returns the same
		// DocumentBuilder. If newDocumentBuilder throws, mFactory is kept and only the builder is
		// retried on the next call.
		if (mFactory == null) {
			mFactory = DocumentBuilderFactory.newInstance();
			// 外部エンティティを解決しない(未対応のパーサーでは無視する)
			try {
				// Both features sit in one try, so a factory that rejects the first skips the
				// second too; the ParserConfigurationException is logged and the factory keeps its
				// default behaviour.
				mFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				mFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				Logs.debug(this, "external entity features not supported");
			}
		}
		if (mBuilder == null)
			mBuilder = mFactory.newDocumentBuilder();
		
		return mBuilder;
	}
	
	@Override
	public boolean isShowWifiSettingDialog(Context aContext) {
		boolean result = false;
		if (aContext != null) {
			// Returns true when Wi-Fi is off or the link speed is below 1 Mbps; WifiManager
			// reports -1 when the speed is unknown, which also gives true. A null context or a
			// null WifiInfo gives false.
			WifiManager wm = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				int speed = wi.getLinkSpeed();
				if (!wm.isWifiEnabled() || speed < 1) {
					result = true;
				}
			}
		}
		return result;
	}
	@Override
	public boolean isWifiSettingCanceled() {
		return mWifiSettingCanceled;
	}
	@Override
	public void setWifiSettingCanceled(boolean aWifiSettingCanceled) {
		mWifiSettingCanceled = aWifiSettingCanceled;
	}
	/**
	 * Deletes depth-first: each child is removed before its parent directory. The first child that
	 * cannot be deleted stops the walk and returns false, leaving that directory and any remaining
	 * children in place; null input also returns false.
	 */
	private static boolean deleteFile(File file) {
    	boolean ret = false;
    	if (file == null)
    		return ret;
    	
    	if (file.isDirectory()) {
            String[] children = file.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteFile(new File(file, children[i]));
                if (!success) {
                    return ret;
                }
            }
        }
        // For a plain file this is the only step; for a directory it runs only after every child
        // was deleted, so it removes an emptied folder.
        ret = file.delete();

        return ret;
    }
}
