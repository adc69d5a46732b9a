package jp.co.gartalin.fsdlna.logic;

import java.util.List;

/**
 * タスクの登録可否を判断するフィルタ
 */
public interface DlnaTaskFilter {
	/**
	 * 処理が登録可能かを判断します
	 * 
	 * @param taskList 元となるタスクリスト
	 * @param target 対象のタスク
	 * @return 登録可能な場合にtrue
	 */
	public boolean canEntry(List<DlnaTaskInfo> taskList, DlnaTaskInfo target);
}
