/*
 * Holds the document and the CPM template id that the InitializeCpm action works from.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;

import org.apache.commons.lang.StringUtils;

/**
 * Initializes CPM for the document from the CPM template of the id.
 */
public class InitializeCpm extends BaseActionContext {
    private final String cpmTemplateId;

    public InitializeCpm(DynamicEntity doc, String cpmTemplateId) {
        // The access rules are looked up on the form named by the uncapitalized entity name, e.g.
        // entity Item gives object id item.
        super(StringUtils.uncapitalize(doc.getEntityName()), "form", doc.getEntityVersion());
        setDoc(doc);
        this.cpmTemplateId = cpmTemplateId;
    }

    public String getCpmTemplateId() {
        return cpmTemplateId;
    }
}
