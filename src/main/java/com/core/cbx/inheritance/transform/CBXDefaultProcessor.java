/*
 * Maps a source dynamic-entity tree onto a destination tree by following a data mapping rule.
 * processTransform picks the destination instance from the root section rule, gathers the root
 * source sections and hands them to processSectionMapping. That method dispatches by strategy to
 * the Aggregation, Reference/Copy or Multiple handler, and each handler recurses through nested
 * section rules. Field rules read or compute a value, and convert adapts it to the destination
 * field type before storing it. Two parent maps, keyed by section name, hold the ancestor entities
 * of the section being mapped; setRuleContent must run before processTransform, and setUser before
 * any mapping condition is evaluated.
 */
package com.core.cbx.inheritance.transform;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.NumberUtil;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.inheritance.InheritanceHelper;
import com.core.cbx.inheritance.entity.DataMappingRule;
import com.core.cbx.inheritance.entity.FieldMappingRule;
import com.core.cbx.inheritance.entity.SectionMappingRule;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.user.CntUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Per-transform state lives in instance fields (the rule and the two parent maps), so an instance
 * handles one transform at a time.
 */
public class CBXDefaultProcessor extends AbstractDMRProcessor {

	/**
	 * Type names compared with a field rule's destination field type in convert; a type matching
	 * none of them leaves the value unconverted.
	 */
	public static enum NormalFieldType {
		ID("id"), STRING("string"), NUMBER("number"), TIMESTAMP("timestamp"), DATE("date"), BLOB("blob"), CLOB("clob"), DOUBLE("double"), BOOLEAN("boolean");
		private final String type;

		private NormalFieldType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	};
	private final CNTLogger logger = LogFactory.getLogger(CBXDefaultProcessor.class);
	/**
	 * Compared with a section rule's destination section type to decide whether the destination
	 * section holds a list of entities or a single entity.
	 */
	private final static String COLLECTION = "collection";
	private final static String ENTITY = "entity";

	/**
	 * Assigned by setRuleContent; processTransform reads its root section rule, so it must be set
	 * first.
	 */
	private DataMappingRule dmr;

	/**
	 * Section name to the source entity currently being mapped at that level, with "$Root" for the
	 * top source. processEntityMapping adds an entry before mapping sub-sections and removes it
	 * afterwards, so during recursion the map holds the current ancestor chain that SourceParent
	 * rules read.
	 */
	private final Map<String, DynamicEntity> srcParentMap = new HashMap<String, DynamicEntity>();
	/**
	 * Destination counterpart of srcParentMap, read by DestinationParent rules and passed to
	 * createNewEntity as parent and main parent.
	 */
	private final Map<String, DynamicEntity> dstParentMap = new HashMap<String, DynamicEntity>();

	@SuppressWarnings("unchecked")
	@Override
	public DynamicEntity processTransform(DynamicEntity seo, DynamicEntity deo) throws Exception {
		// The root rule's strategy and destination section type decide which instance receives the
		// mapped data.
		SectionMappingRule rootSmr = this.dmr.getRootSectionMappingRule();

		DynamicEntity dstEnt = deo;
		// Multiple into a collection works on a copy of the input destination, so the caller's deo
		// is left as it was.
		if ("Multiple".equals(rootSmr.getStrategy()) && rootSmr.getDesSectionType().equals("collection")) {
			dstEnt = InheritanceHelper.copyEntity(this.transformationContainer, deo);
		}

		else if ("Copy".equals(rootSmr.getStrategy())) {
			// Copy starts from a copy of the source entity instead of the given destination.
			dstEnt = InheritanceHelper.copyEntity(this.transformationContainer, seo);
		}

		// other will just use the input destination entity instance.
		Collection<DynamicEntity> sourceSections = getSourceSections(seo, rootSmr);

		// init map for parent entity mapping.
		this.srcParentMap.put("$Root", seo);
		// "$Root" maps to deo even when dstEnt is a copy, so DestinationParent lookups of "$Root"
		// and new sub-entities' main parent refer to the input destination, not the returned one.
		this.dstParentMap.put("$Root", deo);

		this.processSectionMapping(sourceSections, dstEnt, rootSmr);

		// May be a copy, so callers must use the returned entity rather than assume deo was
		// filled.
		return dstEnt;
	}

