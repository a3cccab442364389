/*
 * Builds the stats request URL from ConnectionHelper, carrying the data as Base64 of UTF-8 JSON in
 * a single "data" parameter. The data comes either from a params map, when an operation is
 * rebuilt, or from the event's dictionary merged with device info. It is kept in rawData so that
 * toParameters can store it for a later attempt, which restoreIfNoService permits.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.utils.DeviceInfo;
import com.ralvavan.utils.web.HTTPRequest;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class RalvavanStatOperation extends WebStatOperation
{
    
    private String rawData;
    
    public RalvavanStatOperation(Context context, StatsType statsType, HashMap<String, Object> params)
    {
        super(context, statsType, params);
    }
    
    public RalvavanStatOperation(Context context, StatEvent event, StatsType statsType, StatSettings settings)
    {
        super(context, event, statsType, settings);
    }
    
    @Override
    protected void configureRequest(HTTPRequest request)
    {
        
    }
    
    @Override
    protected String buildUrl()
    {
        
        // With params, the event is ignored; the JSON must be under "rawData", the key
        // toParameters writes.
        if (this.params != null)
        {
            // Retrieving useful params from dictionnary
            rawData = (String)this.params.get("rawData");
        }
        else
        {
            // Building dictionnary from stat infos and try to send it.
            if (event == null || TextUtils.isEmpty(event.getIssueId()))
            {
                // if no issueid we do nothing
            }
            else
            {
                HashMap<String, Object> statDic = this.event.toDictionnary();
                
                // Device info keys overwrite event keys with the same name.
                statDic.putAll(DeviceInfo.getInstance(this.context).toDictionary());
                
                Gson serializer = new Gson();
                rawData = serializer.toJson(statDic);
            }
        }
        
        // With no data, for example an event without an issue id, or when encoding fails, buildUrl
        // returns the empty string.
        if (!TextUtils.isEmpty(this.rawData))
        {
            
            // build json data
            byte[] bytesEncoded;
            try
            {
                bytesEncoded = rawData.getBytes("UTF-8");
                // build params
                HashMap<String, Object> params = new HashMap<String, Object>();
                // NO_WRAP keeps the value on one line; the JSON "{}" is sent as "e30=".
                params.put("data", Base64.encodeToString(bytesEncoded, Base64.NO_WRAP));
                
                return ConnectionHelper.getInstance(context).buildURLRequest(ConnectionHelper.AFDPConnectionRequest.AFDPConnectionRequestStats, params);
                
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            
        }
        
        return "";
    }
    
    @Override
    public boolean restoreIfNoService()
    {
        return true;
    }
    
    @Override
    protected HashMap<String, Object> toParameters()
    {
        
        HashMap<String, Object> params = new HashMap<String, Object>();
        
        params.putAll(super.toParameters());
        
        // rawData is set only once buildUrl has run, so an earlier call stores only statsType.
        if (!TextUtils.isEmpty(this.rawData))
        {
            params.put("rawData", this.rawData);
        }
        
        return params;
    }
    
}
