/*
 * Loads the code list items for one field of an entity. The code list book and an optional match
 * date field are read from the field definition, or from the custom field definition for custom
 * fields. Any supplied restriction is combined with equality conditions built from the context,
 * and CodelistManager runs the query. Each early exit (no current entity, field definition, custom
 * definition or book name) logs a warning and stores a null "result". Data errors go through the
 * shared exception handler.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadCodeList;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.def.CpmTaskTemplManager;
import com.core.cbx.data.def.CustomFieldDefManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LoadCodeListAction extends BaseAction<LoadCodeList>  {

	private static final CNTLogger LOGGER = LogFactory.getLogger(LoadCodeListAction.class);

	/**
	 * Match date field ids that start with this prefix are read from the main entity instead of
	 * the current one.
	 */
	private static final String MAIN_ENTITY_PREFIX = "main.";
	
	@Override
	protected void process(LoadCodeList actionContext) throws ActionException {
		List<DynamicEntity> codelistItems = null;
		
		try {
		
			String fieldId = actionContext.getFieldId();
			
			DynamicEntity mainEntity = actionContext.getMainEntity();
			DynamicEntity currentEntity = actionContext.getCurrentEntity();
			
			if (currentEntity == null) {		
				LOGGER.warn("", "Current entity should be passed to LoadCodeListAction!");
				actionContext.setResult("result", codelistItems);				
				return ;
			}
			
			Restriction restriction = actionContext.getRestriction();			
			if (restriction == null) {
				// Without a supplied restriction the equal-map result is used as is, which is null
				// when the map is null or empty.
				restriction = buildRestriction(actionContext.getEqualMap());
			} else {
				// A supplied restriction is combined with the equal-map one.
				restriction = Restriction.and(restriction, buildRestriction(actionContext.getEqualMap()));
			}
			
			FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(currentEntity.getEntityName(), currentEntity.getEntityVersion(), fieldId);
			if (fieldDef == null) {
				LOGGER.warn("", "Cannot find the field definition of "+fieldId+"!");
				actionContext.setResult("result", codelistItems);
				return ;
			}
			
			boolean isCustomFieldId = EntityDefModel.isCustomFieldId(fieldId);
			String domainId = AuthenticationUtil.getUserWorkingDomainId();
			
			String entityName = currentEntity.getEntityName();
			DynamicEntity customFieldDefItem = null;
			if (isCustomFieldId) {
				// The entity's hub domain takes priority, and the user's working domain is used
				// only when the hub domain is blank.
				String workingDomainId = StringUtils.defaultIfBlank(currentEntity.getHubDomainId(), AuthenticationUtil.getUserWorkingDomainId());
				
				// CpmTask fields are looked up in the task template, keyed by the entity's taskId,
				// instead of in the general custom field definitions.
				if (StringUtils.equals("CpmTask", entityName)) {
					String taskId = currentEntity.getString("taskId");
					customFieldDefItem = CpmTaskTemplManager.getCpmTaskTemplField(workingDomainId, taskId, fieldId);
				} else {
					customFieldDefItem = CustomFieldDefManager.getCustomFieldDefItem(workingDomainId, entityName, fieldId);
				}
				if (customFieldDefItem == null) {
					LOGGER.warn("", "Cannot find the field CustomFieldDef of"+fieldId+"!");
					actionContext.setResult("result", codelistItems);
					return ;
				}
			}
			
			String bookName = null;
			if (isCustomFieldId) {
				// Custom fields take the book name and match date field from attributes of their
				// definition; standard fields use data1 and data2 of the field definition.
				bookName = CustomFieldDefManager.getCustomFieldDefItemAttr(customFieldDefItem, "bookName");
			} else {
				bookName = fieldDef.getData1();
			}
			
			if (StringUtils.isEmpty(bookName)) {
				LOGGER.warn("", "Code list book name in field definition of field "+fieldId+" is null, cannot process restriving the code list items!");
				actionContext.setResult("result", codelistItems);
				return ;
			}
			
			String matchDateField = null;
			if (isCustomFieldId) {
				matchDateField = CustomFieldDefManager.getCustomFieldDefItemAttr(customFieldDefItem, "matchDateFieldId");
			} else {
				matchDateField = fieldDef.getData2();
			}
			
			DateTime matchDate = null;
			if (StringUtils.isNotEmpty(matchDateField)) {
				// For example, "main.x" reads x from the main entity; if there is no main entity,
				// a prefixed field leaves matchDate null. A field without the prefix is read from
				// the current entity.
				if (mainEntity != null && matchDateField.startsWith(MAIN_ENTITY_PREFIX)) {
					matchDate = (DateTime)mainEntity.get(StringUtils.substringAfter(matchDateField, MAIN_ENTITY_PREFIX));
				} else if (currentEntity != null && !matchDateField.startsWith(MAIN_ENTITY_PREFIX)) {
					matchDate = (DateTime)currentEntity.get(matchDateField);
				}
			} else {
				// The current time is used only when no match date field is configured; a
				// configured field whose value is empty passes a null date on.
				matchDate = DateTime.now();
			}
			
			// The lookup uses the user's working domain, not the hub domain used above to find the
			// custom definition.
			codelistItems = CodelistManager.loadCodelistItemByRestriction(bookName, domainId, matchDate, restriction, false);

			actionContext.setResult("result", codelistItems);
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}

	}

	@Override
	protected void preAuthorize(LoadCodeList actionContext) throws ActionException {
	}

	@Override
	protected void postAuthorize(LoadCodeList actionContext) throws ActionException {
	}
	
	/**
	 * Turns each equal-map entry into an equality condition and ANDs them together. It returns
	 * null for a null or empty map, so callers can tell that no condition was given.
	 */
	private Restriction buildRestriction(Map<String, Object> equalMap) throws DataException {
		Restriction restriction = null;
		
		if (equalMap != null) {
			
			List<Restriction> res = new ArrayList<Restriction>();
			for (Map.Entry<String, Object> entry:equalMap.entrySet()) {
	
				res.add(Restriction.eq(entry.getKey(), entry.getValue()));
			}
	
			if (res.size() > 0) {
				restriction = Restriction.and(res);
			}
		}
		
		return restriction;
	}
}
