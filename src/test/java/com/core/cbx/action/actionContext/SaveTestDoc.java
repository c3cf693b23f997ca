package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;

import org.apache.commons.lang.StringUtils;

/**
 * A test's form action: saves the document, and fails afterwards when asked to.
 */
public class SaveTestDoc extends BaseActionContext {
    private final boolean failAfterSave;

    public SaveTestDoc(DynamicEntity doc, boolean failAfterSave) {
        // The module is the uncapitalized entity name, for example "Vendor" becomes "vendor". The
        // action is always "form".
        super(StringUtils.uncapitalize(doc.getEntityName()), "form", doc.getEntityVersion());
        setDoc(doc);
        this.failAfterSave = failAfterSave;
    }

    public boolean isFailAfterSave() {
        return failAfterSave;
    }
}
