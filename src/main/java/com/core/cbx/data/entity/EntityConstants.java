package com.core.cbx.data.entity;

/**
 * Constants shared by the entities; the per-entity constant interfaces extend its nested groups.
 */
public interface EntityConstants {

    /** Document status values. */
    interface DocStatus {
    }

    /** Editing status values. */
    interface EditingStatus {
    }
}
