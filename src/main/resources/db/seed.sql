-- Entity definitions and the rows the programs read. Each statement can run again harmlessly.

MERGE INTO CNT_ENTITY_DEF (ENTITY_NAME, ENTITY_VERSION, MODULE, TYPE, PRODUCT_TABLE_NAME, CUSTOM_TABLE_NAME)
KEY (ENTITY_NAME, ENTITY_VERSION) VALUES
  ('SystemConfig', 1, 'systemConfig', 'main', 'CNT_SYSTEM_CONFIG', NULL),
  ('CodelistBook', 1, 'codelist', 'main', 'CNT_CODELIST_BOOK', 'CNT_CODELIST_BOOK_CUST'),
  ('Codelist', 1, 'codelist', 'child', 'CNT_CODELIST', NULL),
  ('CodelistLinkInfo', 1, 'system', 'system', 'CNT_CODELIST_LINK_INFO', NULL),
  ('User', 1, 'user', 'main', 'CNT_USER', NULL),
  ('Scheduler', 1, 'scheduler', 'main', 'CNT_SCHEDULER', NULL),
  ('CommandLog', 1, 'commandLog', 'main', 'CNT_COMMAND_LOG', NULL),
  ('CommandError', 1, 'commandLog', 'child', 'CNT_COMMAND_ERROR', NULL),
  ('Notification', 1, 'notification', 'main', 'CNT_NOTIFICATION', NULL),
  ('NotificationToUser', 1, 'notification', 'child', 'CNT_NOTIFICATION_TO_USER', NULL),
  ('NotificationToEmail', 1, 'notification', 'child', 'CNT_NOTIFICATION_TO_EMAIL', NULL),
  ('NotificationAttachment', 1, 'notification', 'child', 'CNT_NOTIFICATION_ATTACHMENT', NULL),
  ('Attachment', 1, 'attachment', 'main', 'CNT_ATTACHMENT', NULL);

