package com.core.cbx.inheritance.entity;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.condition.ConditionService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * How one section (the root record "$Root", or a field holding records) of the source is mapped
 * into the destination (a SectionMappingRule record): its strategy (Multiple, Copy, Aggregation
 * or Reference), the destination entity, the condition that source records must match, and the
 * rules of its fields and sub-sections.
 */
public class SectionMappingRule {
    /**
     * The rule record the getters read on each call; the destination definition, condition and
     * child rules are read once, here in the constructor.
     */
    private final DynamicEntity rule;
    private final EntityDefinition destinationEntityDef;
    private final Condition mappingCondition;
    private final List<FieldMappingRule> fieldMappingRules = new ArrayList<FieldMappingRule>();
    private final List<SectionMappingRule> sectionMappingRules = new ArrayList<SectionMappingRule>();

    public SectionMappingRule(DynamicEntity rule) throws DataException {
        this.rule = rule;
        // Looked up once, in its latest version; a rule keeps the definition it read, even if a
        // newer version comes later.
        destinationEntityDef = EntityDefManager.getLatestEntityDefinition(rule.getString("dstEntityName"));
        String conditionId = rule.getString("conditionId");
        // A rule without conditionId gets a null mapping condition; otherwise the condition is
        // loaded when the rule is built.
        mappingCondition = conditionId == null ? null : ConditionService.getInstance().loadConditionById(conditionId);
        for (DynamicEntity fieldRule : rule.getEntityCollection("fieldMappingRules")) {
            fieldMappingRules.add(new FieldMappingRule(fieldRule));
        }
        // Sub-section rules are built recursively, so building the root rule loads the whole tree
        // with every definition and condition in it.
        for (DynamicEntity sectionRule : rule.getEntityCollection("sectionMappingRules")) {
            sectionMappingRules.add(new SectionMappingRule(sectionRule));
        }
    }

    public String getStrategy() {
        return rule.getString("strategy");
    }

    /**
     * "collection" or "entity": the kind of the destination field.
     */
    public String getDesSectionType() {
        return rule.getString("dstSectionType");
    }

    /**
     * The path of the source section from the parent's source record ("$Root" for the root).
     */
    public String getSourceSectionId() {
        return rule.getString("srcSectionId");
    }

    public String getSourceSectionName() {
        return lastPart(getSourceSectionId());
    }

    public String getDestinationSectionId() {
        return rule.getString("dstSectionId");
    }

    public String getDestinationSectionName() {
        return lastPart(getDestinationSectionId());
    }

    private static String lastPart(String path) {
        // The "." prefix makes a path without dots give itself: "$Root" gives "$Root",
        // "items.lines" gives "lines".
        return StringUtils.substringAfterLast("." + path, ".");
    }

    public EntityDefinition getDestinationEntityDef() {
        return destinationEntityDef;
    }

    public Condition getMappingCondition() {
        return mappingCondition;
    }

    public List<FieldMappingRule> getFieldMappingRules() {
        return fieldMappingRules;
    }

    public List<SectionMappingRule> getSectionMappingRules() {
        return sectionMappingRules;
    }

    @Override
    public String toString() {
        return getStrategy() + " " + getSourceSectionId() + " -> " + getDestinationSectionId();
    }
}
