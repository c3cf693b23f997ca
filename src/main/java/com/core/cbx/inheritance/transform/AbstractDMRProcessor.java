package com.core.cbx.inheritance.transform;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a source record into a destination record by a data mapping rule. DataInheritanceModel
 * makes one processor per transformation: it hands it the rule and the user, then asks for the
 * transformation.
 */
public abstract class AbstractDMRProcessor {
    /**
     * The records that this transformation made (copies and new records); InheritanceHelper adds
     * each one.
     */
    protected final List<DynamicEntity> transformationContainer = new ArrayList<DynamicEntity>();

    /**
     * Maps the source into the destination and gives the record mapped into.
     */
    public abstract DynamicEntity processTransform(DynamicEntity source, DynamicEntity destination) throws Exception;

    /**
     * Updates a destination record that the rule mapped before.
     */
    public abstract void processUpdate(DynamicEntity destination) throws Exception;

    /**
     * The rule to map by (a DataMappingRule).
     */
    public abstract void setRuleContent(Object content);

    /**
     * Given before processTransform or processUpdate is called, like the rule.
     */
    public abstract void setUser(CntUser user);
}