-- Fields stored in a column of the product table.
MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('SystemConfig', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('SystemConfig', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('SystemConfig', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('SystemConfig', 1, 'configKey', 'string', 'CONFIG_KEY', 'VARCHAR'),
  ('SystemConfig', 1, 'configValue', 'string', 'CONFIG_VALUE', 'VARCHAR'),
  ('CodelistBook', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('CodelistBook', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('CodelistBook', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('CodelistBook', 1, 'name', 'string', 'NAME', 'VARCHAR'),
  ('CodelistBook', 1, 'version', 'integer', 'VERSION', 'INT'),
  ('CodelistBook', 1, 'isLatest', 'boolean', 'IS_LATEST', 'BOOLEAN'),
  ('CodelistBook', 1, 'effectiveFrom', 'date', 'EFFECTIVE_FROM', 'DATE'),
  ('CodelistBook', 1, 'effectiveTo', 'date', 'EFFECTIVE_TO', 'DATE'),
  ('Codelist', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('Codelist', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('Codelist', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('Codelist', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('Codelist', 1, 'code', 'string', 'CODE', 'VARCHAR'),
  ('Codelist', 1, 'name', 'string', 'NAME', 'VARCHAR'),
  ('Codelist', 1, 'disabled', 'boolean', 'DISABLED', 'BOOLEAN'),
  ('Codelist', 1, 'internalSeqNo', 'integer', 'INTERNAL_SEQ_NO', 'BIGINT'),
  ('CodelistLinkInfo', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('CodelistLinkInfo', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('CodelistLinkInfo', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('CodelistLinkInfo', 1, 'refId', 'id', 'REF_ID', 'VARCHAR'),
  ('CodelistLinkInfo', 1, 'fieldId', 'string', 'FIELD_ID', 'VARCHAR'),
  ('User', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('User', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('User', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('User', 1, 'loginId', 'string', 'LOGIN_ID', 'VARCHAR'),
  ('User', 1, 'email', 'string', 'EMAIL', 'VARCHAR'),
  ('Scheduler', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('Scheduler', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('Scheduler', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('Scheduler', 1, 'name', 'string', 'NAME', 'VARCHAR'),
  ('Scheduler', 1, 'status', 'string', 'STATUS', 'VARCHAR'),
  ('Scheduler', 1, 'className', 'string', 'CLASS_NAME', 'VARCHAR'),
  ('Scheduler', 1, 'lastStartOn', 'datetime', 'LAST_START_ON', 'TIMESTAMP'),
  ('Scheduler', 1, 'lastEndOn', 'datetime', 'LAST_END_ON', 'TIMESTAMP'),
  ('Scheduler', 1, 'updatedOn', 'datetime', 'UPDATED_ON', 'TIMESTAMP'),
  ('Scheduler', 1, 'lastRunByName', 'string', 'LAST_RUN_BY_NAME', 'VARCHAR'),
  ('Scheduler', 1, 'lastRunByAddr', 'string', 'LAST_RUN_BY_ADDR', 'VARCHAR'),
  ('CommandLog', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('CommandLog', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('CommandLog', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('CommandLog', 1, 'commandId', 'string', 'COMMAND_ID', 'VARCHAR'),
  ('CommandLog', 1, 'commandType', 'string', 'COMMAND_TYPE', 'VARCHAR'),
  ('CommandLog', 1, 'reference', 'string', 'REFERENCE', 'VARCHAR'),
  ('CommandLog', 1, 'issuedOn', 'datetime', 'ISSUED_ON', 'TIMESTAMP'),
  ('CommandLog', 1, 'status', 'string', 'STATUS', 'VARCHAR'),
  ('CommandError', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('CommandError', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('CommandError', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('CommandError', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('CommandError', 1, 'errorCode', 'string', 'ERROR_CODE', 'VARCHAR'),
  ('CommandError', 1, 'errorMessage', 'string', 'ERROR_MESSAGE', 'VARCHAR'),
  ('CommandError', 1, 'severity', 'integer', 'SEVERITY', 'INT'),
  ('CommandError', 1, 'exception', 'clob', 'EXCEPTION', 'CLOB'),
  ('CommandError', 1, 'stacktrace', 'clob', 'STACKTRACE', 'CLOB'),
  ('Notification', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('Notification', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('Notification', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('Notification', 1, 'subject', 'string', 'SUBJECT', 'VARCHAR'),
  ('Notification', 1, 'content', 'clob', 'CONTENT', 'CLOB'),
  ('Notification', 1, 'emailEnabled', 'boolean', 'EMAIL_ENABLED', 'BOOLEAN'),
  ('NotificationToUser', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('NotificationToUser', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('NotificationToUser', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('NotificationToUser', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('NotificationToUser', 1, 'userId', 'id', 'USER_ID', 'VARCHAR'),
  ('NotificationToEmail', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('NotificationToEmail', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('NotificationToEmail', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('NotificationToEmail', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('NotificationToEmail', 1, 'emailAddr', 'string', 'EMAIL_ADDR', 'VARCHAR'),
  ('NotificationToEmail', 1, 'emailType', 'string', 'EMAIL_TYPE', 'VARCHAR'),
  ('NotificationAttachment', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('NotificationAttachment', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('NotificationAttachment', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('NotificationAttachment', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('Attachment', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('Attachment', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('Attachment', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('Attachment', 1, 'fileName', 'string', 'FILE_NAME', 'VARCHAR'),
  ('Attachment', 1, 'filePath', 'string', 'FILE_PATH', 'VARCHAR'),
  ('Attachment', 1, 'protocol', 'string', 'PROTOCOL', 'VARCHAR');

-- Fields that hold records: references (entity) and children (collection).
MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE, ENTITY_LOOKUP,
  ENTITY_LOOKUP_KEY)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('CodelistBook', 1, 'codelists', 'collection', NULL, NULL, 'Codelist', 'parentId'),
  ('CodelistLinkInfo', 1, 'codelistId', 'entity', 'CODELIST_ID', 'VARCHAR', 'Codelist', 'id'),
  ('CommandLog', 1, 'commandError', 'collection', NULL, NULL, 'CommandError', 'parentId'),
  ('Notification', 1, 'notificationToUsers', 'collection', NULL, NULL, 'NotificationToUser', 'parentId'),
  ('Notification', 1, 'notificationToEmails', 'collection', NULL, NULL, 'NotificationToEmail', 'parentId'),
  ('Notification', 1, 'notificationAttachments', 'collection', NULL, NULL, 'NotificationAttachment', 'parentId'),
  ('NotificationAttachment', 1, 'attachmentId', 'entity', 'ATTACHMENT_ID', 'VARCHAR', 'Attachment', 'id');

-- Custom fields, in the custom table; a codelist field names its book in DATA1.
MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE, PRODUCT_FIELD,
  DATA_TYPE, DATA1)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('CodelistBook', 1, 'custText1', 'string', 'CUST_TEXT1', 'VARCHAR', FALSE, NULL, NULL),
  ('CodelistBook', 1, 'custCodelist1', 'string', 'CUST_CODELIST1', 'VARCHAR', FALSE, 'codelist', 'COLOR');

-- Rows of data are only added when missing, so changes made since are kept.
-- Config values of the global domain.
MERGE INTO CNT_SYSTEM_CONFIG T USING (VALUES
  ('cfg-ui-format-date', '/', 'ui.format.date', 'dd/MM/yyyy'),
  ('cfg-ui-format-datetime', '/', 'ui.format.datetime', 'dd/MM/yyyy HH:mm:ss'),
  ('cfg-sys-mode', '/', 'sys.mode', 'prod'),
  ('cfg-monitoring', '/', 'system.enablePerformanceMonitoring', 'FALSE'),
  ('cfg-monitoring-intervals', '/', 'system.performanceMonitoringIntervals', '60'),
  ('cfg-serialized-expired-days', '/', 'system.serializedEntityExpiredDays', '30'),
  ('cfg-mail-smtp-host', '/', 'mail.smtp.host', 'localhost'),
  ('cfg-mail-smtp-port', '/', 'mail.smtp.port', '2525'),
  ('cfg-mail-from', '/', 'mail.from', 'cbx@localhost')
) S (ID, DOMAIN_ID, CONFIG_KEY, CONFIG_VALUE) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, DOMAIN_ID, CONFIG_KEY, CONFIG_VALUE) VALUES (S.ID, S.DOMAIN_ID, S.CONFIG_KEY, S.CONFIG_VALUE);

-- The users that the logins use: the system user (start-up), the backend user (backend programs)
-- and an ordinary user of the domain DEMO.
MERGE INTO CNT_USER T USING (VALUES
  ('user-system', '/', 'system', NULL),
  ('user-backend', 'backend', 'backend', NULL),
  ('user-demo', 'DEMO', 'demo', 'demo@localhost')
) S (ID, DOMAIN_ID, LOGIN_ID, EMAIL) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, DOMAIN_ID, LOGIN_ID, EMAIL) VALUES (S.ID, S.DOMAIN_ID, S.LOGIN_ID, S.EMAIL);

-- Scheduled jobs.
MERGE INTO CNT_SCHEDULER T USING (VALUES
  ('scheduler-cleanup', '/', 'cleanUpSerializedEntity', 'com.core.cbx.task.handler.CleanUpSerializedEntityDaysBeforeHandler')
) S (ID, DOMAIN_ID, NAME, CLASS_NAME) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, DOMAIN_ID, NAME, CLASS_NAME, STATUS) VALUES (S.ID, S.DOMAIN_ID, S.NAME, S.CLASS_NAME, 'inactive');

-- History definitions (their revisions are kept), custom field definitions and field paths.
MERGE INTO CNT_ENTITY_DEF (ENTITY_NAME, ENTITY_VERSION, MODULE, TYPE, PRODUCT_TABLE_NAME, CUSTOM_TABLE_NAME,
  REVISION_TRACKING)
KEY (ENTITY_NAME, ENTITY_VERSION) VALUES
  ('HistoryDef', 1, 'historyDef', 'main', 'CNT_HISTORY_DEF', NULL, 'all'),
  ('HistoryItem', 1, 'historyDef', 'child', 'CNT_HISTORY_ITEM', NULL, NULL),
  ('CustFieldDef', 1, 'custFieldDef', 'main', 'CNT_CUST_FIELD_DEF', NULL, NULL),
  ('CustFieldDefItem', 1, 'custFieldDef', 'child', 'CNT_CUST_FIELD_DEF_ITEM', NULL, NULL),
  ('FieldPath', 1, 'fieldPath', 'main', 'CNT_FIELD_PATH', NULL, NULL),
  ('FieldPathAttr', 1, 'fieldPath', 'child', 'CNT_FIELD_PATH_ATTR', NULL, NULL);

MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE, ENTITY_LOOKUP,
  ENTITY_LOOKUP_KEY)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('HistoryDef', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('HistoryDef', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('HistoryDef', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('HistoryDef', 1, 'applyEntity', 'string', 'APPLY_ENTITY', 'VARCHAR', NULL, NULL),
  ('HistoryDef', 1, 'historyItem', 'collection', NULL, NULL, 'HistoryItem', 'parentId'),
  ('HistoryItem', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('HistoryItem', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('HistoryItem', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('HistoryItem', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR', NULL, NULL),
  ('HistoryItem', 1, 'fieldId', 'string', 'FIELD_ID', 'VARCHAR', NULL, NULL),
  ('CustFieldDef', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('CustFieldDef', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('CustFieldDef', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('CustFieldDef', 1, 'module', 'string', 'MODULE', 'VARCHAR', NULL, NULL),
  ('CustFieldDef', 1, 'applyToEntity', 'string', 'APPLY_TO_ENTITY', 'VARCHAR', NULL, NULL),
  ('CustFieldDef', 1, 'applyToDomain', 'string', 'APPLY_TO_DOMAIN', 'VARCHAR', NULL, NULL),
  ('CustFieldDef', 1, 'status', 'string', 'STATUS', 'VARCHAR', NULL, NULL),
  ('CustFieldDef', 1, 'custFieldDefItem', 'collection', NULL, NULL, 'CustFieldDefItem', 'parentId'),
  ('CustFieldDefItem', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('CustFieldDefItem', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('CustFieldDefItem', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('CustFieldDefItem', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR', NULL, NULL),
  ('CustFieldDefItem', 1, 'fieldId', 'string', 'FIELD_ID', 'VARCHAR', NULL, NULL),
  ('CustFieldDefItem', 1, 'enabled', 'boolean', 'ENABLED', 'BOOLEAN', NULL, NULL),
  ('FieldPath', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('FieldPath', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('FieldPath', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('FieldPath', 1, 'entityName', 'string', 'ENTITY_NAME', 'VARCHAR', NULL, NULL),
  ('FieldPath', 1, 'formId', 'string', 'FORM_ID', 'VARCHAR', NULL, NULL),
  ('FieldPath', 1, 'fieldId', 'string', 'FIELD_ID', 'VARCHAR', NULL, NULL),
  ('FieldPath', 1, 'fieldPathAttr', 'collection', NULL, NULL, 'FieldPathAttr', 'parentId'),
  ('FieldPathAttr', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('FieldPathAttr', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('FieldPathAttr', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('FieldPathAttr', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR', NULL, NULL),
  ('FieldPathAttr', 1, 'key', 'string', 'ATTR_KEY', 'VARCHAR', NULL, NULL),
  ('FieldPathAttr', 1, 'value', 'string', 'ATTR_VALUE', 'VARCHAR', NULL, NULL);

-- Actions, validation and access rules
MERGE INTO CNT_ENTITY_DEF (ENTITY_NAME, ENTITY_VERSION, MODULE, TYPE, PRODUCT_TABLE_NAME, CUSTOM_TABLE_NAME)
KEY (ENTITY_NAME, ENTITY_VERSION) VALUES
  ('Condition', 1, 'condition', 'main', 'CNT_CONDITION', NULL),
  ('ValidationProfile', 1, 'validation', 'main', 'CNT_VALIDATION_PROFILE', NULL),
  ('ValidationRule', 1, 'validation', 'child', 'CNT_VALIDATION_RULE', NULL),
  ('ValidationField', 1, 'validation', 'child', 'CNT_VALIDATION_FIELD', NULL),
  ('ValidationFieldParam', 1, 'validation', 'child', 'CNT_VALIDATION_FIELD_PARAM', NULL),
  ('CpmTaskTempl', 1, 'cpmTaskTempl', 'main', 'CNT_CPM_TASK_TEMPL', NULL),
  ('CpmTaskTemplField', 1, 'cpmTaskTempl', 'child', 'CNT_CPM_TASK_TEMPL_FIELD', NULL),
  ('FormattingProfile', 1, 'formattingProfile', 'main', 'CNT_FORMATTING_PROFILE', NULL),
  ('AccessObject', 1, 'accessObject', 'main', 'CNT_ACCESS_OBJECT', NULL),
  ('RuleAction', 1, 'accessObject', 'system', 'CNT_RULE_ACTION', NULL),
  ('RuleUi', 1, 'accessObject', 'system', 'CNT_RULE_UI', NULL),
  ('MemberRole', 1, 'role', 'system', 'CNT_MEMBER_ROLE', NULL),
  ('GroupMember', 1, 'group', 'system', 'CNT_GROUP_MEMBER', NULL),
  ('DomainGroup', 1, 'domainGroup', 'main', 'CNT_DOMAIN_GROUP', NULL),
  ('DomainGroupMember', 1, 'domainGroup', 'child', 'CNT_DOMAIN_GROUP_MEMBER', NULL),
  ('DocLock', 1, 'system', 'system', 'CNT_DOC_LOCK', NULL),
  ('UITracking', 1, 'system', 'system', 'CNT_UI_TRACKING', NULL);

MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('User', 1, 'firstName', 'string', 'FIRST_NAME', 'VARCHAR'),
  ('User', 1, 'lastName', 'string', 'LAST_NAME', 'VARCHAR'),
  ('Condition', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('Condition', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('Condition', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('Condition', 1, 'expression', 'string', 'EXPRESSION', 'VARCHAR'),
  ('ValidationProfile', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('ValidationProfile', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('ValidationProfile', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('ValidationProfile', 1, 'refEntityName', 'string', 'REF_ENTITY_NAME', 'VARCHAR'),
  ('ValidationProfile', 1, 'refEntityVersion', 'integer', 'REF_ENTITY_VERSION', 'BIGINT'),
  ('ValidationProfile', 1, 'enabled', 'boolean', 'ENABLED', 'BOOLEAN'),
  ('ValidationProfile', 1, 'action', 'string', 'ACTION', 'VARCHAR'),
  ('ValidationProfile', 1, 'maxError', 'integer', 'MAX_ERROR', 'BIGINT'),
  ('ValidationProfile', 1, 'consolidateError', 'boolean', 'CONSOLIDATE_ERROR', 'BOOLEAN'),
  ('ValidationProfile', 1, 'ignoreCustomField', 'boolean', 'IGNORE_CUSTOM_FIELD', 'BOOLEAN'),
  ('ValidationRule', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('ValidationRule', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('ValidationRule', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('ValidationRule', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('ValidationRule', 1, 'ruleType', 'string', 'RULE_TYPE', 'VARCHAR'),
  ('ValidationRule', 1, 'validatorClassName', 'string', 'VALIDATOR_CLASS_NAME', 'VARCHAR'),
  ('ValidationRule', 1, 'enabled', 'boolean', 'ENABLED', 'BOOLEAN'),
  ('ValidationField', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('ValidationField', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('ValidationField', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('ValidationField', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('ValidationField', 1, 'refEntityName', 'string', 'REF_ENTITY_NAME', 'VARCHAR'),
  ('ValidationField', 1, 'fieldId', 'string', 'FIELD_ID', 'VARCHAR'),
  ('ValidationField', 1, 'fieldPath', 'string', 'FIELD_PATH', 'VARCHAR'),
  ('ValidationField', 1, 'enabled', 'boolean', 'ENABLED', 'BOOLEAN'),
  ('ValidationField', 1, 'conditionType', 'integer', 'CONDITION_TYPE', 'BIGINT'),
  ('ValidationFieldParam', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('ValidationFieldParam', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('ValidationFieldParam', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('ValidationFieldParam', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('ValidationFieldParam', 1, 'paramKey', 'string', 'PARAM_KEY', 'VARCHAR'),
  ('ValidationFieldParam', 1, 'paramValue', 'string', 'PARAM_VALUE', 'VARCHAR'),
  ('CustFieldDef', 1, 'isLatest', 'boolean', 'IS_LATEST', 'BOOLEAN'),
  ('CustFieldDefItem', 1, 'fieldLabel', 'string', 'FIELD_LABEL', 'VARCHAR'),
  ('CustFieldDefItem', 1, 'mandatory', 'boolean', 'MANDATORY', 'BOOLEAN'),
  ('CustFieldDefItem', 1, 'bookName', 'string', 'BOOK_NAME', 'VARCHAR'),
  ('CustFieldDefItem', 1, 'matchDateFieldId', 'string', 'MATCH_DATE_FIELD_ID', 'VARCHAR'),
  ('CpmTaskTempl', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('CpmTaskTempl', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('CpmTaskTempl', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('CpmTaskTempl', 1, 'taskId', 'string', 'TASK_ID', 'VARCHAR'),
  ('CpmTaskTemplField', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('CpmTaskTemplField', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('CpmTaskTemplField', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('CpmTaskTemplField', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('CpmTaskTemplField', 1, 'fieldId', 'string', 'FIELD_ID', 'VARCHAR'),
  ('CpmTaskTemplField', 1, 'bookName', 'string', 'BOOK_NAME', 'VARCHAR'),
  ('CpmTaskTemplField', 1, 'matchDateFieldId', 'string', 'MATCH_DATE_FIELD_ID', 'VARCHAR'),
  ('FormattingProfile', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('FormattingProfile', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('FormattingProfile', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('FormattingProfile', 1, 'entityName', 'string', 'ENTITY_NAME', 'VARCHAR'),
  ('FormattingProfile', 1, 'fieldId', 'string', 'FIELD_ID', 'VARCHAR'),
  ('FormattingProfile', 1, 'format', 'string', 'FORMAT', 'VARCHAR'),
  ('AccessObject', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('AccessObject', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('AccessObject', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('AccessObject', 1, 'objectId', 'string', 'OBJECT_ID', 'VARCHAR'),
  ('AccessObject', 1, 'objectType', 'string', 'OBJECT_TYPE', 'VARCHAR'),
  ('AccessObject', 1, 'objectVersion', 'integer', 'OBJECT_VERSION', 'BIGINT'),
  ('RuleAction', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('RuleAction', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('RuleAction', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('RuleAction', 1, 'roleId', 'id', 'ROLE_ID', 'VARCHAR'),
  ('RuleAction', 1, 'accessObjectId', 'id', 'ACCESS_OBJECT_ID', 'VARCHAR'),
  ('RuleAction', 1, 'actionId', 'string', 'ACTION_ID', 'VARCHAR'),
  ('RuleAction', 1, 'conditionId', 'id', 'CONDITION_ID', 'VARCHAR'),
  ('RuleAction', 1, 'accessRight', 'integer', 'ACCESS_RIGHT', 'BIGINT'),
  ('RuleUi', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('RuleUi', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('RuleUi', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('RuleUi', 1, 'roleId', 'id', 'ROLE_ID', 'VARCHAR'),
  ('RuleUi', 1, 'accessObjectId', 'id', 'ACCESS_OBJECT_ID', 'VARCHAR'),
  ('RuleUi', 1, 'uiId', 'string', 'UI_ID', 'VARCHAR'),
  ('RuleUi', 1, 'accessRight', 'integer', 'ACCESS_RIGHT', 'BIGINT'),
  ('MemberRole', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('MemberRole', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('MemberRole', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('MemberRole', 1, 'roleId', 'id', 'ROLE_ID', 'VARCHAR'),
  ('MemberRole', 1, 'memberId', 'id', 'MEMBER_ID', 'VARCHAR'),
  ('GroupMember', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('GroupMember', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('GroupMember', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('GroupMember', 1, 'groupId', 'id', 'GROUP_ID', 'VARCHAR'),
  ('GroupMember', 1, 'memberId', 'id', 'MEMBER_ID', 'VARCHAR'),
  ('DomainGroup', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('DomainGroup', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('DomainGroup', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('DomainGroup', 1, 'name', 'string', 'NAME', 'VARCHAR'),
  ('DomainGroup', 1, 'category', 'string', 'CATEGORY', 'VARCHAR'),
  ('DomainGroup', 1, 'ownerDomain', 'string', 'OWNER_DOMAIN', 'VARCHAR'),
  ('DomainGroupMember', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('DomainGroupMember', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('DomainGroupMember', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('DomainGroupMember', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('DomainGroupMember', 1, 'memberDomainId', 'string', 'MEMBER_DOMAIN_ID', 'VARCHAR'),
  ('DocLock', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('DocLock', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('DocLock', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('DocLock', 1, 'docId', 'id', 'DOC_ID', 'VARCHAR'),
  ('DocLock', 1, 'userId', 'id', 'USER_ID', 'VARCHAR'),
  ('UITracking', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('UITracking', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('UITracking', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('UITracking', 1, 'userId', 'string', 'USER_ID', 'VARCHAR'),
  ('UITracking', 1, 'sessionId', 'string', 'SESSION_ID', 'VARCHAR'),
  ('UITracking', 1, 'clientAddress', 'string', 'CLIENT_ADDRESS', 'VARCHAR'),
  ('UITracking', 1, 'actionId', 'string', 'ACTION_ID', 'VARCHAR'),
  ('UITracking', 1, 'executeTime', 'integer', 'EXECUTE_TIME', 'BIGINT'),
  ('UITracking', 1, 'trackedOn', 'datetime', 'TRACKED_ON', 'TIMESTAMP');

-- References to conditions, and children.
MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE, ENTITY_LOOKUP,
  ENTITY_LOOKUP_KEY)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('ValidationProfile', 1, 'condition', 'entity', 'CONDITION_ID', 'VARCHAR', 'Condition', 'id'),
  ('ValidationProfile', 1, 'validationRules', 'collection', NULL, NULL, 'ValidationRule', 'parentId'),
  ('ValidationRule', 1, 'condition', 'entity', 'CONDITION_ID', 'VARCHAR', 'Condition', 'id'),
  ('ValidationRule', 1, 'validationFields', 'collection', NULL, NULL, 'ValidationField', 'parentId'),
  ('ValidationField', 1, 'condition', 'entity', 'CONDITION_ID', 'VARCHAR', 'Condition', 'id'),
  ('ValidationField', 1, 'fieldParameters', 'collection', NULL, NULL, 'ValidationFieldParam', 'parentId'),
  ('CpmTaskTempl', 1, 'cpmTaskTemplFields', 'collection', NULL, NULL, 'CpmTaskTemplField', 'parentId'),
  ('DomainGroup', 1, 'domainGroupMembers', 'collection', NULL, NULL, 'DomainGroupMember', 'parentId');

-- The paths of custom fields, for the custom-field rule of validation.
UPDATE CNT_FIELD_DEF SET FIELD_PATH = ENTITY_NAME || '.' || FIELD_ID
 WHERE ENTITY_NAME = 'CodelistBook' AND PRODUCT_FIELD = FALSE AND FIELD_PATH IS NULL;

-- Favorites, navigation defaults and instant notifications
MERGE INTO CNT_ENTITY_DEF (ENTITY_NAME, ENTITY_VERSION, MODULE, TYPE, PRODUCT_TABLE_NAME, CUSTOM_TABLE_NAME)
KEY (ENTITY_NAME, ENTITY_VERSION) VALUES
  ('Favorite', 1, 'system', 'system', 'CNT_FAVORITE', NULL),
  ('View', 1, 'system', 'system', 'CNT_VIEW', NULL),
  ('NaviModule', 1, 'navigation', 'main', 'CNT_NAVI_MODULE', NULL),
  ('NaviEntry', 1, 'navigation', 'child', 'CNT_NAVI_ENTRY', NULL),
  ('UserNaviDefault', 1, 'system', 'system', 'CNT_USER_NAVI_DEFAULT', NULL),
  ('NaviDefault', 1, 'system', 'system', 'CNT_NAVI_DEFAULT', NULL),
  ('InstantNotification', 1, 'system', 'system', 'CNT_INSTANT_NOTIFICATION', NULL);

MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE, ENTITY_LOOKUP,
  ENTITY_LOOKUP_KEY)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('Favorite', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('Favorite', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('Favorite', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('Favorite', 1, 'name', 'string', 'NAME', 'VARCHAR', NULL, NULL),
  ('Favorite', 1, 'type', 'string', 'TYPE', 'VARCHAR', NULL, NULL),
  ('Favorite', 1, 'refId', 'id', 'REF_ID', 'VARCHAR', NULL, NULL),
  ('Favorite', 1, 'naviModuleId', 'string', 'NAVI_MODULE_ID', 'VARCHAR', NULL, NULL),
  ('Favorite', 1, 'seq', 'integer', 'SEQ', 'BIGINT', NULL, NULL),
  ('Favorite', 1, 'createUser', 'string', 'CREATE_USER', 'VARCHAR', NULL, NULL),
  ('View', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('View', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('View', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('View', 1, 'name', 'string', 'NAME', 'VARCHAR', NULL, NULL),
  ('NaviModule', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('NaviModule', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('NaviModule', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('NaviModule', 1, 'name', 'string', 'NAME', 'VARCHAR', NULL, NULL),
  ('NaviModule', 1, 'entries', 'collection', NULL, NULL, 'NaviEntry', 'parentId'),
  ('NaviEntry', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('NaviEntry', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('NaviEntry', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('NaviEntry', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR', NULL, NULL),
  ('NaviEntry', 1, 'naviEntryId', 'string', 'NAVI_ENTRY_ID', 'VARCHAR', NULL, NULL),
  ('NaviEntry', 1, 'name', 'string', 'NAME', 'VARCHAR', NULL, NULL),
  ('NaviEntry', 1, 'seq', 'integer', 'SEQ', 'BIGINT', NULL, NULL),
  ('UserNaviDefault', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('UserNaviDefault', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('UserNaviDefault', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('UserNaviDefault', 1, 'naviModuleId', 'string', 'NAVI_MODULE_ID', 'VARCHAR', NULL, NULL),
  ('UserNaviDefault', 1, 'username', 'string', 'USERNAME', 'VARCHAR', NULL, NULL),
  ('UserNaviDefault', 1, 'type', 'integer', 'TYPE', 'BIGINT', NULL, NULL),
  ('UserNaviDefault', 1, 'defaultNaviEntryId', 'string', 'DEFAULT_NAVI_ENTRY_ID', 'VARCHAR', NULL, NULL),
  ('NaviDefault', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('NaviDefault', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('NaviDefault', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('NaviDefault', 1, 'naviType', 'string', 'NAVI_TYPE', 'VARCHAR', NULL, NULL),
  ('NaviDefault', 1, 'naviRegion', 'string', 'NAVI_REGION', 'VARCHAR', NULL, NULL),
  ('NaviDefault', 1, 'naviId', 'string', 'NAVI_ID', 'VARCHAR', NULL, NULL),
  ('InstantNotification', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('InstantNotification', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('InstantNotification', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('InstantNotification', 1, 'userId', 'id', 'USER_ID', 'VARCHAR', NULL, NULL),
  ('InstantNotification', 1, 'title', 'string', 'TITLE', 'VARCHAR', NULL, NULL),
  ('InstantNotification', 1, 'content', 'string', 'CONTENT', 'VARCHAR', NULL, NULL),
  ('InstantNotification', 1, 'publishOn', 'datetime', 'PUBLISH_ON', 'TIMESTAMP', NULL, NULL),
  ('InstantNotification', 1, 'shown', 'boolean', 'SHOWN', 'BOOLEAN', NULL, NULL);
-- CPM
MERGE INTO CNT_ENTITY_DEF (ENTITY_NAME, ENTITY_VERSION, MODULE, TYPE, PRODUCT_TABLE_NAME, CUSTOM_TABLE_NAME)
KEY (ENTITY_NAME, ENTITY_VERSION) VALUES
  ('CpmTempl', 1, 'cpmTempl', 'main', 'CNT_CPM_TEMPL', NULL),
  ('CpmTemplTask', 1, 'cpmTempl', 'child', 'CNT_CPM_TEMPL_TASK', NULL),
  ('CpmDoc', 1, 'cpmDoc', 'main', 'CNT_CPM_DOC', NULL),
  ('CpmTask', 1, 'cpmDoc', 'child', 'CNT_CPM_TASK', 'CNT_CPM_TASK_CUST'),
  ('CpmDescription', 1, 'cpmDescription', 'main', 'CNT_CPM_DESCRIPTION', NULL);

MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE, PRODUCT_FIELD,
  ENTITY_LOOKUP, ENTITY_LOOKUP_KEY)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('CodelistBook', 1, 'isCpmInitialized', 'boolean', 'IS_CPM_INITIALIZED', 'BOOLEAN', TRUE, NULL, NULL),
  ('CpmTempl', 1, 'id', 'id', 'ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmTempl', 1, 'revision', 'integer', 'REVISION', 'BIGINT', TRUE, NULL, NULL),
  ('CpmTempl', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmTempl', 1, 'applyLevel', 'string', 'APPLY_LEVEL', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmTempl', 1, 'anchorField', 'string', 'ANCHOR_FIELD', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmTempl', 1, 'cpmTemplTasks', 'collection', NULL, NULL, TRUE, 'CpmTemplTask', 'parentId'),
  ('CpmTemplTask', 1, 'id', 'id', 'ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmTemplTask', 1, 'revision', 'integer', 'REVISION', 'BIGINT', TRUE, NULL, NULL),
  ('CpmTemplTask', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmTemplTask', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmTemplTask', 1, 'taskId', 'string', 'TASK_ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmTemplTask', 1, 'offsetDays', 'integer', 'OFFSET_DAYS', 'BIGINT', TRUE, NULL, NULL),
  ('CpmDoc', 1, 'id', 'id', 'ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmDoc', 1, 'revision', 'integer', 'REVISION', 'BIGINT', TRUE, NULL, NULL),
  ('CpmDoc', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmDoc', 1, 'module', 'string', 'MODULE', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmDoc', 1, 'docId', 'id', 'DOC_ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmDoc', 1, 'appliedLevel', 'string', 'APPLIED_LEVEL', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmDoc', 1, 'refId', 'id', 'REF_ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmDoc', 1, 'cpmTemplId', 'id', 'CPM_TEMPL_ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmDoc', 1, 'isLatest', 'boolean', 'IS_LATEST', 'BOOLEAN', TRUE, NULL, NULL),
  ('CpmDoc', 1, 'cpmTasks', 'collection', NULL, NULL, TRUE, 'CpmTask', 'parentId'),
  ('CpmTask', 1, 'id', 'id', 'ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmTask', 1, 'revision', 'integer', 'REVISION', 'BIGINT', TRUE, NULL, NULL),
  ('CpmTask', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmTask', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmTask', 1, 'taskId', 'string', 'TASK_ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmTask', 1, 'planDate', 'date', 'PLAN_DATE', 'DATE', TRUE, NULL, NULL),
  ('CpmTask', 1, 'custCodelist1', 'string', 'CUST_CODELIST1', 'VARCHAR', FALSE, NULL, NULL),
  ('CpmDescription', 1, 'id', 'id', 'ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmDescription', 1, 'revision', 'integer', 'REVISION', 'BIGINT', TRUE, NULL, NULL),
  ('CpmDescription', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmDescription', 1, 'module', 'string', 'MODULE', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmDescription', 1, 'appliedLevel', 'string', 'APPLIED_LEVEL', 'VARCHAR', TRUE, NULL, NULL),
  ('CpmDescription', 1, 'descriptionFtl', 'string', 'DESCRIPTION_FTL', 'VARCHAR', TRUE, NULL, NULL);
-- Notifications
MERGE INTO CNT_ENTITY_DEF (ENTITY_NAME, ENTITY_VERSION, MODULE, TYPE, PRODUCT_TABLE_NAME, CUSTOM_TABLE_NAME)
KEY (ENTITY_NAME, ENTITY_VERSION) VALUES
  ('NotificationRefDoc', 1, 'notification', 'child', 'CNT_NOTIFICATION_REF_DOC', NULL),
  ('NotificationProfile', 1, 'notificationProfile', 'main', 'CNT_NOTIFICATION_PROFILE', NULL),
  ('SelectionField', 1, 'system', 'child', 'CNT_SELECTION_FIELD', NULL),
  ('FreeText', 1, 'system', 'main', 'CNT_FREE_TEXT', NULL),
  ('Group', 1, 'group', 'main', 'CNT_GROUP', NULL),
  ('Domain', 1, 'domain', 'main', 'CNT_DOMAIN', NULL);

MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('Notification', 1, 'priority', 'string', 'PRIORITY', 'VARCHAR'),
  ('Notification', 1, 'reqDocId', 'id', 'REQ_DOC_ID', 'VARCHAR'),
  ('Notification', 1, 'reqEntityName', 'string', 'REQ_ENTITY_NAME', 'VARCHAR'),
  ('Notification', 1, 'inboxEnabled', 'boolean', 'INBOX_ENABLED', 'BOOLEAN'),
  ('Notification', 1, 'sentOn', 'datetime', 'SENT_ON', 'TIMESTAMP'),
  ('NotificationToUser', 1, 'emailSentStatus', 'integer', 'EMAIL_SENT_STATUS', 'BIGINT'),
  ('NotificationToUser', 1, 'deleted', 'boolean', 'DELETED', 'BOOLEAN'),
  ('NotificationToEmail', 1, 'emailSentStatus', 'integer', 'EMAIL_SENT_STATUS', 'BIGINT'),
  ('NotificationAttachment', 1, 'attachmentName', 'string', 'ATTACHMENT_NAME', 'VARCHAR'),
  ('NotificationRefDoc', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('NotificationRefDoc', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('NotificationRefDoc', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('NotificationRefDoc', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('NotificationRefDoc', 1, 'refDocId', 'id', 'REF_DOC_ID', 'VARCHAR'),
  ('NotificationRefDoc', 1, 'refEntityName', 'string', 'REF_ENTITY_NAME', 'VARCHAR'),
  ('NotificationRefDoc', 1, 'refDocRefNo', 'string', 'REF_DOC_REF_NO', 'VARCHAR'),
  ('NotificationProfile', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('NotificationProfile', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('NotificationProfile', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('NotificationProfile', 1, 'profileName', 'string', 'PROFILE_NAME', 'VARCHAR'),
  ('NotificationProfile', 1, 'subject', 'string', 'SUBJECT', 'VARCHAR'),
  ('NotificationProfile', 1, 'content', 'clob', 'CONTENT', 'CLOB'),
  ('NotificationProfile', 1, 'priority', 'string', 'PRIORITY', 'VARCHAR'),
  ('NotificationProfile', 1, 'inboxEnabled', 'boolean', 'INBOX_ENABLED', 'BOOLEAN'),
  ('NotificationProfile', 1, 'emailEnabled', 'boolean', 'EMAIL_ENABLED', 'BOOLEAN'),
  ('NotificationProfile', 1, 'instantPopupEnabled', 'boolean', 'INSTANT_POPUP_ENABLED', 'BOOLEAN'),
  ('NotificationProfile', 1, 'toAplRequester', 'boolean', 'TO_APL_REQUESTER', 'BOOLEAN'),
  ('NotificationProfile', 1, 'toAplCurrentApprover', 'boolean', 'TO_APL_CURRENT_APPROVER', 'BOOLEAN'),
  ('NotificationProfile', 1, 'toAplNextApprover', 'boolean', 'TO_APL_NEXT_APPROVER', 'BOOLEAN'),
  ('NotificationProfile', 1, 'toContacts', 'boolean', 'TO_CONTACTS', 'BOOLEAN'),
  ('NotificationProfile', 1, 'taskAssignee', 'boolean', 'TASK_ASSIGNEE', 'BOOLEAN'),
  ('NotificationProfile', 1, 'toEmail', 'string', 'TO_EMAIL', 'VARCHAR'),
  ('NotificationProfile', 1, 'ccEmail', 'string', 'CC_EMAIL', 'VARCHAR'),
  ('NotificationProfile', 1, 'bccEmail', 'string', 'BCC_EMAIL', 'VARCHAR'),
  ('SelectionField', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('SelectionField', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('SelectionField', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('SelectionField', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('SelectionField', 1, 'parentEntity', 'string', 'PARENT_ENTITY', 'VARCHAR'),
  ('SelectionField', 1, 'fieldId', 'string', 'FIELD_ID', 'VARCHAR'),
  ('SelectionField', 1, 'internalSeqNo', 'integer', 'INTERNAL_SEQ_NO', 'BIGINT'),
  ('SelectionField', 1, 'ref', 'entity-dynamic', 'REF_ID', 'VARCHAR'),
  ('SelectionField', 1, 'refEntity', 'string', 'REF_ENTITY', 'VARCHAR'),
  ('Group', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('Group', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('Group', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('Domain', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('Domain', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('Domain', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('FreeText', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('FreeText', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('FreeText', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('FreeText', 1, 'content', 'string', 'CONTENT', 'VARCHAR');

-- The reference documents, and the recipients chosen in a profile (of SelectionField records;
-- those of docFields refer to FreeText records, whose content is a field path of the document).
MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE, ENTITY_LOOKUP,
  ENTITY_LOOKUP_KEY)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('Notification', 1, 'notificationRefDocs', 'collection', NULL, NULL, 'NotificationRefDoc', 'parentId'),
  ('NotificationProfile', 1, 'userRecipients', 'selection', NULL, NULL, 'SelectionField', 'parentId'),
  ('NotificationProfile', 1, 'groupRecipients', 'selection', NULL, NULL, 'SelectionField', 'parentId'),
  ('NotificationProfile', 1, 'domainRecipients', 'selection', NULL, NULL, 'SelectionField', 'parentId'),
  ('NotificationProfile', 1, 'docFields', 'selection', NULL, NULL, 'SelectionField', 'parentId');

-- The assignees of a CPM task (users or groups), whom a notification can name.
MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE, ENTITY_LOOKUP,
  ENTITY_LOOKUP_KEY)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('CpmTask', 1, 'cpmTaskAssignees', 'selection', NULL, NULL, 'SelectionField', 'parentId');

-- Import
-- Labels, and hierarchies (HCL) and images that import columns fill; vendors and
-- items with their colors, the documents of an import file.
MERGE INTO CNT_ENTITY_DEF (ENTITY_NAME, ENTITY_VERSION, MODULE, TYPE, PRODUCT_TABLE_NAME, CUSTOM_TABLE_NAME)
KEY (ENTITY_NAME, ENTITY_VERSION) VALUES
  ('Label', 1, 'label', 'main', 'CNT_LABEL', NULL),
  ('Hcl', 1, 'hcl', 'main', 'CNT_HCL', NULL),
  ('HclNode', 1, 'hcl', 'child', 'CNT_HCL_NODE', NULL),
  ('Image', 1, 'image', 'main', 'CNT_IMAGE', NULL),
  ('Vendor', 1, 'vendor', 'main', 'CNT_VENDOR', NULL),
  ('Item', 1, 'item', 'main', 'CNT_ITEM', NULL),
  ('ItemColor', 1, 'item', 'child', 'CNT_ITEM_COLOR', NULL);

MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE, DATA_TYPE, DATA1,
  ENTITY_LOOKUP, ENTITY_LOOKUP_KEY)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('FieldPath', 1, 'labelKey', 'string', 'LABEL_KEY', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Label', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Label', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL, NULL, NULL),
  ('Label', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Label', 1, 'locale', 'string', 'LOCALE', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Label', 1, 'labelKey', 'string', 'LABEL_KEY', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Label', 1, 'labelValue', 'string', 'LABEL_VALUE', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Hcl', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Hcl', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL, NULL, NULL),
  ('Hcl', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Hcl', 1, 'name', 'string', 'NAME', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Hcl', 1, 'hclNodes', 'collection', NULL, NULL, NULL, NULL, 'HclNode', 'hclId'),
  ('HclNode', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('HclNode', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL, NULL, NULL),
  ('HclNode', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('HclNode', 1, 'hclId', 'id', 'HCL_ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('HclNode', 1, 'name', 'string', 'NAME', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('HclNode', 1, 'fullLineage', 'string', 'FULL_LINEAGE', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Image', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Image', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL, NULL, NULL),
  ('Image', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Image', 1, 'createUser', 'string', 'CREATE_USER', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Image', 1, 'createUserName', 'string', 'CREATE_USER_NAME', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Image', 1, 'createdOn', 'datetime', 'CREATED_ON', 'TIMESTAMP', NULL, NULL, NULL, NULL),
  ('Image', 1, 'original', 'entity', 'ORIGINAL_ID', 'VARCHAR', NULL, NULL, 'Attachment', 'id'),
  ('Vendor', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Vendor', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL, NULL, NULL),
  ('Vendor', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Vendor', 1, 'hubDomainId', 'string', 'HUB_DOMAIN_ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Vendor', 1, 'refNo', 'string', 'REF_NO', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Vendor', 1, 'isLatest', 'boolean', 'IS_LATEST', 'BOOLEAN', NULL, NULL, NULL, NULL),
  ('Vendor', 1, 'docStatus', 'string', 'DOC_STATUS', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Vendor', 1, 'vendorName', 'string', 'VENDOR_NAME', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Item', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Item', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL, NULL, NULL),
  ('Item', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Item', 1, 'hubDomainId', 'string', 'HUB_DOMAIN_ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Item', 1, 'refNo', 'string', 'REF_NO', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Item', 1, 'isLatest', 'boolean', 'IS_LATEST', 'BOOLEAN', NULL, NULL, NULL, NULL),
  ('Item', 1, 'docStatus', 'string', 'DOC_STATUS', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Item', 1, 'itemName', 'string', 'ITEM_NAME', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('Item', 1, 'launchDate', 'date', 'LAUNCH_DATE', 'DATE', NULL, NULL, NULL, NULL),
  ('Item', 1, 'size', 'string', 'SIZE_ID', 'VARCHAR', 'codelist', 'SIZE', NULL, NULL),
  ('Item', 1, 'vendor', 'entity', 'VENDOR_ID', 'VARCHAR', NULL, NULL, 'Vendor', 'id'),
  ('Item', 1, 'vendorLink', 'entity-link', 'VENDOR_LINK', 'VARCHAR', NULL, NULL, 'Vendor', 'id'),
  ('Item', 1, 'hierarchy', 'entity', 'HIERARCHY_ID', 'VARCHAR', NULL, NULL, 'HclNode', 'id'),
  ('Item', 1, 'image', 'entity', 'IMAGE_ID', 'VARCHAR', NULL, NULL, 'Image', 'id'),
  ('Item', 1, 'tags', 'selection', NULL, NULL, 'selection-codelist', 'SIZE', 'SelectionField', 'parentId'),
  ('Item', 1, 'itemColors', 'collection', NULL, NULL, NULL, NULL, 'ItemColor', 'parentId'),
  ('ItemColor', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('ItemColor', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL, NULL, NULL),
  ('ItemColor', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('ItemColor', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('ItemColor', 1, 'color', 'string', 'COLOR', 'VARCHAR', NULL, NULL, NULL, NULL),
  ('ItemColor', 1, 'remark', 'string', 'REMARK', 'VARCHAR', NULL, NULL, NULL, NULL);

-- Import settings: system-field columns are not imported; cancelled documents are not reactivated
-- (import.<module>.reactivateCanceledDoc, when set, decides for a module).
MERGE INTO CNT_SYSTEM_CONFIG T USING (VALUES
  ('cfg-import-override-sys-fields', '/', 'import.overrideSystemFields', 'false'),
  ('cfg-import-reactivate-canceled', '/', 'import.reactivateCanceledDoc', 'false')
) S (ID, DOMAIN_ID, CONFIG_KEY, CONFIG_VALUE) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, DOMAIN_ID, CONFIG_KEY, CONFIG_VALUE) VALUES (S.ID, S.DOMAIN_ID, S.CONFIG_KEY, S.CONFIG_VALUE);

-- Labels of the modules and fields that import messages name, and the fields' label keys.
MERGE INTO CNT_LABEL T USING (VALUES
  ('label-item', '/', 'en_US', 'lbl.item', 'Item'),
  ('label-vendor', '/', 'en_US', 'lbl.vendor', 'Vendor'),
  ('label-item-size', '/', 'en_US', 'lbl.item.size', 'Size'),
  ('label-item-vendor', '/', 'en_US', 'lbl.item.vendor', 'Vendor')
) S (ID, DOMAIN_ID, LOCALE, LABEL_KEY, LABEL_VALUE) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, DOMAIN_ID, LOCALE, LABEL_KEY, LABEL_VALUE)
  VALUES (S.ID, S.DOMAIN_ID, S.LOCALE, S.LABEL_KEY, S.LABEL_VALUE);
MERGE INTO CNT_FIELD_PATH T USING (VALUES
  ('field-path-item-size', '/', 'Item', 'itemForm', 'size', 'lbl.item.size'),
  ('field-path-item-vendor', '/', 'Item', 'itemForm', 'vendor', 'lbl.item.vendor')
) S (ID, DOMAIN_ID, ENTITY_NAME, FORM_ID, FIELD_ID, LABEL_KEY) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, DOMAIN_ID, ENTITY_NAME, FORM_ID, FIELD_ID, LABEL_KEY)
  VALUES (S.ID, S.DOMAIN_ID, S.ENTITY_NAME, S.FORM_ID, S.FIELD_ID, S.LABEL_KEY);

-- Data inheritance, document copy, external access and master records
MERGE INTO CNT_ENTITY_DEF (ENTITY_NAME, ENTITY_VERSION, MODULE, TYPE, PRODUCT_TABLE_NAME, CUSTOM_TABLE_NAME)
KEY (ENTITY_NAME, ENTITY_VERSION) VALUES
  ('DataMappingRule', 1, 'dataMapping', 'main', 'CNT_DATA_MAPPING_RULE', NULL),
  ('SectionMappingRule', 1, 'dataMapping', 'child', 'CNT_SECTION_MAPPING_RULE', NULL),
  ('FieldMappingRule', 1, 'dataMapping', 'child', 'CNT_FIELD_MAPPING_RULE', NULL),
  ('VendorContact', 1, 'vendor', 'child', 'CNT_VENDOR_CONTACT', NULL),
  ('ExternalAccessRequest', 1, 'externalAccess', 'main', 'CNT_EXTERNAL_ACCESS_REQUEST', NULL),
  ('ExternalPartyDomain', 1, 'externalAccess', 'system', 'CNT_EXTERNAL_PARTY_DOMAIN', NULL),
  ('Role', 1, 'role', 'main', 'CNT_ROLE', NULL),
  ('AccessObjectCondition', 1, 'accessObject', 'child', 'CNT_ACCESS_OBJECT_CONDITION', NULL),
  ('MemberRuleData', 1, 'accessObject', 'child', 'CNT_MEMBER_RULE_DATA', NULL),
  ('AccessObjectAction', 1, 'accessObject', 'child', 'CNT_ACCESS_OBJECT_ACTION', NULL),
  ('UserAcsRule', 1, 'userAcsRule', 'main', 'CNT_USER_ACS_RULE', NULL);

MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('DataMappingRule', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('DataMappingRule', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('DataMappingRule', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('DataMappingRule', 1, 'processor', 'string', 'PROCESSOR', 'VARCHAR'),
  ('SectionMappingRule', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('SectionMappingRule', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('SectionMappingRule', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('SectionMappingRule', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('SectionMappingRule', 1, 'internalSeqNo', 'integer', 'INTERNAL_SEQ_NO', 'BIGINT'),
  ('SectionMappingRule', 1, 'strategy', 'string', 'STRATEGY', 'VARCHAR'),
  ('SectionMappingRule', 1, 'srcSectionId', 'string', 'SRC_SECTION_ID', 'VARCHAR'),
  ('SectionMappingRule', 1, 'dstSectionId', 'string', 'DST_SECTION_ID', 'VARCHAR'),
  ('SectionMappingRule', 1, 'dstSectionType', 'string', 'DST_SECTION_TYPE', 'VARCHAR'),
  ('SectionMappingRule', 1, 'dstEntityName', 'string', 'DST_ENTITY_NAME', 'VARCHAR'),
  ('SectionMappingRule', 1, 'conditionId', 'id', 'CONDITION_ID', 'VARCHAR'),
  ('FieldMappingRule', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('FieldMappingRule', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('FieldMappingRule', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('FieldMappingRule', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('FieldMappingRule', 1, 'type', 'string', 'TYPE', 'VARCHAR'),
  ('FieldMappingRule', 1, 'mappingFieldName', 'string', 'MAPPING_FIELD_NAME', 'VARCHAR'),
  ('FieldMappingRule', 1, 'mappedValue', 'string', 'MAPPED_VALUE', 'VARCHAR'),
  ('FieldMappingRule', 1, 'dstFieldId', 'string', 'DST_FIELD_ID', 'VARCHAR'),
  ('FieldMappingRule', 1, 'dstFieldType', 'string', 'DST_FIELD_TYPE', 'VARCHAR'),
  ('FieldMappingRule', 1, 'aggregationType', 'string', 'AGGREGATION_TYPE', 'VARCHAR'),
  ('Vendor', 1, 'code', 'string', 'CODE', 'VARCHAR'),
  ('Vendor', 1, 'profileType', 'integer', 'PROFILE_TYPE', 'BIGINT'),
  ('Vendor', 1, 'editingStatus', 'string', 'EDITING_STATUS', 'VARCHAR'),
  ('Vendor', 1, 'adoptExternalAccess', 'boolean', 'ADOPT_EXTERNAL_ACCESS', 'BOOLEAN'),
  ('VendorContact', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('VendorContact', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('VendorContact', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('VendorContact', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('VendorContact', 1, 'firstName', 'string', 'FIRST_NAME', 'VARCHAR'),
  ('VendorContact', 1, 'lastName', 'string', 'LAST_NAME', 'VARCHAR'),
  ('VendorContact', 1, 'email', 'string', 'EMAIL', 'VARCHAR'),
  ('ExternalAccessRequest', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('ExternalAccessRequest', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('ExternalAccessRequest', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('ExternalAccessRequest', 1, 'ownerDomainId', 'string', 'OWNER_DOMAIN_ID', 'VARCHAR'),
  ('ExternalAccessRequest', 1, 'accessCategory', 'string', 'ACCESS_CATEGORY', 'VARCHAR'),
  ('ExternalAccessRequest', 1, 'status', 'string', 'STATUS', 'VARCHAR'),
  ('ExternalAccessRequest', 1, 'externalPartyObject', 'blob', 'EXTERNAL_PARTY_OBJECT', 'BLOB'),
  ('ExternalAccessRequest', 1, 'externalDomainId', 'string', 'EXTERNAL_DOMAIN_ID', 'VARCHAR'),
  ('ExternalAccessRequest', 1, 'externalDomainType', 'string', 'EXTERNAL_DOMAIN_TYPE', 'VARCHAR'),
  ('ExternalAccessRequest', 1, 'updatedOn', 'datetime', 'UPDATED_ON', 'TIMESTAMP'),
  ('ExternalPartyDomain', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('ExternalPartyDomain', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('ExternalPartyDomain', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('ExternalPartyDomain', 1, 'partyId', 'id', 'PARTY_ID', 'VARCHAR'),
  ('ExternalPartyDomain', 1, 'spokeDomainId', 'string', 'SPOKE_DOMAIN_ID', 'VARCHAR'),
  ('User', 1, 'password', 'string', 'PASSWORD', 'VARCHAR'),
  ('User', 1, 'defaultWorkingDomainId', 'string', 'DEFAULT_WORKING_DOMAIN_ID', 'VARCHAR'),
  ('Role', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('Role', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('Role', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('Role', 1, 'name', 'string', 'NAME', 'VARCHAR'),
  ('Group', 1, 'name', 'string', 'NAME', 'VARCHAR'),
  ('GroupMember', 1, 'memberType', 'integer', 'MEMBER_TYPE', 'BIGINT'),
  ('MemberRole', 1, 'memberType', 'integer', 'MEMBER_TYPE', 'BIGINT'),
  ('MemberRole', 1, 'accessRight', 'integer', 'ACCESS_RIGHT', 'BIGINT'),
  ('Condition', 1, 'name', 'string', 'NAME', 'VARCHAR'),
  ('Condition', 1, 'isSys', 'boolean', 'IS_SYS', 'BOOLEAN'),
  ('AccessObject', 1, 'name', 'string', 'NAME', 'VARCHAR'),
  ('AccessObjectCondition', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('AccessObjectCondition', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('AccessObjectCondition', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('AccessObjectCondition', 1, 'accessObjectId', 'id', 'ACCESS_OBJECT_ID', 'VARCHAR'),
  ('AccessObjectCondition', 1, 'conditionId', 'id', 'CONDITION_ID', 'VARCHAR'),
  ('MemberRuleData', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('MemberRuleData', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('MemberRuleData', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('MemberRuleData', 1, 'memberId', 'id', 'MEMBER_ID', 'VARCHAR'),
  ('MemberRuleData', 1, 'memberType', 'integer', 'MEMBER_TYPE', 'BIGINT'),
  ('MemberRuleData', 1, 'accessObjectId', 'id', 'ACCESS_OBJECT_ID', 'VARCHAR'),
  ('MemberRuleData', 1, 'conditionId', 'id', 'CONDITION_ID', 'VARCHAR'),
  ('MemberRuleData', 1, 'accessRight', 'integer', 'ACCESS_RIGHT', 'BIGINT'),
  ('AccessObjectAction', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('AccessObjectAction', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('AccessObjectAction', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('AccessObjectAction', 1, 'accessObjectId', 'id', 'ACCESS_OBJECT_ID', 'VARCHAR'),
  ('AccessObjectAction', 1, 'actionId', 'string', 'ACTION_ID', 'VARCHAR'),
  ('AccessObjectAction', 1, 'accessRight', 'integer', 'ACCESS_RIGHT', 'BIGINT'),
  ('UserAcsRule', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('UserAcsRule', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('UserAcsRule', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('UserAcsRule', 1, 'docStatus', 'string', 'DOC_STATUS', 'VARCHAR'),
  ('UserAcsRule', 1, 'type', 'integer', 'TYPE', 'BIGINT'),
  ('UserAcsRule', 1, 'memberId', 'string', 'MEMBER_ID', 'VARCHAR'),
  ('UserAcsRule', 1, 'memberType', 'integer', 'MEMBER_TYPE', 'BIGINT'),
  ('UserAcsRule', 1, 'ip', 'string', 'IP', 'VARCHAR');

-- The sections and fields of mapping rules, the contacts of vendors, the groups of users, the
-- roles of groups, and the conditions, data rules and actions of access objects.
MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE, ENTITY_LOOKUP,
  ENTITY_LOOKUP_KEY)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('DataMappingRule', 1, 'sectionMappingRules', 'collection', NULL, NULL, 'SectionMappingRule', 'parentId'),
  ('SectionMappingRule', 1, 'sectionMappingRules', 'collection', NULL, NULL, 'SectionMappingRule', 'parentId'),
  ('SectionMappingRule', 1, 'fieldMappingRules', 'collection', NULL, NULL, 'FieldMappingRule', 'parentId'),
  ('Vendor', 1, 'vendorContacts', 'collection', NULL, NULL, 'VendorContact', 'parentId'),
  ('User', 1, 'groupMembers', 'collection', NULL, NULL, 'GroupMember', 'memberId'),
  ('Group', 1, 'memberRoles', 'collection', NULL, NULL, 'MemberRole', 'memberId'),
  ('AccessObject', 1, 'conditions', 'collection', NULL, NULL, 'AccessObjectCondition', 'accessObjectId'),
  ('AccessObject', 1, 'ruleData', 'collection', NULL, NULL, 'MemberRuleData', 'accessObjectId'),
  ('AccessObject', 1, 'actions', 'collection', NULL, NULL, 'AccessObjectAction', 'accessObjectId');

-- The contacts field of each party entity, whose contacts become the users of its spoke domain.
MERGE INTO CNT_SYSTEM_CONFIG T USING (VALUES
  ('cfg-external-contact-mapping', '/', 'system.external.contactMapping', 'Vendor:vendorContacts')
) S (ID, DOMAIN_ID, CONFIG_KEY, CONFIG_VALUE) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, DOMAIN_ID, CONFIG_KEY, CONFIG_VALUE) VALUES (S.ID, S.DOMAIN_ID, S.CONFIG_KEY, S.CONFIG_VALUE);

-- The data inheritances of external access: a vendor's code becomes the id of its spoke domain,
-- and each of its contacts a user, whose login id is the e-mail address.
MERGE INTO CNT_DATA_MAPPING_RULE T USING (VALUES
  ('vendorToDomain'), ('vendorContactToUser')
) S (ID) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, REVISION, DOMAIN_ID) VALUES (S.ID, 1, '/');
MERGE INTO CNT_SECTION_MAPPING_RULE T USING (VALUES
  ('vendorToDomain-root', 'vendorToDomain', 'Domain'),
  ('vendorContactToUser-root', 'vendorContactToUser', 'User')
) S (ID, PARENT_ID, DST_ENTITY_NAME) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, REVISION, DOMAIN_ID, PARENT_ID, STRATEGY, SRC_SECTION_ID, DST_SECTION_ID,
  DST_SECTION_TYPE, DST_ENTITY_NAME) VALUES (S.ID, 1, '/', S.PARENT_ID, 'Multiple', '$Root', '$Root', 'entity',
  S.DST_ENTITY_NAME);
MERGE INTO CNT_FIELD_MAPPING_RULE T USING (VALUES
  ('vendorToDomain-domainId', 'vendorToDomain-root', 'code', 'Domain.domainId'),
  ('vendorContactToUser-loginId', 'vendorContactToUser-root', 'email', 'User.loginId'),
  ('vendorContactToUser-email', 'vendorContactToUser-root', 'email', 'User.email'),
  ('vendorContactToUser-firstName', 'vendorContactToUser-root', 'firstName', 'User.firstName'),
  ('vendorContactToUser-lastName', 'vendorContactToUser-root', 'lastName', 'User.lastName')
) S (ID, PARENT_ID, MAPPING_FIELD_NAME, DST_FIELD_ID) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, REVISION, DOMAIN_ID, PARENT_ID, TYPE, MAPPING_FIELD_NAME, DST_FIELD_ID, DST_FIELD_TYPE)
  VALUES (S.ID, 1, '/', S.PARENT_ID, 'Field', S.MAPPING_FIELD_NAME, S.DST_FIELD_ID, 'string');

-- The notifications of external access: to the users of a new spoke domain, and the result of a
-- request to the contacts of its party.
MERGE INTO CNT_NOTIFICATION_PROFILE T USING (VALUES
  ('np-external-master-account', 'externalMasterAccount', 'External access to ${reqDoc.ownerDomainId}',
   '<p>You may now log in to work with ${reqDoc.ownerDomainId} as a ${reqDoc.accessCategory}.</p>'),
  ('np-external-request-result', 'externalAccessRequestResult', 'Your request for external access is ${reqDoc.status}',
   '<p>${hubDomainId} has ${reqDoc.status} your request for ${reqDoc.accessCategory} access.</p>')
) S (ID, PROFILE_NAME, SUBJECT, CONTENT) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, REVISION, DOMAIN_ID, PROFILE_NAME, SUBJECT, CONTENT, EMAIL_ENABLED)
  VALUES (S.ID, 1, '/', S.PROFILE_NAME, S.SUBJECT, S.CONTENT, TRUE);

-- Reporting
-- The records of the documents written to the reporting database, and the time an item or an
-- image was last updated.
MERGE INTO CNT_ENTITY_DEF (ENTITY_NAME, ENTITY_VERSION, MODULE, TYPE, PRODUCT_TABLE_NAME, CUSTOM_TABLE_NAME)
KEY (ENTITY_NAME, ENTITY_VERSION) VALUES
  ('ReportingTransaction', 1, 'system', 'system', 'CNT_REPORTING_TRANSACTION', NULL);
MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('ReportingTransaction', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('ReportingTransaction', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('ReportingTransaction', 1, 'targetModule', 'string', 'TARGET_MODULE', 'VARCHAR'),
  ('ReportingTransaction', 1, 'targetEntityName', 'string', 'TARGET_ENTITY_NAME', 'VARCHAR'),
  ('ReportingTransaction', 1, 'targetId', 'string', 'TARGET_ID', 'VARCHAR'),
  ('ReportingTransaction', 1, 'targetRevision', 'integer', 'TARGET_REVISION', 'BIGINT'),
  ('ReportingTransaction', 1, 'createdOn', 'datetime', 'CREATED_ON', 'TIMESTAMP'),
  ('ReportingTransaction', 1, 'createdBy', 'string', 'CREATED_BY', 'VARCHAR'),
  ('Item', 1, 'updatedOn', 'datetime', 'UPDATED_ON', 'TIMESTAMP'),
  ('Image', 1, 'updatedOn', 'datetime', 'UPDATED_ON', 'TIMESTAMP');

-- The job (JobLauncher reportingDataExtractor <domainId>), the modules it writes per domain, and
-- the reporting tables of DEMO: items with their colors, and images with their files.
MERGE INTO CNT_SCHEDULER T USING (VALUES
  ('scheduler-reporting', '/', 'reportingDataExtractor', 'com.core.cbx.task.handler.ReportingDataExtractor')
) S (ID, DOMAIN_ID, NAME, CLASS_NAME) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, DOMAIN_ID, NAME, CLASS_NAME, STATUS) VALUES (S.ID, S.DOMAIN_ID, S.NAME, S.CLASS_NAME, 'inactive');
MERGE INTO CNT_SYSTEM_CONFIG T USING (VALUES
  ('cfg-reporting-module-demo', 'DEMO', 'system.reporting.module', 'item, image'),
  ('cfg-reporting-all-versions', '/', 'system.reporting.replicateAllVersion', 'false')
) S (ID, DOMAIN_ID, CONFIG_KEY, CONFIG_VALUE) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, DOMAIN_ID, CONFIG_KEY, CONFIG_VALUE) VALUES (S.ID, S.DOMAIN_ID, S.CONFIG_KEY, S.CONFIG_VALUE);
MERGE INTO CNT_REPORTING_ENTITY_DEF KEY (ID) VALUES
  ('rpt-item', 'DEMO', 'item', 'Item', 'RPT_ITEM', 'DOC_ID', 1),
  ('rpt-item-color', 'DEMO', 'item', 'ItemColor', 'RPT_ITEM_COLOR', 'DOC_ID', 2),
  ('rpt-image', 'DEMO', 'image', 'Image', 'RPT_IMAGE', 'DOC_ID', 1),
  ('rpt-image-attachment', 'DEMO', 'image', 'Attachment', 'RPT_IMAGE_ATTACHMENT', 'DOC_ID', 2);
MERGE INTO CNT_REPORTING_FIELD_DEF KEY (ID) VALUES
  ('rpt-item-1', 'rpt-item', 1, 'SID', 'id', NULL, NULL),
  ('rpt-item-2', 'rpt-item', 2, 'DOC_ID', NULL, NULL, NULL),
  ('rpt-item-3', 'rpt-item', 3, 'REF_NO', 'refNo', NULL, NULL),
  ('rpt-item-4', 'rpt-item', 4, 'ITEM_NAME', 'itemName', NULL, NULL),
  ('rpt-item-5', 'rpt-item', 5, 'REVISION', 'revision', NULL, NULL),
  ('rpt-item-6', 'rpt-item', 6, 'ITEM_LABEL', NULL, '[''refNo''] + '': '' + [''itemName'']', NULL),
  ('rpt-item-color-1', 'rpt-item-color', 1, 'SID', 'id', NULL, NULL),
  ('rpt-item-color-2', 'rpt-item-color', 2, 'DOC_ID', NULL, NULL, NULL),
  ('rpt-item-color-3', 'rpt-item-color', 3, 'COLOR', 'color', NULL, NULL),
  ('rpt-item-color-4', 'rpt-item-color', 4, 'REMARK', 'remark', NULL, NULL),
  ('rpt-image-1', 'rpt-image', 1, 'SID', 'id', NULL, NULL),
  ('rpt-image-2', 'rpt-image', 2, 'DOC_ID', NULL, NULL, NULL),
  ('rpt-image-3', 'rpt-image', 3, 'CREATE_USER_NAME', 'createUserName', NULL, NULL),
  ('rpt-image-attachment-1', 'rpt-image-attachment', 1, 'SID', 'id', NULL, NULL),
  ('rpt-image-attachment-2', 'rpt-image-attachment', 2, 'DOC_ID', NULL, NULL, NULL),
  ('rpt-image-attachment-3', 'rpt-image-attachment', 3, 'FILE_NAME', 'fileName', NULL, NULL);

-- Export
-- The pictures of an item (ItemImage children: an image each).
MERGE INTO CNT_ENTITY_DEF (ENTITY_NAME, ENTITY_VERSION, MODULE, TYPE, PRODUCT_TABLE_NAME, CUSTOM_TABLE_NAME)
KEY (ENTITY_NAME, ENTITY_VERSION) VALUES
  ('ItemImage', 1, 'item', 'child', 'CNT_ITEM_IMAGE', NULL);

MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE, ENTITY_LOOKUP,
  ENTITY_LOOKUP_KEY)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('Item', 1, 'itemImages', 'collection', NULL, NULL, 'ItemImage', 'parentId'),
  ('ItemImage', 1, 'id', 'id', 'ID', 'VARCHAR', NULL, NULL),
  ('ItemImage', 1, 'revision', 'integer', 'REVISION', 'BIGINT', NULL, NULL),
  ('ItemImage', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR', NULL, NULL),
  ('ItemImage', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR', NULL, NULL),
  ('ItemImage', 1, 'image', 'entity', 'IMAGE_ID', 'VARCHAR', 'Image', 'id');

-- The folder of the templates that an export of a record generates.
MERGE INTO CNT_SYSTEM_CONFIG T USING (VALUES
  ('cfg-export-templatepath', '/', 'search.view.export.templatepath', './data')
) S (ID, DOMAIN_ID, CONFIG_KEY, CONFIG_VALUE) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, DOMAIN_ID, CONFIG_KEY, CONFIG_VALUE) VALUES (S.ID, S.DOMAIN_ID, S.CONFIG_KEY, S.CONFIG_VALUE);

-- The labels of the fields an export names above its columns, and their field paths.
MERGE INTO CNT_LABEL T USING (VALUES
  ('label-item-item-name', '/', 'en_US', 'lbl.item.itemName', 'Item Name'),
  ('label-item-color', '/', 'en_US', 'lbl.itemColor.color', 'Color'),
  ('label-item-image', '/', 'en_US', 'lbl.itemImage.image', 'Picture')
) S (ID, DOMAIN_ID, LOCALE, LABEL_KEY, LABEL_VALUE) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, DOMAIN_ID, LOCALE, LABEL_KEY, LABEL_VALUE)
  VALUES (S.ID, S.DOMAIN_ID, S.LOCALE, S.LABEL_KEY, S.LABEL_VALUE);
MERGE INTO CNT_FIELD_PATH T USING (VALUES
  ('field-path-item-item-name', '/', 'Item', 'itemForm', 'itemName', 'lbl.item.itemName'),
  ('field-path-item-color', '/', 'ItemColor', 'itemForm', 'color', 'lbl.itemColor.color'),
  ('field-path-item-image', '/', 'ItemImage', 'itemForm', 'image', 'lbl.itemImage.image')
) S (ID, DOMAIN_ID, ENTITY_NAME, FORM_ID, FIELD_ID, LABEL_KEY) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, DOMAIN_ID, ENTITY_NAME, FORM_ID, FIELD_ID, LABEL_KEY)
  VALUES (S.ID, S.DOMAIN_ID, S.ENTITY_NAME, S.FORM_ID, S.FIELD_ID, S.LABEL_KEY);

-- Approval
-- Approval templates with their stages and approvers, the approval profiles of documents made from
-- them with their stages and approvers, and the marks of documents read by users.
MERGE INTO CNT_ENTITY_DEF (ENTITY_NAME, ENTITY_VERSION, MODULE, TYPE, PRODUCT_TABLE_NAME, CUSTOM_TABLE_NAME)
KEY (ENTITY_NAME, ENTITY_VERSION) VALUES
  ('AprvTempl', 1, 'aprvTempl', 'main', 'CNT_APRV_TEMPL', NULL),
  ('AprvTemplStage', 1, 'aprvTempl', 'child', 'CNT_APRV_TEMPL_STAGE', NULL),
  ('AprvTemplApprover', 1, 'aprvTempl', 'child', 'CNT_APRV_TEMPL_APPROVER', NULL),
  ('AprvProfile', 1, 'approval', 'main', 'CNT_APRV_PROFILE', NULL),
  ('AprvStage', 1, 'approval', 'child', 'CNT_APRV_STAGE', NULL),
  ('AprvStageApprover', 1, 'approval', 'child', 'CNT_APRV_STAGE_APPROVER', NULL),
  ('DocReadMark', 1, 'system', 'system', 'CNT_DOC_READ_MARK', NULL);

MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('AprvTempl', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('AprvTempl', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('AprvTempl', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('AprvTempl', 1, 'name', 'string', 'NAME', 'VARCHAR'),
  ('AprvTempl', 1, 'rejectReturnTo', 'integer', 'REJECT_RETURN_TO', 'BIGINT'),
  ('AprvTempl', 1, 'rejectReturnStageSeq', 'integer', 'REJECT_RETURN_STAGE_SEQ', 'BIGINT'),
  ('AprvTempl', 1, 'invokeApproved', 'boolean', 'INVOKE_APPROVED', 'BOOLEAN'),
  ('AprvTempl', 1, 'invokeApprovedClass', 'string', 'INVOKE_APPROVED_CLASS', 'VARCHAR'),
  ('AprvTempl', 1, 'invokeRejected', 'boolean', 'INVOKE_REJECTED', 'BOOLEAN'),
  ('AprvTempl', 1, 'invokeRejectedClass', 'string', 'INVOKE_REJECTED_CLASS', 'VARCHAR'),
  ('AprvTempl', 1, 'notifyStageApproved', 'boolean', 'NOTIFY_STAGE_APPROVED', 'BOOLEAN'),
  ('AprvTempl', 1, 'notifyStageRejected', 'boolean', 'NOTIFY_STAGE_REJECTED', 'BOOLEAN'),
  ('AprvTempl', 1, 'notifyStageAvailable', 'boolean', 'NOTIFY_STAGE_AVAILABLE', 'BOOLEAN'),
  ('AprvTempl', 1, 'notifyProfileApproved', 'boolean', 'NOTIFY_PROFILE_APPROVED', 'BOOLEAN'),
  ('AprvTempl', 1, 'notifyProfileRejected', 'boolean', 'NOTIFY_PROFILE_REJECTED', 'BOOLEAN'),
  ('AprvTemplStage', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('AprvTemplStage', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('AprvTemplStage', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('AprvTemplStage', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('AprvTemplStage', 1, 'seq', 'integer', 'SEQ', 'BIGINT'),
  ('AprvTemplStage', 1, 'mandatory', 'boolean', 'MANDATORY', 'BOOLEAN'),
  ('AprvTemplStage', 1, 'lastStage', 'boolean', 'LAST_STAGE', 'BOOLEAN'),
  ('AprvTemplStage', 1, 'minApproved', 'integer', 'MIN_APPROVED', 'BIGINT'),
  ('AprvTemplApprover', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('AprvTemplApprover', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('AprvTemplApprover', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('AprvTemplApprover', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('AprvTemplApprover', 1, 'assigneeType', 'integer', 'ASSIGNEE_TYPE', 'BIGINT'),
  ('AprvTemplApprover', 1, 'assigneeId', 'id', 'ASSIGNEE_ID', 'VARCHAR'),
  ('AprvTemplApprover', 1, 'assigneeGroupId', 'string', 'ASSIGNEE_GROUP_ID', 'VARCHAR'),
  ('AprvTemplApprover', 1, 'assigneeGroupType', 'string', 'ASSIGNEE_GROUP_TYPE', 'VARCHAR'),
  ('AprvProfile', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('AprvProfile', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('AprvProfile', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('AprvProfile', 1, 'docId', 'id', 'DOC_ID', 'VARCHAR'),
  ('AprvProfile', 1, 'docEntityName', 'string', 'DOC_ENTITY_NAME', 'VARCHAR'),
  ('AprvProfile', 1, 'status', 'string', 'STATUS', 'VARCHAR'),
  ('AprvProfile', 1, 'rejectReturnTo', 'integer', 'REJECT_RETURN_TO', 'BIGINT'),
  ('AprvProfile', 1, 'rejectReturnStageSeq', 'integer', 'REJECT_RETURN_STAGE_SEQ', 'BIGINT'),
  ('AprvProfile', 1, 'invokeApproved', 'boolean', 'INVOKE_APPROVED', 'BOOLEAN'),
  ('AprvProfile', 1, 'invokeApprovedClass', 'string', 'INVOKE_APPROVED_CLASS', 'VARCHAR'),
  ('AprvProfile', 1, 'invokeRejected', 'boolean', 'INVOKE_REJECTED', 'BOOLEAN'),
  ('AprvProfile', 1, 'invokeRejectedClass', 'string', 'INVOKE_REJECTED_CLASS', 'VARCHAR'),
  ('AprvProfile', 1, 'notifyStageApproved', 'boolean', 'NOTIFY_STAGE_APPROVED', 'BOOLEAN'),
  ('AprvProfile', 1, 'notifyStageRejected', 'boolean', 'NOTIFY_STAGE_REJECTED', 'BOOLEAN'),
  ('AprvProfile', 1, 'notifyStageAvailable', 'boolean', 'NOTIFY_STAGE_AVAILABLE', 'BOOLEAN'),
  ('AprvProfile', 1, 'notifyProfileApproved', 'boolean', 'NOTIFY_PROFILE_APPROVED', 'BOOLEAN'),
  ('AprvProfile', 1, 'notifyProfileRejected', 'boolean', 'NOTIFY_PROFILE_REJECTED', 'BOOLEAN'),
  ('AprvProfile', 1, 'approvalComment', 'string', 'APPROVAL_COMMENT', 'VARCHAR'),
  ('AprvProfile', 1, 'createdOn', 'datetime', 'CREATED_ON', 'TIMESTAMP'),
  ('AprvProfile', 1, 'createUser', 'string', 'CREATE_USER', 'VARCHAR'),
  ('AprvProfile', 1, 'updatedOn', 'datetime', 'UPDATED_ON', 'TIMESTAMP'),
  ('AprvProfile', 1, 'updateUser', 'string', 'UPDATE_USER', 'VARCHAR'),
  ('AprvStage', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('AprvStage', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('AprvStage', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('AprvStage', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('AprvStage', 1, 'seq', 'integer', 'SEQ', 'BIGINT'),
  ('AprvStage', 1, 'mandatory', 'boolean', 'MANDATORY', 'BOOLEAN'),
  ('AprvStage', 1, 'lastStage', 'boolean', 'LAST_STAGE', 'BOOLEAN'),
  ('AprvStage', 1, 'minApproved', 'integer', 'MIN_APPROVED', 'BIGINT'),
  ('AprvStage', 1, 'status', 'string', 'STATUS', 'VARCHAR'),
  ('AprvStage', 1, 'currentStage', 'boolean', 'CURRENT_STAGE', 'BOOLEAN'),
  ('AprvStageApprover', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('AprvStageApprover', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('AprvStageApprover', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('AprvStageApprover', 1, 'parentId', 'id', 'PARENT_ID', 'VARCHAR'),
  ('AprvStageApprover', 1, 'assigneeType', 'integer', 'ASSIGNEE_TYPE', 'BIGINT'),
  ('AprvStageApprover', 1, 'assigneeId', 'id', 'ASSIGNEE_ID', 'VARCHAR'),
  ('AprvStageApprover', 1, 'assigneeGroupId', 'string', 'ASSIGNEE_GROUP_ID', 'VARCHAR'),
  ('AprvStageApprover', 1, 'assigneeGroupType', 'string', 'ASSIGNEE_GROUP_TYPE', 'VARCHAR'),
  ('AprvStageApprover', 1, 'status', 'string', 'STATUS', 'VARCHAR'),
  ('AprvStageApprover', 1, 'userId', 'id', 'USER_ID', 'VARCHAR'),
  ('AprvStageApprover', 1, 'approvalComment', 'string', 'APPROVAL_COMMENT', 'VARCHAR'),
  ('AprvStageApprover', 1, 'approvalDate', 'datetime', 'APPROVAL_DATE', 'TIMESTAMP'),
  ('AprvStageApprover', 1, 'rejectReason', 'string', 'REJECT_REASON', 'VARCHAR'),
  ('AprvStageApprover', 1, 'custText1', 'string', 'CUST_TEXT1', 'VARCHAR'),
  ('DocReadMark', 1, 'id', 'id', 'ID', 'VARCHAR'),
  ('DocReadMark', 1, 'revision', 'integer', 'REVISION', 'BIGINT'),
  ('DocReadMark', 1, 'domainId', 'string', 'DOMAIN_ID', 'VARCHAR'),
  ('DocReadMark', 1, 'docId', 'id', 'DOC_ID', 'VARCHAR'),
  ('DocReadMark', 1, 'userId', 'id', 'USER_ID', 'VARCHAR'),
  ('DocReadMark', 1, 'lastReadTime', 'datetime', 'LAST_READ_TIME', 'TIMESTAMP');

-- Stages and approvers, and the notification profiles of each event (SelectionField records).
MERGE INTO CNT_FIELD_DEF (ENTITY_NAME, ENTITY_VERSION, FIELD_ID, FIELD_TYPE, COLUMN_NAME, COLUMN_TYPE, ENTITY_LOOKUP,
  ENTITY_LOOKUP_KEY)
KEY (ENTITY_NAME, ENTITY_VERSION, FIELD_ID) VALUES
  ('AprvTempl', 1, 'stages', 'collection', NULL, NULL, 'AprvTemplStage', 'parentId'),
  ('AprvTempl', 1, 'notifyStageApprovedProfiles', 'selection', NULL, NULL, 'SelectionField', 'parentId'),
  ('AprvTempl', 1, 'notifyStageRejectedProfiles', 'selection', NULL, NULL, 'SelectionField', 'parentId'),
  ('AprvTempl', 1, 'notifyStageAvailableProfiles', 'selection', NULL, NULL, 'SelectionField', 'parentId'),
  ('AprvTempl', 1, 'notifyProfileApprovedProfiles', 'selection', NULL, NULL, 'SelectionField', 'parentId'),
  ('AprvTempl', 1, 'notifyProfileRejectedProfiles', 'selection', NULL, NULL, 'SelectionField', 'parentId'),
  ('AprvProfile', 1, 'stages', 'collection', NULL, NULL, 'AprvStage', 'parentId'),
  ('AprvProfile', 1, 'notifyStageApprovedProfiles', 'selection', NULL, NULL, 'SelectionField', 'parentId'),
  ('AprvProfile', 1, 'notifyStageRejectedProfiles', 'selection', NULL, NULL, 'SelectionField', 'parentId'),
  ('AprvProfile', 1, 'notifyStageAvailableProfiles', 'selection', NULL, NULL, 'SelectionField', 'parentId'),
  ('AprvProfile', 1, 'notifyProfileApprovedProfiles', 'selection', NULL, NULL, 'SelectionField', 'parentId'),
  ('AprvProfile', 1, 'notifyProfileRejectedProfiles', 'selection', NULL, NULL, 'SelectionField', 'parentId'),
  ('AprvTemplStage', 1, 'approvers', 'collection', NULL, NULL, 'AprvTemplApprover', 'parentId'),
  ('AprvStage', 1, 'approvers', 'collection', NULL, NULL, 'AprvStageApprover', 'parentId');

-- The notifications of approvals: a stage waits for its approvers; the requester learns of each
-- decision.
MERGE INTO CNT_NOTIFICATION_PROFILE T USING (VALUES
  ('np-approval-stage-available', 'approvalStageAvailable',
   'Stage ${reqDoc.seq} of ${docEntityName} ${(currentDoc.refNo)!} waits for your approval', FALSE, TRUE),
  ('np-approval-stage-approved', 'approvalStageApproved',
   'Stage ${reqDoc.seq} of ${docEntityName} ${(currentDoc.refNo)!} is approved', TRUE, FALSE),
  ('np-approval-stage-rejected', 'approvalStageRejected',
   'Stage ${reqDoc.seq} of ${docEntityName} ${(currentDoc.refNo)!} is rejected', TRUE, FALSE),
  ('np-approval-profile-approved', 'approvalProfileApproved',
   '${docEntityName} ${(currentDoc.refNo)!} is approved', TRUE, FALSE),
  ('np-approval-profile-rejected', 'approvalProfileRejected',
   '${docEntityName} ${(currentDoc.refNo)!} is rejected', TRUE, FALSE)
) S (ID, PROFILE_NAME, SUBJECT, TO_APL_REQUESTER, TO_APL_CURRENT_APPROVER) ON T.ID = S.ID
WHEN NOT MATCHED THEN INSERT (ID, REVISION, DOMAIN_ID, PROFILE_NAME, SUBJECT, CONTENT, INBOX_ENABLED, EMAIL_ENABLED,
  TO_APL_REQUESTER, TO_APL_CURRENT_APPROVER) VALUES (S.ID, 1, '/', S.PROFILE_NAME, S.SUBJECT,
  '<p>${(currentDoc.refNo)!}: <a href="${sysWebSiteHash}">open the document</a></p>', TRUE, TRUE, S.TO_APL_REQUESTER,
  S.TO_APL_CURRENT_APPROVER);
