package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A layoutElement that reports the end of its loading through a {@link SyncLoadListener}.
 */
public abstract class SyncLoadLayoutElement<T extends LayoutElementDescription> extends LayoutElement<T> {
	/**
	 * Set by the caller. It may be null if no one is waiting for the load to finish.
	 */
	protected SyncLoadListener syncLoadListener;


	/**
	 * Callback to call once the LE has loaded
	 */
	public interface SyncLoadListener {
		public void onSyncLoaded(SyncLoadLayoutElement<?> layoutElement);
	}


	public SyncLoadLayoutElement(Context context) {
	    super(context);
    }

	@Override
	public boolean needTimeToLoad() {
		return true;
	}

	public void setSyncLoadListener(final SyncLoadListener syncLoadListener) {
		this.syncLoadListener = syncLoadListener;
	}

	public SyncLoadListener getSyncLoadListener() {
    	return syncLoadListener;
    }

}
