/*
 * Keeps an observable list of DLNA renderers in step with the discovery events of a Twonky
 * renderer context. activate creates the context, registers this object as its listener and asks
 * it to replay the devices it already knows. Detected and offline-loaded events both add one entry
 * per bookmark, and lost events remove it and mark it offline; every other status callback is
 * ignored. The first renderer that is both internal and local is also published through
 * mLocalRenderer for getLocalRenderer. deactivate dereferences the context that activate created,
 * so activate has to run first.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import com.pv.twonky.localrenderer.LocalRenderer;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.RendererStatusListener;
import com.pv.twonky.metadata.RendererMetadata;

import jp.co.gartalin.fsdlna.logic.DlnaRendererInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.common.AbstractDlnaService;
import jp.co.gartalin.fsdlna.logic.common.AsyncValue;
import jp.co.gartalin.fsdlna.logic.common.BasicObservableList;
import jp.co.gartalin.fsdlna.logic.common.Logs;

/**
 * DLNAレンダラーリスト.<p>
 */
public class TwonkyRendererList extends BasicObservableList<DlnaRendererInfo> implements RendererStatusListener {
	
	/** Twonkyコンテキスト */
	protected RendererContext mRendererContext;
	
	/** ローカルコンテンツプレイヤー */
	protected LocalRenderer mLocalPlayer;
	
	/** 現在のレンダラー */
	protected DlnaRendererInfo mCurrentRenderer;

	/** ローカルレンダラー */
	protected AsyncValue<DlnaRendererInfo> mLocalRenderer = new AsyncValue<DlnaRendererInfo>();
	
	/**
	 * コンストラクタ.<br>
	 * @param service 所有するサービス
	 */
	protected TwonkyRendererList(AbstractDlnaService service) {
		super(service);
	}
	
	/**
	 * 現在のレンダラーを取得する.<br>
	 * @return 現在のレンダラー
	 */
	public DlnaRendererInfo getCurrentRenderer() {
		// Assigned only through setCurrentRenderer; onRendererLost does not reset it, so it can
		// still point at a renderer that has been removed.
		return mCurrentRenderer;
	}
	
	/**
	 * 現在のレンダラーを設定する.<br>
	 * @param currentRenderer 現在のレンダラー
	 */
	public void setCurrentRenderer(DlnaRendererInfo currentRenderer) {
		mCurrentRenderer = currentRenderer;
	}

	/**
	 * ローカルレンダラーを取得する.<br>
	 * @return ローカルレンダラー
	 * @exception DlnaServiceException レンダラーが見つからない
	 */
	public DlnaRendererInfo getLocalRenderer() throws DlnaServiceException {

		// トレース
		Logs.trace(this, "ENTER");

		// ローカルレンダラーを取得
		DlnaRendererInfo result = mLocalRenderer.getValue();
		
		// トレース
		Logs.trace(this, "RETURN %s", result);
		
		// The declared DlnaServiceException comes from mLocalRenderer.getValue(); within this
		// class the value is set only by onRendererDetected.
		return result;

	}
	
	/**
	 * ローカルコンテンツプレイヤーを取得する.<br>
	 * @return ローカルコンテンツプレイヤー
	 */
	protected LocalRenderer getLocalPlayer() {
		
		// トレース
		Logs.trace(this, "ENTER");
		
		// ローカルコンテンツプレイヤーを取得
		LocalRenderer result = mLocalPlayer;
		
		// トレース
		Logs.trace(this, "RETURN %s", result);
		
		// Null before activate and again after deactivate.
		return result;
		
	}

	/**
	 * 非同期処理を開始する.<br>
	 */
	@Override
	protected void activate() {
		
		// トレース
		Logs.trace(this, "ENTER");

		// ローカルプレーヤーを取得
		mLocalPlayer = ((TwonkyDlnaService) mService).getLocalPlayer();
		
		// Twonkyコンテキストを生成
		mRendererContext = MediaControl.createRendererContext();
		
		// Twonkyコンテキストのイベントリスナーを登録
		mRendererContext.addRendererStatusListener(this);
		
		// Twonkyコンテキストにデバイス一覧を検出させる
		mRendererContext.fireKnownDevices();
		
		// トレース
		Logs.trace(this, "RETURN");

	}
	
	/**
	 * 非同期処理を終了する.<br>
	 */
	@Override
	protected void deactivate() {

		// トレース
		Logs.trace(this, "ENTER");

		// Twonkyコンテキストのイベントリスナーを解除
		mRendererContext.removeRendererStatusListener(this);
		
		// レンダラーコレクションをクリア
		clear();
		// clear() drops every entry without calling setOnline(false), unlike remove(Bookmark), so
		// these entries keep their online flag.
		listDestroyed();
		
		// Twonkyコンテキストを破棄
		mRendererContext.close();
		// activate builds a fresh context each time it runs, so the list can be activated again
		// after this.
		mRendererContext = null;

		// ローカルプレーヤーを破棄
		mLocalPlayer = null;

		// トレース
		Logs.trace(this, "RETURN");

	}
	
	/**
	 * レンダラーのオフライン読み込みイベントを捕捉する
	 */
	@Override
	public void onRendererOfflineLoaded(RendererContext rc, Bookmark bookmark) {
		// Offline-loaded bookmarks take the same path as live detections, so a cached renderer is
		// listed just like a live one, and a later detection of the same bookmark is skipped by
		// the duplicate check.
		onRendererDetected(rc, bookmark);
	}

