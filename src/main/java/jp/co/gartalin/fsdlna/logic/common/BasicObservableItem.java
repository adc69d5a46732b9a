/*
 * Lets a list element know which BasicObservableList currently holds it.
 */
package jp.co.gartalin.fsdlna.logic.common;

public interface BasicObservableItem {
	BasicObservableList<?> getParent();

	void setParent(BasicObservableList<?> basicObservableList);
}
