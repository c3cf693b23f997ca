package com.core.cbx.domain.externalAccess;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.inheritance.DataInheritanceModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.UserUtil;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static helpers that build the entities of a spoke domain for an external party. Every create/new
 * method only builds or attaches entities in memory. Only saveExternalAccessDomain, saveEntities
 * and cloneCodelist write anything. The private constructor prevents instances.
 */
final class ExternalAccessDomainHelper {

	static final String ADMIN_GROUP_NAME = "ADMINISTRATORS";
	static final String ADMIN_ROLE_NAME = "ADMIN";
	static final String WORKER_GROUP_NAME = "WORKER";
	static final String ROOT_DOMAIN_ID = "/";
	static final String ANY_IP = "ANY";
	private static final CNTLogger LOGGER = LogFactory.getLogger(ExternalAccessDomainHelper.class);
	private static final String SYSTEM_EXTERNAL_PASSWORD = "system.external.password";
	private static final String SYSTEM_EXTERNAL_CONTACT_MAPPING = "system.external.contactMapping";
	private static final String INHERITANCE_PARTY_TO_DOMAIN_ID_SUFFIX = "ToDomain";
	private static final String INHERITANCE_CONTACT_TO_USER_ID_SUFFIX = "ContactToUser";
	private static final String QUERY_ID_CLONE_DATA_LIST_TYPE = "cloneDataListType";
	private static final String QUERY_ID_CLONE_DATA_LIST_TYPE_ITEM = "cloneDataListTypeItem";
	private static final String QUERY_ID_CLONE_CODELIST_BOOK = "cloneCodelistBook";

	private ExternalAccessDomainHelper() {
		super();
	}

	/**
	 * <pre>
	 *  Base on new spoke domain data to create domain object.
	 * </pre>
	 * 
	 * @param accessCategory
	 * @param externalParty
	 * @return
	 * @throws DataException
	 */
	static DynamicEntity createDomain(String accessCategory, DynamicEntity externalParty) throws DataException {
		DynamicEntity spokeDomain = transformMasterToDomain(externalParty);

		LOGGER.debug("Created new spoke domain: " + spokeDomain.getDomainId());
		return spokeDomain;
	}

	/**
	 * <pre>
	 *  Transform external party object to domain.
	 * </pre>
	 * 
	 * @param externalParty
	 * @return
	 * @throws DataException
	 */
	static DynamicEntity transformMasterToDomain(DynamicEntity externalParty) throws DataException {
		String inheritanceId = ExternalAccessDomainHelper.resolveToDomainInheritanceId(externalParty.getEntityName());
		DynamicEntity newSpokeDomain = DataInheritanceModel.transform(externalParty, inheritanceId, AuthenticationUtil.getUser());
		if (newSpokeDomain == null) {
			throw new DataException(null, "Cannot transform external partry to domain object." + "Inheritance ID: "
					+ inheritanceId);
		}
		// The domain's own id is the escaped code produced by the inheritance transform, not a
		// UUID.
		String domainId = ExternalAccessDomainHelper.escapeDomainId(newSpokeDomain.getDomainId());
		newSpokeDomain.setId(domainId);
		// The domain record itself lives under the root "/" domain and hub, not under the new
		// domain it defines.
		newSpokeDomain.setDomainId(ROOT_DOMAIN_ID);
		newSpokeDomain.setHubDomainId(ROOT_DOMAIN_ID);
		return newSpokeDomain;
	}

	/**
	 * <pre>
	 *  Create a new domain group for all of external spoke domain.
	 * </pre>
	 * 
	 * @param hubDomain
	 * @param externalCategory
	 * @return
	 * @throws DataException
	 */
	static DynamicEntity createDomainGroup(DynamicEntity hubDomain, String externalCategory) throws DataException {
		DynamicEntity domainGroup = DynamicEntityModel.createDynamicEntity("DomainGroup");
		// The hub id and category are joined with '_' and upper-cased, e.g. hub "hk" with "vendor"
		// gives "HK_VENDOR".
		String domainGroupName = StringUtils.upperCase(hubDomain.getId() + "_" + externalCategory);
		domainGroup.setDomainId(ROOT_DOMAIN_ID);
		domainGroup.put("name", domainGroupName);
		domainGroup.put("category", externalCategory);
		domainGroup.put("ownerDomain", hubDomain.getId());

		LOGGER.debug("Created new domain group: " + domainGroupName + " for " + hubDomain.getId());
		return domainGroup;
	}

