package jp.co.gartalin.fsdlna.logic;

/**
 * コピーなどのバックグラウンドタスクの情報
 */
public interface DlnaTaskInfo {
	/**
	 * タスクの種類
	 */
	public static enum Type {
		/** 複製 */
		COPY,
		/** 移動 */
		MOVE,
		/** ダウンロード */
		DOWNLOAD,
		/** 削除 */
		DELETE,
		/** 再生 */
		PLAY,
	}

	/**
	 * 進捗に使う分子（現在値）
	 */
	public long getNumerator();

	/**
	 * 進捗に使う分母（合計値）
	 */
	public long getDenominator();

	/**
	 * 処理進捗を取得します(%)
	 */
	public int getProgress();

	/**
	 * 処理種類を取得します
	 */
	public Type getTaskType();

	/**
	 * オブザーバーを登録します
	 */
	public void addTaskObserver(TaskObserver observer);

	/**
	 * オブザーバーを解除します
	 */
	public void removeTaskObserver(TaskObserver observer);
}
