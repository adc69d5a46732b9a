package jp.co.gartalin.fsdlna.logic;

import android.app.Activity;

import java.util.List;

/**
 * リストオブザーバブルオブジェクト
 * 
 * @param <E> List要素の型
 */
public interface ObservableList<E> extends List<E> {
	/**
	 * Listの要素に変更があった通知を受けるリスナを登録します。
	 * 
	 * @param observer リスナを登録します。
	 * @see ListObserver#listUpdated(List, int)
	 */
	public void addObserver(ListObserver<E> observer, Activity activity);

	/**
	 * Listの要素に変更があった通知を受けるリスナを登録します。
	 * 
	 * @param observer リスナを登録します。
	 * @see ListObserver#listUpdated(List, int)
	 */
	public void addObserver(ListObserver<E> observer);

	/**
	 * リスナを除去します。
	 * 
	 * @param observer リスナを除去します。
	 */
	public void removeObserver(ListObserver<E> observer);
}
