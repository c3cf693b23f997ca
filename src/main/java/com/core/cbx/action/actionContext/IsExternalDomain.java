/*
 * Holds a domain id fixed at construction and a flag that starts false and changes only through
 * the setter, so one context carries both question and answer.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class IsExternalDomain extends BaseSystemActionContext {
    private final String domainId;
    private boolean isExternalDomain;

    public IsExternalDomain(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setExternalDomain(boolean externalDomain) {
        isExternalDomain = externalDomain;
    }

    public boolean isExternalDomain() {
        return isExternalDomain;
    }
}
