/*
 * One callback that receives a category's issues and its sub-categories as two separate lists, an
 * untyped map of request data and the error; ConnectionListener includes this interface.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Gets the issues and the sub-categories of a category.
 */
public interface IssuesForCategoryListener {
    void onIssuesForCategoriesFinished(List<IssueInfo> issues, List<CategoryInfo> categories, HashMap<String, Object> requestInfo,
            ConnectionError error);
}