	@Override
	public void processUpdate(DynamicEntity entity) throws Exception {
		// Updates are not supported by this processor; the call always throws.
		throw new DataException("500003");
	}

	@Override
	public void setRuleContent(Object content) {
		// Content that is not a DataMappingRule fails here with a ClassCastException.
		this.dmr = (DataMappingRule) content;
	}

	protected void processSectionMapping(Collection<DynamicEntity> srcSectionList, DynamicEntity lastDstSection, SectionMappingRule smr)
			throws SystemException {
		// Aggregation, then Reference or Copy; any other strategy, including none, is handled as
		// Multiple.
		if ("Aggregation".equals(smr.getStrategy())) {
			processSectionMappingForAggregation(srcSectionList, lastDstSection, smr);
		} else if ("Reference".equals(smr.getStrategy()) || "Copy".equals(smr.getStrategy())) {
			processSectionMappingForReference(srcSectionList, lastDstSection, smr);
		} else {
			logger.info("No mapping type set, set to Multiple by default.");
			processSectionMappingForMultiple(srcSectionList, lastDstSection, smr);
		}
	}

	/*
	 * Process mapping for Reference.
	 */
	private void processSectionMappingForReference(Collection<DynamicEntity> srcSectionList, DynamicEntity lastDstSection,
			SectionMappingRule smr) throws SystemException {

		logger.debug("processSectionMappingForReference(): " + smr.getDestinationSectionId());
		// A null or empty source list leaves the destination untouched.
		if (CollectionUtils.isEmpty(srcSectionList)) {
			logger.info("No source entity found for the mapping: " + smr.getDestinationSectionName());
			return;
		}

		// root section for Reference method need a section name and should be Copy strategy.
		if ("$Root".equals(smr.getDestinationSectionName())) {
			// For the root, Copy maps each source entity's fields straight into lastDstSection
			// through the Multiple handler; Reference on the root is rejected.
			if ("Copy".equals(smr.getStrategy())) {
				processSectionMappingForMultiple(srcSectionList, lastDstSection, smr);
			} else {
				throw new DataException("500010", "Not support for root section.");
			}
			return;
		}

		Object secObjValue = lastDstSection.get(smr.getDestinationSectionName());
		if (COLLECTION.equals(smr.getDesSectionType())) {
			if (secObjValue == null) {
				// An existing list is kept and appended to, so mapping the same section again adds
				// more entries.
				lastDstSection.put(smr.getDestinationSectionName(), new ArrayList<DynamicEntity>());
				logger.debug("Create new sub entity for: " + smr.getDestinationSectionId());
			}

			for (DynamicEntity srcEntity : srcSectionList) {
				if ("Copy".equals(smr.getStrategy())) {
					logger.debug("Add new copied entity to section: " + srcEntity.getEntityName());
					// Copy adds a copy renamed to the rule's destination entity name and version
					// when they differ, then runs field rules and sub-sections against that copy.
					DynamicEntity dstEntity = InheritanceHelper.copyEntity(this.transformationContainer, srcEntity);
					String entityName = smr.getDestinationEntityDef().getEntityName();
					if (!StringUtils.equals(entityName, dstEntity.getEntityName())) {
						logger.info("Convert entity: " + dstEntity.getEntityName() + " to " + entityName);
						dstEntity.setEntityName(entityName); // change entity name if it's set in mapping rule
						dstEntity.setEntityVersion(smr.getDestinationEntityDef().getEntityVersion());
					}
					((Collection<DynamicEntity>) lastDstSection.get(smr.getDestinationSectionName())).add(dstEntity);
					processEntityMapping(srcEntity, dstEntity, smr);
				} else {
					((Collection<DynamicEntity>) lastDstSection.get(smr.getDestinationSectionName())).add(srcEntity);
					logger.debug("Add reference entity: " + srcEntity.getEntityName());
				}
			}
		} else if (ENTITY.equals(smr.getDesSectionType())) {
			// An entity section takes only the first source entity; the rest are ignored and any
			// existing value is replaced.
			DynamicEntity srcEnt = srcSectionList.iterator().next();
			if ("Copy".equals(smr.getStrategy())) {
				DynamicEntity dstEntity = InheritanceHelper.copyEntity(this.transformationContainer, srcEnt);
				String entityName = smr.getDestinationEntityDef().getEntityName();
				if (!StringUtils.equals(entityName, dstEntity.getEntityName())) {
					logger.info("Convert entity: " + dstEntity.getEntityName() + " to " + entityName);
					dstEntity.setEntityName(entityName); // change entity name if it's set in mapping rule
					dstEntity.setEntityVersion(smr.getDestinationEntityDef().getEntityVersion());
				}
				lastDstSection.put(smr.getDestinationSectionName(), dstEntity);
				logger.debug("Set new copied entity to section: " + srcEnt.getEntityName());
				processEntityMapping(srcEnt, dstEntity, smr);
			} else {
				lastDstSection.put(smr.getDestinationSectionName(), srcEnt);
				logger.debug("Set reference entity: " + srcEnt.getEntityName());
			}

		}

	}

