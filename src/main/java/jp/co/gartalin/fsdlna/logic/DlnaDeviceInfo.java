package jp.co.gartalin.fsdlna.logic;

/**
 * DLNAデバイス情報インタフェース
 * 
 */
public interface DlnaDeviceInfo extends DlnaInfo {
	/**
	 * 表示用デバイス名を返します。
	 * 
	 * @return 表示用デバイス名の文字列
	 */
	public String getFriendlyName();

	/**
	 * モデル名を返します。
	 * 
	 * @return モデル名の文字列
	 */
	public String getModelName();

	/**
	 * モデルの説明を返します。
	 * 
	 * @return モデルの説明を表す文字列
	 */
	public String getModelDescription();

	/**
	 * 表示用デバイス製造元名を返します。
	 * 
	 * @return 表示用デバイス製造元名の文字列
	 */
	public String getManufacturer();

	/**
	 * デバイス名を返します。
	 * 
	 * @return デバイス名の文字列
	 */
	public String getName();

	/**
	 * オンライン状態を返します。
	 * 
	 * @return オンラインの場合にtrue
	 */
	public boolean isOnline();

	/**
	 * 内部DLNAデバイスの場合のみtrueを返します。
	 * @return 内部DLNAデバイスの場合のみtrue
	 */
	public boolean isInternalDevice();

	/**
	 * ローカルデバイスの場合のみtrueを返します。
	 * @return ローカルデバイスの場合のみtrue
	 */
	public boolean isLocalDevice();

}