	/**
	 * <pre>
	 *  role object initial.
	 * </pre>
	 * 
	 * @param spokeDomain
	 * @param roleName
	 * @return
	 * @throws DataException
	 */
	static DynamicEntity createRole(DynamicEntity spokeDomain, String roleName) throws DataException {
		DynamicEntity role = DynamicEntityModel.createDynamicEntity("Role");
		// The role takes a fresh UUID. Its hub id comes from the spoke domain, which is "/" after
		// transformMasterToDomain.
		role.setId(UUIDGenerator.getUUID());
		role.setDomainId(spokeDomain.getId());
		role.setHubDomainId(spokeDomain.getHubDomainId());
		role.put("name", roleName);

		LOGGER.debug("Created new role: " + roleName + " for " + spokeDomain.getId());
		return role;
	}

	/**
	 * <pre>
	 *  Create user group.
	 * </pre>
	 * 
	 * @param spokeDomainId
	 * @param groupName
	 * @return
	 * @throws DataException
	 */
	static DynamicEntity createUserGroup(String spokeDomainId, String groupName) throws DataException {
		// Unlike role and access object, the group's hubDomainId is the spoke domain id itself
		// rather than the spoke's hub id.
		DynamicEntity userGroup = DynamicEntityModel.createDynamicEntity("Group");
		userGroup.setId(UUIDGenerator.getUUID());
		userGroup.setDomainId(spokeDomainId);
		userGroup.setHubDomainId(spokeDomainId);
		userGroup.put("name", groupName);

		LOGGER.debug("Created new user group: " + groupName + " for " + spokeDomainId);
		return userGroup;
	}

	/**
	 * <pre>
	 *  Setup users to the group with the specific role.
	 * </pre>
	 * 
	 * @param spokeDomain
	 * @param spokeParty
	 * @param userGroup
	 * @param userRole
	 * @return
	 * @throws DataException
	 */
	static List<DynamicEntity> setupUsers(DynamicEntity spokeDomain, DynamicEntity spokeParty, DynamicEntity userGroup,
			DynamicEntity userRole) throws DataException {
		// create user by party contact field.
		List<DynamicEntity> users = createUsersByMasterContacts(spokeDomain, spokeParty);

		// assign user to group
		addUsersToGroup(users, userGroup);

		// assign role to group
		assignRoleToGroup(userRole, userGroup);

		LOGGER.debug(new StringBuilder().append("Assigned ").append(users.size()).append(" User to (Group id: ")
				.append(userGroup.getId()).append("; ").append(" Role id: ").append(userRole.getId()).append(") for ")
				.append(spokeDomain.getId()).toString());

		return users;
	}

	/**
	 * <pre>
	 *  Create new Condition.
	 * </pre>
	 * 
	 * @param spokeDomain
	 * @param conditionName
	 * @param expression
	 * @return
	 * @throws DataException
	 */
	static DynamicEntity createCondition(DynamicEntity spokeDomain, String conditionName, String expression)
			throws DataException {
		DynamicEntity condition = DynamicEntityModel.createDynamicEntity("Condition");
		condition.setId(UUIDGenerator.getUUID());
		condition.setDomainId(spokeDomain.getId());
		condition.put("name", conditionName);
		condition.put("expression", expression);
		// Conditions built here are marked as not system conditions. No hub id is set;
		// saveEntities fills it from domainId.
		condition.put("isSys", Boolean.FALSE);

		LOGGER.debug(new StringBuilder().append("Created new condition: [").append(conditionName).append("(")
				.append(expression).append(")] ").append("for ").append(spokeDomain.getId()).toString());
		return condition;
	}

