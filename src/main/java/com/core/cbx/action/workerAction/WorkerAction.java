package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;

/**
 * A step of work that an action, an import or a job runs on its own data, given through the
 * constructor or setters.
 */
public interface WorkerAction {

    void execute() throws ActionException;
}
