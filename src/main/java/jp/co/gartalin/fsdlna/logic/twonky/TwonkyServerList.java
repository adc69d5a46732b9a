/*
 * Mirrors the server discovery of a Twonky server context into an observable list, lets callers
 * pick a current server, and lets them wait for a given server to appear. activate registers this
 * object as listener and fires the known servers. Detected and updated events add an entry
 * filtered by isSupported and keyed by the bookmark string; lost events remove it and flag it
 * offline, and offline-loaded events are only traced. Event handlers synchronize on this object,
 * and findServer sets and clears mWaitingBookmark and mWaitingServer under the same lock, so a
 * detection either completes the wait or happens before findServer's second lookup.
 * setCurrentServer checks reachability with a short-lived context of its own.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.ServerStatusListener;
import com.pv.twonky.metadata.ServerMetadata;

import java.util.Set;

import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.common.AbstractDlnaService;
import jp.co.gartalin.fsdlna.logic.common.AsyncValue;
import jp.co.gartalin.fsdlna.logic.common.BasicObservableList;
import jp.co.gartalin.fsdlna.logic.common.Logs;

/**
 * DLNAサーバーリスト.<p>
 */
public class TwonkyServerList extends BasicObservableList<DlnaServerInfo> implements ServerStatusListener {
	
	/** Twonkyコンテキスト */
	protected ServerContext mServerContext;
	
	/** 検出待ちのサーバー */
	protected AsyncValue<TwonkyDlnaServerInfo> mWaitingServer;

	/** 検出待ちのブックマーク */
	private Bookmark mWaitingBookmark;

	/** 現在のサーバー */
	protected TwonkyDlnaServerInfo mCurrentServer;
	
	/**
	 * コンストラクタ.<br>
	 * @param service 所有するサービス
	 */
	protected TwonkyServerList(AbstractDlnaService service) {
		
		// 親クラスのコンストラクタを呼び出す
		super(service);
		
	}

	/**
	 * 現在のサーバーを取得する.<br>
	 * @return 現在のサーバー
	 */
	public TwonkyDlnaServerInfo getCurrentServer() {
		
		return mCurrentServer;
		
	}

	/**
	 * 現在のサーバーを設定する.<br>
	 * @param server サーバー情報
	 * @exception DlnaServiceException サーバーが接続されていない
	 */
	public void setCurrentServer(TwonkyDlnaServerInfo server) throws DlnaServiceException {
		
		// The temporary context exists only to confirm that the bookmark is reachable, and the
		// finally block closes it on success and on exception alike.
		ServerContext sc = null;
		try {
			
			// 指定されたサーバー情報が有効
			if (server != null) {
				
				// サーバーがオンラインでないなら例外
				if (!server.isOnline()) {
					// An offline server is rejected before any context is created, and
					// mCurrentServer stays unchanged.
					throw new DlnaServiceException();
				}

				// Twonkyコンテキストを生成
				sc = MediaControl.createServerContext();
				
				// サーバーのコンテキストに移動
				if (!sc.goBookmark(server.getBookmark())) {
					// If goBookmark fails, the exception skips the assignment below, so the
					// previous current server is kept.
					throw new DlnaServiceException();
				}
			
			} 

			// Also reached with null, which clears the current server without any check.
			mCurrentServer = server;

		} finally {
			
			// Twonkyコンテキストを破棄
			if (sc != null) {
				sc.close();
			}
			
		}
		
	}

	/**
	 * 非同期処理を開始する.<br>
	 */
	@Override
	protected void activate() {
		
		// トレース
		Logs.trace(this, "ENTER");

		// Twonkyコンテキストを生成
		mServerContext = MediaControl.createServerContext();
		
		// Twonkyコンテキストのイベントリスナーを登録
		mServerContext.addServerStatusListener(this);
		
		// Twonkyコンテキストにデバイス一覧を検出させる
		mServerContext.fireKnownServers();
		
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
		mServerContext.removeServerStatusListener(this);
		
		// サーバーコレクションをクリア
		clear();
		// As with renderers, entries cleared here are not flagged offline.
		listDestroyed();
		
		// Twonkyコンテキストを破棄
		mServerContext.close();
		// Nulled so that the next activate starts from a newly created context.
		mServerContext = null;

		// トレース
		Logs.trace(this, "RETURN");

	}
	
