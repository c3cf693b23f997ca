/*
 * Builds in-memory indexes over every entity definition that EntityDefModel returns, then answers
 * lookups against them. init must be called once on the singleton first; the accessors that check
 * the initiated flag throw DataException until then. init fills six static maps keyed by composed
 * strings such as name_version, name_version.fieldId and name@module. It then switches them to
 * fast mode and derives parent links, recording which field of which same-module entity embeds
 * each child entity. getFieldPathByEntityName follows those links to build dotted paths up to the
 * module root. The other helpers resolve latest versions, columns, tables, lookup chains and
 * reference kinds.
 */
package com.core.cbx.data.def;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.FastHashMap;
import org.apache.commons.lang.StringUtils;

/**
 * Entity definition manager.
 */
public class EntityDefManager {
	/**
	 * Volatile for the double-checked locking in getInstance.
	 */
	private static volatile EntityDefManager instance;
	
	/*
	 * EntityName_EntityVer=EntityDefinition
	 */
	@SuppressWarnings("unchecked")
	private static FastHashMap entityMap;
	
	/*
	 * EntityName_EntityVer.FieldName=FieldDefinition
	 */
	@SuppressWarnings("unchecked")
	private static FastHashMap fieldMap;
	
	/*
	 * EntityName=EntityVer
	 */
	@SuppressWarnings("unchecked")
	private static FastHashMap entityVerMap;
	
	/*
	 * ModuleCode=EntityName
	 */
	@SuppressWarnings("unchecked")
	private static FastHashMap mainEntityNameMap;
	
	/*
	 * EntityName@ModuleCode=String
	 */
	@SuppressWarnings("unchecked")
	private static FastHashMap entityLookupInfoMap;
	
	/*
	 * EntityName@ModuleCode=Set of lookup keys
	 */
	@SuppressWarnings("unchecked")
	private static FastHashMap moduleLookupFieldsMap;
	
	private static final CNTLogger LOGGER = LogFactory.getLogger(EntityDefManager.class);
	
	/**
	 * Set only as the last step of init, so an init that throws leaves it false and may be run
	 * again.
	 */
	private boolean initiated;
	
	/**
	 * Protected constructor.
	 */
	protected EntityDefManager() {
	
	}

