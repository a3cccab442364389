package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.model.Constants;

/**
 * Contract for pages held by a Pager: index, loading lifecycle, layout and scale.
 */
public interface LayoutPagerControl extends PagerScrollListener {
	public enum ComponentStateType {
		/**
		 * Lifecycle states a page reports; SubLayoutPagerPage binds markers only in Loaded.
		 */
		WaitingModel, Preloaded, Loaded, Unloaded, Destroyed, ModelAdded
	};

	public interface ModelLoadListener {
		public void onModelLoaded(Object model);
	}

	public void setLayoutLoadListener(PageDirection pageDirection);

	public void setPagerIndex(int index);

	public int getPagerIndex();

	public void prepare();

	public Pager getPager();

	public void layoutInRect(Constants.Rect parentBounds);

	public void setLayoutPagerLoadListener(ModelLoadListener layoutPagerLoadListener);

	public void release();

	public void recycle();

	public void startLoading(PageDirection loadDirection);

	public void freezeLayout();

	public void resetLayout();

	public void onUnloaded();

	public LayoutContainer getLayoutContainer();

	public ComponentStateType getComponentStateType();

	public void setFactorScale(double scale);
}
