/*
 * One callback that receives every title as a list of TitleInfo, with the request's
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

/**
 * Gets all the titles.
 */
public interface AllTitlesListener {
    void onAllTitlesFinished(List<TitleInfo> titles, ConnectionError error);
}