	@SuppressWarnings("unchecked")
	public void init() throws DataException {
		if(initiated) {
			return;
		}
		
		LOGGER.debug("Initiating EntityDefManager");

		// Fresh maps on each run throw away anything a failed earlier run left behind.
		entityMap = new FastHashMap();
		fieldMap = new FastHashMap();
		entityVerMap = new FastHashMap();
		mainEntityNameMap = new FastHashMap();
		entityLookupInfoMap = new FastHashMap();
		moduleLookupFieldsMap = new FastHashMap();
		
		// Lookup fields are only collected here, because resolving their targets needs entityMap
		// and entityVerMap to be complete for every entity.
		Map<FieldDefinition,EntityDefinition> lookupFieldDefs = new HashMap<FieldDefinition, EntityDefinition>();
		
		List<EntityDefinition> entityDefinitions = 
				EntityDefModel.getAllEntityDefinitions();
		
		for(EntityDefinition entityDef : entityDefinitions) {
			String entityName = entityDef.getEntityName();
			Integer entityVersion = entityDef.getEntityVersion();
			String module = entityDef.getModule();
			
			LOGGER.debug("Initiating entity: " + entityName + "[ver: " + entityVersion + "]");
			
			/* Initiate the entity def map */
			String entityCacheKey = EntityDefManager.getEntityCacheKey(entityName, entityVersion);
			// Key example: entity "Item" at version 3 is stored as "Item_3".
			entityMap.put(entityCacheKey, entityDef);
				
			/* Initiate the main entity name map */
			if(EntityDefModel.isMainEntity(entityDef.getType())) {
				// One name per module: if a module has several main entities, the last one in list
				// order wins.
				mainEntityNameMap.put(entityDef.getModule(), entityDef.getEntityName());
			}
					
			/* Initiate the field def map */
			List<FieldDefinition> fieldDefinitions = entityDef.getFieldDefinitions();
			for(FieldDefinition fieldDef : fieldDefinitions) {
				String fieldCacheKey = 
						EntityDefManager.getFieldCacheKey(entityName, 
								entityVersion, fieldDef.getFieldId());
				String entityLookup = fieldDef.getEntityLookup();
				String entityLookupKey = fieldDef.getEntityLookupKey();
				String fieldType = fieldDef.getFieldType();
				
				// Key example: field "price" of "Item" version 3 is stored as "Item_3.price".
				fieldMap.put(fieldCacheKey, fieldDef);
				
				/* Check field def info, set up the Entity lookup info. */
				if(StringUtils.isNotEmpty(entityLookup)) {
					// Keyed by the FieldDefinition object, mapped to the entity that owns it.
					lookupFieldDefs.put(fieldDef, entityDef);
				}
				
				Set<String> lookupFieldsList = 
						(Set<String>)moduleLookupFieldsMap.get(entityLookup+"@"+module);
				
				// The per-module set is created or extended only for collection-type fields that
				// name a lookup entity.
				if (StringUtils.isNotEmpty(entityLookup)
						&& EntityDefModel.isCollectionFieldType(fieldType)) {
					if (lookupFieldsList == null) {
						lookupFieldsList = new HashSet<String>();
					}
					// Records the lookup key of each collection field that points at entityLookup
					// within this module; isCollectionLookupField reads these sets later.
					lookupFieldsList.add(entityLookupKey);
					moduleLookupFieldsMap.put(entityLookup+"@"+module, lookupFieldsList);
				}

			}
			
			/* Update the entity version */
			Integer existEntityVer = (Integer)entityVerMap.get(entityName);
			// Keeps the highest version seen: versions listed as 1, 3, 2 leave 3.
			if(existEntityVer == null || entityVersion > existEntityVer) {
				entityVerMap.put(entityName, entityVersion);
			}
			
		}
		
		// From here on, FastHashMap reads are unsynchronized and every write copies the whole map,
		// so each entityLookupInfoMap put below makes a copy.
		entityMap.setFast(true);
		fieldMap.setFast(true);
		entityVerMap.setFast(true);
		mainEntityNameMap.setFast(true);
		entityLookupInfoMap.setFast(true);
		moduleLookupFieldsMap.setFast(true);
		
		Iterator<Map.Entry<FieldDefinition, EntityDefinition>> iterator = lookupFieldDefs.entrySet().iterator();
		
		while(iterator.hasNext()) {
			Map.Entry<FieldDefinition, EntityDefinition> entry = iterator.next();
			FieldDefinition fieldDef = entry.getKey();
			EntityDefinition entityDef = entry.getValue();
			String moduleCode = entityDef.getModule();
			String entityLookup = fieldDef.getEntityLookup();
			
			// Uses the latest version of the target. An unknown name has no version, so the key
			// becomes e.g. "Foo_null" and the lookup finds nothing.
			EntityDefinition lookupEntityDef = (EntityDefinition)entityMap
					.get(getEntityCacheKey(entityLookup, 
							(Integer)entityVerMap.get(entityLookup)));
			
			if(lookupEntityDef == null) {
				LOGGER.info("Failed to find entity def: " + entityLookup);
				continue;
			}
			
			/* Add some extra checking for certain in between entity type*/
			// An entity nesting its own type (hierarchical data) is not recorded as its own parent.
			if(!StringUtils.equals(entityDef.getModule(), lookupEntityDef.getModule())
					|| StringUtils.equals(entityDef.getEntityName(), entityLookup)) {
				// Skips lookups into another module and an entity that refers to its own type.
				continue;
			}
			
			// Only children-type fields or managed fields become parent links.
			if(!(EntityDefModel.isChildrenType(fieldDef.getFieldType())
					|| fieldDef.getManaged())){
				continue;
			}

			// Key is the child entity and the module, e.g. "Line@Sales".
			String infoMapKey = buildInfoMapKey(entityLookup, moduleCode);

			/* Combine Field Info for Field
			 * Ticket Product | ServiceTicketPart@WorkOrder|WODetail@WorkOrder
			 * .Product.                entity|ServiceTicketPart.serviceTicket|WODetail.workOrder
			 */
			if (StringUtils.isNotEmpty((String)entityLookupInfoMap.get(infoMapKey))) {
				// Several parents build up one string: "lines@Order" then "lines@Invoice" give
				// "lines@Order|lines@Invoice".
				String originalValue = (String)entityLookupInfoMap
						.get(infoMapKey);

				entityLookupInfoMap.put(
						infoMapKey,
						originalValue + "|"
								+ fieldDef.getFieldId() + "@"
								+ entityDef.getEntityName());
			}else{
				entityLookupInfoMap.put(
						infoMapKey,
						fieldDef.getFieldId() + "@"
								+ entityDef.getEntityName());
			}
		}
		
		/* initiated */
		this.initiated = true;
	}

	
	/**
	 * A null version turns into the text "null", which matches no stored key.
	 */
	private static String getEntityCacheKey(String entityName, 
			Integer entityVersion) {
		return entityName + "_" + entityVersion;
	}
	
