/*
 * Saves the context's document and, when the context asks, throws a fixed ActionException after
 * the save, so tests can observe a failure that follows a successful save. Data errors go through
 * ActionExceptionHandler instead of escaping raw.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.SaveTestDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.exception.DataException;

public class SaveTestDocAction extends BaseAction<SaveTestDoc> implements Transactional, CheckDocLockByOthers {

    @Override
    protected void process(SaveTestDoc actionContext) throws ActionException {
        try {
            DynamicEntityModel.saveEntity(actionContext.getDoc());
        } catch (DataException e) {
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }
        // Checked only after saveEntity has returned, so the document is already written when this
        // throws.
        if (actionContext.isFailAfterSave()) {
            throw new ActionException("999999", "Failed after the save");
        }
    }
}
