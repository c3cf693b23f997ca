package com.core.cbx.inheritance;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.inheritance.entity.DataMappingRule;
import com.core.cbx.inheritance.transform.AbstractDMRProcessor;
import com.core.cbx.inheritance.transform.CBXDefaultProcessor;
import com.core.cbx.security.user.CntUser;

import org.apache.commons.lang.StringUtils;

/**
 * Data inheritance: maps a source record into a destination record by a stored data mapping rule
 * (DataMappingRule, SectionMappingRule and FieldMappingRule records), through the rule's
 * processor (CBXDefaultProcessor by default).
 */
public final class DataInheritanceModel {

    private DataInheritanceModel() {
    }

    /**
     * Maps the source into a new record of the root section's destination entity.
     */
    public static DynamicEntity transform(DynamicEntity source, String inheritanceId, CntUser user)
            throws DataException {
        // The rule is loaded again on every call, with no caching.
        DataMappingRule rule = loadRule(inheritanceId);
        DynamicEntity destination = DynamicEntityModel.createDynamicEntity(
                rule.getRootSectionMappingRule().getDestinationEntityDef().getEntityName());
        return transform(source, rule, user, destination, false);
    }

    /**
     * Maps the source into the destination and gives the record mapped into (the destination, or a
     * copy when the root section says so). With update, the processor updates the destination
     * instead.
     */
    public static DynamicEntity transform(DynamicEntity source, String inheritanceId, CntUser user,
            DynamicEntity destination, boolean update) throws DataException {
        return transform(source, loadRule(inheritanceId), user, destination, update);
    }

    private static DataMappingRule loadRule(String inheritanceId) throws DataException {
        // The full record is loaded because its section rules are needed.
        DynamicEntity rule = DynamicEntityModel.getFullEntity("DataMappingRule", inheritanceId);
        if (rule == null) {
            throw new DataException("500001", "No data mapping rule " + inheritanceId);
        }
        return new DataMappingRule(rule);
    }

    private static DynamicEntity transform(DynamicEntity source, DataMappingRule rule, CntUser user,
            DynamicEntity destination, boolean update) throws DataException {
        try {
            // Any class named must extend AbstractDMRProcessor and have a no-argument constructor.
            // Anything else, a ClassCastException included, ends up as error 500002. Only an empty
            // or null name falls back to the default.
            AbstractDMRProcessor processor = (AbstractDMRProcessor) Class.forName(
                    StringUtils.defaultIfEmpty(rule.getProcessor(), CBXDefaultProcessor.class.getName()))
                    .getDeclaredConstructor().newInstance();
            processor.setRuleContent(rule);
            processor.setUser(user);
            // With update, the source is not handed to the processor, and the destination itself
            // is returned.
            if (update) {
                processor.processUpdate(destination);
                return destination;
            }
            return processor.processTransform(source, destination);
        } catch (DataException e) {
            // Rethrown as is, so its own error code is kept rather than 500002.
            throw e;
        } catch (Exception e) {
            // The message reads the source, so the source must not be null.
            throw new DataException("500002", "Cannot map " + source.getEntityName() + " " + source.getId(), e);
        }
    }
}
