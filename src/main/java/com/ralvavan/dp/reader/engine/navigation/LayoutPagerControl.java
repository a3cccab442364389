/*
 * Declares the lifecycle contract for a pager page that also hears pager scrolling. preload and
 * unload take the side the page enters or leaves from, and load, start, pause, release and destroy
 * move it through the ComponentStateType states. layoutInRect, setFactorScale and
 * getLayoutContainer expose its layout.
 */
package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.model.Constants;

public interface LayoutPagerControl extends PagerScrollListener {
	public enum ComponentStateType {
		WaitingModel, Preloaded, Loaded, Unloaded, Destroyed, ModelAdded
	};

	public interface ModelLoadListener {
		public void onModelLoaded(Object model);
	}

	public void preload(PageDirection pageDirection);

	public void setPagerIndex(int index);

	public int getPagerIndex();

	public void prepare();

	public Pager getPager();

	public void layoutInRect(Constants.Rect parentBounds);

	public void setLayoutPagerLoadListener(ModelLoadListener layoutPagerLoadListener);

	public void release();

	public void destroy();

	public void unload(PageDirection pageDirection);

	public void pause();

	public void load();

	public void start();

	public LayoutContainer getLayoutContainer();

	public ComponentStateType getComponentStateType();

	public void setFactorScale(double scale);
}