	/**
	 * サーバーのオフライン読み込みイベントを捕捉する(トレースのみ)
	 */
	@Override
	public synchronized void onServerOfflineLoaded(ServerContext sc, Bookmark bookmark) {
		// Offline-loaded servers are not added, so a server is listed only after a detection or
		// update event.
		Logs.trace(this, "TRACE sc='%s' bookmark='%s'", sc, bookmark);
	}

	/**
	 * サーバーの検出イベントを捕捉する
	 */
	@Override
	public synchronized void onServerDetected(ServerContext sc, Bookmark bookmark) {
		Logs.trace(this, "ENTER sc='%s' bookmark='%s'", sc, bookmark);
		
		// ブックマークに対応するサーバーが無い
		if (indexOf(bookmark) == -1) {
			
			// メタデータを取得してDLNAサーバーの一覧に加える
			TwonkyDlnaServerInfo info = createServerInfo(sc, bookmark);
			
			// サーバー情報の追加
			if (isSupported(info)) {
	
				// ログ
				Logs.info(this, "SERVER ADDED");
				// dump is called only for servers that pass the isSupported filter.
				info.dump();
				
				super.add(info);
				info.setOnline(true);
				
				// 検出待ちのサーバー
				if (bookmark.equals(mWaitingBookmark)) {
					// When no findServer call is waiting, mWaitingBookmark is null and equals
					// returns false, so mWaitingServer is read only while both fields are set
					// under this lock.
					mWaitingServer.setValue(info);
				}
					
			}
			
		}

		// トレース
		Logs.trace(this, "RETURN");

	}
	
	/**
	 * サーバーの消失イベントを捕捉する
	 */
	@Override
	public synchronized void onServerLost(ServerContext sc, Bookmark bookmark) {
		// Losing the current server only logs a warning; mCurrentServer keeps referring to the
		// now-offline entry.
		Logs.trace(this, "ENTER sc='%s' bookmark='%s'", sc, bookmark);

		// コレクションから削除
		boolean result = remove(bookmark);
				
		// コレクションから削除された
		if (result) {
			
			// ログ
			Logs.info(this, "SERVER REMOVED %s", bookmark);
			
			// カレントサーバーが削除された
			if ((mCurrentServer != null) && (mCurrentServer.getBookmark().equals(bookmark))) {
				
				// ログ
				Logs.warn(this, "!!!!!! CURRENT SERVER REMOVED !!!!!", bookmark);
				
			}
			
		}
		
		// トレース
		Logs.trace(this, "RETURN");

	}
	
	/**
	 * サーバーの更新イベントを捕捉する
	 */
	@Override
	public synchronized void onServerUpdated(ServerContext sc, Bookmark bookmark, Set<Bookmark> containers) {
		
		// トレース
		Logs.trace(this, "ENTER %s, %s", sc, bookmark);
		
		// ブックマークに対応するサーバーが無い
		if (indexOf(bookmark) == -1) {
			
			// メタデータを取得してDLNAサーバーの一覧に加える
			TwonkyDlnaServerInfo info = createServerInfo(sc, bookmark);

			// サーバー情報の追加
			if (isSupported(info)) {
	
				// ログ
				Logs.info(this, "SERVER ADDED");
				info.dump();
				
				// An update for an unknown bookmark lists the server just as a detection does, but
				// no waiting bookmark is checked here.
				super.add(info);
				info.setOnline(true);

			}

		}

		// トレース
		Logs.trace(this, "RETURN");
	
	}
	
	/**
	 * サーバー情報を生成する.<br>
	 * @param sc Twonkyコンテキスト
	 * @param bookmark ブックマーク
	 * @return サーバー情報
	 */
	protected static TwonkyDlnaServerInfo createServerInfo(ServerContext sc, Bookmark bookmark) {
		
		// サーバー情報を生成
		TwonkyDlnaServerInfo info;
		
		// サーバーのコンテキストに移動
		sc.goBookmark(bookmark);
		
		// メタデータを取得
		ServerMetadata md = sc.loadDeviceMetadata();
		// Without metadata, the entry is built from the bookmark alone.
		if (md != null) {
			
			// メタデータから情報作成
			info = new TwonkyDlnaServerInfo(md);
			
		} else {
			
			// ブックマークから情報作成
			info = new TwonkyDlnaServerInfo(bookmark);
			
		}
		
		return info;
		
	}
	
