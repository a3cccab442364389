/*
 * Declares the states only; nothing here moves a view between them.
 */
package com.ralvavan.utils;

/**
 * Where a view stands in its show (ADDING, ADDED) and hide (REMOVING, REMOVED) animations.
 */
public enum DisplayStateType {
    ADDING,
    ADDED,
    REMOVING,
    REMOVED
}
