package com.core.cbx.data.def;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

/**
 * The custom fields of CPM tasks, defined on their task templates: a CpmTaskTempl record per
 * taskId and domain, with a CpmTaskTemplField row per field (same attributes as a custom field
 * item).
 */
public final class CpmTaskTemplManager {

    private CpmTaskTemplManager() {
    }

    /**
     * The field of the task's template, or null.
     */
    public static DynamicEntity getCpmTaskTemplField(String domainId, String taskId, String fieldId)
            throws DataException {
        // Two lookups: the template by domain and task, then its field row by the template's id
        // and fieldId.
        Criterion criterion = new Criterion("CpmTaskTempl");
        criterion.addRestriction(Restriction.eq("domainId", domainId));
        criterion.addRestriction(Restriction.eq("taskId", taskId));
        DynamicEntity taskTemplate = DynamicEntityModel.findUniqueBy(criterion, false);
        // With no template for the task in the domain there is no field, and the second query is
        // skipped.
        if (taskTemplate == null) {
            return null;
        }
        Criterion fieldCriterion = new Criterion("CpmTaskTemplField");
        // parentId ties a field row to its template record.
        fieldCriterion.addRestriction(Restriction.eq("parentId", taskTemplate.getId()));
        fieldCriterion.addRestriction(Restriction.eq("fieldId", fieldId));
        return DynamicEntityModel.findUniqueBy(fieldCriterion, false);
    }
}
