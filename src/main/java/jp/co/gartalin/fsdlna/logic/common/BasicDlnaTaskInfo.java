/*
 * Tracks one background task's progress as a numerator/denominator pair and passes each change
 * first to registered TaskObservers, then to the owning BasicObservableList so list observers
 * refresh too. The setters are synchronized and call notifyAll to wake threads blocked in
 * syncFinish. Finishing or failing sets the numerator equal to the denominator, which is the
 * condition syncFinish waits for. The object is also its own TaskObserver, so progressChanged and
 * taskFinished act as the broadcast step.
 */
package jp.co.gartalin.fsdlna.logic.common;

import java.util.ArrayList;
import java.util.List;

import jp.co.gartalin.fsdlna.logic.DlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.TaskObserver;

public class BasicDlnaTaskInfo implements DlnaTaskInfo, BasicObservableItem, TaskObserver {

	private DlnaTaskInfo.Type mTaskType;
	/**
	 * The list that currently holds this item; that list sets it on insert, clears it on removal,
	 * and update reports to it.
	 */
	protected BasicObservableList<?> mOwner;
	protected List<TaskObserver> mObserverList;
	private long mNumerator;
	private long mDenominator;
	private TaskCanceler mCanceler;

	@Override
	public String toString() {
		return String.format("BasicDlnaTaskInfo [%s, %s/%s]", mTaskType, mNumerator, mDenominator);
	}

	public BasicDlnaTaskInfo(Type taskType) {
		mObserverList = new ArrayList<TaskObserver>();
		mTaskType = taskType;
	}

	public BasicObservableList<?> getParent() {
		return mOwner;
	}

	public void setParent(BasicObservableList<?> basicObservableList) {
		mOwner = basicObservableList;
	}

	public void addTaskObserver(TaskObserver observer) {
		mObserverList.add(observer);
	}

	public void removeTaskObserver(TaskObserver observer) {
		mObserverList.remove(observer);
	}

	public DlnaTaskInfo.Type getTaskType() {
		return mTaskType;
	}

	public long getDenominator() {
		return mDenominator;
	}

	public long getNumerator() {
		return mNumerator;
	}

	public synchronized int getProgress() {
		// Percent done, truncated: 30 of 120 gives 0.25 * 100 = 25. With a zero denominator the
		// double division yields NaN, which casts to 0, or Infinity, which casts to
		// Integer.MAX_VALUE.
		return (int) ((getNumerator() / (double) getDenominator()) * 100.0);
	}

	public synchronized void setProgress(long numerator, long denominator) {
		mNumerator = numerator;
		mDenominator = denominator;
		progressChanged(this, numerator, denominator);
		notifyAll();
	}

	public synchronized void setError(Throwable caught) {
		// An error also marks the task complete, so syncFinish returns.
		mNumerator = mDenominator;
		taskFinished(this, caught);
		notifyAll();
	}

	public synchronized void setFinished() {
		mNumerator = mDenominator;
		taskFinished(this, null);
		notifyAll();
	}

	public synchronized void syncFinish() {
		// Loops because wait can return spuriously, or on a progress update that has not reached
		// the end.
		while (getNumerator() < getDenominator()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Logs.error(this, e);
				// Restores the interrupt flag and returns without waiting for completion.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void progressChanged(DlnaTaskInfo info, long numerator, long denominator) {
		// Iterates over a copy so an observer may add or remove observers during its callback.
		List<TaskObserver> temp = new ArrayList<TaskObserver>(mObserverList);
		for (TaskObserver observer : temp) {
			if (observer != null) {
				observer.progressChanged(info, numerator, denominator);
			}
		}
		update();
	}

	public void taskFinished(DlnaTaskInfo info, Throwable errorCaught) {
		List<TaskObserver> temp = new ArrayList<TaskObserver>(mObserverList);
		for (TaskObserver observer : temp) {
			if (observer != null) {
				observer.taskFinished(info, errorCaught);
			}
		}
		update();
	}

	protected void update() {
		if (mOwner != null) {
			mOwner.update(this);
		}
	}

	protected void cancel() {
		if (mCanceler != null) {
			mCanceler.cancel(this);
		}
	}

	public TaskCanceler getCanceler() {
		return mCanceler;
	}

	public void setCanceler(TaskCanceler canceler) {
		mCanceler = canceler;
	}

}
