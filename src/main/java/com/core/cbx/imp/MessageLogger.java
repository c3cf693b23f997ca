package com.core.cbx.imp;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.system.data.mapper.ActionMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.util.CellReference;

/**
 * Gathers import messages into one text, one per line, and records whether any error was logged.
 * Calls to log add text but never set the error flag.
 */
public class MessageLogger {

	private static final String ACTION_MAPPER = ActionMapper.class.getName();
	private static final String QUERY_FIELD_LABEL = ACTION_MAPPER + ".getEntityFieldLabel";

	private static final String MSG_01 = "INFO: Cell %1$s%2$s: %3$s";
	private static final String ERR_01 = "ERR:  [%1$s, %2$s]: %3$s";
	private static final String ERR_02 = "ERR:  [%1$s]: %2$s";
	private static final String ERR_03 = "ERR:  Line %1$s [%2$s, %3$s]: %4$s";
	private static final String ERR_04 = "ERR:  Line %1$s [%2$s]: %3$s";
	private static final String ERR_05 = "ERR:  Raw Line %1$s [%2$s, %3$s]: %4$s";
	private static final String ERR_06 = "ERR:  Raw Line %1$s [%2$s]: %3$s";
	private static final String LABEL_PREFIX = "lbl.";
	private static final String LINE_BREAK = "\n";

	private boolean error = false;
	private final CNTLogger logger = LogFactory.getLogger(getClass());

	private final StringBuilder message = new StringBuilder();

	/**
	 * Log an error on a specific field of specific entity
	 * 
	 * @param entity,  the entity
	 * @param fieldId, the field ID
	 * @param msg,     the error message
	 */
	public void error(DynamicEntity entity, String fieldId, String msg) {
		// The flag is set before the message is formatted, so hasError returns true even if
		// building the message throws.
		setError();
		String lineNo = entity.getString(ImportConstants.FIELD_REF_ROW);
		String entityName = entity.getEntityName();
		// The reference row takes priority; when it is blank the message falls back to the raw row
		// and uses the "Raw Line" formats.
		if (StringUtils.isBlank(lineNo)) {
			lineNo = entity.getString(ImportConstants.FIELD_RAW_ROW);
			if (StringUtils.isBlank(fieldId)) {
				message.append(String.format(ERR_06, lineNo, getEntityLabel(entityName), msg));
			} else {
				message.append(String.format(ERR_05, lineNo, getEntityLabel(entityName), getFieldLabel(entityName, fieldId), msg));
			}
			message.append(LINE_BREAK);
		} else {
			if (StringUtils.isBlank(fieldId)) {
				message.append(String.format(ERR_04, lineNo, getEntityLabel(entityName), msg));
			} else {
				message.append(String.format(ERR_03, lineNo, getEntityLabel(entityName), getFieldLabel(entityName, fieldId), msg));
			}
			message.append(LINE_BREAK);
		}
	}

	/**
	 * Log an error on a specific field of specific entity
	 * 
	 * @param entity,  the entity
	 * @param fieldId, the field ID
	 * @param e,       the exception caused the error
	 */
	public void error(DynamicEntity entity, String fieldId, Exception e) {
		error(entity, fieldId, e.getMessage());
	}

	/**
	 * Log an error on a specific field of specific entity
	 * 
	 * @param entityName, the entity name
	 * @param fieldId,    the field ID
	 * @param msg,        the error message
	 */
	public void error(String entityName, String fieldId, String msg) {
		setError();
		// This overload checks isEmpty, not isBlank as the entity overload does, so a
		// whitespace-only fieldId still takes the field-label format.
		if (StringUtils.isEmpty(fieldId)) {
			message.append(String.format(ERR_02, getEntityLabel(entityName), msg));
		} else {
			message.append(String.format(ERR_01, getEntityLabel(entityName), getFieldLabel(entityName, fieldId), msg));
		}
		message.append(LINE_BREAK);
	}

	/**
	 * Log an error on a specific field of specific entity
	 * 
	 * @param entityName, the entity name
	 * @param fieldId,    the field ID
	 * @param e,          the exception caused the error
	 */
	public void error(String entityName, String fieldId, Exception e) {
		error(entityName, fieldId, e.getMessage());
	}

	/**
	 * Log an error
	 * 
	 * @param msg, the error message
	 */
	public void error(String msg) {
		setError();
		message.append(msg).append(LINE_BREAK);
	}

	/**
	 * A null Throwable logs msg alone; otherwise the exception message is appended to it.
	 */
	public void error(String msg, Throwable e) {
		if (e != null) {
			error(msg + ". Exception: " + e.getMessage());
		} else
			error(msg);
	}

	public void error(Throwable e) {
		error("Error:" + e.getMessage());
	}

	/**
	 * Simply append the message
	 * 
	 * @param msg, the message
	 */
	public void log(int rowIdx, int colIdx, String msg) {
		// rowIdx and colIdx are zero-based. For example, rowIdx 0 and colIdx 2 produce "Cell C1".
		message.append(String.format(MSG_01, CellReference.convertNumToColString(colIdx), rowIdx + 1, msg));
		message.append(LINE_BREAK);
	}

	public void log(String msg) {
		message.append(msg).append(LINE_BREAK);
	}

	public boolean hasError() {
		return error;
	}

	public String getMessage() {
		return message.toString();
	}

	private void setError() {
		error = true;
	}

	/**
	 * Returns null when the query fails, the localized label of the first match when there is one,
	 * and the raw fieldId when there is no match.
	 */
	public String getFieldLabel(String entityName, String fieldId) {
		Map<String, Object> paramsLabel = new HashMap<>();
		paramsLabel.put("entityName", entityName);
		paramsLabel.put("fieldId", fieldId);

		List<DynamicEntity> fieldPathEntities;
		try {
			fieldPathEntities = DynamicEntityModel.findByQuery(QUERY_FIELD_LABEL, paramsLabel);
		} catch (DataException e) {
			logger.error(e.getId(), e.getMessage(), e);
			return null;
		}

		LabelManager lm = LabelManager.getInstance();
		if (CollectionUtils.isNotEmpty(fieldPathEntities)) {
			DynamicEntity fieldPathEntity = fieldPathEntities.get(0);
			// Needs an authenticated user, because the current locale is read from it.
			return lm.getLabel(fieldPathEntity.getString("labelKey"), AuthenticationUtil.getUser().getCurrentLocale());
		}
		return fieldId;
	}

	public String getEntityLabel(String entityName) {
		EntityDefinition def = null;
		try {
			def = EntityDefManager.getLatestEntityDefinition(entityName);
		} catch (DataException e) {
			logger.error(e.getId(), e.getMessage(), e);
			// Falls back to the raw entity name when the definition lookup fails or finds nothing.
			return entityName;
		}
		LabelManager lm = LabelManager.getInstance();
		if (def != null)
			return lm.getLabel(LABEL_PREFIX + def.getModule(), AuthenticationUtil.getUser().getCurrentLocale());
		return entityName;
	}

}