	/**
	 * Each field rule runs on its own: a failing rule is logged and skipped, so the remaining
	 * rules and sub-sections still run. Sub-section sources are read from srcEntity and their
	 * results written under dstEntity.
	 */
	private void processEntityMapping(DynamicEntity srcEntity, DynamicEntity dstEntity, SectionMappingRule smr) {
		for (FieldMappingRule fmr : smr.getFieldMappingRules()) {
			try {
				processFieldMapping(srcEntity, dstEntity, fmr);
			} catch (SystemException e) {
				logger.warn(e.getId(), "Failed to process field mapping for: " + fmr.getDestinationFieldName());
			} catch (Exception e) {
				logger.warn("Exception", "Failed to process field mapping for: " + fmr.getDestinationFieldName(), e);
			}
		}

		// update parent entity map.
		this.srcParentMap.put(smr.getSourceSectionName(), srcEntity);
		this.dstParentMap.put(smr.getDestinationSectionName(), dstEntity);

		for (SectionMappingRule subSmr : smr.getSectionMappingRules()) {
			Collection<DynamicEntity> subSrcSectionList = getSourceSections(srcEntity, subSmr);
			try {
				processSectionMapping(subSrcSectionList, dstEntity, subSmr);
			} catch (SystemException e) {
				logger.warn(e.getId(), "Failed to process section mapping for: " + subSmr.getDestinationSectionName());
			} catch (Exception e) {
				logger.warn("Exception", "Failed to process section mapping:" + subSmr.getDestinationSectionName(), e);
			}
		}

		// remove entity from parent entity map.
		this.srcParentMap.remove(smr.getSourceSectionName());
		this.dstParentMap.remove(smr.getDestinationSectionName());
	}

