/*
 * One callback that receives every category as a list of CategoryInfo, along with the request's
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

import java.util.List;

/**
 * Gets all the categories.
 */
public interface AllCategoriesListener {
    void onAllCategoriesFinished(List<CategoryInfo> categories, ConnectionError error);
}