	/**
	 * <pre>
	 *  Create new userAcsRule
	 * </pre>
	 * 
	 * @param spokeDomain
	 * @return
	 * @throws DataException
	 */
	static DynamicEntity createUserAcsRule(DynamicEntity spokeDomain) throws DataException {
		DynamicEntity userAcsRule = DynamicEntityModel.createDynamicEntity("UserAcsRule");
		userAcsRule.setDomainId(spokeDomain.getId());
		userAcsRule.setHubDomainId(spokeDomain.getHubDomainId());
		userAcsRule.put("docStatus", "active");
		// The rule applies to member "$ALL$" from any IP.
		userAcsRule.put("type", 1l);
		userAcsRule.put("memberId", "$ALL$");
		userAcsRule.put("memberType", 0l);
		userAcsRule.put("ip", ANY_IP);

		LOGGER.debug("Created new userAcsRule for " + spokeDomain.getId());
		return userAcsRule;
	}

	
	/**
	 * <pre>
	 *  Create new access object for the entity.
	 * </pre>
	 * 
	 * @param spokeDomain
	 * @param objectType
	 * @param entityName
	 * @return
	 * @throws DataException
	 */
	static DynamicEntity createAccessObject(DynamicEntity spokeDomain, String objectType, String entityName)
			throws DataException {
		DynamicEntity accessObject = DynamicEntityModel.createDynamicEntity("AccessObject");
		// The entity name with its first letter lowered, e.g. "Vendor" becomes "vendor", serves as
		// both objectId and name.
		String objectId = convertEntityNameToObjectId(entityName);
		accessObject.setId(UUIDGenerator.getUUID());
		accessObject.setDomainId(spokeDomain.getId());
		accessObject.setHubDomainId(spokeDomain.getHubDomainId());
		accessObject.put("objectType", objectType);
		accessObject.put("objectId", objectId);
		accessObject.put("objectVersion", 1l);
		accessObject.put("name", objectId);

		LOGGER.debug(new StringBuilder().append("Created new accessObject: [").append(objectId).append("(")
				.append(objectType).append(")] ").append("for ").append(spokeDomain.getId()).toString());
		return accessObject;
	}

	/**
	 * <pre>
	 *  Add condition to access object.
	 * </pre>
	 * 
	 * @param accessObject
	 * @param condition
	 * @throws DataException
	 */
	static void newAcsObjConditionToAccessObject(DynamicEntity accessObject, DynamicEntity condition)
			throws DataException {
		DynamicEntity acsObjCondition = DynamicEntityModel.createDynamicEntity("AccessObjectCondition");
		acsObjCondition.setDomainId(accessObject.getDomainId());
		acsObjCondition.setHubDomainId(accessObject.getHubDomainId());
		acsObjCondition.put("accessObjectId", accessObject.getId());
		acsObjCondition.put("conditionId", condition.getId());

		// The link refers to the condition by id, so the condition needs its id, set in
		// createCondition, before this call.
		getDefaultEntityCollection(accessObject, "conditions").add(acsObjCondition);

		LOGGER.debug(new StringBuilder().append("Add condition: [").append(condition.get("name")).append("] to ")
				.append("[access object: ").append(accessObject.get("objectId")).append("(")
				.append(accessObject.get("objectType")).append(")] ").append("for ").append(accessObject.getDomainId())
				.toString());
	}

	/**
	 * <pre>
	 *  Access object data rule, used to rule which data an user/group can access.
	 * </pre>
	 * 
	 * @param accessObject
	 * @param member
	 * @param condition
	 * @throws DataException
	 */
	static void newDataRuleToAccessObject(DynamicEntity accessObject, DynamicEntity member, DynamicEntity condition)
			throws DataException {
		DynamicEntity memberRuleData = DynamicEntityModel.createDynamicEntity("MemberRuleData");
		memberRuleData.setDomainId(accessObject.getDomainId());
		memberRuleData.setHubDomainId(accessObject.getHubDomainId());
		memberRuleData.put("memberId", member.getId());
		memberRuleData.put("memberType", ExternalAccessDomainHelper.getMemberType(member));
		memberRuleData.put("accessObjectId", accessObject.getId());
		memberRuleData.put("conditionId", condition.getId());
		// Member and type come from the entity, so member must be a User or Group entity.
		memberRuleData.put("accessRight", AccessRight.DATA_EDITABLE.getLevel());

		getDefaultEntityCollection(accessObject, "ruleData").add(memberRuleData);

		LOGGER.debug(new StringBuilder().append("Add data rule: [").append(member.getEntityName()).append(": ")
				.append(member.getId()).append("] with ").append("[condition: ").append(condition.get("name"))
				.append("] to ").append("[access object: ").append(accessObject.get("objectId")).append(" (")
				.append(accessObject.get("objectType")).append(")] ").append("for ").append(accessObject.getDomainId())
				.toString());
	}