	/*
	 * Process mapping for Aggregation.
	 * Field mappings are processed even when there is no source entity.
	 */
	@SuppressWarnings("unchecked")
	private void processSectionMappingForAggregation(Collection<DynamicEntity> srcSectionList, DynamicEntity lastDstSection,
			SectionMappingRule smr) throws SystemException {
		// Produces at most one destination entity per call whatever the number of source entities:
		// field rules fold values across all sources, and sub-sections receive the children of
		// every source together.
		logger.debug("processSectionMappingForAggregation(): " + smr.getDestinationSectionId());
		DynamicEntity dstEnt = null;
		String sectionId = smr.getDestinationSectionName();
		DynamicEntity dstParentEntity = this.dstParentMap.get(sectionId);
		DynamicEntity dstParentMainEntity = this.dstParentMap.get("$Root");

		if ("$Root".equals(sectionId)) {
			// The root section writes into the given destination entity instead of a child.
			dstEnt = lastDstSection;
		} else {
			Object secObjValue = lastDstSection.get(sectionId);
			if (COLLECTION.equals(smr.getDesSectionType())) {
				Collection<DynamicEntity> dstList = (Collection<DynamicEntity>) secObjValue;
				// A missing list is created with one new entity. A list of exactly one reuses it;
				// an empty list or one with two or more entries gets another new entity appended,
				// e.g. two existing entries become three.
				if (dstList == null) {
					// no dest entity yet.
					lastDstSection.put(sectionId, new ArrayList<DynamicEntity>());
					logger.debug("Create new sub entity for: " + smr.getDestinationSectionId());
					dstEnt = InheritanceHelper.createNewEntity(this.transformationContainer, smr.getDestinationEntityDef()
							.getEntityName(), dstParentEntity, dstParentMainEntity, sectionId);
					((Collection<DynamicEntity>) lastDstSection.get(sectionId)).add(dstEnt);
				} else if (dstList.size() == 1) {
					dstEnt = dstList.iterator().next();
				} else if (dstList.size() != 1) {
					// empty or more than 1.
					logger.debug("Append new sub entity for: " + smr.getDestinationSectionId());
					dstEnt = InheritanceHelper.createNewEntity(this.transformationContainer, smr.getDestinationEntityDef()
							.getEntityName(), dstParentEntity, dstParentMainEntity, sectionId);
					((Collection<DynamicEntity>) secObjValue).add(dstEnt);
				}
			} else if (ENTITY.equals(smr.getDesSectionType())) {
				// A single-entity section reuses the existing entity or creates and stores a new
				// one.
				if (secObjValue == null) {
					dstEnt = InheritanceHelper.createNewEntity(this.transformationContainer, smr.getDestinationEntityDef().getEntityName(),
							dstParentEntity, dstParentMainEntity, sectionId);
					lastDstSection.put(sectionId, dstEnt);
				} else {
					dstEnt = (DynamicEntity) secObjValue;
				}
			}
		}

		// dstEnt stays null when the destination section type is neither collection nor entity.
		if (dstEnt != null) {
			logger.debug("Get destination entity: " + dstEnt.getEntityName() + ", Id: " + dstEnt.getId());
		}

		// process every field mapping rules for current section.
		for (FieldMappingRule fmr : smr.getFieldMappingRules()) {
			aggregateFieldMapping(srcSectionList, dstEnt, fmr);
		}

		// mapping sub sections.
		for (SectionMappingRule subSmr : smr.getSectionMappingRules()) {
			// Example: two source entities with three child lines each give a list of six, all
			// mapped into one destination section.
			Collection<DynamicEntity> subSrcSectionList = new ArrayList<DynamicEntity>();
			for (DynamicEntity srcSection : srcSectionList) {
				subSrcSectionList.addAll(getSourceSections(srcSection, subSmr));
			}
			logger.debug("Get source sections: " + subSrcSectionList.size());
			// Unlike processEntityMapping this call is not wrapped, so a SystemException from a
			// sub-section ends the whole aggregation.
			processSectionMapping(subSrcSectionList, dstEnt, subSmr);
		}

		return;
	}

	/**
	 * A null condition always matches. Otherwise the expression is evaluated with the entity and
	 * the user's entity as context, and an evaluation error is logged and counts as no match, so
	 * the entity is dropped.
	 */
	private boolean isConditionMatch(Condition condition, DynamicEntity entity) {
		if (condition == null) {
			return true;
		}
		ExpressionContext eCtx = new ExpressionContext(entity);
		// Needs setUser to have been called whenever a condition is present.
		eCtx.setUser(this.cntUser.getUserEntity());
		boolean result = false;
		try {
			result = CoreEL.evaluateBoolean(condition.getExpression(), eCtx);
			logger.debug("Condition checking result: " + result + ", Expression: " + condition.getExpression());
		} catch (ExpressionException e) {
			logger.warn(e.getId(), "Error when evaluate expression." + condition.getExpression());
		}
		return result;
	}

