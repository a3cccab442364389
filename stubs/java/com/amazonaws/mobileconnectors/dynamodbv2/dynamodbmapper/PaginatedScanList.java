// Stand-in for the AWS SDK for Android's PaginatedScanList (not served by Maven Central): the stand-in service
// answers in one page, so the list holds every item found.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Mutable here; the SDK's list rejects add and remove.
 */
public class PaginatedScanList<T> extends ArrayList<T> {

    PaginatedScanList(Collection<T> items) {
        super(items);
    }
}
