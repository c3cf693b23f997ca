package com.core.cbx.action;

/**
 * Marks an action that ActionDispatcher runs in one transaction, rolled back when it fails.
 */
public interface Transactional {
}