	/**
	 * <pre>
	 *  Add an action to access object.
	 * </pre>
	 * 
	 * @param accessObject
	 * @param action
	 * @throws DataException
	 */
	static void newActionsToAccessObject(DynamicEntity accessObject, String action) throws DataException {
		DynamicEntity accessObjAction = DynamicEntityModel.createDynamicEntity("AccessObjectAction");
		accessObjAction.setDomainId(accessObject.getDomainId());
		accessObjAction.setHubDomainId(accessObject.getHubDomainId());
		accessObjAction.put("accessObjectId", accessObject.getId());
		accessObjAction.put("actionId", action);
		accessObjAction.put("accessRight", AccessRight.DATA_EDITABLE.getLevel());

		getDefaultEntityCollection(accessObject, "actions").add(accessObjAction);

		LOGGER.debug(new StringBuilder().append("Add access object action: [").append(action).append("] to ")
				.append("[access object: ").append(accessObject.get("objectId")).append(" (")
				.append(accessObject.get("objectType")).append(")] ").append("for ").append(accessObject.getDomainId())
				.toString());
	}

	/**
	 * <pre>
	 *  Action rule, used to rule which action and which data on accessible object.
	 * </pre>
	 * 
	 * @param accessObject
	 * @param action
	 * @param role
	 * @param allows
	 * @param disallows
	 * @param conditionMap
	 * @return
	 * @throws DataException
	 */
	static List<DynamicEntity> newRuleActions(DynamicEntity accessObject, String action, DynamicEntity role,
			List<String> allows, List<String> disallows, Map<String, DynamicEntity> conditionMap) throws DataException {
		List<DynamicEntity> actionRules = new ArrayList<DynamicEntity>();
		// Every name in allows and disallows must be a key of conditionMap, or get(...).getId()
		// throws NullPointerException. Allow rules come first, then deny rules, all for the same
		// role, action and access object.
		for (String allow : allows) {
			DynamicEntity actionRule = DynamicEntityModel.createDynamicEntity("RuleAction");
			actionRule.setDomainId(accessObject.getDomainId());
			actionRule.setHubDomainId(accessObject.getHubDomainId());
			actionRule.put("roleId", role.getId());
			actionRule.put("accessObjectId", accessObject.getId());
			actionRule.put("actionId", action);
			actionRule.put("conditionId", conditionMap.get(allow).getId());
			actionRule.put("accessRight", AccessRight.ACTION_ALLOW.getLevel());
			actionRules.add(actionRule);
		}
		// These differ from the allow loop only in ACTION_DENY.
		for (String disallow : disallows) {
			DynamicEntity actionRule = DynamicEntityModel.createDynamicEntity("RuleAction");
			actionRule.setDomainId(accessObject.getDomainId());
			actionRule.setHubDomainId(accessObject.getHubDomainId());
			actionRule.put("roleId", role.getId());
			actionRule.put("accessObjectId", accessObject.getId());
			actionRule.put("actionId", action);
			actionRule.put("conditionId", conditionMap.get(disallow).getId());
			actionRule.put("accessRight", AccessRight.ACTION_DENY.getLevel());
			actionRules.add(actionRule);
		}

		LOGGER.debug(new StringBuilder().append("Add action rule: [").append(action).append("] with ")
				.append("[Role: ").append(role.getId()).append("] with ").append("[deny condition: ").append(disallows)
				.append("], ").append("[allow condition: ").append(allows).append("] to ")
				.append("[access object: ").append(accessObject.get("objectId")).append(" (")
				.append(accessObject.get("objectType")).append(") ").append("for ").append(accessObject.getDomainId())
				.toString());
		return actionRules;
	}

	/**
	 * <pre>
	 *  With UI rule to access object.
	 * </pre>
	 * 
	 * @param accessObject
	 * @param role
	 * @param condition
	 * @param uiId
	 * @throws DataException
	 */
	static void newUIRuleToAccessObject(DynamicEntity accessObject, DynamicEntity role, DynamicEntity condition,
			String uiId) throws DataException {
		// The short overload uses UI_EDITABLE as the access level.
		newUIRuleToAccessObject(accessObject, role, condition, uiId, AccessRight.UI_EDITABLE.getLevel());
	}