	/**
	 * For collection sections each source entity gets its own new destination entity. For an
	 * entity section every source maps into the same entity, so later sources overwrite earlier
	 * values. For "$Root" all sources map into lastDstSection; an empty list does nothing.
	 */
	private void processSectionMappingForMultiple(Collection<DynamicEntity> srcSectionList, DynamicEntity lastDstSection,
			SectionMappingRule smr) throws SystemException {

		logger.debug("Processing mapping for Multiple: " + smr.getDestinationSectionId());
		// Only null is skipped here; an empty list just runs the loop zero times.
		if (srcSectionList == null) {
			logger.info("Source section is null.. skip section mapping: " + smr);
			return;
		}

		String sectionId = smr.getDestinationSectionName();
		// Looked up under this rule's own destination section name, then handed to createNewEntity
		// together with the "$Root" destination.
		DynamicEntity dstParentEntity = this.dstParentMap.get(sectionId);
		DynamicEntity dstParentMainEntity = this.dstParentMap.get("$Root");

		for (DynamicEntity src : srcSectionList) {
			DynamicEntity dstEnt = null;
			if ("$Root".equals(sectionId)) {
				dstEnt = lastDstSection;
			} else {
				Object secObjValue = lastDstSection.get(sectionId);
				if (COLLECTION.equals(smr.getDesSectionType())) {
					if (secObjValue == null) {
						// The list is created once; each later source in the loop appends another
						// new entity to it.
						lastDstSection.put(sectionId, new ArrayList<DynamicEntity>());
					}
					logger.debug("Append new sub entity for " + smr.getDestinationSectionId());

					dstEnt = InheritanceHelper.createNewEntity(this.transformationContainer, smr.getDestinationEntityDef().getEntityName(),
							dstParentEntity, dstParentMainEntity, sectionId);
					((Collection<DynamicEntity>) lastDstSection.get(sectionId)).add(dstEnt);

				} else if (ENTITY.equals(smr.getDesSectionType())) {
					if (secObjValue == null) {
						dstEnt = InheritanceHelper.createNewEntity(this.transformationContainer, smr.getDestinationEntityDef().getEntityName(),
								dstParentEntity, dstParentMainEntity, sectionId);
						lastDstSection.put(sectionId, dstEnt);
					} else {
						dstEnt = (DynamicEntity) secObjValue;
					}
				}

			}

			if (dstEnt != null) {
				logger.debug("Get destination entity: " + dstEnt.getEntityName());
			}

			// process field mapping rules and sub sections for current section.
			processEntityMapping(src, dstEnt, smr);

		}

	}

	/**
	 * The rule type selects the source of the value: Constant and Default use the configured
	 * value; Field or an empty type read the mapping field; Formula evaluates the configured
	 * expression against the source entity; SourceParent and DestinationParent read
	 * "section.field" from the parent maps. Any other type leaves the value null. Exceptions
	 * propagate to processEntityMapping, which logs them.
	 */
	protected void processFieldMapping(DynamicEntity srcSection, DynamicEntity dstSection, FieldMappingRule fmr) throws SystemException {
		Object mappedValue = null;

		if (!"Constant".equals(fmr.getType()) && !"Default".equals(fmr.getType())) {
			if ("Field".equals(fmr.getType())) {
				mappedValue = srcSection.get(fmr.getMappingFieldName());
			} else if ("Formula".equals(fmr.getType())) {
				mappedValue = CoreEL.evaluate(fmr.getMappedValue(), new ExpressionContext(srcSection));
			} else if (StringUtils.isEmpty(fmr.getType())) {
				mappedValue = srcSection.get(fmr.getMappingFieldName());
			} else if ("SourceParent".equals(fmr.getType()) && StringUtils.isNotEmpty(fmr.getMappedValue())) {
				String mVal = fmr.getMappedValue();
				// Example: "$Root.code" gives section "$Root" and field "code"; a value with no
				// dot makes substring(0, -1) throw, which the caller logs.
				String pSecId = mVal.substring(0, mVal.indexOf("."));
				String fieldId = mVal.substring(mVal.indexOf(".") + 1);
				logger.debug("Map from parent field. parent = " + pSecId + "id = " + fieldId);
				// An unknown parent section leaves the value null, which still overwrites the
				// destination field.
				if (this.srcParentMap.containsKey(pSecId)) {
					mappedValue = this.srcParentMap.get(pSecId).get(fieldId);
				}
			} else if ("DestinationParent".equals(fmr.getType()) && StringUtils.isNotEmpty(fmr.getMappedValue())) {
				String mVal = fmr.getMappedValue();
				String pSecId = mVal.substring(0, mVal.indexOf("."));
				String fieldId = mVal.substring(mVal.indexOf(".") + 1);
				logger.debug("Map from parent field. parent = " + pSecId + "id = " + fieldId);
				if (this.dstParentMap.containsKey(pSecId)) {
					mappedValue = this.dstParentMap.get(pSecId).get(fieldId);
				}
			}
		}

		else {
			// The configured text is still passed through convert, e.g. "5" becomes a Long for a
			// number field.
			mappedValue = fmr.getMappedValue(); // for constant and default
		}

		logger.debug("Mapping value [" + mappedValue + "] to [" + fmr.getDestinationFieldId() + "] with Type ["
				+ fmr.getDestinationFieldType() + "].");
		// Always writes, so a null result clears any value already in the destination field.
		dstSection.put(fmr.getDestinationFieldName(), convert(fmr.getDestinationFieldType(), mappedValue));
	}

