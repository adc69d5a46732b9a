package jp.co.gartalin.fsdlna.logic;

import java.io.Serializable;

/**
 * DLNA関連情報を扱うための基底インタフェース
 * 
 * 
 */
public interface DlnaInfo extends Serializable {
	/**
	 * DLNA要素のタイプ情報
	 * 
	 * 
	 */
	public static enum Type {
		/** Video Type */
		VIDEO,
		/** Audio Type */
		AUDIO,
		/** Image Type */
		IMAGE,
		/** Content Type */
		CONTENT,
		/** Folder Type */
		FOLDER,
		/** Server Type */
		SERVER,
		/** Renderer Type */
		RENDERER;

		/**
		 * コンテナかを調べます
		 * 
		 * @return  コンテナの場合はtrue
		 */
		public boolean isContainer() {
			// SERVER and FOLDER are the only containers. RENDERER is neither a container nor
			// contents, so both checks return false for it.
			return this == SERVER || this == FOLDER;
		}

		/**
		 * コンテンツかを調べます
		 * 
		 * @return コンテンツの場合はtrue
		 */
		public boolean isContents() {
			return this == VIDEO || this == AUDIO || this == IMAGE
					|| this == CONTENT;
		}

		/**
		 * ビデオかを調べます
		 * 
		 * @return ビデオの場合はtrue
		 */
		public boolean isVideo() {
			// This is true only for VIDEO. CONTENT counts as contents but not as video.
			return this == VIDEO;
		}
	}

	/**
	 * 表示名を返します。
	 * 
	 * @return 表示名
	 */
	public String getDisplayName();

	/**
	 * 内部データID（オブジェクトID/デバイスID）を返します。
	 * 
	 * @return オブジェクトID
	 */
	public String getId();

	/**
	 * DlnaのInfo要素タイプを返します。
	 * 
	 * @return DlnaのInfo要素タイプ
	 */
	public Type getType();

	/**
	 * 各の情報を再取得します。
	 */
	public void reloadMetadata();

}
