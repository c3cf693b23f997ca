package com.core.cbx.item.workerAction;

import com.core.cbx.action.workerAction.AbstractPreImportWorkerAction;

/**
 * The pre-import hook of the module "item" of the root domain, for the tests: it logs the
 * reference of each record it is given.
 */
public class PreImportWorkerAction extends AbstractPreImportWorkerAction {

    @Override
    public void execute() {
        // One log line for each record the hook is given.
        msgLogger.log("checked " + getEntity().getReference());
    }
}
