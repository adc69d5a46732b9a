package jp.co.gartalin.fsdlna.logic;

/**
 * 処理状態オブザーバ
 */
public interface TaskObserver {
	/**
	 * タスクが完了した場合に呼ばれます
	 * 
	 * @param task 対象のタスク
	 * @param th 失敗時の例外
	 */
	public void taskFinished(DlnaTaskInfo task, Throwable th);

	/**
	 * 処理進捗が変更された場合に呼ばれます
	 * 
	 * @param task 対象のタスク
	 * @param numerator 現在値
	 * @param denominator 分母
	 */
	public void progressChanged(DlnaTaskInfo task, long numerator,
			long denominator);

}
