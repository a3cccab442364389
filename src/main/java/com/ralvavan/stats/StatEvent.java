/*
 * Mutable holder that callers fill through setters before it is handed to a stat operation.
 * getPageName derives the reported page name from a settings pattern. toDictionnary flattens the
 * event into a map for sending: fields left null are omitted, and the extra infos are merged in
 * last. No field is required, so any getter may return null.
 */
package com.ralvavan.stats;

import com.ralvavan.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;

/**
 * One statistic event: who, which issue and page, what happened and when, plus the extra infos
 * some events carry ("dur", "rat", "media", "out", "link").
 */
public class StatEvent
{
    
    private String userId;
    
    private String applicationName;
    
    private String appId;
    
    private String issueId;
    
    private String issueName;
    
    private String pageId;
    
    private String title;
    
    private String statsInfo;
    
    private Date date;
    
    private StatEventType type;
    
    private String transactionId;
    
    private String sku;
    
    private String storeName;
    
    private String itemName;
    
    private String price;
    
    private String currency;
    
    /**
     * Merged into toDictionnary's map as is, so its keys sit beside the field keys and win when
     * they clash.
     */
    private HashMap<String, Object> extraInfos;
    
    public String getUserId()
    {
        return userId;
    }
    
    public void setUserId(String userId)
    {
        this.userId = userId;
    }
    
    public String getApplicationName()
    {
        return applicationName;
    }
    
    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }
    
    public String getAppId()
    {
        return appId;
    }
    
    public void setAppId(String appId)
    {
        this.appId = appId;
    }
    
    public String getIssueId()
    {
        return issueId;
    }
    
    public void setIssueId(String issueId)
    {
        this.issueId = issueId;
    }
    
    public String getIssueName()
    {
        return issueName;
    }
    
    public void setIssueName(String issueName)
    {
        this.issueName = issueName;
    }
    
    public String getPageId()
    {
        return pageId;
    }
    
    public void setPageId(String pageId)
    {
        this.pageId = pageId;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    public String getStatsInfo()
    {
        return statsInfo;
    }
    
    public void setStatsInfo(String statsInfo)
    {
        this.statsInfo = statsInfo;
    }
    
    public Date getDate()
    {
        return date;
    }
    
    public void setDate(Date date)
    {
        this.date = date;
    }
    
    public StatEventType getType()
    {
        return type;
    }
    
    public void setType(StatEventType type)
    {
        this.type = type;
    }
    
    public String getTransactionId()
    {
        return transactionId;
    }
    
    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }
    
    public String getSku()
    {
        return sku;
    }
    
    public void setSku(String sku)
    {
        this.sku = sku;
    }
    
    public String getStoreName()
    {
        return storeName;
    }
    
    public void setStoreName(String storeName)
    {
        this.storeName = storeName;
    }
    
    public String getItemName()
    {
        return itemName;
    }
    
    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }
    
    public String getPrice()
    {
        return price;
    }
    
    public void setPrice(String price)
    {
        this.price = price;
    }
    
    public String getCurrency()
    {
        return currency;
    }
    
    public HashMap<String, Object> getExtraInfos()
    {
        return extraInfos;
    }
    
    public void setExtraInfos(HashMap<String, Object> extraInfos)
    {
        this.extraInfos = extraInfos;
    }
    
    /**
     * The name the page is reported under. The pattern's "%i", "%p" and "%t" are replaced with the
     * issue id, the page id and the title; with no pattern the page id is the name.
     * @param pattern the page pattern of the stat settings, or null
     * @return the page name, or null when there is no pattern and no page id
     */
    public String getPageName(String pattern)
    {
        // An empty pattern is treated like null, so the page id comes back unchanged instead of an
        // empty name.
        if (pattern == null || pattern.length() == 0)
        {
            return pageId;
        }
        
        // The replacements run in order %i, %p, %t. For example, the pattern "%i_%p" with issue id
        // "42" and page id "7" gives "42_7". Because the order is fixed, an issue id that itself
        // contains "%p" is also rewritten by the second replace.
        return pattern.replace("%i", StringUtils.getStringNotNull(issueId)).replace("%p", StringUtils.getStringNotNull(pageId)).replace("%t", StringUtils.getStringNotNull(title));
    }
    
    /**
     * The event as sent to the publisher's server: its set fields, the type under its wire name,
     * the date in milliseconds, and the extra infos.
     */
    public HashMap<String, Object> toDictionnary()
    {
        // A fresh map on each call, so callers may change it without touching the event.
        HashMap<String, Object> dictionnary = new HashMap<String, Object>();
        
        // Every field goes through put, so a null field leaves its key out of the map rather than
        // mapping it to null; readers must test whether the key is present.
        put(dictionnary, "userId", userId);
        put(dictionnary, "applicationName", applicationName);
        put(dictionnary, "appId", appId);
        put(dictionnary, "issueId", issueId);
        put(dictionnary, "issueName", issueName);
        put(dictionnary, "pageId", pageId);
        put(dictionnary, "title", title);
        put(dictionnary, "statsInfo", statsInfo);
        // The type is sent as the String from toString, never as the enum itself.
        put(dictionnary, "type", type != null ? type.toString() : null);
        // Boxed to a Long of milliseconds since the epoch, so the map holds only strings and
        // numbers for the fields.
        put(dictionnary, "date", date != null ? Long.valueOf(date.getTime()) : null);
        put(dictionnary, "transactionId", transactionId);
        put(dictionnary, "sku", sku);
        put(dictionnary, "storeName", storeName);
        put(dictionnary, "itemName", itemName);
        put(dictionnary, "price", price);
        
        // putAll runs after the fields and does not filter nulls. An extra info keyed "title"
        // replaces the event's title, and a null extra value is kept under its key.
        if (extraInfos != null)
        {
            dictionnary.putAll(extraInfos);
        }
        
        return dictionnary;
    }
    
    /**
     * Skips null values so that absent fields never appear in the map.
     */
    private static void put(HashMap<String, Object> dictionnary, String key, Object value)
    {
        if (value != null)
        {
            dictionnary.put(key, value);
        }
    }
}
