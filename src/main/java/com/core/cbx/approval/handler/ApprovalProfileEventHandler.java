package com.core.cbx.approval.handler;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

/**
 * What an approval profile runs when it is approved (invokeApprovedClass) or rejected
 * (invokeRejectedClass), before the document is saved. Implementations are named by the profile
 * and need a public constructor without arguments.
 */
public interface ApprovalProfileEventHandler {

    /**
     * @param doc the document of the approval; null when a rejected profile's document is missing
     */
    void execute(DynamicEntity doc, DynamicEntity aprvProfile) throws DataException, ActionException;
}