	private static String getFieldCacheKey(String entityName,  
			Integer entityVersion, String fieldId) {
		return getEntityCacheKey(entityName, entityVersion) + "." + fieldId;
	}

	private static String buildInfoMapKey(String entityLookup, String moduleCode) {
		return entityLookup + "@" + moduleCode;
	}
	
	/**
	 * Returns the singleton instance of EntityDefManager.
	 * 
	 * @return
	 */
	public static EntityDefManager getInstance() {
		// Unlike ConverterFactory, this does not call init; the caller must do so before using the
		// static accessors.
		if(instance == null) {
			synchronized(EntityDefManager.class) {
				if(instance == null) {
					instance = new EntityDefManager();
				}
			}
		}
		
		return instance;
	}

	
	/**
	 * Returns entity definition.
	 * 
	 * @param entityName
	 * @param entityVer
	 * @return
	 */
	public static EntityDefinition getEntityDefinition(
			String entityName, Integer entityVer) 
			throws DataException {

		if(!getInstance().isInitiated()) {
			throw new DataException("000001", 
					"Entity definition manager is not initiated!");
		}
		
		// Returns null for an unknown name or version.
		return (EntityDefinition) 
				entityMap.get(getEntityCacheKey(entityName, entityVer));
	}
	
	/**
	 * Returns latest entity definition.
	 * 
	 * @param entityName
	 * @return
	 */
	public static EntityDefinition getLatestEntityDefinition(
			String entityName) throws DataException {
		
		if(!getInstance().isInitiated()) {
			throw new DataException("000001", 
					"Entity definition manager is not initiated!");
		}
		
		// An unknown name yields a null version, and the lookup below then returns null.
		Integer entityVer = (Integer)entityVerMap.get(entityName);
		return EntityDefManager.getEntityDefinition(entityName, entityVer);
	}

	
	/**
	 * Returns field definition.
	 * 
	 * @param entityName
	 * @param entityVer
	 * @param fieldId
	 * @return
	 */
	public static FieldDefinition getFieldDefinition(
			String entityName, Integer entityVer, String fieldId) 
			throws DataException {
		if(!getInstance().isInitiated()) {
			throw new DataException("000001", 
					"Entity definition manager is not initiated!");
		}
		
		return (FieldDefinition) fieldMap.get(
				getFieldCacheKey(entityName, entityVer, fieldId));
	}

	
	/**
	 * Returns latest version of the entity by entity name.
	 * 
	 * @param entityName
	 * @return
	 */
	public static Integer getLatestEntityVersion(String entityName) 
			throws DataException {
		
		if(!getInstance().initiated) {
			throw new DataException("000001", 
					"Entity definition manager is not initiated!");
		}
		
		return (Integer)entityVerMap.get(entityName);
	}

	
	/**
	 * Returns main entity name by module.
	 * 
	 * @param module
	 * @return
	 */
	public static String getMainEntityNameInModule(String module) 
			throws DataException {
		if(!getInstance().initiated) {
			throw new DataException("000001", 
					"Entity definition manager is not initiated!");
		}
		
		return (String)mainEntityNameMap.get(module);
	}
	