	/**
	 * <pre>
	 *  Add ui rule to access object.
	 * </pre>
	 * 
	 * @param accessObject
	 * @param role
	 * @param condition
	 * @param uiId
	 * @param level
	 * @throws DataException
	 */
	static void newUIRuleToAccessObject(DynamicEntity accessObject, DynamicEntity role, DynamicEntity condition,
			String uiId, int level) throws DataException {
		DynamicEntity uiRule = DynamicEntityModel.createDynamicEntity("RuleUi");
		uiRule.setDomainId(accessObject.getDomainId());
		uiRule.setHubDomainId(accessObject.getHubDomainId());
		uiRule.put("roleId", role.getId());
		uiRule.put("accessObjectId", accessObject.getId());
		uiRule.put("uiId", uiId);
		uiRule.put("conditionId", condition.getId());
		uiRule.put("accessRight", level);

		getDefaultEntityCollection(accessObject, "ruleUi").add(uiRule);

		LOGGER.debug(new StringBuilder().append("Add ui rule: [").append(uiId).append("] with ").append("[Role: ")
				.append(role.getId()).append("] with ").append("[condition: ").append(condition.get("name"))
				.append("] to ").append("[access object: ").append(accessObject.get("objectId")).append(" (")
				.append(accessObject.get("objectType")).append(") ").append("for ").append(accessObject.getDomainId())
				.toString());
	}

	/**
	 * <pre>
	 *  Save entity objects for external access domain.
	 * </pre>
	 * 
	 * @param externalAccessDomain
	 * @throws DataException
	 */
	static void saveExternalAccessDomain(final ExternalAccessDomain externalAccessDomain) throws DataException {
		// The domain is saved first and the user access rule last. Both are saved directly, so
		// they keep the hub ids set when they were built.
		DynamicEntityModel.saveEntity(externalAccessDomain.getDomain());
		saveEntities(externalAccessDomain.getDomainGroups());
		saveEntities(externalAccessDomain.getRoles());
		saveEntities(externalAccessDomain.getUserGroups());
		saveEntities(externalAccessDomain.getConditions());
		saveEntities(externalAccessDomain.getAccessObjects());
		saveEntities(externalAccessDomain.getUsers());
		// Rule actions are saved from this list. newRuleActions returns them rather than attaching
		// them to the access object, so the caller must collect them into the domain.
		saveEntities(externalAccessDomain.getRuleActions());
		DynamicEntityModel.saveEntity(externalAccessDomain.getUserAcsRule());

		LOGGER.debug("Saved all entity objects prepared for " + externalAccessDomain.getDomain().getId()
				+ " to set up new external access domain.");
	}

	/**
	 * <pre>
	 *  Save enity objects.
	 * </pre>
	 * 
	 * @param entities
	 * @throws DataException
	 */
	static void saveEntities(Collection<DynamicEntity> entities) throws DataException {
		// Each entity's hubDomainId is overwritten with its domainId before saving, so hub ids set
		// at creation do not survive for these collections.
		for (DynamicEntity entity : entities) {
			entity.setHubDomainId(entity.getDomainId());
			DynamicEntityModel.saveEntity(entity);
		}
	}

	/**
	 * <pre>
	 *  Resolve inheritance id for party to domain.
	 * </pre>
	 * 
	 * @param entityName
	 * @return
	 * @throws DataException
	 */
	private static String resolveToDomainInheritanceId(String entityName) throws DataException {
		// For example, "Vendor" becomes "vendorToDomain".
		return StringUtils.uncapitalize(entityName) + INHERITANCE_PARTY_TO_DOMAIN_ID_SUFFIX;
	}

	/**
	 * <pre>
	 *  Resolve inheritance id for party contact to user.
	 * </pre>
	 * 
	 * @param entityName
	 * @return
	 * @throws DataException
	 */
	private static String resolveToUserInheritanceId(String entityName) throws DataException {
		return StringUtils.uncapitalize(entityName) + INHERITANCE_CONTACT_TO_USER_ID_SUFFIX;
	}

	/**
	 * <pre>
	 *  Resolve contact entity field id base on system configuration settings.
	 * </pre>
	 * 
	 * @param entityName
	 * @return
	 * @throws DataException
	 */
	static String resolveToContactFieldId(String entityName) throws DataException {
		// The mapping is read from the root domain's configuration, whatever party is being set
		// up.
		String contactMapping = SystemConfigManager.getInstance().getConfigValue(SYSTEM_EXTERNAL_CONTACT_MAPPING,
				ROOT_DOMAIN_ID);
		// The config value must be comma separated "EntityName:fieldId" pairs, e.g. "Vendor :
		// vendorContacts, Factory:factoryContacts". Whitespace around each part is trimmed.
		String[] mappingPairs = contactMapping.split(",");

		// Help to resolve current party contact field.
		Map<String, String> contactFieldMap = new HashMap<String, String>();
		for (String mappingPair : mappingPairs) {
			// Each pair needs a ':'. Without one, indexOf gives -1 and substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			int separatorIndex = mappingPair.indexOf(":");
			String partyEntityName = StringUtils.trim(mappingPair.substring(0, separatorIndex));
			String contactFieldId = StringUtils.trim(mappingPair.substring(separatorIndex + 1));
			// If an entity name appears twice, the later pair wins. An entity with no pair makes
			// this method return null.
			contactFieldMap.put(partyEntityName, contactFieldId);
		}

		LOGGER.debug("contactMapping: " + contactFieldMap);
		return contactFieldMap.get(entityName);
	}

