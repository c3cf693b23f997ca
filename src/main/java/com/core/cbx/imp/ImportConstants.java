/*
 * Shared keys and codes for import. They cover the reserved field names an import stores on
 * entities, internal markers under a common prefix, numeric row-action codes, domain attribute
 * names, and the system field names. The private constructor keeps the class from being
 * instantiated.
 */
package com.core.cbx.imp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ImportConstants {
	public final static String FIELD_KEY = "_Key";
	public final static String FIELD_DB_KEY = "_DbKey";
	public final static String FIELD_REF_KEY = "_RefKey";
	public final static String FIELD_REF_ROW = "_RefRow";
	public final static String FIELD_HCL_SUFFIX = "_hcl";
	public final static String FIELD_RAW_ROW = "_RawRow";
	public final static String FIELD_IMPORT_PREFIX = "_$import.";
	/**
	 * The prefix makes the key "_$import.parent". The three keys below follow the same pattern.
	 */
	public final static String FIELD_PARENT = FIELD_IMPORT_PREFIX + "parent";
	public final static String FIELD_ROW_ACTION = FIELD_IMPORT_PREFIX + "rowAction";
	public final static String FIELD_IS_PROXY_CHILD_ENTITY = FIELD_IMPORT_PREFIX + "isProxyChildEntity";
	public final static String FIELD_NO_MODIFY_ENTITY = FIELD_IMPORT_PREFIX + "noModifyEntity";

	/**
	 * Holds the five unprefixed row and key fields. It excludes FIELD_HCL_SUFFIX and the
	 * "_$import." keys.
	 */
	public final static String[] IMPORT_USED_FIELDS = { FIELD_KEY, FIELD_DB_KEY, FIELD_REF_KEY, FIELD_REF_ROW, FIELD_RAW_ROW };

	public final static Integer ROW_ACTION_UNKNOWN = 0;
	public final static Integer ROW_ACTION_ADD = 1;
	public final static Integer ROW_ACTION_ADD_WITH_LOOKUP = 2;
	public final static Integer ROW_ACTION_UPDATE = 3;
	public final static Integer ROW_ACTION_DELETE = 4;
	public final static String ATTR_REACTIVATE_CANCELED_DOC = "import.reactivateCanceledDoc";
	/**
	 * Takes the module as %1$s. For example, formatting with module "x" yields
	 * "import.x.reactivateCanceledDoc".
	 */
	public static final String ATTR_REACTIVATE_CANCELED_DOC_BY_MODULE = "import.%1$s.reactivateCanceledDoc";
	public static final String DOMAIN_ATTRIBUTE_OVERRIDE_SYSTEM_FIELDS = "import.overrideSystemFields";

	/**
	 * Only the reference is final. The ArrayList itself can still be changed, and any change is
	 * seen by every reader.
	 */
	public static final List<String> SYS_FIELDS = new ArrayList<>(Arrays.asList("id", "docStatus", "version", "revision", "refNo",
			"createdOn", "createUser", "updatedOn", "updateUser", "status", "editingStatus", "integrationStatus",
			"integrationNote", "integrationSource"));
	public static final String PLACE_HOLDER_UNCHANGED = "[<<unchanged>>]";

	private ImportConstants() {
	}
}
