package jp.co.gartalin.fsdlna.logic;

/**
 * 非同期処理を受け取るリスナー
 * 
 *
 * @param <T> 非同期処理結果の型
 */
public interface AsyncCallback<T> {
	/**
	 * 処理が成功したときに呼ばれる
	 * 
	 * @param result 処理結果
	 */
	public void onSuccess(T result);
	/**
	 * 処理が失敗したときに呼ばれる
	 * 
	 * @param cause 失敗時の例外
	 */
	public void onFailure(Throwable cause);

}
