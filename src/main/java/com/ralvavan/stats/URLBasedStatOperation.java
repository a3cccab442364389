package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.utils.web.HTTPRequest;

import java.util.HashMap;

/**
 * Sends a {@link com.ralvavan.stats.StatEvent} to the URL given by its stats info.
 *
 */
public class URLBasedStatOperation extends WebStatOperation
{
	/**
	 * @param context of the application
	 * @param map the parameters
	 */
	public URLBasedStatOperation(Context context, StatsType type, HashMap<String, Object> map)
	{
		super(context, type, map);
	}

	/**
	 * Make a {@link com.ralvavan.stats.StatEvent} sent to the URL given by its stats info.
	 */
	public URLBasedStatOperation(Context context, StatEvent anEvent, StatsType aStatsType, StatSettings aSettings)
	{
		super(context, anEvent, aStatsType, aSettings);
	}

	/**
	 * @see com.ralvavan.stats.WebStatOperation#getUrl()
	 */
	@Override
	protected String getUrl() {
		
		String urlStats = null;
		
        // A restored operation has params, and the URL stored there takes precedence over the
        // event.
        if (params != null) {
            urlStats = (String) params.get("url");
        }
        else if (event != null && event.getStatsInfo() != null && event.getStatsInfo().length() > 0)
        {
            // Entity-encoded ampersands are decoded. Example: "p?a=1&amp;b=2" becomes "p?a=1&b=2".
            urlStats = event.getStatsInfo().replaceAll("&amp;", "&");
        }

		return urlStats;
	}

	@Override
	protected HashMap<String, Object> getParameters()
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.putAll(super.getParameters());
		
		// The URL is stored under "url" so getUrl can read it back after a restore (a restored
		// operation has no event, only its params).
		String url = getUrl();
		if (!TextUtils.isEmpty(url)) {
            parameters.put("url", url);
        }

		return parameters;
	}

    /**
     * Called to handle the response.
     * @param request the request whose response is parsed
     */
    @Override
    protected void handleResponse(HTTPRequest request)
    {
        ConnectionHelper.getInstance(context).parseResponse(request);
    }

    @Override
    public boolean restoreIfNoService()
    {
        // Every failure of this operation is queued for a later retry.
        return true;
    }
}
