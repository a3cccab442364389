package com.ralvavan.utils.os;

import java.util.concurrent.Executor;

/**
 * An Executor whose waiting work can be dropped.
 */
public interface IExecutor extends Executor {

    /**
     * Drops the work not started yet.
     */
    void clear();
}
