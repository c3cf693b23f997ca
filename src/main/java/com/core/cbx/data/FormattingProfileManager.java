package com.core.cbx.data;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

/**
 * The formatting profiles of fields: a FormattingProfile record of a domain names an entity and
 * a field, and holds the format of its values. They are read when asked for, so start-up has
 * nothing to load.
 */
public final class FormattingProfileManager {
    /**
     * init only logs; nothing is loaded ahead, so each getFormattingProfile call queries the
     * store.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(FormattingProfileManager.class);
    private static final FormattingProfileManager INSTANCE = new FormattingProfileManager();

    private FormattingProfileManager() {
    }

    public static FormattingProfileManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        LOGGER.debug("Formatting profiles ready");
    }

    /**
     * The profile of the field in the domain, or null (also for a null field).
     */
    public DynamicEntity getFormattingProfile(String domainId, FieldDefinition fieldDef) throws DataException {
        // A null field gives null without a query; a null domainId is still passed into the
        // restriction.
        if (fieldDef == null) {
            return null;
        }
        // A profile is named by domain, entity and field together, so all three restrictions are
        // needed to pick one record.
        Criterion criterion = new Criterion("FormattingProfile");
        criterion.addRestriction(Restriction.eq("domainId", domainId));
        criterion.addRestriction(Restriction.eq("entityName", fieldDef.getEntityName()));
        criterion.addRestriction(Restriction.eq("fieldId", fieldDef.getFieldId()));
        return DynamicEntityModel.findUniqueBy(criterion, false);
    }
}
