package com.ralvavan.dp.reader.layoutelements.draw;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Undo history stored as a list: push adds a new state to the tail, undo takes the latest one back
 * from the tail into a pending queue that the next push reuses.
 */
public class HistoryQueue<T, P> extends LinkedList<T> {

	public interface Operation<T, P> {
		public T apply(T previous, P... p);
	}
	
	private Operation<T, P> operation;
	private Queue<T> pending = new LinkedList<T>();
	
	HistoryQueue(Operation<T, P> operation) {
		this.operation = operation;
	}
	
	/**
	 * A state taken by undo is handed to the operation as "previous" so it can be recycled; with
	 * none pending the operation gets null.
	 */
	public boolean push(P... p) {
		if (pending.isEmpty()) {
			return offer(operation.apply(null, p));
		} else {
			return offer(operation.apply(pending.poll(), p));
		}
	}
	
	/**
	 * On an empty history pollLast returns null, and that null is still queued in pending and later
	 * passed to apply.
	 */
	public T undo() {
		T res = this.pollLast();
		pending.offer(res);
		return res;
	}
	
}
