package com.core.cbx.action;

/**
 * Marks an action that is refused while another user locks its document.
 */
public interface CheckDocLockByOthers {
}