	/**
	 * <pre>
	 *   Use value of Code of Entity External Party, replace word "space" to "underline".
	 * </pre>
	 * 
	 * @return
	 */
	private static String escapeDomainId(String domainId) {
		StringBuffer sbuf = new StringBuffer();
		String trimmedDomainId = StringUtils.trim(domainId);
		// Each run of space characters becomes one underscore, because a space is skipped when the
		// last appended char is already '_'. Anything else that is not an ASCII letter or digit is
		// dropped. Example: " Acme  Co. Ltd " trims to "Acme  Co. Ltd", then becomes
		// "Acme_Co_Ltd", returned as "ACME_CO_LTD".
		for (char ch : trimmedDomainId.toCharArray()) {
			String sbufLastChar = sbuf.length() > 0 ? String.valueOf(sbuf.charAt(sbuf.length() - 1)) : "";

			// A space that follows an underscore is not appended, and it falls through the else-if
			// because a space is not alphanumeric.
			if (Character.isSpaceChar(ch) && !StringUtils.equals(sbufLastChar, "_")) {
				sbuf.append("_");
			}
			else if (CharUtils.isAsciiAlphanumeric(ch)) {
				sbuf.append(ch);
			}
		}
		return StringUtils.upperCase(sbuf.toString());
	}

	/**
	 * <pre>
	 *  Convert entity name to access object ID.
	 * </pre>
	 * 
	 * @param entityName
	 * @return
	 */
	private static String convertEntityNameToObjectId(String entityName) {
		return StringUtils.uncapitalize(entityName);
	}

	/**
	 * <pre>
	 *  Resolve member type.
	 * </pre>
	 * 
	 * @param member
	 * @return
	 * @throws DataException
	 */
	private static long getMemberType(DynamicEntity member) throws DataException {
		// Only entity names "User" (1) and "Group" (2) are accepted; any other entity throws
		// DataException.
		long memberType = 0;
		if (StringUtils.equals(member.getEntityName(), "User"))
			memberType = 1l;
		else if (StringUtils.equals(member.getEntityName(), "Group"))
			memberType = 2l;
		else
			throw new DataException(null, "Invalid member entity: " + member.getEntityName());
		return memberType;
	}

	/**
	 * Returns the collection stored in the entity's field, so adding to it changes the entity. If
	 * the field is null or empty, a new ArrayList is put into the field first.
	 */
	private static Collection<DynamicEntity> getDefaultEntityCollection(DynamicEntity entity, String fieldId) {
		Collection<DynamicEntity> entities = entity.getEntityCollection(fieldId);
		if (CollectionUtils.isEmpty(entities)) {
			entities = new ArrayList<DynamicEntity>();
			entity.put(fieldId, entities);
		}
		return entities;
	}

