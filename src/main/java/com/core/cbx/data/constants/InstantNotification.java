/*
 * Names the field keys of an instant notification record and exposes the shared document and
 * editing status constants through nested interfaces.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface InstantNotification {

  final String USER_ID = "userId";

  final String TITLE = "title";

  final String CONTENT = "content";

  final String PUBLISH_ON = "publishOn";

  final String SHOWN = "shown";

  interface DocStatus extends EntityConstants.DocStatus {

  }

  interface EditingStatus extends EntityConstants.EditingStatus {

  }

  interface WorkflowStatus {

  }
}
