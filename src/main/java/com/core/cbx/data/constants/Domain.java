/*
 * Collects the string names used to address Domain data: five entity names, the field keys those
 * entities use, and the module identifier "domain". Every field is implicitly public static final
 * and, being a compile-time constant, is copied into each class that reads it, so a changed value
 * only takes effect once those classes are recompiled. The nested status interfaces give callers
 * one place, Domain.DocStatus or Domain.EditingStatus, from which to reach the shared status
 * constants.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface Domain {

  /**
   * Entity names have capitalized values, while the field keys that follow are lower camel case;
   * keep that split when adding either kind.
   */
  final String ENTITY_NAME_DOMAIN = "Domain";

  final String ENTITY_NAME_DOMAIN_ATTACHMENT = "DomainAttachment";

  final String ENTITY_NAME_DOMAIN_ATTRIBUTE = "DomainAttribute";

  final String ENTITY_NAME_DOMAIN_HISTORY = "DomainHistory";

  final String ENTITY_NAME_DOMAIN_IMAGE = "DomainImage";

  final String ATTACHMENT = "attachment";

  final String ATTACHMENT_TYPE = "attachmentType";

  final String ATTACHMENT_TYPE_NAME = "attachmentTypeName";

  final String CATEGORY = "category";

  final String CREATE_USER = "createUser";

  final String CREATE_USER_NAME = "createUserName";

  final String CREATED_ON = "createdOn";

  final String DESCRIPTION = "description";

  final String DOC_REVISION = "docRevision";

  final String DOC_STATUS = "docStatus";

  final String DOC_VERSION = "docVersion";

  final String DOMAIN_ATTACHMENTS = "domainAttachments";

  final String DOMAIN_ATTRIBUTES = "domainAttributes";

  final String DOMAIN_ID = "domainId";

  final String DOMAIN_IMAGES = "domainImages";

  final String EDITING_STATUS = "editingStatus";

  final String ENTITY_VERSION = "entityVersion";

  final String FIELD_ID = "fieldId";

  final String HUB_DOMAIN_ID = "hubDomainId";

  final String ID = "id";

  final String IMAGE_TYPE = "imageType";

  final String IMAGE_TYPE_NAME = "imageTypeName";

  final String INTEGRATION_NOTE = "integrationNote";

  final String INTEGRATION_SOURCE = "integrationSource";

  final String INTEGRATION_STATUS = "integrationStatus";

  final String INTERNAL_SEQ_NO = "internalSeqNo";

  final String IS_FOR_REFERENCE = "isForReference";

  final String ITEM_ENTITY_NAME = "itemEntityName";

  final String ITEM_ID = "itemId";

  final String ITEM_REVISION = "itemRevision";

  final String KEY = "key";

  final String LEVELS = "levels";

  final String NAME = "name";

  final String OPERATION = "operation";

  final String PARENT_ID = "parentId";

  final String PARENT_PATH = "parentPath";

  final String PATH = "path";

  final String REF_NO = "refNo";

  final String REF_VALUE = "refValue";

  final String REVISION = "revision";

  final String STATUS = "status";

  final String TRACKING_LEVEL = "trackingLevel";

  final String TYPE = "type";

  final String UPDATE_USER = "updateUser";

  final String UPDATE_USER_NAME = "updateUserName";

  final String UPDATED_ON = "updatedOn";

  final String VALUE = "value";

  final String VALUE_AFTER = "valueAfter";

  final String VALUE_BEFORE = "valueBefore";

  final String VERSION = "version";

  /**
   * Declares nothing of its own, so every constant reached through it is inherited from
   * EntityConstants.DocStatus.
   */
  interface DocStatus extends EntityConstants.DocStatus {

  }

  interface EditingStatus extends EntityConstants.EditingStatus {

  }

  /**
   * Neither extends nor declares anything, so it offers no constants.
   */
  interface WorkflowStatus {

  }

  /**
   * Unlike the field keys above, this holds the module's own identifier rather than a field name.
   */
  final String MODULE_ID = "domain";
}
