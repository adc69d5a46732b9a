/*
 * Observable list of the video items and folders in the current folder of a DLNA server, browsed
 * with the Twonky media control library. activate opens a ServerContext on the server and
 * deactivate closes it. While the context is open, a server or folder change posts a load to the
 * service's Postable thread. Loads fill the list in batches that are flushed with a pause at fixed
 * counts. A CountDownLatch lets deactivate wait for the latest load, and the loading flag can stop
 * a load mid-way.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import android.app.Activity;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.ThumbnailInfo;
import com.pv.twonky.mediacontrol.ThumbnailType;
import com.pv.twonky.metadata.MediaContainerMetadata;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.Metadata;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import jp.co.gartalin.fsdlna.logic.AsyncCallback;
import jp.co.gartalin.fsdlna.logic.DlnaFolderInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaObjectInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.ListObserver;
import jp.co.gartalin.fsdlna.logic.common.AbstractDlnaService;
import jp.co.gartalin.fsdlna.logic.common.BasicObservableList;
import jp.co.gartalin.fsdlna.logic.common.Logs;
import jp.co.gartalin.fsdlna.logic.common.Postable;
import jp.co.gartalin.fsdlna.ui.DaoUtils;
import jp.co.gartalin.fsdlna.ui.UiUtils;

public class TwonkyContentList extends BasicObservableList<DlnaObjectInfo> {

	private DlnaFolderInfo mCurrentFolder;
	private TwonkyDlnaServerInfo mCurrentServer;
	private boolean mLoading;
	private ServerContext mServerContext;
	private CountDownLatch mLatch;

	protected TwonkyContentList(AbstractDlnaService service) {
		super(service);
		// Starting as loading makes observeFirst skip the initial dispatch until a load has
		// finished.
		setLoading(true);
		mLatch = null;
	}

	private synchronized boolean isLoading() {
		return mLoading;
	}

	private synchronized void setLoading(boolean loading) {
		mLoading = loading;
	}

	protected TwonkyDlnaServerInfo getCurrentServer() {
		return mCurrentServer;
	}

	// called in UI thread.
	protected void setCurrentServer(TwonkyDlnaServerInfo currentServer) throws DlnaServiceException {
		if (!equals(mCurrentServer, currentServer)) {
			// Validating before assignment means an unreachable server throws DlnaServiceException
			// and leaves the current server unchanged. A load runs only while activated.
			ensureValidServer(currentServer);

			mCurrentServer = currentServer;
			if (isActivated()) {
				loadChildrenAsync(false, new AsyncCallback<Void>() {
					@Override
					public void onFailure(Throwable caught) {
						Logs.error(this, caught);
					}

					@Override
					public void onSuccess(Void result) {
						// nothing.
					}
				});
			}
		}
	}

	private static void ensureValidServer(TwonkyDlnaServerInfo server) throws DlnaServiceException {
		ServerContext sc = null;
		// The throwaway context exists only to test the bookmark, and the finally closes it
		// whether goBookmark returns false or throws.
		try {
			sc = MediaControl.createServerContext();
			if (!sc.goBookmark(server.getBookmark())) {
				throw new DlnaServiceException();
			}
		} finally {
			if (sc != null) {
				sc.close();
			}
		}
	}

	protected DlnaFolderInfo getCurrentFolder() {
		return mCurrentFolder;
	}

	// called in UI thread.
	protected void setCurrentFolder(DlnaFolderInfo currentFolder) throws DlnaServiceException {
		if (!equals(mCurrentFolder, currentFolder)) {
			ensureValidFolder(currentFolder);

			mCurrentFolder = currentFolder;
			reload();
		}
	}

	// call in UI thread.
	protected void reload() {
		if (isActivated()) {
			// Passing true makes the worker close and recreate the server context before listing
			// the new folder.
			loadChildrenAsync(true, new AsyncCallback<Void>() {
				@Override
				public void onFailure(Throwable caught) {
					Logs.error(this, caught);
				}

				@Override
				public void onSuccess(Void result) {
					// nothing.
				}
			});
		}
	}

	protected void stopLoading() {
		Logs.trace(this, "ENTER");
		// Clearing the flag makes a running insert or update loop stop before its next item.
		setLoading(false);
		Logs.trace(this, "RETURN");
	}

	private void ensureValidFolder(DlnaFolderInfo folder) throws DlnaServiceException {
		ServerContext sc = null;
		try {
			sc = MediaControl.createServerContext();
			Bookmark bookmark;
			// A null folder stands for the server root, matching getFolder.
			if (folder == null) {
				bookmark = mCurrentServer.getBookmark();
			} else {
				bookmark = ((TwonkyDlnaInfo) folder).getBookmark();
			}

			if (!sc.goBookmark(bookmark)) {
				int errorCode = MediaControlResult.getLastResult().getResultCode();
				Logs.error(this, "setCurrentFolder error %d", errorCode);
				throw new DlnaServiceException();
			}
		} finally {
			if (sc != null) {
				sc.close();
			}
		}
	}

	public List<DlnaFolderInfo> getCurrentPath() {
		List<DlnaFolderInfo> result = new ArrayList<DlnaFolderInfo>();
		// Walks parent links from the shown folder until a parent is not a DlnaFolderInfo, then
		// reverses the list so it runs from the outermost folder down to the current one.
		DlnaFolderInfo dir = getFolder();
		result.add(dir);
		while (dir.getParentInfo() instanceof DlnaFolderInfo) {
			dir = (DlnaFolderInfo) dir.getParentInfo();
			result.add(dir);
		}
		Collections.reverse(result);
		return result;
	}

	@Override
	protected void observeFirst(ListObserver<DlnaObjectInfo> observer) {
		if (!isLoading()) { // load 中に dispatch を呼ぶと Dispatcher がブロックされて
							// deadlock するので。。。
			super.observeFirst(observer);
		}
	}

	// called in UI thread.
	@Override
	protected void activate(final Activity act) {
		createContext();
		loadChildrenAsync(false, new AsyncCallback<Void>() {
			@Override
			public void onFailure(Throwable caught) {
				Logs.error(this, caught);
				UiUtils.handleException(caught, caught.getMessage());

				// After reporting the error, the fragment for the folder that failed to load is
				// popped from the back stack.
				DaoUtils.popBackStack(act.getFragmentManager(), getFolder(), "activate Failed onItemClick!!");
			}

			@Override
			public void onSuccess(Void result) {
				// nothing.
			}
		});
	}

	// called in UI thread.
	@Override
	protected void activate() {
		createContext();
		loadChildrenAsync(false, new AsyncCallback<Void>() {
			@Override
			public void onFailure(Throwable caught) {
				Logs.error(this, caught);
			}

			@Override
			public void onSuccess(Void result) {
				// nothing.
			}
		});
	}

	// called in UI thread.
	@Override
	protected void deactivate() {
		deleteContext();
	}

	// called in UI thread.
	private void createContext() {
		// Each activation opens a fresh context positioned at the server root. A failure to enable
		// rating browsing is only logged, and browsing continues.
		mServerContext = MediaControl.createServerContext();
		mServerContext.goBookmark(mCurrentServer.getBookmark());

		// Clearing first ensures that the logged last result comes from
		// enableRatingContentBrowsing.
		MediaControlResult.clearLastResult();
		if (!mServerContext.enableRatingContentBrowsing()) {
			Logs.error(this, "enableRatingContentBrowsing error with value: %s", MediaControlResult.getLastResult());
		}
	}

	// call in UI thread.
	private void deleteContext() {
		// Blocks the UI thread until the latest load counts down, so that load finishes before its
		// context is closed. On interrupt the error is logged and the context is closed anyway.
		if (mLatch != null) {
			try {
				mLatch.await();
				mLatch = null;
			} catch (InterruptedException e) {
				Logs.error(this, "deleteContext await error: %s", e.toString());
			}
		}
		if (mServerContext != null) {
			mServerContext.close();
			mServerContext = null;
		}
	}

	private boolean isActivated() {
		// A live ServerContext is the only marker of the activated state.
		return mServerContext != null;
	}

	// call in UI thread.
	private void loadChildrenAsync(final boolean isReload, final AsyncCallback<Void> callback) {
		// Only the latest load's latch is kept. deleteContext waits on that one alone; each load
		// counts down its own latch.
		final CountDownLatch latch = new CountDownLatch(1);
		mLatch = latch;
		// Loads run one at a time on the service's Postable thread, in posting order.
		TwonkyDlnaService service = (TwonkyDlnaService) mService;
		Postable postable = service.getPostable();
		postable.post(new Runnable() {
			public void run() {
				// The flag is raised when the task starts, not when it is posted, so a stopLoading
				// issued before the task starts does not cancel it.
				setLoading(true);

				try {
					upsertChildren(isReload);
					callback.onSuccess(null);

				} catch (Exception err) {
					callback.onFailure(err);

				} finally {
					setLoading(false);
					// Counting down in finally releases deactivate's wait even when the load
					// throws.
					latch.countDown();
				}
			}
		});
	}

	// call in worker thread.
	private void upsertChildren(boolean isReload) {
		if (isReload) {
			// このタスク自身の latch を待つと終わらないので、待たずに閉じる
			if (mServerContext != null) {
				mServerContext.close();
				mServerContext = null;
			}
			createContext();
		}
		// An empty list is filled by plain appends; otherwise the new listing is merged against
		// the current entries.
		if (isEmpty()) {
			insertChildren();

		} else {
			updateChildren();
		}
	}

	/**
	 * These are cumulative change counts at which the pending batch is flushed to observers. Past
	 * 2000, the rest flush only when the loop ends. For example, 60 kept items flush at 10 and at
	 * 50, then the last 10 flush at the end.
	 */
	private static final int[] NOTIFY_LOTS = new int[] { 10, 50, 100, 200, 500, 1000, 2000 };
	private static final int LOADING_WAIT_MSEC = 1000;

	// call in worker thread.
	private void insertChildren() {
		Logs.trace(this, "ENTER");
		DlnaFolderInfo folder = getFolder();
		Bookmark bookmark = ((TwonkyDlnaInfo) folder).getBookmark();
		mServerContext.goBookmark(bookmark);
		mServerContext.goDirectory();
		// The child count bounds the index loop. Zero clears the list without opening a batch.
		int count = mServerContext.getCount();
		if (count == 0) {
			clear();

		} else {
			int changed = 0;
			int notifyLot = 0;
			beginBatchOperation();
			// isLoading is rechecked before each item, so stopLoading ends the listing early and
			// keeps the items already added.
			for (int i = 0; isLoading() && i < count; i++) {
				TwonkyDlnaObjectInfo info = createObjectInfo(mServerContext, (TwonkyDlnaInfo) folder, i);
				if (info != null) {
					DlnaInfo.Type type = info.getType();
					// Only containers and videos are kept. Skipped and null items do not count
					// toward the flush thresholds.
					if (isTargetType(type)) {
						if (type.isVideo()) {
							info.dump();
						}
						add(info);
						changed++;

						// Ending and reopening the batch publishes the items added so far, and the
						// sleep then holds the worker for a second while observers render them.
						if (notifyLot < NOTIFY_LOTS.length && NOTIFY_LOTS[notifyLot] == changed) {
							endBatchOperation();
							beginBatchOperation();
							sleep(LOADING_WAIT_MSEC);
							notifyLot++;
						}
					}
				}
			}
			endBatchOperation();

			if (isEmpty()) { // clear が必要なタイミングがあるので。。。
				clear();
			}
		}
		Logs.trace(this, "RETURN");
	}

	// call in worker thread.
	private void updateChildren() {
		Logs.trace(this, "ENTER");
		// Snapshot of the current entries, matched by equals. Each entry the server still lists is
		// taken out of it, and whatever remains after the scan is removed from the list.
		Set<DlnaObjectInfo> oldSet = new HashSet<DlnaObjectInfo>();
		oldSet.addAll(this);

		DlnaFolderInfo folder = getFolder();
		Bookmark bookmark = ((TwonkyDlnaInfo) folder).getBookmark();
		mServerContext.goBookmark(bookmark);
		mServerContext.goDirectory();
		int count = mServerContext.getCount();
		if (count == 0) {
			clear();

		} else {
			int changed = 0;
			int notifyLot = 0;
			beginBatchOperation();
			for (int i = 0; isLoading() && i < count; i++) {
				TwonkyDlnaObjectInfo info = createObjectInfo(mServerContext, (TwonkyDlnaInfo) folder, i);
				DlnaInfo.Type type = info.getType();
				if (isTargetType(type)) {
					if (type.isVideo()) {
						info.dump();
					}
					if (oldSet.contains(info)) {
						// 同じものは全入れ替えしないと表示がリフレッシュしない。。。
						// たまに表示の更新が発生しなくて変更がわからないのを回避
						int index = indexOf(info);
						set(index, info);
						oldSet.remove(info);
						changed++;

						if (notifyLot < NOTIFY_LOTS.length && NOTIFY_LOTS[notifyLot] == changed) {
							endBatchOperation();
							beginBatchOperation();
							sleep(LOADING_WAIT_MSEC);
							notifyLot++;
						}

					} else {
						// Entries not in the snapshot are appended at the end; retained entries
						// keep their positions.
						add(info);
						changed++;

						if (notifyLot < NOTIFY_LOTS.length && NOTIFY_LOTS[notifyLot] == changed) {
							endBatchOperation();
							beginBatchOperation();
							sleep(LOADING_WAIT_MSEC);
							notifyLot++;
						}
					}
				}
			}
			// Entries the server no longer lists are removed after the scan, and these removals
			// also count toward the flush thresholds.
			for (DlnaObjectInfo info : oldSet) {
				remove(info);
				changed++;

				if (notifyLot < NOTIFY_LOTS.length && NOTIFY_LOTS[notifyLot] == changed) {
					endBatchOperation();
					beginBatchOperation();
					sleep(LOADING_WAIT_MSEC);
					notifyLot++;
				}
			}
			endBatchOperation();

			if (isEmpty()) { // clear が必要なタイミングがあるので。。。
				clear();
			}
		}
		Logs.trace(this, "RETURN");
	}

	private static boolean isTargetType(DlnaInfo.Type type) {
		return type.isContainer() || type.isVideo();
	}

	// call in worker thread.
	private DlnaFolderInfo getFolder() {
		// Falls back to the server itself, acting as the root folder, when no folder is selected.
		return (mCurrentFolder == null) ? mCurrentServer : mCurrentFolder;
	}

	// call in worker thread.
	protected TwonkyDlnaObjectInfo createObjectInfo(ServerContext sc, TwonkyDlnaInfo parent, int index) {
		// Moves the context to the child at index and builds a folder or content entry from its
		// metadata; the cast follows isDirectory.
		sc.goIndex(index);
		Metadata md = sc.loadMetadata();
		TwonkyDlnaObjectInfo info;
		if (sc.isDirectory()) {
			info = new TwonkyDlnaFolderInfo(mCurrentServer, parent, (MediaContainerMetadata) md);

		} else {
			info = new TwonkyDlnaContentInfo(mCurrentServer, parent, (MediaItemMetadata) md);
			try {
				// A malformed thumbnail URL is logged, and the item is still returned without a
				// thumbnail.
				ThumbnailInfo thumb = sc.getBestThumbnailUri(ThumbnailType.ITEM_ON_SERVER, null, 0, false);
				if (thumb != null && thumb.url != null) {
					URL url = new URL(thumb.url);
					((TwonkyDlnaContentInfo) info).setThumbnail(url);
				}
			} catch (MalformedURLException e) {
				Logs.error(this, e);
			}
		}
		return info;
	}

	// call in worker thread.
	protected int indexOf(Bookmark bookmark) {
		// Linear search that compares each entry's id with the bookmark's string form. It returns
		// the first match, or -1 when nothing matches.
		int result = -1;
		for (int i = 0; i < size(); i++) {
			TwonkyDlnaObjectInfo info = (TwonkyDlnaObjectInfo) get(i);
			if (info.getId().equals(bookmark.toString())) {
				result = i;
				break;
			}
		}
		return result;
	}

	private static void sleep(long msec) {
		try {
			// An interrupt only cuts the pause short.
			Thread.sleep(msec);
		} catch (InterruptedException e) {

		}
	}

}