	/**
	 * Never returns null: a single entity or each collection element that passes the mapping
	 * condition is collected, and any other value yields an empty list.
	 */
	protected Collection<DynamicEntity> getSourceSections(DynamicEntity srcParentEntity, SectionMappingRule smr) {

		String field = smr.getSourceSectionId();
		Object srcSecObj;
		// A "$Root" source id means the parent entity itself is the section.
		if ("$Root".equals(field)) {
			srcSecObj = srcParentEntity;
		} else {
			srcSecObj = srcParentEntity.get(smr.getSourceSectionName());
			// Fallback for dotted ids, e.g. "header.lines": the prefix "header" is walked from the
			// parent and the section name is read from the entity reached. A leading dot (index 0)
			// does not trigger it.
			if (srcSecObj == null && field.indexOf(".") > 0) {
				// parent mapping
				logger.debug("Try to get source by section path...");
				String parentPath = field.substring(0, field.lastIndexOf("."));
				DynamicEntity parentObj = srcParentEntity;

				for (String parentFieldId : StringUtils.split(parentPath, ".")) {
					Object po = parentObj.get(parentFieldId);
					// Missing segments are skipped and the walk continues from the same entity; a
					// non-entity segment stops it at the last entity reached.
					if (po != null) {
						if (po instanceof DynamicEntity) {
							parentObj = (DynamicEntity) po;
						} else {
							logger.info("Not support for collection");
							break;
						}
					}
				}
				srcSecObj = parentObj.get(smr.getSourceSectionName());
			}
		}

		Collection<DynamicEntity> resultList = new ArrayList<DynamicEntity>();
		if (srcSecObj instanceof DynamicEntity) {
			Condition condition = smr.getMappingCondition();
			if (isConditionMatch(condition, (DynamicEntity) srcSecObj)) {
				resultList.add((DynamicEntity) srcSecObj);
			}
		} else if (srcSecObj instanceof Collection) {
			Collection<DynamicEntity> srcSecs = (Collection<DynamicEntity>) srcSecObj;
			for (DynamicEntity srcSec : srcSecs) {
				// if filter match with the element
				if (isConditionMatch(smr.getMappingCondition(), srcSec)) {
					resultList.add(srcSec);
				}
			}
		}

		return resultList;
	}

	/*
	 * field mapping for Aggregation
	 * srcSectionList: source section instances
	 * dstSection: destination section instance
	 * fmr: field mapping rule
	 */
	protected void aggregateFieldMapping(Collection<DynamicEntity> srcSectionList, DynamicEntity dstSection, FieldMappingRule fmr)
			throws DataException {
		// Constant and Default convert and store the configured value even when there are no
		// sources. A null list stores nothing for other types. Parent rules store the raw parent
		// value without conversion. Field and Formula values from every source are converted and
		// fed to one aggregator, whose result is stored.
		String mappedValue = fmr.getMappedValue();

		if (!"Constant".equals(fmr.getType()) && !"Default".equals(fmr.getType())) {
			if (srcSectionList == null) {
				logger.debug("No source data.");
				return;
			}

			if ("SourceParent".equals(fmr.getType()) && StringUtils.isNotEmpty(mappedValue)) {
				String pSecId = mappedValue.substring(0, mappedValue.indexOf("."));
				String fieldId = mappedValue.substring(mappedValue.indexOf(".") + 1);
				logger.debug("Map from parent field. parent = " + pSecId + "id = " + fieldId);
				if (this.srcParentMap.containsKey(pSecId)) {
					dstSection.put(fmr.getDestinationFieldName(), this.srcParentMap.get(pSecId).get(fieldId));
				}
				return;
			} else if ("DestinationParent".equals(fmr.getType()) && StringUtils.isNotEmpty(mappedValue)) {
				String pSecId = mappedValue.substring(0, mappedValue.indexOf("."));
				String fieldId = mappedValue.substring(mappedValue.indexOf(".") + 1);
				logger.debug("Map from parent field. parent = " + pSecId + "id = " + fieldId);
				if (this.dstParentMap.containsKey(pSecId)) {
					dstSection.put(fmr.getDestinationFieldName(), this.dstParentMap.get(pSecId).get(fieldId));
				}
				return;
			}

			// Any rule type other than Field or Formula feeds null for each source; with no
			// sources the aggregator gets no values, and its result is still stored.
			Aggregator aggregator = AggregationHelper.getAggregator(fmr.getAggregationType());
			try {
				for (DynamicEntity srcEnt : srcSectionList) {
					Object aggValue = null;
					if ("Field".equals(fmr.getType())) {
						aggValue = srcEnt.get(fmr.getMappingFieldName());
					} else if ("Formula".equals(fmr.getType())) {
						aggValue = CoreEL.evaluate(mappedValue, new ExpressionContext(srcEnt));
					}
					aggregator.addValue(convert(fmr.getDestinationFieldType(), aggValue));
				}

				logger.debug("Mapping value [" + aggregator.getResult() + "] to [" + fmr.getDestinationFieldId() + "] with Type ["
						+ fmr.getDestinationFieldType() + "].");
				dstSection.put(fmr.getDestinationFieldName(), aggregator.getResult());
			} catch (ExpressionException e) {
				logger.error(e.getId(), "Evaluate aggregation value faild.", e);
			}

		}

		else {
			logger.debug("Mapping value [" + mappedValue + "] to [" + fmr.getDestinationFieldId() + "] with Type ["
					+ fmr.getDestinationFieldType() + "].");
			dstSection.put(fmr.getDestinationFieldName(), convert(fmr.getDestinationFieldType(), mappedValue));
		}
		return;
	}

