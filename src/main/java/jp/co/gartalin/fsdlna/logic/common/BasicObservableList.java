/*
 * Wraps an ArrayList as a List that announces each change to ListObservers as the lowest index
 * that may have changed. Elements that implement BasicObservableItem are linked to this list on
 * insertion and unlinked on removal, so an element can later call update(item) to trigger a
 * notification at its own index. A batch operation collects those indexes and sends a single
 * notification for the smallest one when it ends. Subclasses get activate and deactivate hooks
 * that fire as the observer set becomes non-empty or empty.
 */
package jp.co.gartalin.fsdlna.logic.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import jp.co.gartalin.fsdlna.logic.ListObserver;
import jp.co.gartalin.fsdlna.logic.ObservableList;

public class BasicObservableList<E> implements ObservableList<E> {
	protected final List<E> mBaseList;
	/**
	 * A set, so registering the same observer twice has no extra effect; a null entry is accepted
	 * but skipped when notifying.
	 */
	protected final HashSet<ListObserver<E>> mObserverList;
	protected AbstractDlnaService mService;

	private boolean mBatchMode;
	/**
	 * Smallest index touched since the batch began; Integer.MAX_VALUE means nothing has changed
	 * yet.
	 */
	private int mMinimumFromInBatch;

	protected BasicObservableList(AbstractDlnaService service) {
		mBaseList = new ArrayList<E>();
		mObserverList = new HashSet<ListObserver<E>>();
		mService = service;
	}

