/*
 * Covers how HistoryUtil looks up history, custom-field and field-path definitions saved in the
 * test database. It also covers its rules for whether revision history is needed and whether a
 * value changed, and how it builds history labels and display values. Each test runs under a
 * temporary system login that is opened before it and closed after it. save stores a parent with
 * children built from plain maps, while entity builds an unsaved DynamicEntityImp for the checks
 * that need no database.
 */
package com.core.cbx.data.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.core.cbx.TestDatabase;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HistoryUtilTest {

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.start();
    }

    @Before
    public void login() throws Exception {
        AuthenticationUtil.systemTempLogin();
    }

    @After
    public void logout() {
        AuthenticationUtil.systemTempLogout();
    }

    /** A saved record with children of the child entity, each holding the given field values. */
    private static DynamicEntity save(String entityName, String domainId, Map<String, Object> fields,
            String childField, String childEntity, Map<?, ?>... children) throws DataException {
        // Children are created as childEntity and added to childField before the single save, so
        // parent and children are written together.
        DynamicEntity entity = DynamicEntityModel.createDynamicEntity(entityName);
        entity.setDomainId(domainId);
        entity.putAll(fields);
        for (Map<?, ?> values : children) {
            DynamicEntity child = DynamicEntityModel.createDynamicEntity(childEntity);
            child.putAll((Map<String, Object>) values);
            entity.getEntityCollection(childField).add(child);
        }
        DynamicEntityModel.saveEntity(entity);
        return entity;
    }

    /**
     * Arguments are read in pairs, key then value. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static DynamicEntity entity(String entityName, Object... keysAndValues) {
        // Builds the entity directly instead of through DynamicEntityModel, so the checks that use
        // it touch no stored definition rows.
        DynamicEntity entity = new DynamicEntityImp(entityName, 1);
        entity.putAll(map(keysAndValues));
        return entity;
    }

    @Test
    public void historyDefinitionsFallBackToTheRootDomain() throws Exception {
        // A HistoryDef for Shirt in the root domain "/", with the items price and color.
        DynamicEntity rootDef = save("HistoryDef", "/", map("applyEntity", "Shirt"), "historyItem", "HistoryItem",
                map("fieldId", "price"), map("fieldId", "color"));
        DynamicEntity shirt = entity("Shirt", "domainId", "DEMO");
        Map<String, Object> context = new HashMap<>();

        // No DEMO definition exists yet, so the root one is found and stored in the context map
        // under HistoryDef_Shirt.
        DynamicEntity found = HistoryUtil.getHistoryDef(shirt, context);
        assertEquals(rootDef.getId(), found.getId());
        assertSame(found, context.get("HistoryDef_Shirt"));
        assertEquals("color", HistoryUtil.getHistoryDefItem(found, "color").getString("fieldId"));
        assertNull(HistoryUtil.getHistoryDefItem(found, "size"));

        // the domain's own definition, without items, takes the items of the root definition
        DynamicEntity demoDef = save("HistoryDef", "DEMO", map("applyEntity", "Shirt"), "historyItem", "HistoryItem");
        // The context map still holds the root definition from the first call, yet this call
        // returns the DEMO definition saved since then.
        found = HistoryUtil.getHistoryDef(shirt, context);
        assertEquals(demoDef.getId(), found.getId());
        assertEquals("price", HistoryUtil.getHistoryDefItem(found, "price").getString("fieldId"));
        // Neither DEMO nor the root has a definition for Pants, so the result is null.
        assertNull(HistoryUtil.getHistoryDef(entity("Pants", "domainId", "DEMO"), context));
    }

    @Test
    public void findsCustomFieldsAndFieldPaths() throws Exception {
        // Two items share the fieldId custText1, and the lookup below returns the enabled one.
        save("CustFieldDef", "/", map("module", "shirt", "applyToEntity", "Shirt", "applyToDomain", "/",
                "status", "enabled"), "custFieldDefItem", "CustFieldDefItem",
                map("fieldId", "custText1", "enabled", false), map("fieldId", "custText1", "enabled", true));
        DynamicEntity custFieldDef = HistoryUtil.findCustFieldDefEntity("shirt", "Shirt");
        DynamicEntity item = HistoryUtil.findCustFieldDefItemEntity(custFieldDef, "custText1");
        assertTrue(item.getBoolean("enabled"));
        assertNull(HistoryUtil.findCustFieldDefItemEntity(custFieldDef, "custText2"));
        // Module pants has no definition for Shirt, so the result is null.
        assertNull(HistoryUtil.findCustFieldDefEntity("pants", "Shirt"));

        // A FieldPath for price on shirtForm with two attributes: a label key and a mapField
        // naming unitPrice.
        DynamicEntity fieldPath = save("FieldPath", "/", map("entityName", "Shirt", "formId", "shirtForm",
                "fieldId", "price"), "fieldPathAttr", "FieldPathAttr",
                map("key", "label", "value", "lbl.shirt.price"), map("key", "mapField", "value", "unitPrice"));
        DynamicEntity found = HistoryUtil.findFieldPathEntity("shirtForm", "Shirt", "price");
        assertEquals(fieldPath.getId(), found.getId());
        assertEquals("lbl.shirt.price", HistoryUtil.findFieldPathAttrEntity(found, "key", "label").getString("value"));
        // The mapField lookup returns the attribute row and not the FieldPath itself, and that
        // row's parentId is the FieldPath's id.
        DynamicEntity mapField = HistoryUtil.findMapFieldFieldPathEntity("unitPrice", "Shirt");
        assertEquals(fieldPath.getId(), mapField.getString("parentId"));
        assertNull(HistoryUtil.findMapFieldFieldPathEntity("unitPrice", "Pants"));
    }

    @Test
    public void decidesWhatChanged() throws Exception {
        EntityDefinition tracked = new EntityDefinition();
        // A new definition with no tracking set needs no history, and setting revision tracking to
        // ALL turns it on.
        assertFalse(HistoryUtil.needGenHistory(tracked));
        tracked.setRevisionTracking("ALL");
        assertTrue(HistoryUtil.needGenHistory(tracked));
        // Revision tracking 0 with version tracking 3 still needs history. Version tracking "some"
        // does not, and a null definition gives false.
        tracked.setRevisionTracking("0");
        tracked.setVersionTracking("3");
        assertTrue(HistoryUtil.needGenHistory(tracked));
        tracked.setVersionTracking("some");
        assertFalse(HistoryUtil.needGenHistory(tracked));
        assertFalse(HistoryUtil.needGenHistory(null));

        // null and empty text count as the same value.
        assertFalse(HistoryUtil.isValueChanged(null, ""));
        // Numbers compare by value across types and scales: 5 and 5.00 are equal, while 5 and 6
        // differ.
        assertFalse(HistoryUtil.isValueChanged(5, new BigDecimal("5.00")));
        assertTrue(HistoryUtil.isValueChanged(5, 6L));
        assertTrue(HistoryUtil.isValueChanged("a", "b"));
        // The two Colors share the id c1 and differ only in code, and they count as unchanged.
        assertFalse(HistoryUtil.isValueChanged(entity("Color", "id", "c1", "code", "RED"), entity("Color", "id", "c1")));

        // before holds one red selection. same adds only a deleted blue selection, which is
        // ignored, and added adds a live blue selection.
        DynamicEntity red = entity("Color", "id", "red");
        DynamicEntity blue = entity("Color", "id", "blue");
        DynamicEntity deleted = entity("Selection", "ref", blue);
        deleted.setDeletedEntity();
        DynamicEntity before = entity("Shirt", "colors", Arrays.asList(entity("Selection", "ref", red)));
        DynamicEntity same = entity("Shirt", "colors", Arrays.asList(entity("Selection", "ref", red), deleted));
        DynamicEntity added = entity("Shirt", "colors", Arrays.asList(entity("Selection", "ref", red),
                entity("Selection", "ref", blue)));
        assertFalse(HistoryUtil.isSelectionFieldChanged(same, before, "colors"));
        assertTrue(HistoryUtil.isSelectionFieldChanged(added, before, "colors"));
        // A missing collection against a non-empty one counts as changed, while an empty list
        // against a missing one does not.
        assertTrue(HistoryUtil.isSelectionFieldChanged(entity("Shirt"), before, "colors"));
        assertFalse(HistoryUtil.isSelectionFieldChanged(entity("Shirt", "colors", new ArrayList<>()), entity("Shirt"),
                "colors"));
    }

    @Test
    public void buildsLabelsAndDisplayValues() {
        // lbl.shirt.price yields its parent key lbl.shirt and then itself, each in braces and
        // joined by " > ".
        assertEquals("{lbl.shirt} > {lbl.shirt.price}", HistoryUtil.convertLabelToPath("lbl.shirt.price"));
        // The key value goes after the first level with ": ", ahead of the rest of the path, or at
        // the end when the label has only one level.
        assertEquals("{lbl.shirt}: L > {lbl.shirt.price}",
                HistoryUtil.appendKeyFieldForCollection("{lbl.shirt} > {lbl.shirt.price}", "L"));
        assertEquals("{lbl.shirt}: L", HistoryUtil.appendKeyFieldForCollection("{lbl.shirt}", "L"));
        assertEquals("{lbl.shirt}: L", HistoryUtil.appendKeyFieldForAddOrDelete("{lbl.shirt}", "L"));
        // A blank key value leaves the label unchanged.
        assertEquals("{lbl.shirt}", HistoryUtil.appendKeyFieldForAddOrDelete("{lbl.shirt}", " "));

        DynamicEntity deleted = entity("Selection", "displayValue", "Green");
        deleted.setDeletedEntity();
        // Selections without a displayValue and deleted selections are skipped, and the rest are
        // joined with ", " in list order.
        assertEquals("Red, Blue", HistoryUtil.concatSelectionDisplayValues(Arrays.asList(
                entity("Selection", "displayValue", "Red"), entity("Selection"), deleted,
                entity("Selection", "displayValue", "Blue")), null));

        List<DynamicEntity> children = Arrays.asList(entity("Item", "id", "a", "internalSeqNo", 1L, "refNo", "R1"),
                entity("Item", "id", "b", "internalSeqNo", 2L));
        // The reference value is internalSeqNo, a space, then refNo in parentheses. Without a
        // refNo, only the number and the space remain.
        assertEquals("1 (R1)", HistoryUtil.constructReferenceValue(children.get(0)));
        assertEquals("2 ", HistoryUtil.constructReferenceValue(children.get(1)));
        // Each child's id is replaced by its internalSeqNo as text, and the old id is kept in
        // originId.
        HistoryUtil.assignInternalSeqNoAsId(children);
        assertEquals("2", children.get(1).getId());
        assertEquals("b", children.get(1).get("originId"));
        // Matching by internalSeqNo returns the child itself, or null when no child has that
        // number.
        assertSame(children.get(1), HistoryUtil.getMatchInternalSeqNoEntity(2L, children));
        assertNull(HistoryUtil.getMatchInternalSeqNoEntity(3L, children));
    }
}
