/*
 * Abstract hook that decides how a reflow link's target URL and id are handled.
 */
package com.ralvavan.dp.reader.reflow;

import android.content.Context;

public abstract class ReflowLinkHandler
{
    public abstract boolean handleLink(Context c, String targetUrl, String targetId);
}