	@Override
	public String toString() {
		return mBaseList.toString();
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#addObserver(jp.co.gartalin.fsdlna.logic.ListObserver)
	 */
	public void addObserver(ListObserver<E> observer) {
		// Captured before adding so activate runs only for the first registration into an empty
		// set.
		boolean wasEmpty = mObserverList.isEmpty();
		mObserverList.add(observer);
		if (wasEmpty)
			activate();
		// A new observer gets an immediate update from index 0 so it can load the whole current
		// contents.
		if (observer != null)
			observeFirst(observer);
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#addObserver(jp.co.gartalin.fsdlna.logic.ListObserver, android.app.Activity)
	 */
	public void addObserver(ListObserver<E> observer, Activity act) {
		boolean wasEmpty = mObserverList.isEmpty();
		mObserverList.add(observer);
		if (wasEmpty)
			activate(act);
		if (observer != null)
			observeFirst(observer);
	}

	/**
	 * Subclasses can override this to send a different initial notification.
	 */
	protected void observeFirst(ListObserver<E> observer) {
		observer.listUpdated(this, 0);
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#removeObserver(jp.co.gartalin.fsdlna.logic.ListObserver)
	 */
	public void removeObserver(ListObserver<E> observer) {
		mObserverList.remove(observer);
		// deactivate runs whenever no observers remain after the removal.
		if (mObserverList.isEmpty())
			deactivate();
	}

	protected void activate() {
	}

	protected void activate(Activity act) {
	}

	protected void deactivate() {
	}

	private void observe(int from) {
		// Inside a batch only the minimum index is recorded: changes at 5, 2 and 7 leave 2, and
		// endBatchOperation then sends one update from 2.
		if (mBatchMode) {
			mMinimumFromInBatch = Math.min(mMinimumFromInBatch, from);
		} else {
			doObserve(from);
		}
	}

	protected void doObserve(int from) {
		// The copy protects against observers that register or unregister during listUpdated.
		List<ListObserver<E>> temp = new ArrayList<ListObserver<E>>(mObserverList);
		for (ListObserver<E> observer : temp) {
			if (observer != null) {
				observer.listUpdated(this, from);
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#beginBatchOperation()
	 */
	public synchronized void beginBatchOperation() {
		// A second begin while a batch is open is ignored, and the first endBatchOperation closes
		// it, so batches do not nest.
		if (!mBatchMode) {
			mMinimumFromInBatch = Integer.MAX_VALUE;
			mBatchMode = true;
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#endBatchOperation()
	 */
	public synchronized void endBatchOperation() {
		if (mBatchMode) {
			// If nothing changed during the batch, no notification is sent.
			if (mMinimumFromInBatch < Integer.MAX_VALUE) {
				doObserve(mMinimumFromInBatch);
			}
			mBatchMode = false;
		}
	}

	private void setParent(Object obj) {
		if (obj instanceof BasicObservableItem) {
			((BasicObservableItem)obj).setParent(this);
		}
	}

	private static void clearParent(Object obj) {
		if (obj instanceof BasicObservableItem) {
			((BasicObservableItem)obj).setParent(null);
		}
	}

	public synchronized void update(BasicObservableItem item) {
		// indexOf uses equals, so the first equal element gives the index; an item no longer in
		// the list produces no notification.
		int index = mBaseList.indexOf(item);
		if (index != -1)
			observe(index);
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#listDestroyed()
	 */
	public synchronized void listDestroyed() {
		// Flushes any pending batch update before observers are told the list is gone.
		endBatchOperation();
		Iterator<ListObserver<E>> itr = new ArrayList<ListObserver<E>>(mObserverList).iterator();
		for (ListObserver<E> o = null; itr.hasNext(); ) {
			o = itr.next();
			if (o != null) {
				o.listDestroyed(this);
			}
		}
	}

	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null.
	 */
	protected static <T> boolean equals(T obj1, T obj2) {
		boolean isEqual = obj1 == obj2;
		if (!isEqual) {
			if (obj1 == null) {
				isEqual = obj2 == null;
			} else {
				isEqual = obj1.equals(obj2);
			}
		}
		return isEqual;
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#add(E)
	 */
	public synchronized boolean add(E value) {
		int size = mBaseList.size();
		boolean added = mBaseList.add(value);
		if (added) {
			setParent(value);
			// The new element sits at the old size, so observers should start from that index.
			observe(size);
		}
		return added;
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#add(int, E)
	 */
	public synchronized void add(int index, E value) {
		mBaseList.add(index, value);
		setParent(value);
		observe(index);
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#addAll(java.util.Collection)
	 */
	public boolean addAll(Collection<? extends E> values) {
		// Each element goes through add, so each one gets its parent set and fires its own
		// notification unless a batch is open. The method as a whole is not synchronized.
		if ((values != null) && !values.isEmpty()) {
			Iterator<? extends E> itr = values.iterator();
			while (itr.hasNext())
				add(itr.next());
			return true;
		}
		return false;
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#addAll(int, java.util.Collection)
	 */
	public boolean addAll(int index, Collection<? extends E> values) {
		if ((values != null) && !values.isEmpty()) {
			Iterator<? extends E> itr = values.iterator();
			// Advancing the index keeps the input order: [a, b] inserted at 3 puts a at 3 and b at
			// 4, notifying 3 and then 4.
			int cIndex = index;
			while (itr.hasNext()) {
				add(cIndex++, itr.next());
			}
			return true;
		}
		return false;
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#clear()
	 */
	public synchronized void clear() {
		// Unlinks every element before the list is emptied, then reports a change from 0.
		for (E v : mBaseList)
			clearParent(v);
		mBaseList.clear();
		observe(0);
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#contains(java.lang.Object)
	 */
	public synchronized boolean contains(Object value) {
		return mBaseList.contains(value);
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#containsAll(java.util.Collection)
	 */
	public synchronized boolean containsAll(Collection<?> values) {
		return mBaseList.containsAll(values);
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#get(int)
	 */
	public synchronized E get(int index) {
		return mBaseList.get(index);
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#indexOf(java.lang.Object)
	 */
	public synchronized int indexOf(Object value) {
		return mBaseList.indexOf(value);
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#isEmpty()
	 */
	public synchronized boolean isEmpty() {
		return mBaseList.isEmpty();
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#iterator()
	 */
	public Iterator<E> iterator() {
		// This is the backing list's own iterator, so changes made through it bypass notifications
		// and parent links; the same holds for listIterator.
		return mBaseList.iterator();
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#lastIndexOf(java.lang.Object)
	 */
	public synchronized int lastIndexOf(Object value) {
		return mBaseList.lastIndexOf(value);
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#listIterator()
	 */
	public ListIterator<E> listIterator() {
		return mBaseList.listIterator();
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#listIterator(int)
	 */
	public synchronized ListIterator<E> listIterator(int index) {
		return mBaseList.listIterator(index);
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#remove(int)
	 */
	public synchronized E remove(int index) {
		E oldValue = mBaseList.remove(index);
		clearParent(oldValue);
		// Later elements shift down, so the change starts at index.
		observe(index);
		return oldValue;
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#remove(java.lang.Object)
	 */
	public synchronized boolean remove(Object value) {
		int index = mBaseList.indexOf(value);
		boolean contains = index >= 0;
		if (contains)
			remove(index);
		return contains;
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#removeAll(java.util.Collection)
	 */
	public synchronized boolean removeAll(Collection<?> values) {
		throw new UnsupportedOperationException();
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#retainAll(java.util.Collection)
	 */
	public synchronized boolean retainAll(Collection<?> values) {
		throw new UnsupportedOperationException();
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#set(int, E)
	 */
	public synchronized E set(int index, E value) {
		E oldValue = mBaseList.set(index, value);
		// The old parent is cleared before the new one is set, so putting the same element back at
		// its own index leaves it linked.
		clearParent(oldValue);
		setParent(value);
		observe(index);
		return oldValue;
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#size()
	 */
	public synchronized int size() {
		return mBaseList.size();
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#subList(int, int)
	 */
	public synchronized List<E> subList(int fromIndex, int toIndex) {
		// The view writes straight to the backing list without notifying anyone.
		return mBaseList.subList(fromIndex, toIndex);
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#toArray()
	 */
	public synchronized Object[] toArray() {
		return mBaseList.toArray();
	}

	/* (非 Javadoc)
	 * @see jp.co.gartalin.fsdlna.logic.ObservableList#toArray(T[])
	 */
	public synchronized <T> T[] toArray(T[] array) {
		return mBaseList.toArray(array);
	}

}
