/*
 * Base class for stats sent as a single GET. Subclasses supply the URL through getUrl, or build it
 * themselves by overriding buildUrl. They can change the request before it connects with
 * configureRequest, and read it afterwards with handleResponse. process runs those steps in that
 * order and reports the request's success.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.utils.web.HTTPRequest;

import java.util.HashMap;

/**
 * A stat sent as one HTTP GET of the URL buildUrl gives. It succeeds when the server answers
 * with a 2xx status.
 */
public abstract class WebStatOperation extends StatOperation
{
    
    public WebStatOperation(Context context, StatsType statsType, HashMap<String, Object> params)
    {
        super(context, statsType, params);
    }
    
    public WebStatOperation(Context context, StatEvent event, StatsType statsType, StatSettings settings)
    {
        super(context, event, statsType, settings);
    }
    
    @Override
    protected Boolean process(String param) throws Exception
    {
        String url = buildUrl();
        
        // Nothing to send is done; so is a null URL, not built for want of a session: the
        // connection helper then sends that request itself once it has one
        if (url == null || "".equals(url))
        {
            return true;
        }
        
        HTTPRequest request = new HTTPRequest(url);
        // Runs before connect so that subclasses can still change the request; handleResponse runs
        // after connect and before success is read.
        configureRequest(request);
        request.connect();
        handleResponse(request);
        
        // The result is the request's own success flag. Any exception from connect or from the
        // hooks goes to the caller, because process declares Exception.
        return request.isSuccess();
    }
    
    /**
     * @return the URL of the stat, or null when there is none
     */
    protected String getUrl()
    {
        return null;
    }
    
    /**
     * @return the URL to get, "" when there is nothing to send, or null when the connection helper sends it
     */
    protected String buildUrl()
    {
        String url = getUrl();
        // The default turns a null from getUrl into "", so this implementation never returns null;
        // only an override of buildUrl can return null.
        return url != null ? url : "";
    }
    
    protected void configureRequest(HTTPRequest request)
    {
        
    }
    
    protected void handleResponse(HTTPRequest request)
    {
        
    }
    
}
