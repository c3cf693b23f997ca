package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;

/**
 * A unit of work that an action runs on a document.
 */
public interface WorkerAction {

    /**
     * Results, if any, are read from the worker's getters after this returns.
     */
    void execute() throws ActionException;
}
