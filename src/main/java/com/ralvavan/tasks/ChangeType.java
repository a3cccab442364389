package com.ralvavan.tasks;

/**
 * What happened to a task of a TasksManager.
 */
public enum ChangeType {
    /** posted */
    ADDED,
    /** published a progress */
    PROGRESS,
    /** process returned */
    SUCCEEDED,
    /** cancelled before or while running */
    CANCELLED,
    /** process threw */
    FAILED,
    /** taken out of the queue before it ran */
    REMOVED
}
