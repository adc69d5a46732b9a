/*
 * Callback contract for cancelling a given basic DLNA task.
 */
package jp.co.gartalin.fsdlna.logic.common;

public interface TaskCanceler {
	public void cancel(BasicDlnaTaskInfo basicDlnaTaskInfo);
}