	/**
	 * Returns TRUE if the entity is a main entity.
	 * 
	 * @param entityName
	 * @return
	 */
	public static boolean isMainEntity(String entityName) {
		boolean isMainEntity = false;
		
		// Scans every value in the map, and does not check the initiated flag.
		if(mainEntityNameMap.containsValue(entityName)) {
			isMainEntity = true;
		}
		
		return isMainEntity;
	}
	
	/**
	 * Get All Entity Definitions currently registered
	 */
	public static List<EntityDefinition> getAllEntityDefinitions() {
	    // Returns a new list in the map's unspecified iteration order.
	    return new ArrayList<EntityDefinition>(entityMap.values());
	}
	
	/**
	 * Get all the distinct main entity names, sorted.
	 */
	public static List<String> getDistinctMainEntityNames() {
	    // The TreeSet drops module duplicates of the same name and sorts the names naturally.
	    return new ArrayList<String>(new TreeSet<String>(mainEntityNameMap.values()));
	}

	public static String getModuleCodeByEntityName(String entityName)
			throws DataException {
		// Stays empty when the entity is unknown or has no module.
		String moduleCode = "";
		EntityDefinition entityDef = EntityDefManager
				.getLatestEntityDefinition(entityName);
		if (entityDef != null && StringUtils.isNotEmpty(entityDef.getModule())) {
			moduleCode = entityDef.getModule();
		}

		return moduleCode;
	}

	public static List<String> getFieldPathByEntityName(String entityName)
			throws DataException {
		List<String> resultPathList = new ArrayList<String>();
		String moduleCode = getModuleCodeByEntityName(entityName);
		
		// The walk starts only for a known entity that has a module.
		if (StringUtils.isNotEmpty(entityName)
				&& StringUtils.isNotEmpty(moduleCode)) {
			getFieldPathByEntityNameRec(moduleCode, entityName, "",
					resultPathList);
		}

		return resultPathList;
	}
	
	/**
	 * Walks up the parent links, adding one field per level. With "Detail@S"="details@Line" and
	 * "Line@S"="lines@Order" and no entry for Order, a start at Detail adds
	 * "entity.lines.details". An entity with several parents adds one path per parent, and a root
	 * with no parent adds just "entity".
	 */
	private static void getFieldPathByEntityNameRec(String moduleCode,
			String entityName, String setName, List<String> resultPathList) {
		String infoMapKey = buildInfoMapKey(entityName, moduleCode);
		if (entityLookupInfoMap.get(infoMapKey) != null) {
			String fieldInfoValue = (String)entityLookupInfoMap
					.get(infoMapKey);
			String fieldId = "";
			String parentEntityName = "";
			String[] fieldInfos = StringUtils.split(fieldInfoValue, "|");

			for (String fieldInfo : fieldInfos) {
				fieldId = StringUtils.substringBefore(fieldInfo, "@");
				// The parent's field goes in front of the path built so far.
				String concatPath = StringUtils.isEmpty(setName) ? fieldId : fieldId + "." + setName;
				
				parentEntityName = StringUtils.substringAfter(fieldInfo, "@");
				getFieldPathByEntityNameRec(moduleCode, parentEntityName, 
						concatPath, resultPathList);
			}
		} else {
			// No parent link means the module root has been reached.
			String fieldPath = "entity";
			
			if(StringUtils.isNotEmpty(setName)) {
				fieldPath = fieldPath + "." + setName;
			}
			
			resultPathList.add(fieldPath);
		}
	}
	
