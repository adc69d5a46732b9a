package jp.co.gartalin.fsdlna.logic;

import java.util.List;

/**
 * リストオブザーバ
 * 
 * @param <E> List要素の型
 */
public interface ListObserver<E> {
	/**
	 * Listの要素に変更があった場合に呼ばれます。
	 * 
	 * @param elements 対象のList
	 * @param from 変更のあった最初の要素の位置
	 */
	void listUpdated(List<E> elements, int from);

	/**
	 * Listが削除された場合に呼ばれます。
	 * 
	 * @param elements 対象のList
	 */
	void listDestroyed(List<E> elements);

}
