/*
 * Backend kinds, matched by exact, case-sensitive name in DocumentInfoHandler.
 */
package com.ralvavan.dp.reader.model.stats;

/**
 * The statistics backends events can be sent to.
 */
public enum StatsType {
    DISABLED, RALVAVAN, URL, XITI, ATXITI, GOOGLE, FLURRY, MAT
}
