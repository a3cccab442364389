/*
 * Builds a JSON string describing the reader's current page: its global index and its display
 * caption, both taken from the current layout container through SpreadHelper. A JSONException is
 * printed and whatever was already put is returned.
 */
package com.ralvavan.dp.reader.annotations;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.SpreadHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationPageInfo {

	public static String getPageInfoJson(ReaderView nativeView) {
		JSONObject result = new JSONObject();
		try {
			Page page = nativeView.getCurrentLayoutContainer()
					.getPageModel();
			// Adds one to the index SpreadHelper returns, so an index of 4 is reported as 5.
			int globalIndex = SpreadHelper.getPageIndex(page, nativeView
					.getCurrentLayoutContainer().getCurrentPageIndexInSpread()) + 1;

			result.put("globalIndex",globalIndex);
			result.put("pageName", SpreadHelper.getPageCaptionForDisplay(page, page.getIndexInSpread()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

}
