/*
 * Keeps one process-wide connection to DocumentsIndexManagerService and forwards index requests to
 * it. The constructor starts binding. Until onServiceConnected stores the proxy, indexDocument
 * queues requests in pendingAction, which replays them in order on connection. On disconnect the
 * manager drops the proxy and rebinds, and it stops after three attempts without a successful
 * connection. unbindService clears the singleton, so the next getInstance binds again.
 */
package com.ralvavan.dp.reader.services.search;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public class SearchServiceManager {
	
	private ISearchService searchService;
	
	Context context;
	
	private static SearchServiceManager instance;
	
	/**
	 * Only the first caller's context is stored; contexts passed in later calls are ignored while
	 * the instance exists.
	 */
	public static SearchServiceManager getInstance(Context context){
		if(instance == null){
			instance = new SearchServiceManager(context);
		}
		return instance;
	}
	
	private SearchServiceManager(Context context){
		this.context = context;
		bindService();
	}
	
	private void bindService(){
		if(!isBound()){
			Intent documentIndexerSevice = new Intent(context, DocumentsIndexManagerService.class);
			context.bindService(documentIndexerSevice, connection, Context.BIND_AUTO_CREATE);		
		}
	}
	
	public void unbindService(){
		try{
			context.unbindService(connection);
			// The singleton is cleared only when unbinding succeeds; if unbindService throws, the
			// exception is swallowed and the old instance stays.
			instance = null;
		}
		catch(Exception e){
			//ignore this
		}
	}
	
	ServiceConnection connection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			searchService = null;
			// Attempts 0, 1 and 2 rebind; after the third disconnect the counter reaches 3 and no
			// further rebind happens until a connection resets it.
			if(reconnectAttempts < 3){
				bindService();
			}
			reconnectAttempts++;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			reconnectAttempts = 0;
			searchService = ISearchService.SearchStub.asInterface(service);
			
			// Runs every request queued while unbound, oldest first, through the chained callback.
			if(pendingAction != null){
				pendingAction.onServiceBound(searchService);
			}
		}
	};
	
	/**
	 * checks if service is bound or not
	 */
	public boolean isBound(){
		return searchService != null;
	}
	
	
	int reconnectAttempts = 0;
	
	interface ServiceBoundCallback{
		void onServiceBound(ISearchService service);
	}
	
	ServiceBoundCallback pendingAction;
	
	public void indexDocument(final String path){
		
		try {
			if(searchService != null){
				searchService.indexDocument(path);
			}
			else{
				// Requests made while unbound are chained so each queued path is indexed in order.
				final ServiceBoundCallback previousAction = pendingAction;
				// Each new callback wraps the previous one: after queuing paths A then B, B's
				// callback first runs A's callback and then indexes B.
				pendingAction = new ServiceBoundCallback() {
					@Override
					public void onServiceBound(ISearchService service) {
						if(previousAction != null){
							previousAction.onServiceBound(service);
						}
						try {
							service.indexDocument(path);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				};
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}

}
