package jp.co.gartalin.fsdlna.logic.twonky;

import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Twonky関連のユーティリティクラス.<p>
 */
public final class TwonkyUtils {
	
	/**
	 * コンストラクタ.<br>
	 * 外部からのインスタンス生成を禁止する
	 */
	private TwonkyUtils() {
		
	}
	
	/**
	 * メタデータの値を取得する.<br>
	 * @param metadata メタデータ
	 * @param key キー
	 * @return メタデータの値
	 */
	public static String getMetadataValue(Metadata metadata, String key) {

		// null は空文字に変換
		String result = "";

		// nullでなければ取得
		if (metadata != null) {
			// Only the first value for the key is read; a null metadata or a missing value yields
			// an empty string.
			String value = metadata.getValue(key, 0);
			if (value != null) {
				result = value;
			}
		}

		return result;

	}
	
	/**
	 * メタデータの値の一覧を取得する.<br>
	 * @param metadata メタデータ
	 * @param key キー
	 * @return メタデータの値の一覧
	 */
	public static List<String> getMetadataValues(Metadata metadata, String key) {

		// null は空のリストに変換
		List<String> result = new ArrayList<String>(0);

		// nullでなければ取得
		if (metadata != null) {
			List<String> values = metadata.getValues(key);
			if (values != null) {
				// The library's list is returned as is when present; otherwise a new empty list,
				// never null.
				result = values;
			}
		}

		return result;

	}
	
	/**
	 * 名前を取得する.<br>
	 * @param metadata メタデータ
	 * @return 名前
	 */
	public static String getName(Metadata metadata) {

		// 空文字をデフォルトの返り値にする
		String result = "";
		
		// nullでなければ取得
		if (metadata != null) {
			String value = metadata.getName();
			if (value != null) {
				result = value;
			}
		}
		
		return result;
		
	}
	
	/**
	 * MIMEタイプを取得する.<br>
	 * @param metadata メタデータ
	 * @return MIMEタイプ
	 */
	public static String getMimeType(Metadata metadata) {
		
		// 空文字をデフォルトの返り値にする
		String result = "";

		// メディアアイテムのメタデータなら取得
		if (metadata instanceof MediaItemMetadata) {
			// Metadata that is not a media item, or that has no default resource, yields an empty
			// string.
			MediaResource mr = ((MediaItemMetadata) metadata).getDefaultMediaItem();
			if (mr != null) {
				String value = mr.getMimeType();
				if (value != null) {
					result = value;
				}
			}
		}
		
		return result;
		
	}

	/**
	 * URLを取得する.<br>
	 * @param metadata メタデータ
	 * @return URL
	 */
	public static String getUrl(Metadata metadata) {
		
		// 空文字をデフォルトの返り値にする
		String result = "";
		
		// メディアアイテムのメタデータなら取得
		if (metadata instanceof MediaItemMetadata) {
			// Same fallback as getMimeType: the URL comes only from the default resource.
			MediaResource mr = ((MediaItemMetadata) metadata).getDefaultMediaItem();
			if (mr != null) {
				String value = mr.getUrl();
				if (value != null) {
					result = value;
				}
			}
		}
		
		return result;

	}
	
}
