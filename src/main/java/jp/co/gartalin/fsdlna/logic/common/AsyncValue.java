package jp.co.gartalin.fsdlna.logic.common;

import jp.co.gartalin.fsdlna.logic.AsyncCallback;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.DlnaTimeoutException;

/**
 * 非同期に1つのG数を待つ。
 * @param <T> 待型
 */
public class AsyncValue<T> implements AsyncCallback<T> {
    /** 定期{べ周ng隔 */
    private static final int POLLING_TIME = 3000;
    /** 完了フラグ */
    private boolean mDone;
    /** 例外エラ`情 */
    private Throwable mError;
    /** を保持する */
    private T mValue;

    public void onSuccess(T result) {
        setValue(result);
    }
    
    public void onFailure(Throwable caught) {
        setError(caught);
    }
    
    /**
     * を]定する。
     * @param result {果
     */
    public synchronized void setValue(T result) {
        // A later setValue or setError overwrites the earlier one. If both were set, getValue
        // throws the error.
        mValue = result;
        mDone = true;
        // mDone is written under the lock the waiters hold, so a waiter that misses this notify
        // still sees it on its next 3000 ms poll.
        notify();
    }
    
    /**
     * 失指告する。
     * @param caught 例外情
     */
    public synchronized void setError(Throwable caught) {
        mError = caught;
        mDone = true;
        notify();
    }
    
    /**
     * 値を取得する。指定時間以内に確定できない場合はタイムアウトのエラーを報告する。
     * @param timeout タイム`アウト(0より大きければ有効)
     * @return iれられた
     * @throws DlnaServiceException レンダラ通信エラ`例外
     */
    public synchronized T getValue(long timeout) throws DlnaServiceException {
        if (timeout > 0) {
            waitDone(true, timeout);
        } else {
            waitDone(true);
        }
        // mDone is false only when the bounded wait ran out or an interrupt ended either wait.
        if (!mDone) {
            throw new DlnaTimeoutException();
        } else if (mError != null) {
            // Service exceptions are rethrown as they are, and any other Throwable is wrapped.
            if (mError instanceof DlnaServiceException) {
                throw (DlnaServiceException)mError;
            } else {
                throw new DlnaServiceException(mError);
            }
        } else {
            return mValue;
        }
    }

    /**
     * 完了状態が指定値になるまで待つ。
     * @param match  待つ完了状態
     */
    private void waitDone(boolean match) {
        try {
            // Rechecks every 3000 ms even without a notify. An interrupt ends the wait and stays set
            // on the thread.
            while (mDone != match) {
                wait(POLLING_TIME);
            }
        } catch (InterruptedException err) {
            Logs.error(this, err);
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * 完了状態が指定値になるまで、指定時間を上限に待つ。
     * @param match  待つ完了状態
     * @param timeout 待rg(ミリ喔
     */
    private void waitDone(boolean match, long timeout) {
        try {
            if (mDone != match) {
                long start = System.currentTimeMillis();
                while (mDone != match && timeout > 0) {
                    // Waits no longer than the time that remains. For example, a timeout of 5000
                    // waits up to 3000 and then at most 2000.
                    wait(Math.min(POLLING_TIME, timeout));
                    // Subtracts the actual elapsed time, because wait can return early on notify
                    // or spuriously. Moving start forward makes each pass count only its own time.
                    long dur = (System.currentTimeMillis() - start); 
                    timeout -= dur;
                    start += dur;
                }
            }
        } catch (InterruptedException err) {
            Logs.error(this, err);
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * 値を取得する。タイム`アウトが起らないことを前提とする。
     * @return iれられた
     * @throws DlnaServiceException レンダラ通信エラ`例外
     */
    public synchronized T getValue() throws DlnaServiceException {
        // A timeout of 0 selects the unbounded wait.
        return getValue(0);
    }
    
    /**
     * 完了を待つ。タイム`アウト指定する。
     * @param timeout タイム`アウトを指定
     * @throws DlnaServiceException レンダラ通信エラ`例外
     */
    public void sync(long timeout) throws DlnaServiceException {
    	getValue(timeout);
    }
    
    /**
     * 完了を待つ。タイムアウトはしない。
     * @throws DlnaServiceException レンダラ通信エラ`例外
     */
    public void sync() throws DlnaServiceException {
    	getValue();
    }
}
