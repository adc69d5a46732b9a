package jp.co.gartalin.fsdlna.logic;

import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * マルチメディアコンテンツの情報を取得するためのインタフェースです。
 * 
 * 
 */
public interface DlnaContentInfo extends DlnaObjectInfo {
	/**
	 * コンテンツタイトルを返します
	 * 
	 * @return コンテンツタイトル
	 */
	public String getTitle();

	/**
	 * コンテンツID(Unique)を返します
	 * 
	 * @return コンテンツID(Unique)
	 */
	public String getContentId();

	/**
	 * コンテンツ追加日付を返します
	 * 
	 * @return コンテンツ追加日付
	 */
	public Date getDate();

	/**
	 * コンテンツフォーマットを返します
	 * 
	 * @return コンテンツフォーマット
	 */
	public String getContentFormat();

	/**
	 * コンテンツサイズ(Byte)を返します
	 * 
	 * @return コンテンツサイズ(Byte)
	 */
	public long getContentSize();

	/**
	 * DLNAコンテンツ詳細説明文リストを返します
	 * 
	 * @return コンテンツ詳細説明文リスト
	 */
	public List<String> getLongDescriptions();

	/**
	 * DLNAコンテンツ説明文を返します
	 * 
	 * @return コンテンツ説明文
	 */
	public List<String> getDescriptions();

	/**
	 * ブロードキャストプロバイダの名称を返します
	 * 
	 * @return ブロードキャストプロバイダ名称
	 */
	public String getBroadcast();

	/**
	 * 番組局名を返します
	 * 
	 * @return　番組局名
	 */
	public String getChannelName();

	/**
	 * コンテンツの時間(ミリ秒)を返します
	 * 
	 * @return コンテンツ時間
	 */
	public long getDuration();

	/**
	 * コンテンツのサムネイルURLを返します。
	 * 
	 * @return コンテンツのサムネイルURL
	 */
	public URL getThumbnail();

	/**
	 * コンテンツの更新か新規追加等の状態を表す情報
	 * 
	 * @return コンテンツの更新状態を表す情報
	 */
	public boolean isNew();

	/**
	 * コピー回数（情報有無）を返します。
	 * -1の場合は情報なしを意味します
	 * 
	 * @return コピー回数（画像の場合は-1を返すことがあります）
	 */
	public int getCopyCount();

	/**
	 * コピー可能状態を返します。
	 * 
	 * @return コピー許可の場合にtrue
	 */
	public boolean canCopy();

	/**
	 * 移動可能状態を返します。
	 * 
	 * @return 移動許可の場合にtrue
	 */
	public boolean canMove();

	/**
	 * シーク可能状態を返します。
	 * 
	 * @return シーク許可の場合にtrue
	 */
	public boolean canSeek();

	/**
	 * DTCP-IPコンテンツかを返します。
	 * 
	 * @return DTCP-IPコンテンツの場合にtrue
	 */
	public boolean isDtcpIp();

	/**
	 * リアルタイムストリーミング再生可能状態を返します。
	 * 
	 * @return リアルタイムストリーミングの場合にtrue
	 */
	public boolean isRealTimeStreaming();

	/**
	 * レーティングの情報を返します。
	 * レーティングがない場合は-1を返します。
	 * 
	 * @return レーティングの情報
	 */
	public int getContentRating();

	/**
	 * とりあえずの再生可能状態
	 * @return 再生可能な場合にtrue
	 */
	public boolean canPlay();

	/**
	 * Genres come back as a list of strings, the same shape as getDescriptions. Unlike
	 * getCopyCount and getContentRating, which use -1 for absence, no absent-value rule is set
	 * here, so callers should handle both null and an empty list.
	 */
	public List<String> getGenres();
}
