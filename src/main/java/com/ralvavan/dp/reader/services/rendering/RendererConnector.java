/*
 * Binds to a rendering service and forwards renderToFile calls to it through IPdfRenderer, keeping
 * one connector for each service class. A call made while unbound is kept as a single pending
 * callback and runs on the connector's executor once onServiceConnected fires. On connect the
 * connector also sends the service the key and document path that InputStreamFactory holds.
 * releaseAll unbinds every connector and clears the shared state.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.util.Collection;
import java.util.HashMap;

public class RendererConnector 
{
    Context context;
    /**
     * Null until connected and again after a disconnect; renderToFile checks it to choose between
     * calling now and deferring.
     */
    IPdfRenderer renderer = null;	
    /**
     * Holds only the latest deferred call; each renderToFile replaces any earlier one.
     */
    Callback pendingCallback;
    /**
     * Runs the deferred call off the main thread, where ServiceConnection callbacks are delivered.
     */
    SingleThreadExecutor executor = new SingleThreadExecutor();
    /**
     * Shared by every caller; each connector keeps the service class it was created for.
     */
    private static HashMap<Class<?>, RendererConnector> instances = new HashMap<Class<?>, RendererConnector>();
    private Class<?> serviceClass;
    
    /**
     * Last key and document path sent to the service on connect; releaseAll clears them.
     */
    private static String sKey, sDocumentPath;
    
    /**
     * Returns the cached connector for the class, creating and binding a new one on the first
     * request.
     */
    public static RendererConnector getInstance(Context context, Class serviceClass)
    {
        RendererConnector connector = null;
        if (instances != null)
        {
            connector = instances.get(serviceClass);
            if (connector == null)
            {
                connector = new RendererConnector(context, serviceClass);
                instances.put(serviceClass, connector);
            }
        }
        return connector;
    }
	
	    public static RendererConnector getInstance(Context context)
        {
		    return getInstance(context, PdfRendererService.class);
	    }

	    private RendererConnector(Context context, Class<?> clazz)
        {
		    // Uses the application context so the binding does not depend on the caller's
		    // lifetime.
		    this.context = context.getApplicationContext();
		    serviceClass = clazz;
		    bindService();
	    }
	
	    private void bindService()
        {
		    Intent serviceIntent = new Intent(context, serviceClass);
		    // BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
		    // connection.
		    context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	    }
	
	    private void unbindService()
        {
		    context.unbindService(connection);
	    }
	
	    ServiceConnection connection = new ServiceConnection()
        {
		    // Invokes the pending callback with null, which reports onRendered(null) to its
		    // listener.
		    public void onServiceDisconnected(ComponentName name) {
			    renderer = null;
			    if (pendingCallback != null) 
                {
				    pendingCallback.onConnected(renderer);
				    pendingCallback = null;
			    }
		    }
		
		    // Converts the binder, sends the current document to the service, then hands any
		    // pending call to the executor.
		    public void onServiceConnected(ComponentName name, IBinder service)
            {
			    renderer = IPdfRenderer.Stub.asInterface(service);

			    // Open document if it exists
			    if(InputStreamFactory.getInstance()!=null){
                    sKey = InputStreamFactory.getInstance().getKey();
                    sDocumentPath = InputStreamFactory.getInstance().getDocumentPath();

                    // Open Document
                    if(!TextUtils.isEmpty(sKey) && !TextUtils.isEmpty(sDocumentPath)){
                        try
                        {
                            renderer.openDocument(sKey, sDocumentPath);
                        }
                        catch (RemoteException e)
                        {
                                e.printStackTrace();
                        }
                    }
			    }
			   
			    if (pendingCallback != null) 
                {
				    // Run the pending request on the executor once connected
				    new Task<Callback, Object>(pendingCallback) 
                    {
					    @Override
					    public Object doInBackground() 
                        {
						    // Checks renderer again because a disconnect can null it before the
						    // task runs.
						    if (renderer != null) 
                            {
							    _data.onConnected(renderer);
						    }
						    return null;
					    }

					    @Override
					    public void postExecute(Object result)
					    {
					    }
				    }.executeOnExecutor(executor);
				    pendingCallback = null;
			    }

		    }
	    };
	
	    /**
	     * When connected the call is synchronous: the remote call blocks until the service has
	     * written the file, then the listener runs on this thread. Otherwise it stores a callback
	     * that makes the same call once connected, and binds again.
	     */
	    public synchronized void renderToFile(final String path, final String outputPath, final int pageIndex, final int width, final int height,
			    final BeforeSelectionListener listener)
	    {
		    // Drops any older deferred call.
		    pendingCallback = null;
            
		    if (renderer != null) 
            {
			    try 
                {
				    renderer.renderToFile(path, outputPath, pageIndex, width, height);
				    listener.onRendered(outputPath);
			    } 
                catch (RemoteException ex) 
                {
				    ex.printStackTrace();
				    listener.onError(ex);
			    }
		    } 
            else 
            {
			    // Not connected: defer the request until the service is connected, then bind (the
			    // connection may come before this method returns)
			    pendingCallback = new Callback() 
                {
				    @Override
				    public void onConnected(IPdfRenderer connected) 
                    {
					    if (connected != null) 
                        {
						    try 
                            {
							    // Uses the field rather than connected; on the connect path both
							    // hold the renderer set in onServiceConnected.
							    renderer.renderToFile(path, outputPath, pageIndex, width, height);
							    listener.onRendered(outputPath);
						    } 
                            catch (RemoteException ex) 
                            {
							    ex.printStackTrace();
							    listener.onError(ex);
						    }
					    } 
                        else 
                        {
						    // Reached from onServiceDisconnected and reports that no output path
						    // exists.
						    listener.onRendered(null);
					    }
				    }
			    };
			    bindService();
		    }
	    }

	    interface Callback 
        {
		    void onConnected(IPdfRenderer connected);
	    }
	
	    /**
	     * Unbinds each connector and empties the map, so the next getInstance creates and binds a
	     * new one.
	     */
	    public static void releaseAll()
        {
		    if (instances != null) 
            {
			    Collection<RendererConnector> values = instances.values();
			    for (RendererConnector conn : values)
			    {
				    conn.unbindService();
			    }
			    instances.clear();
		    }
		    sKey = null;
		    sDocumentPath = null;
	    }
}
