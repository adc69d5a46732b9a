package jp.co.gartalin.fsdlna.logic;

/**
 * 再生タスクの情報
 * 
 */
public interface PlayerTaskInfo extends DlnaTaskInfo {

	/**
	 * Playerの状態を取得します
	 */
	public PlayerState getState();

	/**
	 * 対象コンテンツ情報を返します、nullの場合もあります。
	 */
	public DlnaContentInfo getTargetContent();

	/**
	 * 音量を取得します
	 */
	public int getVolume();

	/**
	 * ボリュームミュートかを返します
	 */
	public boolean isMute();

	/**
	 * シークされた分のポイントを返します。 生成時、もしくはシークするたびに変化します。
	 */
	public long getSeekPoint();

	/**
	 * 再生中コンテンツの尺を返します。
	 * 
	 * @return 再生中コンテンツの尺
	 */
	public long getDuration();

	/**
	 * ヘッドセットが抜かれているかを判定します。
	 * 
	 * @return ヘッドセットが抜かれている場合はtrue
	 */
	public boolean isHeadSetRemovedFlag();

	/**
	 * プレイヤー状態
	 */
	public enum PlayerState {
		/** リソース未確保 */
		IDLE,
		/** 停止中 */
		STOPED,
		/** 再生中 */
		PLAYING,
		/** 一時停止中 */
		PAUSED,
		/** レーティング機能によって停止された */
		PAUSED_BY_RATING,
		/** 待機中 */
		TRANSITIONING,
		/** シーク中 */
		SEEKING,
		/** Player接続喪失中 */
		LOST;
	}
}
