/*
 * Collects the string names used for notification profile data: two entity names, the field keys
 * of those entities, and the module identifier "notificationProfile". Recipient keys come in pairs
 * with a matching _VALUE key, and separate flag keys cover email, inbox and instant popup. As
 * interface fields these are compile-time constants inlined into each reading class, so changing
 * one requires recompiling its users. A class that implements this together with another constant
 * interface here, such as Domain, must qualify shared names like ID, since an unqualified field
 * inherited from two interfaces is a compile-time ambiguity.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface NotificationProfile {

  final String ENTITY_NAME_NOTIFICATION_PROFILE = "NotificationProfile";

  final String ENTITY_NAME_NOTIFICATION_PROFILE_HISTORY = "NotificationProfileHistory";

  final String BCC_EMAIL = "bccEmail";

  final String CC_EMAIL = "ccEmail";

  /**
   * Each recipients key has a twin whose string is the same name with Value appended, as do
   * CPM_TASKS and DOC_FIELDS.
   */
  final String COMPANY_RECIPIENTS = "companyRecipients";

  final String COMPANY_RECIPIENTS_VALUE = "companyRecipientsValue";

  final String CONTENT = "content";

  final String CPM_TASKS = "cpmTasks";

  final String CPM_TASKS_VALUE = "cpmTasksValue";

  final String CREATE_USER = "createUser";

  final String CREATE_USER_NAME = "createUserName";

  final String CREATED_ON = "createdOn";

  final String DOC_FIELDS = "docFields";

  final String DOC_FIELDS_VALUE = "docFieldsValue";

  final String DOC_REVISION = "docRevision";

  final String DOC_STATUS = "docStatus";

  final String DOC_VERSION = "docVersion";

  final String DOMAIN_ID = "domainId";

  final String DOMAIN_RECIPIENTS = "domainRecipients";

  final String DOMAIN_RECIPIENTS_VALUE = "domainRecipientsValue";

  final String EDITING_STATUS = "editingStatus";

  final String EMAIL_ENABLED = "emailEnabled";

  final String ENTITY_VERSION = "entityVersion";

  final String FIELD_ID = "fieldId";

  final String GROUP_RECIPIENTS = "groupRecipients";

  final String GROUP_RECIPIENTS_VALUE = "groupRecipientsValue";

  final String HUB_DOMAIN_ID = "hubDomainId";

  final String ID = "id";

  final String INBOX_ENABLED = "inboxEnabled";

  final String INSTANT_POPUP_ENABLED = "instantPopupEnabled";

  final String INTEGRATION_NOTE = "integrationNote";

  final String INTEGRATION_SOURCE = "integrationSource";

  final String INTEGRATION_STATUS = "integrationStatus";

  final String INTERNAL_SEQ_NO = "internalSeqNo";

  final String IS_FOR_REFERENCE = "isForReference";

  final String IS_LATEST = "isLatest";

  final String ITEM_ENTITY_NAME = "itemEntityName";

  final String ITEM_ID = "itemId";

  final String ITEM_REVISION = "itemRevision";

  final String OPERATION = "operation";

  final String PARENT_ID = "parentId";

  final String PATH = "path";

  final String PRIORITY = "priority";

  final String PROFILE_DESC = "profileDesc";

  final String PROFILE_NAME = "profileName";

  final String REF_NO = "refNo";

  final String REF_VALUE = "refValue";

  final String REVISION = "revision";

  final String STATUS = "status";

  final String SUBJECT = "subject";

  final String TASK_ASSIGNEE = "taskAssignee";

  final String TO_APL_CURRENT_APPROVER = "toAplCurrentApprover";

  final String TO_APL_NEXT_APPROVER = "toAplNextApprover";

  final String TO_APL_REQUESTER = "toAplRequester";

  final String TO_EMAIL = "toEmail";

  final String TRACKING_LEVEL = "trackingLevel";

  final String TYPE = "type";

  final String UPDATE_USER = "updateUser";

  final String UPDATE_USER_NAME = "updateUserName";

  final String UPDATED_ON = "updatedOn";

  final String USER_RECIPIENTS = "userRecipients";

  final String USER_RECIPIENTS_VALUE = "userRecipientsValue";

  final String VALUE_AFTER = "valueAfter";

  final String VALUE_BEFORE = "valueBefore";

  final String VERSION = "version";

  /**
   * Adds no members, so every constant read through it comes from EntityConstants.DocStatus.
   */
  interface DocStatus extends EntityConstants.DocStatus {

  }

  interface EditingStatus extends EntityConstants.EditingStatus {

  }

  /**
   * Neither extends nor declares anything, so it supplies no constants.
   */
  interface WorkflowStatus {

  }

  /**
   * Holds the module identifier, not a field key; it and TO_CONTACTS are declared after the nested
   * interfaces, apart from the other keys.
   */
  final String MODULE_ID = "notificationProfile";

  final String TO_CONTACTS = "toContacts";
}
