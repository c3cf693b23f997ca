/*
 * Helpers for building change history on dynamic entities. They look up definition records (custom
 * field definitions, field paths, history definitions) by criteria, then search their child
 * collections in memory. They also format labels and key values into "{...} > {...}" display
 * paths, and decide whether a plain value or a selection collection has changed. History
 * definitions are tried for the entity's own domain first and then for the root domain "/". A
 * definition with no items hands item lookup to the root definition. Queries that need a domain
 * take it from AuthenticationUtil's current or working domain.
 */
package com.core.cbx.data.history;

import com.core.cbx.common.util.NumberUtil;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public final class HistoryUtil {
    private HistoryUtil() {
    }

    /**
     * Queries against the latest definition version of entityName and returns the one match from
     * findUniqueBy; findEntities below builds the same criterion but returns every match.
     */
    private static DynamicEntity findEntity(final String entityName, final Restriction restrictions)
            throws DataException {
        Criterion criterion = new Criterion(entityName, EntityDefManager.getLatestEntityVersion(entityName).intValue());
        criterion.addRestriction(restrictions);
        return DynamicEntityModel.findUniqueBy(criterion, true);
    }

    private static List<DynamicEntity> findEntities(final String entityName, final Restriction restrictions)
            throws DataException {
        Criterion criterion = new Criterion(entityName, EntityDefManager.getLatestEntityVersion(entityName).intValue());
        criterion.addRestriction(restrictions);
        return DynamicEntityModel.findEntities(criterion, true);
    }

    /**
     * Walks up the dotted label by cutting the last segment each pass and prepends each shorter
     * prefix, stopping before the bare "lbl" root. Example: "lbl.a.b" gives "{lbl.a.b}", then
     * "{lbl.a} > {lbl.a.b}", then stops at "lbl". A label with no dot returns just "{label}".
     * labelId must not be null, because contains is called on it.
     */
    public static String convertLabelToPath(String labelId) {
        StringBuffer buf = new StringBuffer(appendBraces(labelId));
        while (labelId.contains(".")) {
            labelId = labelId.substring(0, labelId.lastIndexOf("."));
            if ("lbl".equals(labelId)) {
                break;
            }
            buf.insert(0, appendBraces(labelId) + " > ");
        }
        return buf.toString();
    }

    /**
     * Null or empty input gives an empty string rather than "{}" or "{null}"; appendParentheses
     * below follows the same rule.
     */
    public static String appendBraces(String label) {
        if (StringUtils.isNotEmpty(label)) {
            return "{" + label + "}";
        }
        return "";
    }

    public static String appendParentheses(String value) {
        if (StringUtils.isNotEmpty(value)) {
            return "(" + value + ")";
        }
        return "";
    }

    /**
     * Matches the enabled CustFieldDef for this module and entity in the user's current domain, so
     * at most one such definition is expected per combination.
     */
    public static DynamicEntity findCustFieldDefEntity(final String moduleCode, final String entityName) throws DataException {
        return HistoryUtil.findEntity("CustFieldDef",
                Restriction.and(Restriction.eq("module", moduleCode),
                        Restriction.eq("applyToEntity", entityName),
                        Restriction.eq("applyToDomain", AuthenticationUtil.getUserCurrentDomainId()),
                        Restriction.eq("status", "enabled"))
        );
    }

    /**
     * Returns the first item that is both enabled and has the given fieldId. Returns null when the
     * definition is null, it has no item collection, or nothing matches.
     */
    public static DynamicEntity findCustFieldDefItemEntity(DynamicEntity custFieldDefEntity, final String fieldId) throws DataException {
        DynamicEntity entity = null;
        if (custFieldDefEntity != null) {
            Collection<DynamicEntity> custFieldDefItems = custFieldDefEntity.getEntityCollection("custFieldDefItem");
            if (custFieldDefItems != null) {
                forLoop:
                for (DynamicEntity custFieldDefItem : custFieldDefItems) {
                    if (StringUtils.equals(custFieldDefItem.getString("fieldId"), fieldId)
                            && custFieldDefItem.getBoolean("enabled")) {
                        entity = custFieldDefItem;
                        break forLoop;
                    }
                }
            }
        }
        return entity;
    }

    public static DynamicEntity findFieldPathEntity(final String formId, final String entityName, final String fieldId) throws DataException {
        return HistoryUtil.findEntity("FieldPath",
                Restriction.and(Restriction.eq("entityName", entityName),
                        Restriction.eq("formId", formId),
                        Restriction.eq("fieldId", fieldId))
        );
    }

    /**
     * Returns the first attribute whose value for searchField equals searchValue, or null. The
     * definition's "fieldPathAttr" collection must not be null when a definition is given, because
     * it is iterated without a check.
     */
    public static DynamicEntity findFieldPathAttrEntity(DynamicEntity fieldPathEntity, final String searchField, final String searchValue) {
        DynamicEntity entity = null;
        if (fieldPathEntity != null) {
            Collection<DynamicEntity> fieldPathAttrCol = fieldPathEntity.getEntityCollection("fieldPathAttr");
            forLoop:
            for (DynamicEntity fieldPathAttr : fieldPathAttrCol) {
                if (StringUtils.equals(fieldPathAttr.getString(searchField), searchValue)) {
                    entity = fieldPathAttr;
                    break forLoop;
                }
            }
        }
        return entity;
    }

    /**
     * Runs two queries. The first collects the ids of every FieldPath for the entity in the
     * current domain. The second finds FieldPathAttr rows with key "mapField", value fieldId and
     * one of those ids as parent. When several rows match, the first one returned wins; formId
     * plays no part here.
     */
    public static DynamicEntity findMapFieldFieldPathEntity(String fieldId, String entityName) throws DataException {
        DynamicEntity matchEntity = null;
        List<DynamicEntity> fieldPathList = HistoryUtil.findEntities("FieldPath",
                Restriction.and(Restriction.eq("entityName", entityName),
                        Restriction.eq("domainId", AuthenticationUtil.getUserCurrentDomainId()))
        );
        List<String> idList = new ArrayList<String>();
        if (fieldPathList != null) {
            for (DynamicEntity fieldPath : fieldPathList) {
                idList.add(fieldPath.getId());
            }
        }

        List<DynamicEntity> matchEntities = HistoryUtil.findEntities("FieldPathAttr",
                Restriction.and(Restriction.eq("key", "mapField"),
                        Restriction.eq("value", fieldId),
                        Restriction.in("parentId", idList.toArray())
                )
        );
        if (matchEntities != null && matchEntities.size() > 0) {
            matchEntity = matchEntities.get(0);
        }
        return matchEntity;
    }

    /**
     * The entity's own domain is used, or the user's working domain when that is empty. The
     * result, including a null when neither domain has a definition, is stored in context under
     * "HistoryDef_" plus the entity name.
     */
    public static DynamicEntity getHistoryDef(DynamicEntity entity, Map<String, Object> context) throws DataException {
        String entityName = entity.getEntityName();
        String domainId = entity.getDomainId();
        if (StringUtils.isEmpty(domainId)) {
            domainId = AuthenticationUtil.getUserWorkingDomainId();
        }

        DynamicEntity historyDef = getHistoryDef(entityName, domainId);
        // Skipping the retry when domainId is already "/" avoids the same query running twice.
        if (historyDef == null && !StringUtils.equals(domainId, "/")) {
            historyDef = getHistoryDef(entityName, "/");
        }
        context.put("HistoryDef_" + entityName, historyDef);
        return historyDef;
    }

    /**
     * Unlike findEntity, this criterion carries no entity version.
     */
    public static DynamicEntity getHistoryDef(String applyEntity, String domainId) throws DataException {
        Criterion criterion = new Criterion("HistoryDef");
        Restriction userDomain = Restriction.eq("domainId", domainId);
        // resource name
        Restriction resName = Restriction.eq("applyEntity", applyEntity);
        criterion.addRestriction(Restriction.and(userDomain, resName));
        return DynamicEntityModel.findUniqueBy(criterion, true);
    }

    /**
     * fieldId must be non-null because equals is called on it. Falling back happens only when the
     * item collection is empty. A non-empty collection with no matching field returns null without
     * checking the root definition. The recursion ends because the root definition is fetched with
     * domainId "/".
     */
    public static DynamicEntity getHistoryDefItem(DynamicEntity historyDef, String fieldId) throws DataException {
        if (historyDef != null) {
            Collection<DynamicEntity> items = historyDef.getEntityCollection("historyItem");
            if (CollectionUtils.isNotEmpty(items)) {
                for (DynamicEntity en : items) {
                    if (fieldId.equals(en.get("fieldId"))) {
                        return en;
                    }
                }
            }

            // a non-root definition without items falls back to the root domain definition
            if (CollectionUtils.isEmpty(items) && !StringUtils.equals(historyDef.getDomainId(), "/")) {
                String entityName = historyDef.getString("applyEntity");
                DynamicEntity rootHistoryDef = getHistoryDef(entityName, "/");
                return getHistoryDefItem(rootHistoryDef, fieldId);
            }
        }
        return null;
    }

    /**
     * Example: path "{a} > {b}" with value "X" gives "{a}: X > {b}". Blank values leave the path
     * unchanged.
     */
    public static String appendKeyFieldForCollection(String path, String value) {
        StringBuffer buf = new StringBuffer(path);
        if (StringUtils.isNotBlank(value)) {
            // Puts the value just before the last " > ", so it annotates the parent segment; a
            // path without " > " gets it appended.
            int index = buf.lastIndexOf(" > ");
            buf.insert(index < 0 ? buf.length() : index, ": " + value);
        }
        return buf.toString();
    }

    /**
     * Unlike the collection variant, the value always goes at the very end: "{a} > {b}" with "X"
     * gives "{a} > {b}: X".
     */
    public static String appendKeyFieldForAddOrDelete(String path, String value) {
        StringBuffer buf = new StringBuffer(path);
        if (StringUtils.isNotBlank(value)) {
            buf.append(": " + value);
        }

        return buf.toString();
    }

    /**
     * History is needed when either tracking setting is "all" in any case, or a positive integer.
     * Text that does not parse counts as -1, so "3" enables it while "0", "none" or null do not; a
     * null definition returns false.
     */
    public static boolean needGenHistory(EntityDefinition ed) {
        boolean needGen = false;

        if (ed == null) return needGen;

        String versionTracking = ed.getVersionTracking();
        String revisionTracking = ed.getRevisionTracking();

        if (StringUtils.equalsIgnoreCase(revisionTracking, "all")
                || NumberUtils.toInt(revisionTracking, -1) > 0
                || StringUtils.equalsIgnoreCase(versionTracking, "all")
                || NumberUtils.toInt(versionTracking, -1) > 0) {
            needGen = true;
        }
        return needGen;
    }

    /**
     * A null list against a non-empty one counts as changed. Null against empty, or null against
     * null, does not. When both lists exist, the "ref" entities of the non-deleted entries are
     * compared with a disjunction that counts occurrences. For example, refs {A, B} before and {A}
     * after leave {B}, so the field changed.
     */
    public static boolean isSelectionFieldChanged(DynamicEntity toEntity, DynamicEntity fromEntity, String fieldId) throws DataException {
        Collection<DynamicEntity> toSelectionList = toEntity.getEntityCollection(fieldId);
        Collection<DynamicEntity> fromSelectionList = fromEntity.getEntityCollection(fieldId);
        boolean isChanged = false;
        if ((fromSelectionList == null && toSelectionList != null && toSelectionList.size() > 0)
                || (fromSelectionList != null && fromSelectionList.size() > 0 && toSelectionList == null)) {
            return true;
        }

        if (fromSelectionList != null && toSelectionList != null) {
            Collection<DynamicEntity> clonedToSelectionList = getSelectionEntities(toSelectionList);
            Collection<DynamicEntity> clonedFromSelectionList = getSelectionEntities(fromSelectionList);

            Collection<DynamicEntity> deletedSelectionFields = CollectionUtils.disjunction(clonedFromSelectionList, clonedToSelectionList);
            if (CollectionUtils.isNotEmpty(deletedSelectionFields)) {
                isChanged = true;
            }
        }
        return isChanged;
    }

    /**
     * Deleted entries and entries with an empty display value are skipped. The separator goes in
     * only after a value has already been written, so the result never starts with ", ".
     */
    public static String concatSelectionDisplayValues(Collection<DynamicEntity> selections, String format) {
        StringBuffer concatStr = new StringBuffer();
        if (selections != null) {
            for (DynamicEntity selectionEntity : selections) {
                if (selectionEntity.isDeletedEntity()) {
                    continue;
                }
                String displayValue = selectionEntity.getString("displayValue", "");
                if (StringUtils.isNotEmpty(displayValue)) {
                    if (StringUtils.isNotEmpty(concatStr.toString())) {
                        concatStr.append(", ");
                    }
                    concatStr.append(displayValue);
                }
            }
        }
        return concatStr.toString();
    }

    /**
     * The checks run in order, and the first one that finds equality decides. Comparing string
     * forms first means null and "" count as unchanged, since ObjectUtils.toString turns null into
     * "". Numbers are set to scale 25 because BigDecimal.equals treats values such as 1.0 and 1.00
     * as different. setScale without a rounding mode throws ArithmeticException for a value with
     * more than 25 significant decimals.
     */
    public static boolean isValueChanged(Object valueBefore, Object valueAfter) {
        boolean isValueChanged = true;
        if (StringUtils.equals(ObjectUtils.toString(valueBefore), ObjectUtils.toString(valueAfter))) {
            isValueChanged = false;
        } else if (valueBefore instanceof DynamicEntity && valueAfter instanceof DynamicEntity) {
            if (((DynamicEntity) valueBefore).equals(valueAfter))
                isValueChanged = false;
        } else if (valueBefore instanceof Number && valueAfter instanceof Number) {
            BigDecimal originDecimalValue = NumberUtil.toBigDecimal(valueBefore).setScale(25);
            BigDecimal modDecimalValue = NumberUtil.toBigDecimal(valueAfter).setScale(25);
            if (originDecimalValue.equals(modDecimalValue)) {
                isValueChanged = false;
            }
        } else if (ObjectUtils.equals(valueBefore, valueAfter)) {
            isValueChanged = false;
        }
        return isValueChanged;
    }

    /**
     * Produces the sequence number, a space, then the reference in parentheses, for example "5
     * (R1)". A missing reference leaves a trailing space, and a missing sequence number leaves a
     * leading one.
     */
    public static String constructReferenceValue(DynamicEntity curEntity) {
        return curEntity.getString("internalSeqNo", "") + " "
                + HistoryUtil.appendParentheses(curEntity.getReference());
    }

    /**
     * 同时将原id存储在originId中
     *
     * @param childEntities
     */
    public static void assignInternalSeqNoAsId(Collection<DynamicEntity> childEntities) {
        // Changes each child in place. A child without an internalSeqNo gets a null id.
        for (DynamicEntity child : childEntities) {
            String id = child.getId();
            String internalSeqNo = child.getString("internalSeqNo");
            child.put("id", internalSeqNo);
            child.put("originId", id);
        }
    }

    /**
     * The result keeps the iteration order of childEntities and holds only the "ref" entity of
     * each child, not the child itself.
     */
    public static List<DynamicEntity> getSelectionEntities(Collection<DynamicEntity> childEntities) {
        List<DynamicEntity> result = new ArrayList<DynamicEntity>();
        for (DynamicEntity child : childEntities) {
            // 被删除的不获取
            if (!child.isDeletedEntity()) {
                DynamicEntity selection = child.getEntity("ref");
                result.add(selection);
            }
        }
        return result;
    }

    /**
     * The loop does not break, so if several children share the sequence number the last one wins.
     * Comparing string forms is equivalent to comparing the long values.
     */
    public static DynamicEntity getMatchInternalSeqNoEntity(Long matchInternalSeqNo, Collection<DynamicEntity> childEntities) {
        if (matchInternalSeqNo == null) {
            return null;
        }
        
        DynamicEntity matchEntity = null;
        for (DynamicEntity child : childEntities) {
            Long internalSeqNo = child.getLong("internalSeqNo");
            if (internalSeqNo != null && String.valueOf(internalSeqNo).equals(String.valueOf(matchInternalSeqNo))) {
                matchEntity = child;
            }
        }
        return matchEntity;
    }
}
