/*
 * Collects the string names for system-level records: fifteen entity names such as SeqDef,
 * NaviDefault and DocReadMark, plus the field keys those records use. Within this package the
 * simple name System resolves to this interface rather than java.lang.System, so code here that
 * needs the platform class must write it fully qualified. The values are compile-time constants
 * inlined into each class that reads them, and the nested interfaces expose the shared document
 * and editing status constants.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface System {

  final String ENTITY_NAME_COST_CUSTOM_SRC_RETRIEVER = "CostCustomSrcRetriever";

  final String ENTITY_NAME_DOC_READ_MARK = "DocReadMark";

  final String ENTITY_NAME_DOC_RELATED_PARTY = "DocRelatedParty";

  final String ENTITY_NAME_DOC_UNIT = "DocUnit";

  final String ENTITY_NAME_FIELD_PATH = "FieldPath";

  final String ENTITY_NAME_FIELD_PATH_ATTR = "FieldPathAttr";

  final String ENTITY_NAME_LOGIN_FAILED = "LoginFailed";

  final String ENTITY_NAME_MODULE_NAVI_MAP = "ModuleNaviMap";

  final String ENTITY_NAME_NAVI_DEFAULT = "NaviDefault";

  final String ENTITY_NAME_REPORTING_TRANSACTION = "ReportingTransaction";

  final String ENTITY_NAME_SEQ_DEF = "SeqDef";

  final String ENTITY_NAME_UI_TRACKING = "UITracking";

  final String ENTITY_NAME_UNIFY_HISTORY = "UnifyHistory";

  final String ENTITY_NAME_USER_NAVI_DEFAULT = "UserNaviDefault";

  /**
   * Declared after the other entity names; its value matches the simple name of the
   * InstantNotification constants interface in this package.
   */
  final String ENTITY_NAME_INSTANT_NOTIFICATION = "InstantNotification";

  final String ACTION_ID = "actionId";

  final String CACHE_SIZE = "cacheSize";

  final String CHANGE_TYPE = "changeType";

  final String CLASS_FILE = "classFile";

  final String CLASS_PATH = "classPath";

  final String CLIENT_ADDRESS = "clientAddress";

  final String CREATE_USER = "createUser";

  final String CREATE_USER_NAME = "createUserName";

  /**
   * Both CREATED_BY and CREATE_USER exist with different strings, so pick the one matching the
   * record's field.
   */
  final String CREATED_BY = "createdBy";

  final String CREATED_ON = "createdOn";

  final String CURRENT_ROLE = "currentRole";

  final String CYCLE = "cycle";

  final String CYCLE_STARTED_ON = "cycleStartedOn";

  final String DEFAULT_NAVI_ENTRY_ID = "defaultNaviEntryId";

  final String DESCRIPTION = "description";

  final String DOC_ENTITY_NAME = "docEntityName";

  final String DOC_ENTITY_VERSION = "docEntityVersion";

  final String DOC_FIELD_ID = "docFieldId";

  final String DOC_ID = "docId";

  final String DOC_REF_NO = "docRefNo";

  final String DOC_REVISION = "docRevision";

  final String DOC_VERSION = "docVersion";

  final String DOMAIN_ID = "domainId";

  /**
   * Although its prefix matches the ENTITY_NAME_ constants above, this is a field key, not an
   * entity name.
   */
  final String ENTITY_NAME = "entityName";

  final String ENTITY_VERSION = "entityVersion";

  final String EXECUTE_TIME = "executeTime";

  final String FIELD_ID = "fieldId";

  final String FIELD_PATH_ATTR = "fieldPathAttr";

  final String FORM_ID = "formId";

  final String FORM_VERSION = "formVersion";

  final String HUB_DOMAIN_ID = "hubDomainId";

  final String ID = "id";

  final String INCREMENT_BY = "incrementBy";

  final String INTERNAL_SEQ_NO = "internalSeqNo";

  final String IS_FOR_REFERENCE = "isForReference";

  final String ITEM_ENTITY_NAME = "itemEntityName";

  final String ITEM_ID = "itemId";

  final String ITEM_REVISION = "itemRevision";

  final String KEY = "key";

  final String LABEL_KEY = "labelKey";

  final String LAST_READ_TIME = "lastReadTime";

  final String LOGIN_FAILED_ON = "loginFailedOn";

  final String MAX_VALUE = "maxValue";

  final String MODULE = "module";

  /**
   * Unlike Domain.MODULE_ID and NotificationProfile.MODULE_ID, which hold module identifiers, this
   * is the field key "moduleId", so reading MODULE_ID through a different interface yields a
   * different string.
   */
  final String MODULE_ID = "moduleId";

  final String NAME = "name";

  final String NAVI_ENTRY_ID = "naviEntryId";

  final String NAVI_ID = "naviId";

  final String NAVI_MODULE_ID = "naviModuleId";

  final String NAVI_REGION = "naviRegion";

  final String NAVI_TYPE = "naviType";

  final String NEXT_VAL = "nextVal";

  final String OPERATION = "operation";

  final String PARENT_ID = "parentId";

  final String PARTY_TYPE = "partyType";

  final String PATH = "path";

  final String REF_ENTITY_NAME = "refEntityName";

  final String REF_VALUE = "refValue";

  final String REVISION = "revision";

  final String SEQ_ID = "seqId";

  final String SESSION_ID = "sessionId";

  final String START_WITH = "startWith";

  final String TARGET_ENTITY_NAME = "targetEntityName";

  final String TARGET_ID = "targetId";

  final String TARGET_MODULE = "targetModule";

  final String TARGET_REVISION = "targetRevision";

  final String TRACKED_ON = "trackedOn";

  final String TYPE = "type";

  final String UI_PATH = "uiPath";

  final String UNIT_ID = "unitId";

  final String UPDATED_ON = "updatedOn";

  final String USER_ID = "userId";

  final String USERNAME = "username";

  final String VALUE = "value";

  final String VALUE_AFTER = "valueAfter";

  final String VALUE_BEFORE = "valueBefore";

  /**
   * The value keeps a lower-case x followed by a capital P, matching the camel-case form of the
   * other keys.
   */
  final String X_PATH = "xPath";

  /**
   * Adds no members of its own; every constant reached as System.DocStatus is inherited from
   * EntityConstants.DocStatus.
   */
  interface DocStatus extends EntityConstants.DocStatus {

  }

  interface EditingStatus extends EntityConstants.EditingStatus {

  }

  /**
   * Declares nothing and extends nothing, so it supplies no constants.
   */
  interface WorkflowStatus {

  }
}
