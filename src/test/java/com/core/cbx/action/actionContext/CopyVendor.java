package com.core.cbx.action.actionContext;

import com.core.cbx.data.entity.DynamicEntity;

/**
 * A module's copy context, as the README shows it.
 */
public class CopyVendor extends CopyDoc {

    /**
     * Adds nothing to CopyDoc; it only gives the vendor's copy its own context type.
     */
    public CopyVendor(DynamicEntity vendor) {
        super(vendor);
    }
}