	/**
	 * Returns a db column name of given entity name and field.
	 * 
	 * @param entityName
	 * @param fieldId
	 * @return
	 * @throws DataException
	 */
	public static String getDBColumnName(String entityName, String fieldId) throws DataException{
		EntityDefinition entityDef = getLatestEntityDefinition(entityName);
		// Always resolves against the latest version of the entity.
		return getFieldDefinition(entityName, Integer.valueOf(entityDef.getEntityVersion()), fieldId).getColumnName();
	}
	
	public static String getTableName(String entityName, String fieldId) throws DataException{
		EntityDefinition entityDef = getLatestEntityDefinition(entityName);
		FieldDefinition fieldDef = getFieldDefinition(entityName, Integer.valueOf(entityDef.getEntityVersion()), fieldId);
		
		// Product fields live in the product table and all other fields in the custom table.
		if(fieldDef.isProductField()){
			return entityDef.getProductTableName();
		}
		
		return entityDef.getCustomTableName();
	}

	/**
	 * Retrieve field definitions that have matched with specified data type
	 * @param entityName
	 * @param entityVer
	 * @param dataType
	 * @return
	 * @throws DataException
	 */
	public static List<FieldDefinition> getDataTypeFieldDefinitions(String entityName, Integer entityVer, String dataType) throws DataException{
		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entityVer);
		List<FieldDefinition> fieldDefinitions = entityDef.getFieldDefinitions();
		List<FieldDefinition> resultList = new ArrayList<FieldDefinition>();
		
		for (FieldDefinition fieldDef : fieldDefinitions){
			String eachType = fieldDef.getDataType();
			// Exact, case-sensitive match; a null dataType matches the fields whose data type is
			// null.
			if (StringUtils.equals(eachType, dataType) ){
				resultList.add(fieldDef);
			}
		}
		
