package jp.co.gartalin.fsdlna.logic;

/**
 * 再生タスクの状態オブザーバ
 */
public interface PlayerTaskObserver extends TaskObserver {


	/**
	 * プレイヤー状態が変更された時に呼ばれます
	 * 
	 * @param task 対象のタスク
	 * @param state プレイヤー状態
	 */
	public void stateChanged(PlayerTaskInfo task, PlayerTaskInfo.PlayerState state);

	/**
	 * 音量が変更された場合に呼ばれます
	 * 
	 * @param task 対象のタスク
	 * @param currentVolume 現在の音量レベル
	 */
	public void volumeChanged(PlayerTaskInfo task, int currentVolume);

	/**
	 * ミュートの状態が変更された場合に呼ばれます
	 * 
	 * @param task 対象のタスク
	 * @param mute trueはミュート状態
	 */
	public void muteChanged(PlayerTaskInfo task, boolean mute);


	/**
	 * 表示しているメタデータが変更された時に呼ばれます。
	 * 
	 * @param task 対象のタスク
	 */
	public void metadataChanged(PlayerTaskInfo task);

	/**
	 * パネル要求が出ています
	 * 
	 * @param completed 内部処理が完了済みでtrueが来ます。
	 */
	public void panelChange(boolean completed);

}
