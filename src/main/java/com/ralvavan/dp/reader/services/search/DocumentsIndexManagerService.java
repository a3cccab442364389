/*
 * Runs as an Android bound service that builds search indexes for documents on request from
 * clients. A client calls indexDocument on the binder with a url. The binder starts an
 * asynchronous parse through AVEDocumentController. When the parse succeeds, the listener creates
 * a SearchIndexer for the parsed model, opens its database and indexes the document. When the
 * service is destroyed, it releases InputStreamFactory.
 */
package com.ralvavan.dp.reader.services.search;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralvavan.dp.reader.engine.search.SearchIndexer;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.utils.crypto.InputStreamFactory;

public class DocumentsIndexManagerService extends Service{
	
	static {
		// 4 MB initial memory for the PDF container
		PdfContainerNewLib.INITIAL_MEMORY = 4194304;
	}
	
	/**
	 * onBind hands this single stub to every client, and remote calls reach these methods through
	 * SearchStub.onTransact.
	 */
	protected ISearchService.SearchStub searchBinder = new ISearchService.SearchStub() {
		
		@Override
		public void removeDocument(String url) throws RemoteException {}
		
		@Override
		public void indexDocument(String url) throws RemoteException {
			AVEDocumentController aveDocumentController = new AVEDocumentController(DocumentsIndexManagerService.this, url);
			
			aveDocumentController.setOnDocumentParsedListener(new AVEDocumentController.OnAVEDocumentParsedListener() {
				@Override
				public void onAVEDocumentParsed(boolean success, AVEDocument modelDocument) {
					// Skips documents that failed to parse; each parsed document replaces the
					// single shared indexer field.
					if (!success || modelDocument == null) return;
					indexer = new SearchIndexer(DocumentsIndexManagerService.this, modelDocument);
					indexer.openDatabase();
					indexer.indexDocument();
				}
			});
			
			// Returns as soon as parsing is started, so the binder call finishes before indexing
			// does, and the indexing work runs only inside the listener above.
			aveDocumentController.parseDocumentAsync();
		}
	};
	
	
	
	SearchIndexer indexer;
	
	
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return searchBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Frees the shared stream factory once the service is gone, so it is not held after the
		// last client unbinds.
		InputStreamFactory.release();
		
	}
	
	

}
