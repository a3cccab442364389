/*
 * The three kinds of content a pager can page through.
 */
package com.ralvavan.dp.reader.engine.navigation;

/**
 * What a pager pages through: the reader's articles, an article's pages, or anything else.
 */
public enum PagerType {
    Default, PagerArticle, PagerPages
}
