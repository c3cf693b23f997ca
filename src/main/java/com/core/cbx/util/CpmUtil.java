package com.core.cbx.util;

import com.core.cbx.action.BaseAction;
import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.cpm.exception.CpmActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.validation.entity.ValidationError;
import com.core.cbx.validation.validator.MandatoryValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * CPM (critical path) documents: a CpmTempl gives a document, for each entity of its apply level,
 * a CpmDoc whose CpmTask rows are the template's tasks, planned a number of days from the date in
 * the document's anchor field.
 */
public final class CpmUtil {
    /**
     * The validation error id without its first two characters; both exceptions below use this
     * same code.
     */
    private static final String VALIDATION_ERROR = StringUtils.substring(BaseAction.VALIDATION_ERROR_ID, 2);

    private CpmUtil() {
    }

    /**
     * The FreeMarker template that describes the CPM documents of the module and apply level, or
     * null.
     */
    public static String getDescriptionFtl(String module, String appliedLevel) throws DataException {
        Criterion criterion = new Criterion("CpmDescription");
        criterion.addRestriction(Restriction.eq("module", module));
        criterion.addRestriction(Restriction.eq("appliedLevel", appliedLevel));
        DynamicEntity description = DynamicEntityModel.findUniqueBy(criterion, false);
        return description == null ? null : description.getString("descriptionFtl");
    }

    /**
     * A new CPM document of the document for one entity of the template's apply level (not saved).
     * A task planned from the anchor date needs that date.
     */
    public static DynamicEntity createCpmDoc(DynamicEntity cpmTempl, DynamicEntity doc, DynamicEntity applyEntity)
            throws CpmActionException, DataException {
        String anchorField = cpmTempl.getString("anchorField");
        // A blank anchorField gives no anchor date instead of reading a field with an empty name.
        // The error then names the template's field, not the document's.
        DateTime anchorDate = StringUtils.isBlank(anchorField) ? null : doc.getDateTime(anchorField);
        DynamicEntity cpmDoc = DynamicEntityModel.createDynamicEntity("CpmDoc");
        cpmDoc.setDomainId(doc.getDomainId());
        // module comes from the latest definition of the document's entity.
        cpmDoc.put("module", EntityDefManager.getLatestEntityDefinition(doc.getEntityName()).getModule());
        cpmDoc.put("docId", doc.getId());
        cpmDoc.put("appliedLevel", cpmTempl.getString("applyLevel"));
        cpmDoc.put("refId", applyEntity.getId());
        cpmDoc.put("cpmTemplId", cpmTempl.getId());
        cpmDoc.put("isLatest", Boolean.TRUE);
        for (DynamicEntity templTask : cpmTempl.getEntityCollection("cpmTemplTasks")) {
            Long offsetDays = templTask.getLong("offsetDays");
            // Only tasks with an offset need the anchor date, so a template whose tasks all lack
            // offsets works without one. The first such task fails the whole build, and no partial
            // document is returned.
            if (offsetDays != null && anchorDate == null) {
                throw StringUtils.isBlank(anchorField) ? missingValue(cpmTempl, "anchorField")
                        : missingValue(doc, anchorField);
            }
            DynamicEntity task = DynamicEntityModel.createDynamicEntity("CpmTask");
            task.setDomainId(doc.getDomainId());
            task.put("taskId", templTask.getString("taskId"));
            // A null offset means no planned date. With an anchor of 1 March and offsetDays 10,
            // the planned date is 11 March.
            task.put("planDate", offsetDays == null ? null : anchorDate.plusDays(offsetDays.intValue()));
            cpmDoc.getEntityCollection("cpmTasks").add(task);
        }
        return cpmDoc;
    }

    /**
     * The mandatory-field error for entity.fieldId, for example "CpmTempl.anchorField". It has
     * empty parameters, so it carries no label for the user.
     */
    private static CpmActionException missingValue(DynamicEntity entity, String fieldId) {
        String fieldPath = entity.getEntityName() + "." + fieldId;
        ValidationError error = new ValidationError(MandatoryValidator.ERROR_ID, MandatoryValidator.ERROR_MESSAGE,
                entity.getEntityName(), fieldId, fieldPath, new HashMap<String, Object>());
        return new CpmActionException(VALIDATION_ERROR, "No anchor date: " + fieldPath,
                Collections.singletonList(error));
    }

    /**
     * Adds the validation errors of the exception to those of the context ("validationError").
     */
    @SuppressWarnings("unchecked")
    public static void repackValidationError(CpmActionException e, BaseActionContext ctx) {
        // Errors are added to any list already on the context, so errors from earlier steps stay.
        // A new list is stored before it is filled, so the context sees what is added.
        List<ValidationError> errors = (List<ValidationError>) ctx.getResultValue("validationError");
        if (errors == null) {
            errors = new ArrayList<ValidationError>();
            ctx.setResult("validationError", errors);
        }
        errors.addAll(e.getValidationErrors());
    }

    /**
     * Fails, with the validation error on the context, when the template names an anchor field
     * that has no date on the context's document. An unknown template is left to the action.
     */
    public static void validateAnchorFieldDate(BaseActionContext ctx, String cpmTemplateId) throws ActionException {
        DynamicEntity cpmTempl;
        try {
            cpmTempl = DynamicEntityModel.getEntityHeaderById("CpmTempl", cpmTemplateId);
        } catch (DataException e) {
            // Only a failed read stops here. A missing template reads as null and passes this
            // check.
            throw new ActionException("013001", e);
        }
        String anchorField = cpmTempl == null ? null : cpmTempl.getString("anchorField");
        // A blank anchor field needs no date.
        if (StringUtils.isNotBlank(anchorField) && ctx.getDoc().getDateTime(anchorField) == null) {
            // The error goes on the context first, since the thrown ActionException carries only
            // the code and the message.
            repackValidationError(missingValue(ctx.getDoc(), anchorField), ctx);
            throw new ActionException(VALIDATION_ERROR, "The document has no anchor date.");
        }
    }
}