	/**
	 * レンダラーの検出イベントを捕捉する
	 */
	@Override
	public void onRendererDetected(RendererContext rc, Bookmark bookmark) {
		Logs.trace(this, "ENTER rc='%s' bookmark='%s'", rc, bookmark);

		// ブックマークに対応するレンダラーが無い
		if (indexOf(bookmark) == -1) {

			// オンラインにする
			TwonkyDlnaRendererInfo info = createRendererInfo(rc, bookmark);
			// The indexOf check keeps one entry per bookmark, so a repeated detection of a listed
			// renderer changes nothing, not even its online flag.
			add(info);
			info.setOnline(true);

			// ブックマークに対応するレンダラーがローカルレンダラー
			if (info.isInternalDevice() && info.isLocalDevice()) {
	
				// ローカルレンダラーの設定
				Logs.debug(this, "setLocalRenderer %s", info);
				// Each later renderer that is both internal and local replaces the value, so the
				// last one detected wins.
				mLocalRenderer.setValue(info);

			}
			
		}
		
		Logs.trace(this, "RETURN");
		
	}
	
	/**
	 * レンダラーの消失イベントを捕捉する
	 */
	@Override
	public void onRendererLost(RendererContext rc, Bookmark bookmark) {
		Logs.trace(this, "ENTER rc='%s' bookmark='%s'", rc, bookmark);

		// A lost event for an unknown bookmark returns false and is ignored; mLocalRenderer keeps
		// its value even when that renderer is removed.
		remove(bookmark);

		Logs.trace(this, "RETURN");

	}

	/**
	 * Playback, volume, metadata and the other per-renderer status callbacks are deliberately
	 * empty, because this list tracks only presence.
	 */
	@Override
	public void onRendererAvailableActionsChanged(RendererContext rc) {
	}

	@Override
	public void onRendererBrightnessChanged(RendererContext rc) {
	}

	@Override
	public void onRendererContrastChanged(RendererContext rc) {
	}

	@Override
	public void onRendererDurationChanged(RendererContext rc) {
	}

	@Override
	public void onRendererErrorStatusChanged(RendererContext rc) {
	}

	@Override
	public void onRendererLoudnessChanged(RendererContext rc) {
	}

	@Override
	public void onRendererMetadataChanged(RendererContext rc) {
	}

	@Override
	public void onRendererMuteChanged(RendererContext rc) {
	}

	@Override
	public void onRendererNoMediaPresent(RendererContext rc) {
	}

	@Override
	public void onRendererPausedPlayback(RendererContext rc) {
	}

	@Override
	public void onRendererPausedRecording(RendererContext rc) {
	}

	@Override
	public void onRendererPlaying(RendererContext rc) {
	}

	@Override
	public void onRendererRecording(RendererContext rc) {
	}

	@Override
	public void onRendererStatusChanged(RendererContext rc) {
	}

	@Override
	public void onRendererStopped(RendererContext rc) {
	}

	@Override
	public void onRendererTransitioning(RendererContext rc) {
	}

	@Override
	public void onRendererVolumeChanged(RendererContext rc) {
	}

	@Override
	public void onRendererParentalRatingChanged(RendererContext rc) {
	}

	/**
	 * レンダラー情報を生成する.<br>
	 * @param rc Twonkyコンテキスト
	 * @param bookmark ブックマーク
	 * @return デバイス情報
	 */
	protected static TwonkyDlnaRendererInfo createRendererInfo(RendererContext rc, Bookmark bookmark) {
		
		// レンダラー情報を生成
		TwonkyDlnaRendererInfo info;
		
		// レンダラーのコンテキストに移動
		rc.goBookmark(bookmark);
		
		// メタデータを取得
		RendererMetadata md = rc.loadDeviceMetadata();
		// When no device metadata loads, the entry is built from the bookmark alone, so a renderer
		// is still listed without metadata.
		if (md != null) {
			
			// メタデータから情報作成
			info = new TwonkyDlnaRendererInfo(md);
			
		} else {
			
			// ブックマークから情報作成
			info = new TwonkyDlnaRendererInfo(bookmark);
			
		}
		
		return info;
		
	}
	
	/**
	 * ブックマークに対応するレンダラーをコレクションから削除する.<br>
	 * @param bookmark ブックマーク
	 * @return 対応するレンダラーをコレクションから削除したらtrue、見つけられなければfalse
	 */
	protected boolean remove(Bookmark bookmark) {

		boolean removed = false;
		
		// レンダラーコレクション内を走査
		int index = indexOf(bookmark);
		if (index >= 0) {

			// コレクションから削除
			TwonkyDlnaRendererInfo info = (TwonkyDlnaRendererInfo) remove(index);
			// The removed entry is flagged offline, so code that still holds a reference to it can
			// see that it is gone.
			info.setOnline(false);				
			
			removed = true;
		}

		return removed;
		
	}

	/**
	 * ブックマークに対応するインデックスを取得する.<br>
	 * @param bookmark ブックマーク
	 * @return 対応するインデックス、見つからなければ-1
	 */
	protected int indexOf(Bookmark bookmark) {
		
		// レンダラーコレクション内を走査
		int result = -1;
		for (int i=0; i < size(); i++) {
			
			// 要素を取得し、テスト
			TwonkyDlnaRendererInfo info = (TwonkyDlnaRendererInfo) get(i);
			// A match compares the entry id with bookmark.toString(), so entries are keyed by the
			// bookmark's string form; the scan is linear and the first match wins, e.g. a match at
			// position 1 of 3 returns 1.
			if (info.getId().equals(bookmark.toString())) {
				
				// 見つかった
				result = i;
				break;
				
			}
			
		}
		
		return result;
		
	}
	
}
