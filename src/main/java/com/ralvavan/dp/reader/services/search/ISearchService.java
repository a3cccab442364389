/*
 * Defines a hand-written Binder interface with two calls, indexDocument and removeDocument, each
 * of which carries one url string. SearchStub is the service side: its constructor registers
 * DESCRIPTOR, and onTransact reads the url from the Parcel and dispatches it to the abstract
 * method. asInterface gives a caller the stub itself when it lives in the same process. Otherwise
 * it returns a SearchProxy that marshals the call into a Parcel, transacts and rethrows any remote
 * exception. The two transaction codes must match between the proxy and the stub.
 */
package com.ralvavan.dp.reader.services.search;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISearchService extends IInterface{
	
	
	//-- Index Manager service
	static abstract class SearchStub extends Binder implements ISearchService{
		private static final String DESCRIPTOR = "com.ralvavan.dp.reader.services.search.ISearch";
		
		public SearchStub(){
			// Registering the descriptor lets queryLocalInterface return this stub in its own
			// process, so asInterface can skip the proxy there.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static ISearchService asInterface(IBinder obj){
			if(obj==null){
				return null;
			}
			
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(iin != null && iin instanceof ISearchService){
				return (ISearchService) iin;
			}
			
			return new SearchProxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			
			switch (code) {
			// Answers the standard descriptor query that Binder sends to identify the interface.
			case INTERFACE_TRANSACTION:{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_indexDocument:{
				// Checks the token written by writeInterfaceToken on the proxy side and throws
				// SecurityException if it is missing or different.
				data.enforceInterface(DESCRIPTOR);
				String _param = data.readString();
				indexDocument(_param);
				// Lets the proxy's readException return normally, since the call produced no
				// error.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_removeDocument:{
				data.enforceInterface(DESCRIPTOR);
				String _param = data.readString();
				removeDocument(_param);
				reply.writeNoException();
				return true;
			}
				
			}
			
			// Codes this switch does not handle fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		
		private static class SearchProxy implements ISearchService{

			private IBinder remoteBinder;
			
			SearchProxy(IBinder remote){
				this.remoteBinder = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remoteBinder;
			}
			
			@Override
			public void indexDocument(String url) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(url);
					// Flags 0 make the call synchronous, so this blocks until the service's
					// indexDocument returns.
					remoteBinder.transact(TRANSACTION_indexDocument, data, reply, 0);
					reply.readException();
				} finally {
					// Recycling in finally returns both parcels to the pool even when transact or
					// readException throws.
					reply.recycle();
					data.recycle();
				}
				
			}

			@Override
			public void removeDocument(String url) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(url);
					remoteBinder.transact(TRANSACTION_removeDocument, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
			}
			
			
		}
	}
	
	void indexDocument(String url) throws RemoteException;
	
	void removeDocument(String url) throws RemoteException;
	
	/**
	 * Offsets 0 and 1 from FIRST_CALL_TRANSACTION keep the codes above the range that Binder
	 * reserves, and they must stay distinct.
	 */
	static final int TRANSACTION_indexDocument = IBinder.FIRST_CALL_TRANSACTION + 0;
	static final int TRANSACTION_removeDocument = IBinder.FIRST_CALL_TRANSACTION + 1;
	
}
