package com.core.cbx.action.entity;

/**
 * The reference of the document an action works on, returned by
 * BaseActionContext.getReferenceInfo. No context in the build has one yet.
 */
public class ReferenceInfo {
}
