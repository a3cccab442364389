package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.listener.issue.SourceListener;

/**
 * Told of the source of an issue found by its identifier (KioskKitController.requestSourceForIssue).
 */
public interface KioskKitSourceListener extends SourceListener {
}
