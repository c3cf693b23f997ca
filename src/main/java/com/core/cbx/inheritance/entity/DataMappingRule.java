package com.core.cbx.inheritance.entity;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.Collection;

/**
 * A data inheritance (a DataMappingRule record, whose id is the inheritance id): the processor
 * class that maps by it, and the rule of its root section.
 */
public class DataMappingRule {
    private final String processor;
    private final SectionMappingRule rootSectionMappingRule;

    public DataMappingRule(DynamicEntity rule) throws DataException {
        processor = rule.getString("processor");
        Collection<DynamicEntity> roots = rule.getEntityCollection("sectionMappingRules");
        // A rule without sections cannot be mapped: error 500004.
        if (roots.isEmpty()) {
            throw new DataException("500004", "The data mapping rule " + rule.getId() + " has no root section");
        }
        // The first section in collection order is taken as the root; any others are not read
        // here.
        rootSectionMappingRule = new SectionMappingRule(roots.iterator().next());
    }

    /**
     * The class name of the processor, or null for the default one.
     */
    public String getProcessor() {
        return processor;
    }

    public SectionMappingRule getRootSectionMappingRule() {
        return rootSectionMappingRule;
    }
}