	/**
	 * Null stays null, and an unknown type returns the value unchanged. Any conversion failure is
	 * logged and the original value is returned, e.g. "abc" for a double field comes back as
	 * "abc".
	 */
	private Object convert(String type, Object mappedValue) throws DataException {
		if (mappedValue == null) {
			return null;
		}
		try {
			if (NormalFieldType.ID.getType().equals(type) || NormalFieldType.CLOB.getType().equals(type)
					|| NormalFieldType.STRING.getType().equals(type)) {
				return mappedValue.toString();
			} else if (NormalFieldType.BLOB.getType().equals(type)) {
				if (mappedValue instanceof byte[]) {
					return mappedValue;
				} else {
					logger.debug("Converting to byte[]");
					// Non-byte values become the bytes of their string form in the platform
					// default charset.
					return mappedValue.toString().getBytes();
				}
			} else if (NormalFieldType.TIMESTAMP.getType().equals(type) || NormalFieldType.DATE.getType().equals(type)) {
				if (mappedValue instanceof DateTime) {
					return mappedValue;
				} else {
					logger.debug("Converting to Datetime.");
					// Non-DateTime values are parsed from their string form.
					return new DateTime(mappedValue.toString());
				}
			} else if (NormalFieldType.DOUBLE.getType().equals(type)) {
				// A Long is accepted as is for double fields; other values are parsed from their
				// string form, e.g. "12.50" becomes BigDecimal 12.50.
				if (mappedValue instanceof BigDecimal || mappedValue instanceof Long) {
					return mappedValue;
				} else {
					logger.debug("Converting to BigDecimal: " + mappedValue);
					return new BigDecimal(mappedValue.toString());
				}
			} else if (NormalFieldType.BOOLEAN.getType().equals(type)) {
				// Blank text maps to null rather than false; otherwise only "true", in any letter
				// case, gives true, so "yes" becomes false.
				if (StringUtils.isBlank(mappedValue.toString())) {
					return null;
				}
				return Boolean.valueOf(mappedValue.toString());
			} else if (NormalFieldType.NUMBER.getType().equals(type)) {
				if (mappedValue instanceof Long || mappedValue instanceof BigDecimal) {
					return mappedValue;
				} else {
					logger.debug("Converting to Long: " + mappedValue);
					// Values other than Long or BigDecimal go through NumberUtil.toLong with 0L
					// passed as the default.
					return NumberUtil.toLong(mappedValue, 0L);
				}
			} else {
				return mappedValue;
			}
		} catch (Exception e) {
			logger.error("500011", "Can not convert value with type [" + type + "].");
			return mappedValue;
		}
	}

	/**
	 * Read only by isConditionMatch to supply the user entity to condition expressions.
	 */
	private CntUser cntUser;

	@Override
	public void setUser(CntUser user) {
		this.cntUser = user;
	}
}
