/*
 * Declares only the ElasticMode choices; implementers must provide no methods.
 */
package com.ralvavan.dp.reader.widget.pager.elastic;

/**
 * A pager scroller that can be pulled past its first and last pages and springs back.
 */
public interface ElasticScroller {

	/**
	 * NONE keeps the pager within its pages; ELLASTIC lets it spring back from each pull;
	 * ELLASTICONCE also refuses a new pull that starts soon after a spring back.
	 */
	public enum ElasticMode {
		NONE,ELLASTIC,ELLASTICONCE 
	}
}