	/**
	 * 有効なサーバーか判定する.<br>
	 * @param info デバイス情報
	 * @return 有効なサーバーならtrue、無効ならfalse
	 */
	protected boolean isSupported(TwonkyDlnaServerInfo info) {
		// Internal devices always pass; external ones pass unless JLab spec mode is on, in which
		// case they must be JLab servers. For example, with the mode on, an external non-JLab
		// server returns false and is never listed.
		if (!info.isInternalDevice() && isJlabSpecMode()) {
			return info.isJlabServer();
		} else {
			return true;
		}
	}

	/**
	 * JLab仕様モードか判定する.<br>
	 * @return JLab仕様モードならtrue
	 */
	private boolean isJlabSpecMode() {

		// JLab仕様モードを取得
		boolean result = true;
		try {
			// If the DB adapter throws, the mode stays true, so external servers must then be JLab
			// servers.
			result = mService.getDbAdapter().isJlabSpecMode();
		} catch (DlnaServiceException e) {
			// 無視(デフォルトで true を設定)
		}

		return result;

	}

	/**
	 * ブックマークに対応するサーバーをコレクションから削除する.<br>
	 * @param bookmark ブックマーク
	 * @return 対応するサーバーをコレクションから削除したらtrue、見つけられなければfalse
	 */
	protected boolean remove(Bookmark bookmark) {

		boolean removed = false;
		
		// サーバーコレクション内を走査
		int index = indexOf(bookmark);
		if (index >= 0) {

			// コレクションから削除
			TwonkyDlnaServerInfo info = (TwonkyDlnaServerInfo) remove(index);
			// The removed entry is flagged offline for holders of a reference to it.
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
		
		// サーバーコレクション内を走査
		int result = -1;
		for (int i=0; i < size(); i++) {
			
			// 要素を取得し、テスト
			TwonkyDlnaServerInfo info = (TwonkyDlnaServerInfo) get(i);
			// Ids are compared with bookmark.toString(); the scan is linear and the first match
			// wins.
			if (info.getId().equals(bookmark.toString())) {
				
				// 見つかった
				result = i;
				break;
				
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * 指定されたブックマークのDLNAサーバーを検索する.<br>
	 * @param bookmark ブックマーク
	 * @param timeout タイムアウト
	 * @return DLNAサーバー
	 */
	protected TwonkyDlnaServerInfo findServer(Bookmark bookmark, long timeout) {
		
		// トレース
		Logs.trace(this, "ENTER %s %d", bookmark, timeout);

		// 既にサーバーコレクション内にあるか
		TwonkyDlnaServerInfo result;
		// This first lookup is unlocked and fast; the locked re-check below covers a detection
		// that lands between this lookup and the registration of the wait.
		int index = indexOf(bookmark);
		if (index >= 0) {
			
			// ログ
			Logs.debug(this, "already detected %s", bookmark);
			
			// 見つかった
			result = (TwonkyDlnaServerInfo) get(index);
			
		} else {
			
			// ログ
			Logs.debug(this, "wait detecting %s", bookmark);
			
			// まだサーバーコレクション内に無いなら待つ
			try {
				
				// Registered under the lock onServerDetected holds, so a detection either sees the
				// waiting bookmark or comes before the second lookup below.
				synchronized (this) {
					// 待ち受けコンテキストを生成
					mWaitingServer = new AsyncValue<TwonkyDlnaServerInfo>();
					mWaitingBookmark = bookmark;
					// 登録までに検出済みなら待たない
					index = indexOf(bookmark);
					if (index >= 0) {
						// Pre-filling the value means the getValue call below does not wait.
						mWaitingServer.setValue((TwonkyDlnaServerInfo) get(index));
					}
				}

				// 取得を試みる
				result = mWaitingServer.getValue(timeout);
				
			} catch (DlnaServiceException e) {
				
				// タイムアウト
				result = null;
				
			} finally {
				
				// 待ち受けコンテキストを破棄 (onServerDetected の途中では破棄しない)
				synchronized (this) {
					// With the bookmark cleared, the equals check in onServerDetected fails for
					// later events, so this discarded AsyncValue is never set after the wait ends.
					mWaitingBookmark = null;
					mWaitingServer = null;
				}
				
			}
			
		}
		
		// トレース
		Logs.trace(this, "RETURN %s", result);

		// Null means the server was not found in time; a server that was found is returned even if
		// it has since been lost, because only the list was checked.
		return result;
		
	}
	
}
