/*
 * Copies a vendor document the way CopyDocAction does, under the inheritance id vendorCopy.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.CopyVendor;

public class CopyVendorAction extends CopyDocAction<CopyVendor> {

    @Override
    protected String getInheritanceId() {
        return "vendorCopy";
    }
}
