package com.ralvavan.dp.reader.layoutelements;

import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.utils.os.Task;

import java.util.List;

/**
 * A task that loads data asynchronously and provides back a list of elements
 */
public abstract class ListLoadTask<R> extends Task {

	private ActionResultListener<R> listener;
	
	@Override
	public Object doInBackground() {
		return loadItems();
	}
	
	@Override
	public void postExecute(Object result) {
		// The result is the list returned by loadItems. The cast is unchecked.
		deliverItems((List<R>) result);
	}

	public ListLoadTask(AveGenAction genAction) {
		super(genAction);
	}

	public void deliverItems(List<R> result) {
		// The listener must be set before the task delivers, otherwise this throws. _data is the
		// AveGenAction passed to the constructor.
		listener.onActionResult((AveGenAction) _data, result);
	}
	
	/**
	 * Executed on background thread
	 */
	public abstract List<R> loadItems();

	public void setListener(ActionResultListener<R> listener) {
		this.listener = listener;
	}
	

	
}
