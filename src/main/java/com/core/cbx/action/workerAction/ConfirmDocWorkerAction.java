package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * Confirms a document: its editing status becomes "confirmed". The caller saves it.
 */
public class ConfirmDocWorkerAction implements WorkerAction {
    private final DynamicEntity doc;

    public ConfirmDocWorkerAction(DynamicEntity doc) {
        this.doc = doc;
    }

    @Override
    public void execute() throws ActionException {
        // Only the value changes. Nothing is saved here.
        doc.putValue("editingStatus", "confirmed");
    }
}
