package com.core.cbx.action;

import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The input and the results of one action call. The action of context
 * com.core.cbx.action.actionContext.X is com.core.cbx.action.XAction. The object id and type
 * ("system", "view", "form", ...) name what the access rules of the action are kept on; the
 * version of a form's rules is read from the document (AuthorizationUtil.authorizeAction).
 */
public abstract class BaseActionContext {
    private final String objectId;
    private final String objectType;
    /**
     * A plain map, since one context serves one call. An unset key reads as null.
     */
    private final Map<String, Object> results = new HashMap<String, Object>();
    /**
     * Not final: it is set after construction, for example by subclass constructors.
     */
    private DynamicEntity doc;

    protected BaseActionContext(String objectId, String objectType, int objectVersion) {
        this.objectId = objectId;
        this.objectType = objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    /**
     * The document the action works on (validated before the action runs), or null.
     */
    public DynamicEntity getDoc() {
        return doc;
    }

    public void setDoc(DynamicEntity doc) {
        this.doc = doc;
    }

    /**
     * The action id that validation profiles name: the context's simple name, uncapitalized.
     */
    public String getBaseActionId() {
        // For example, the context Logout gives "logout" and InitializeCpm gives "initializeCpm".
        return StringUtils.uncapitalize(getClass().getSimpleName());
    }

    public void setResult(String key, Object value) {
        results.put(key, value);
    }

    /**
     * Returns null for a key the action never set.
     */
    public Object getResultValue(String key) {
        return results.get(key);
    }

    /**
     * The reference of the document the action works on; none by default.
     */
    public ReferenceInfo getReferenceInfo() {
        // Subclasses override this to name a reference. The base returns none.
        return null;
    }
}
