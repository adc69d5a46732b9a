package jp.co.gartalin.fsdlna.logic;

/**
 * マルチメディアオブジェクト（コンテンツ、フォルダ）の情報を取得するためのインタフェースです。
 * 
 * 
 */
public interface DlnaObjectInfo extends DlnaInfo {

	/**
	 * ＤＬＮＡ－コンテンツ／親要素を取得します。
	 * 
	 * @return ＤＬＮＡ－コンテンツ／親要素
	 */
	public DlnaInfo getParentInfo();

	/**
	 * 本オブジェクトのサーバー情報を返します
	 * 
	 * @return サーバー情報
	 */
	public DlnaServerInfo getServer();

}
