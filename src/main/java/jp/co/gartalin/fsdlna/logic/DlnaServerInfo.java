package jp.co.gartalin.fsdlna.logic;

/**
 * サーバハンドリングするためのインターフェースです
 * 
 * 
 */
public interface DlnaServerInfo extends DlnaDeviceInfo {
	/**
	 * JLABサーバの場合のみtrueを返します。
	 * @return JLABサーバの場合のみtrue
	 */
	public boolean isJlabServer();
}