	/**
	 * <pre>
	 *  Create user object for external party object.
	 * </pre>
	 * 
	 * @param spokeDomain
	 * @param spokeParty
	 * @return List of user object.
	 * @throws DataException
	 */
	private static List<DynamicEntity> createUsersByMasterContacts(DynamicEntity spokeDomain, DynamicEntity spokeParty)
			throws DataException {
		List<DynamicEntity> users = new ArrayList<DynamicEntity>();
		String partyEntityName = spokeParty.getEntityName();
		String contactFieldId = resolveToContactFieldId(partyEntityName);
		// The mapped field holds the party's contacts; each contact becomes one user.
		Collection<DynamicEntity> contacts = spokeParty.getEntityCollection(contactFieldId);

		// A party without contacts fails the whole setup, so setupUsers never returns an empty
		// list.
		if (CollectionUtils.isEmpty(contacts)) {
			throw new DataException(null, partyEntityName + "[id: " + spokeParty.getId() + "] "
					+ "do not contain any contact. User cannot be created.");
		}

		String inheritanceId = resolveToUserInheritanceId(partyEntityName);
		CntUser cntUser = AuthenticationUtil.getUser();
		String spokeDomainId = spokeDomain.getId();

		for (DynamicEntity contact : contacts) {
			// The same inheritance id and current user serve every contact. For "Vendor" the id is
			// "vendorContactToUser".
			DynamicEntity user = DataInheritanceModel.transform(contact, inheritanceId, cntUser);
			if (user == null) {
				throw new DataException(null, "Cannot transform " + partyEntityName + " contact to user object."
						+ "Inheritance ID: " + inheritanceId);
			}

			// Set value for some fields in user object.
			String loginId = user.getString("loginId");
			// When no password is configured, each user gets its own random UUID. Only the encoded
			// form is kept, and the plain value is discarded here.
			String password = ExternalAccessDomainHelper.getDefaultPassword(loginId);
			String encodedPassword = UserUtil.encodePassword(loginId, password);
			// The user belongs to the new spoke domain, but its default working domain is the
			// party's own domain.
			user.setDomainId(spokeDomainId);
			user.put("defaultWorkingDomainId", spokeParty.getDomainId());
			user.put("password", encodedPassword);
			// confirmPassword must hold the same encoded value as password.
			user.put("confirmPassword", encodedPassword);
			users.add(user);
			LOGGER.debug("Created new user: " + loginId);
		}
		return users;
	}

	/**
	 * <pre>
	 *  Add user member to group.
	 * </pre>
	 * 
	 * @param users
	 * @param group
	 * @throws DataException
	 */
	static void addUsersToGroup(List<DynamicEntity> users, DynamicEntity group) throws DataException {
		for (DynamicEntity user : users) {
			DynamicEntity groupMember = DynamicEntityModel.createDynamicEntity("GroupMember");
			groupMember.setDomainId(group.getDomainId());
			groupMember.setHubDomainId(group.getHubDomainId());
			groupMember.put("groupId", group.getId());
			groupMember.put("memberId", user.getId());
			groupMember.put("memberType", getMemberType(user));

			getDefaultEntityCollection(user, "groupMembers").add(groupMember);
		}
	}

	static void cloneCodelist(String hubDomainId, String spokeDomainId) throws DataException {
		Map<String, Object> params = new HashMap<String, Object>();
		// The spoke domain is the target and the hub is the source. All three inserts get the same
		// parameters and run in this order: data list types, their items, then the codelist book.
		params.put("domainId", spokeDomainId);
		params.put("hubDomainId", hubDomainId);
		DynamicEntityModel.execInsertQuery(QUERY_ID_CLONE_DATA_LIST_TYPE, params);
		DynamicEntityModel.execInsertQuery(QUERY_ID_CLONE_DATA_LIST_TYPE_ITEM, params);
		DynamicEntityModel.execInsertQuery(QUERY_ID_CLONE_CODELIST_BOOK, params);

		LOGGER.debug("cloned data list type and codelist from " + hubDomainId + " to " + spokeDomainId);
	}

	/**
	 * <pre>
	 *  assign role to group.
	 * </pre>
	 * 
	 * @param role
	 * @param group
	 */
	private static void assignRoleToGroup(DynamicEntity role, DynamicEntity group) throws DataException {
		DynamicEntity memberRole = DynamicEntityModel.createDynamicEntity("MemberRole");
		memberRole.setDomainId(role.getDomainId());
		memberRole.setHubDomainId(role.getHubDomainId());
		memberRole.put("roleId", role.getId());
		memberRole.put("memberId", group.getId());
		memberRole.put("memberType", ExternalAccessDomainHelper.getMemberType(group));
		memberRole.put("accessRight", 1l);
		getDefaultEntityCollection(group, "memberRoles").add(memberRole);
	}

	/**
	 * <pre>
	 *  Get default user password: the configured one, else a random one.
	 * </pre>
	 * 
	 * @return
	 */
	public static String getDefaultPassword(String loginId) {
		// defaultIfEmpty makes both a missing and an empty configured password fall back to a new
		// UUID.
		String password = StringUtils.defaultIfEmpty(SystemConfigManager.getInstance().getConfigValue(SYSTEM_EXTERNAL_PASSWORD, ROOT_DOMAIN_ID), UUIDGenerator.getUUID());
		return password;
	}
}
