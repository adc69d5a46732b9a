/*
 * Downloads a list of media items one at a time through the Twonky download helper and reports
 * combined progress, completion, errors and cancellation on a shared task object. start() begins
 * with the first Twonky item and holds Wi-Fi only if a download actually began. The helper then
 * calls back the listener methods, and each one acts only when the handle matches mHandle.
 * onCompleted advances mIndex and starts the next item. When nothing is left, the task is marked
 * finished and Wi-Fi is released; an error or cancel also releases it.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import com.pv.twonky.downloadmanager.DMHelper;
import com.pv.twonky.downloadmanager.DMItemProgressListener;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;

import java.util.ArrayList;
import java.util.List;

import jp.co.gartalin.fsdlna.logic.DlnaCancelException;
import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaDownloadException;
import jp.co.gartalin.fsdlna.logic.common.BasicDlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.common.Logs;
import jp.co.gartalin.fsdlna.logic.common.TaskCanceler;

class TwonkyDlnaDownloader implements DMItemProgressListener, TaskCanceler
{
    private TwonkyDlnaService mService;
    private BasicDlnaTaskInfo mTask;
    private List<DlnaContentInfo> mList;
    private int mIndex;

    private DMHelper  mHelper;
    private String mHandle;

    /**
     * Last progress value sent to the task; starting at -1 makes the constructor's initial report
     * of 0 go through.
     */
    private long mLastCount;
    /**
     * Each item counts for 100 units, so 3 items give a total of 300. Non-Twonky items are
     * included in this size but are only skipped.
     */
    private long mTotalCount;

    public TwonkyDlnaDownloader(TwonkyDlnaService service,
            BasicDlnaTaskInfo task,
            List<DlnaContentInfo> contentList) {
        mService = service;
        mTask = task;
        mList = new ArrayList<DlnaContentInfo>(contentList);
        mHelper = MediaControl.getDMHelper(mService.getContext());
        mLastCount = -1;
        mTotalCount = contentList.size() * 100;
        updateProgress(0);
    }

    /**
     * Forwards progress only when it changed, so repeated callbacks with the same percentage do
     * not re-notify the task.
     */
    private void updateProgress(long count) {
        if (count != mLastCount) {
            mTask.setProgress(count, mTotalCount);
            mLastCount = count;
        }
    }

    protected boolean start() {
        Logs.trace(this, "ENTER");
        // Only the first call of doNext reports whether anything could start; later items are
        // started from onCompleted.
        mIndex = 0;
        boolean accepted = doNext();
        if (accepted)  mService.acquireWifi();
        Logs.trace(this, "RETURN %s", accepted);
        return accepted;
    }
    /**
     * Skips entries that are not TwonkyDlnaContentInfo, leaving mIndex on the first Twonky item at
     * or after it. Returns false when the list runs out.
     */
    private boolean doNext() {
        Logs.trace(this, "ENTER");
        TwonkyDlnaContentInfo info = null;
        while (mIndex < mList.size() && info == null) {
            DlnaContentInfo item = mList.get(mIndex);
            if (item instanceof TwonkyDlnaContentInfo) {
                info = (TwonkyDlnaContentInfo) item;
            }
            else {
                ++mIndex;
            }
        }
        if (info != null) {
            Bookmark source = info.getBookmark();
            String title = info.getTitle();
            StringBuffer sb = new StringBuffer();
            Logs.debug(this, "invoking download %s %s %s %s", source, title, this, sb);
            // Whatever the helper leaves in sb becomes mHandle, and every callback is matched
            // against it, so callbacks for earlier items are ignored.
            mHelper.downloadMediaItem(source, title, this, sb);
            Logs.debug(this, "invoked  download %s", sb);
            mHandle = sb.toString();
        }
        boolean result = (info != null);
        Logs.trace(this, "RETURN %s", result);
        return result;
    }

    @Override
    public void cancel(BasicDlnaTaskInfo task) {
        Logs.trace(this, "ENTER");
        // Cancels only the download identified by mHandle, which is the item currently in flight.
        mHelper.cancelDownload(mHandle);
        Logs.trace(this, "RETURN");
    }

    /*
     * DMItemProgressListener
     */
    @Override
    public void onProgressChange(String handle, int progress) {
        Logs.trace(this, "ENTER handle='%s' progress='%d'", handle, progress);
        if (handle.equals(mHandle)) {
            // Overall progress is the finished items' share plus the current percentage. For
            // example, 3 items with index 1 at 40% give 140 of 300.
            updateProgress(mIndex * 100 + progress);
        }
        Logs.trace(this, "RETURN");
    }

    @Override
    public void onStart(String handle) {
        Logs.trace(this, "ENTER handle='%s'", handle);
        if (handle.equals(mHandle)) {
        }
        Logs.trace(this, "RETURN");
    }

    @Override
    public void onCompleted(String handle, String downloadedFileName) {
        Logs.trace(this, "ENTER handle='%s'", handle);
        if (handle.equals(mHandle)) {
            // Moves past the finished item before looking for the next one. Without this, doNext
            // would pick the same item again.
            ++mIndex;
            if (!doNext()) {
                updateProgress(mTotalCount);
                mTask.setFinished();
                mService.releaseWifi();
            }
        }
        Logs.trace(this, "RETURN");
    }

    @Override
    public void onError(String handle, int errorEvent) {
        Logs.trace(this, "ENTER handle='%s' errorEvent='%d'", handle, errorEvent);
        if (handle.equals(mHandle)) {
            // mIndex still points at the failed item, so its display name becomes the error
            // message.
            DlnaContentInfo info = mList.get(mIndex);
            String message = info.getDisplayName();
            mTask.setError(new DlnaDownloadException(message));
            mService.releaseWifi();
        }
        Logs.trace(this, "RETURN");
    }

    @Override
    public void onPause(String handle) {
        Logs.trace(this, "ENTER handle='%s'", handle);
        if (handle.equals(mHandle)) {
        }
        Logs.trace(this, "RETURN");
    }

    @Override
    public void onStop(String handle) {
        Logs.trace(this, "ENTER handle='%s'", handle);
        if (handle.equals(mHandle)) {
        }
        Logs.trace(this, "RETURN");
    }

    @Override
    public void onCancel(String handle) {
        Logs.trace(this, "ENTER handle='%s'", handle);
        if (handle.equals(mHandle)) {
            // As in onError, the item at mIndex is the one that was cancelled.
            DlnaContentInfo info = mList.get(mIndex);
            String message = info.getDisplayName();
            mTask.setError(new DlnaCancelException(message));
            mService.releaseWifi();
        }
        Logs.trace(this, "RETURN");
    }


}