		return resultList;
	}
	
	public boolean isInitiated() {
		return this.initiated;
	}

	@SuppressWarnings("unchecked")
	public static Set<String> getModuleLookupFieldsMap(String entityName, String module) {
		// Still null before the first init.
		if (moduleLookupFieldsMap == null) {
			return null;
		}
		return (Set<String>) moduleLookupFieldsMap.get(entityName + "@" + module);
	}

	public static boolean isCollectionLookupField(String module, String entityName, String fieldId) {
		boolean isCollectionLookupField = false;
		Set<String>	moduleLookupFields = getModuleLookupFieldsMap(entityName, module);
		if(moduleLookupFields != null){
			// A plain membership test using StringUtils.equals, so a null fieldId matches a null
			// key in the set.
			for(String lookupField : moduleLookupFields){
				if (StringUtils.equals(lookupField , fieldId)) {
					isCollectionLookupField = true;
					break;
				}

			}
		}
		return isCollectionLookupField;
	}
	
	public static FieldDefinition getFieldDefinition(String entityName, String fieldId) throws DataException {
		// Resolves against the latest version; unknown names give a null version and so a null
		// result.
		return getFieldDefinition(entityName, getLatestEntityVersion(entityName), fieldId);
	}
	
	public static boolean isFieldExists(String entityName, String fieldId) throws DataException {
		return (getFieldDefinition(entityName, fieldId) != null);
	}
	
	public static boolean isFieldExists(String entityName, int entityVer, String fieldId) throws DataException {
		return (getFieldDefinition(entityName, Integer.valueOf(entityVer), fieldId) != null);
	}

	public static boolean isFieldHasGeneratorDefined(FieldDefinition fieldDef) throws DataException{
		// A generator counts either on the field itself or on the field of the same entity that
		// its formula value names.
		if (StringUtils.isNotEmpty(fieldDef.getGenerator())){
			return true;
		}
		
		String formula = fieldDef.getFormula();
		if (StringUtils.isNotEmpty(formula)){
			FieldDefinition fd = getFieldDefinition(fieldDef.getEntityName(), formula);
			if (fd != null && StringUtils.isNotEmpty(fd.getGenerator())){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns field definition
	 * @param entityName
	 * @param bindInfo, could be a field lookup chain. e.g. FieldA.FieldB.FieldC etc.
	 * @return
	 */

	public static FieldDefinition recursiveGetFieldDef(String entityName, String bindInfo) throws DataException{

		// For "supplier.address.city": field "supplier", rest "address.city". If supplier looks up
		// "Vendor", the walk continues on Vendor with "address.city". If a field on the chain has
		// no lookup, the rest is ignored and that field is returned. Blank input returns null.
		String field = StringUtils.substringBefore(bindInfo, ".");
		String subString = StringUtils.substringAfter(bindInfo, ".");

		FieldDefinition fd = null;
		if (StringUtils.isNotBlank(field)){
			fd = getFieldDefinition(entityName, getLatestEntityVersion(entityName), field);
			if (fd == null){
				return fd;
			}
			String entityLookup = fd.getEntityLookup();
			if (StringUtils.isNotBlank(subString) && StringUtils.isNotBlank(entityLookup)){
				fd = recursiveGetFieldDef(entityLookup, subString);
			}
		}
		return fd;
	}
	
	/**
	 * Return TRUE if the field is a Internal Reference Entity Field,
	 * otherwise it will return FALSE. A Internal Reference Entity Field is an entity
	 * lookup field that is pointing to the entity of the same module that current 
	 * main entity belongs to.
	 * 
	 * @param fieldDef
	 * @return
	 */
	public static boolean isInternalReferenceEntityField(FieldDefinition fieldDef) throws DataException {
		boolean result = false;
		if (fieldDef != null) {
			// The order matters: dynamic-entity fields and lookups to main entities are ruled out
			// before modules are compared.
			if (EntityDefModel.isEntityDynamicFieldType(fieldDef.getFieldType())) {
				result = false;
			} else if (isMainEntity(fieldDef.getEntityLookup())) {
				/*
				 * Lookups to a main entity are not treated as internal.
				 */
				result = false;
			} else if (EntityDefModel.isEntityType(fieldDef.getFieldType())) {
				String curModule = EntityDefManager
						.getModuleCodeByEntityName(fieldDef.getEntityName());
				String refModule = EntityDefManager
						.getModuleCodeByEntityName(fieldDef.getEntityLookup());
				// Entities with no module both give "", so such pairs compare equal here.
				result = StringUtils.equals(curModule, refModule);
			}
		}
		return result;
	}
	
	public static boolean isInternalReferenceEntityField(String entityName, String fieldId) throws DataException {

		FieldDefinition fieldDef = getFieldDefinition(entityName, fieldId);
		return isInternalReferenceEntityField(fieldDef);

	}
	
	public static boolean isSnapshotReferenceEntityField(FieldDefinition fieldDef) throws DataException {
		boolean result = false;
		if (fieldDef != null) {
			// Case-insensitive, and null lookup types give false.
			result = StringUtils.equalsIgnoreCase(fieldDef.getEntityLookupType(), "Snapshot");
		}
		return result;
	}
	
	public static boolean isSnapshotReferenceEntityField(String entityName, String fieldId) throws DataException {
		FieldDefinition fieldDef = getFieldDefinition(entityName, fieldId);
		return isSnapshotReferenceEntityField(fieldDef);
	}
	
	/**
	 * Returns main entity name of the module where the given entity belongs to. 
	 * 
	 * @param childEntityName
	 * @return
	 */
	public static String getMainEntityName(String childEntityName) {
		String result = null;
		
		// Any exception, including the not-initiated DataException, is logged and turned into a
		// null result.
		try {
			String module = getModuleCodeByEntityName(childEntityName);
			
			if(StringUtils.isNotBlank(module)) {
				result = EntityDefManager.getMainEntityNameInModule(module);
			}	
		} catch(Exception e) {
			LOGGER.error("getMainEntityName", 
					"Failed to find main entity name by " + childEntityName, e);
		}
		
		return result;
	}
	
}
