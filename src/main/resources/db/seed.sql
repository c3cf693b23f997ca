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

-- issue 10: history definitions (their revisions are kept), custom field definitions and field paths.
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
