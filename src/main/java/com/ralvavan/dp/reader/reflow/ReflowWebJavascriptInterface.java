/*
 * Bridge object that the reflow engine's page calls to report events as an array of strings,
 * passed either directly or as a JSON array. A share message calls back into ReflowWebViewActivity
 * with a service name and a JSON payload. In any other message, each entry is matched against
 * ready, loaded, exit and currentArticleId, and anything else is taken as a target id. Calls into
 * the activity are posted to its UI thread because bridge methods run on a WebView background
 * thread. The last notification and the last target are kept so the activity can read them on back
 * press.
 */
package com.ralvavan.dp.reader.reflow;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ralvavan.utils.Debug;

import java.util.ArrayList;
import java.util.List;

public class ReflowWebJavascriptInterface {

	private static final String REFLOW_WEB_INTERFACE_TAG = "ReflowWebAppInterface";
	/**
	 * Must be the ReflowWebViewActivity itself, because every callback casts it to that type.
	 */
	Context _context;
	private String _notification, _reflowTarget;
	
	/** Instantiate the interface and set the context */
    ReflowWebJavascriptInterface(Context c) {
        _context = c;
    }
    
    /** Allow the reception of Reader notifications with json format */
    @JavascriptInterface
    public void handleReaderNotificationJSON(String jsonNotification)
    {
		// Parses a JSON array such as ["ready","t1"] into a String array; a parse error is printed
		// and the notification is dropped.
		final com.google.gson.Gson json = new com.google.gson.Gson();
		try 
		{
			final String[] notifications = json.fromJson(jsonNotification, String[].class);
			handleReaderNotification(notifications);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
    
    /** Allow the reception of Reader notifications */
    @JavascriptInterface
    public void handleReaderNotification(String[] notifications) 
    {
    	if(notifications != null)
    	{
    		// A share message needs at least four entries: index 1 is the service name and index 3
    		// is the share JSON handed to shareContent.
    		if (notifications.length >= 4 && notifications[0].equalsIgnoreCase("share")) 
    		{
    	    	_notification = "share";    
	    		final List<String> notificationsList = new ArrayList<String>();    		
    			for (final String notification : notifications) 
    				notificationsList.add(notification);
          	  
    			if(Debug.LOGENABLED)
    				Log.d(REFLOW_WEB_INTERFACE_TAG, "share");
    			
				((ReflowWebViewActivity)_context).runOnUiThread(new Runnable() {
			
					@Override
					public void run() {		
						
						((ReflowWebViewActivity)_context).shareContent(notifications[1],notifications[3]);
					}
				});  	    	
            } 			
    		else
    		{
    			// Entries are handled in order, so one message can both signal ready and set a
    			// target; the last recognised keyword is what _notification keeps.
    			for(String notification : notifications)
    			{    	
    				if(notification.equalsIgnoreCase("ready"))
    				{ 	    		
    					_notification = "ready";

    					if(Debug.LOGENABLED)
    						Log.d(REFLOW_WEB_INTERFACE_TAG, "ready");
				
    					((ReflowWebViewActivity)_context).runOnUiThread(new Runnable() {
			
    						@Override
    						public void run() {		

    							((ReflowWebViewActivity)_context).loadReflow();
    						}
    					});    									 	
    				}
    				else if(notification.equalsIgnoreCase("loaded"))
    				{
    					_notification = "loaded"; 	    	

    					if(Debug.LOGENABLED)
    						Log.d(REFLOW_WEB_INTERFACE_TAG, "loaded");
    				}
    				else if(notification.equalsIgnoreCase("exit"))
    				{
    					// Recorded before onBackPressed runs, so the activity sees exit and does
    					// not send exitReader back to the engine.
    					_notification = "exit";

    					((ReflowWebViewActivity)_context).runOnUiThread(new Runnable() {

	    					@Override
	    					public void run() {		
	    						((ReflowWebViewActivity)_context).onBackPressed();
	    					}
	    				}); 

    					if(Debug.LOGENABLED)
    						Log.d(REFLOW_WEB_INTERFACE_TAG, "exit");
    				}
    				else if(notification.equalsIgnoreCase("currentArticleId"))
    				{
    					_notification = "currentArticleId";

    					if(Debug.LOGENABLED)
    						Log.d(REFLOW_WEB_INTERFACE_TAG, "currentArticleId");
    				}
    				else
    				{
    					// Any unrecognised entry is itself taken as the target.
    					_reflowTarget = notification;
    					if(Debug.LOGENABLED)
    						Log.d(REFLOW_WEB_INTERFACE_TAG, "target id = "+_reflowTarget);

    					((ReflowWebViewActivity)_context).runOnUiThread(new Runnable() {

	    					// Reads _reflowTarget when the runnable runs rather than when it was
	    					// posted, so it passes whichever target was stored last by then.
	    					@Override
	    					public void run() {		
	    						((ReflowWebViewActivity)_context).setReflowTargetId(_reflowTarget);
	    					}
	    				});
    				}
    			}  	    	
    		}
    	}
    	else 
    	{
			// A null array clears both the notification and the target. onBackPressed then skips
			// exitReflow, and a later setResult reports a null target.
			_notification = null;
			_reflowTarget = null;
			if(Debug.LOGENABLED)
			{
				Log.d(REFLOW_WEB_INTERFACE_TAG, "notifcation null");
				Log.d(REFLOW_WEB_INTERFACE_TAG, "target id = null");
			}
		}   	
    }
    
    /**
     * Return the last notification
     * @return reflow notification
     */
    public String getNotification()
    {
    	return _notification;
    }
    
    /** Return the reflow target */
    public String getReflowTarget()
    {
    	return _reflowTarget;
    }
}
