/*
 * Defines a Binder interface for rendering PDF pages in another process, with a Stub that the
 * service subclasses and a Proxy that clients get from asInterface. Each Proxy method writes the
 * interface token and its arguments into a Parcel and calls transact with a fixed code: 1 for
 * openDocument, 2 for renderToFile, 3 for renderPage. It then rethrows any remote exception
 * through readException. Stub.onTransact reads the same arguments back in the same order and
 * dispatches to the abstract methods, so the order of arguments in both halves must stay in step.
 * The interface itself imposes no order of calls.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPdfRenderer extends IInterface
{
    public static abstract class Stub extends Binder implements com.ralvavan.dp.reader.services.rendering.IPdfRenderer
    {
        /**
         * Client-side implementation that marshals every call over the wrapped IBinder;
         * asInterface uses it when no local object is registered for the descriptor.
         */
        private static class Proxy implements com.ralvavan.dp.reader.services.rendering.IPdfRenderer
        {
            /**
             * Binder of the remote Stub; every method here is one transact on it.
             */
            private IBinder mRemote;

            Proxy(IBinder iBinder)
            {
                this.mRemote = iBinder;
            }

            public IBinder asBinder()
            {
                return this.mRemote;
            }

            /**
             * Sends the page index, the four rect edges and the requested size, then reads an int
             * flag: nonzero means a Bitmap follows in the reply, zero means the service returned
             * null.
             */
            public Bitmap renderPage(String path, int pageIndex, int rectLeft, int rectTop, int rectRight, int rectBottom, float requestedWidth, float requestedHeight) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    Bitmap bitmap;

                    data.writeInterfaceToken("com.ralvavan.dp.reader.services.rendering.IPdfRenderer");
                    data.writeString(path);
                    data.writeInt(pageIndex);
                    data.writeInt(rectLeft);
                    data.writeInt(rectTop);
                    data.writeInt(rectRight);
                    data.writeInt(rectBottom);
                    data.writeFloat(requestedWidth);
                    data.writeFloat(requestedHeight);
                    // Flag 0 makes this a blocking two-way call, so the reply is filled by the
                    // time transact returns.
                    this.mRemote.transact(3, data, reply, 0);
                    // Rethrows an exception written by the service before anything else is read
                    // from the reply.
                    reply.readException();
                    if (0 != reply.readInt())
                    {
                        bitmap = (Bitmap) Bitmap.CREATOR.createFromParcel(reply);
                    }
                    else
                    {
                        bitmap = null;
                    }
                    return bitmap;
                }
                finally
                {
                    // Both parcels come from the shared pool and are recycled on every path,
                    // exceptions included.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends the key and document path with code 1; nothing comes back but the exception
             * check.
             */
            public void openDocument(String key, String documentPath) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.ralvavan.dp.reader.services.rendering.IPdfRenderer");
                    data.writeString(key);
                    data.writeString(documentPath);

                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

			/**
			 * Code 2: the service writes the page image to outputPath itself, so only the
			 * arguments travel and nothing but an exception can come back.
			 */
			@Override
			public void renderToFile(String path, String outputPath,
					int pageIndex, int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.ralvavan.dp.reader.services.rendering.IPdfRenderer");
                    data.writeString(path);
                    data.writeString(outputPath);
                    data.writeInt(pageIndex);
                    data.writeInt(width);
                    data.writeInt(height);

                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
				
			}
        }

        /**
         * Returns the registered Stub itself when the binder is local, which skips parceling;
         * otherwise wraps the binder in a Proxy. A null binder gives null.
         */
        public static com.ralvavan.dp.reader.services.rendering.IPdfRenderer asInterface(IBinder iBinder)
        {
            com.ralvavan.dp.reader.services.rendering.IPdfRenderer iPdfRenderer;
            if (iBinder == null)
            {
                iPdfRenderer = null;
            }
            else
            {
                // queryLocalInterface finds the object registered by attachInterface in the Stub
                // constructor, which exists only in the same process.
                IInterface ii = iBinder.queryLocalInterface("com.ralvavan.dp.reader.services.rendering.IPdfRenderer");

                if (ii == null || !(ii instanceof com.ralvavan.dp.reader.services.rendering.IPdfRenderer))
                {
                    iPdfRenderer = new com.ralvavan.dp.reader.services.rendering.IPdfRenderer.Stub.Proxy(iBinder);
                }
                else
                {
                    iPdfRenderer = (com.ralvavan.dp.reader.services.rendering.IPdfRenderer) ii;
                }
            }
            return iPdfRenderer;
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Parcel reads are positional, so each case reads arguments in exactly the order the Proxy
         * wrote them; a changed order would pass wrong values with no error.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            boolean result = true;
            switch (code)
            {
                case 1:
                    // enforceInterface checks the token written by writeInterfaceToken and throws
                    // if the caller used another descriptor.
                    data.enforceInterface("com.ralvavan.dp.reader.services.rendering.IPdfRenderer");
                    openDocument(data.readString(), data.readString());
                    reply.writeNoException();
                    break;
                case 2:
                	data.enforceInterface("com.ralvavan.dp.reader.services.rendering.IPdfRenderer");
                    renderToFile(data.readString(), data.readString(), data.readInt(), data.readInt(), data.readInt());
                	reply.writeNoException();
                	break;
                case 3:
                    data.enforceInterface("com.ralvavan.dp.reader.services.rendering.IPdfRenderer");
                    Bitmap bitmap = renderPage(data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(),
                        data.readFloat(), data.readFloat());
                    reply.writeNoException();
                    // Mirrors the flag the Proxy reads: 1 followed by the bitmap, or 0 alone for
                    // null.
                    if (bitmap != null)
                    {
                        reply.writeInt(1);
                        bitmap.writeToParcel(reply, 1);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    break;
                // Replies with the descriptor string without checking a token.
                case 1598968902:
                	reply.writeString("com.ralvavan.dp.reader.services.rendering.IPdfRenderer");
                    break;
                default:
                	// Codes not handled here go to Binder, whose result is returned.
                	result = super.onTransact(code, data, reply, flags);
                	break;
            }
            
            return result;
        }

        /**
         * Registers this object under the descriptor so asInterface in the same process returns it
         * directly.
         */
        public Stub()
        {
            attachInterface(this, "com.ralvavan.dp.reader.services.rendering.IPdfRenderer");
        }
    }

    Bitmap renderPage(String path, int pageIndex, int rectLeft, int rectTop, int rectRight, int rectBottom, float requestedWidth, float requestedHeight) throws RemoteException;
    void openDocument(String key, String documentPath) throws RemoteException;
	void renderToFile(String path, String outputPath, int pageIndex, int width, int height) throws RemoteException;
}
