/*
 * Task filter that admits a new task only while the current task list is empty.
 */
package jp.co.gartalin.fsdlna.logic.common;

import java.util.List;

import jp.co.gartalin.fsdlna.logic.DlnaTaskFilter;
import jp.co.gartalin.fsdlna.logic.DlnaTaskInfo;

/**
 * 最大一つしか入れない DlnaTaskFilter です。
 */
public class SingleTaskFilter implements DlnaTaskFilter {

	@Override
	public boolean canEntry(List<DlnaTaskInfo> currentList, DlnaTaskInfo newTask) {
		return currentList.isEmpty();
	}
}
