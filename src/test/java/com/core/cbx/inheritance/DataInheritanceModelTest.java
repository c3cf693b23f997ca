/*
 * Saves DataMappingRule records built from nested section and field rules, then checks what
 * DataInheritanceModel.transform and the CopyVendor action make of them. The first test puts a
 * root section and four codelist sections into one rule, one section per strategy. The place of
 * each codelist in the result then shows which section made it. The second test copies a vendor
 * through ActionDispatcher and compares the stored copy with the reloaded original. Both rely on
 * the class set-up: a started test database, start-up run with the back-end flag cleared, and a
 * demo login.
 */
package com.core.cbx.inheritance;

import static com.core.cbx.action.ActionDispatcherTest.list;
import static com.core.cbx.action.ActionDispatcherTest.record;
import static com.core.cbx.action.ActionDispatcherTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.core.cbx.TestDatabase;
import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.CopyVendor;
import com.core.cbx.data.DataCoreTest;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.startup.BaseStartUp;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data inheritance by rules the tests save, and the copy of a document, as the demo user.
 */
public class DataInheritanceModelTest {

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.start();
        // Cleared because NotificationModelTest sets it to "true"; BaseStartUpTest runs start-up
        // the same way, for a front-end process.
        System.clearProperty("cbx.backendProcess");
        BaseStartUp.run();
        AuthenticationUtil.login("demo");
    }

    @AfterClass
    public static void logout() {
        AuthenticationUtil.logout();
    }

    /** A section rule; the fields and sub-sections are lists of rules. */
    static DynamicEntity section(String strategy, String srcSectionId, String dstSectionId, String dstEntityName,
            List<DynamicEntity> fields, DynamicEntity... sections) throws DataException {
        // A destination of "$Root" gives the type "entity" and any other id gives "collection", so
        // a Copy from "$Root" to "$Root" maps onto the document itself.
        return record("SectionMappingRule", "strategy", strategy, "srcSectionId", srcSectionId, "dstSectionId",
                dstSectionId, "dstSectionType", "$Root".equals(dstSectionId) ? "entity" : "collection",
                "dstEntityName", dstEntityName, "fieldMappingRules", fields, "sectionMappingRules", list(sections));
    }

    /** A field rule: a Field rule reads the value's field, the others take the value. */
    static DynamicEntity field(String type, String value, String dstFieldId, String dstFieldType)
            throws DataException {
        // Only type "Field" stores the value under mappingFieldName; every other type stores it
        // under mappedValue, converted to dstFieldType, as the Constant "true" that comes back as
        // Boolean.TRUE shows.
        return record("FieldMappingRule", "type", type, "Field".equals(type) ? "mappingFieldName" : "mappedValue",
                value, "dstFieldId", dstFieldId, "dstFieldType", dstFieldType);
    }

    @Test
    public void mapsByEachSectionStrategyAndFieldRuleType() throws Exception {
        // This condition is attached only to the Multiple codelist section, which is why X, the
        // book's one disabled codelist, is missing from that section's output.
        String enabled = save("Condition", "expression", "['disabled'] != true").getId();
        DynamicEntity multiple = section("Multiple", "codelists", "CodelistBook.codelists", "Codelist", list(
                field("Field", "code", "Codelist.code", "string"),
                field("SourceParent", "$Root.name", "Codelist.name", "string"),
                field("Default", "false", "Codelist.disabled", "boolean")));
        multiple.put("conditionId", enabled);
        // Sections run in list order and append to one collection. The root section runs first, so
        // the Copy section's DestinationParent already reads "FIT 2". The Aggregation section
        // counts the codes into code and joins them into name.
        save("DataMappingRule", "id", "bookSummary", "sectionMappingRules", list(
                section("Multiple", "$Root", "$Root", "CodelistBook", list(
                        field("Formula", "['name'] + ' 2'", "CodelistBook.name", "string"),
                        field("Constant", "true", "CodelistBook.isLatest", "boolean")),
                        multiple,
                        section("Aggregation", "codelists", "CodelistBook.codelists", "Codelist", list(
                                record("FieldMappingRule", "type", "Field", "mappingFieldName", "code",
                                        "dstFieldId", "Codelist.code", "aggregationType", "count"),
                                field("Field", "code", "Codelist.name", "string"))),
                        section("Copy", "codelists", "CodelistBook.codelists", "Codelist", list(
                                field("DestinationParent", "$Root.name", "Codelist.name", "string"))),
                        section("Reference", "codelists", "CodelistBook.codelists", "Codelist",
                                new ArrayList<DynamicEntity>()))));

        DynamicEntity book = DataCoreTest.saveBook("FIT", "DEMO");
        // Filled in place: transform returns this same object.
        DynamicEntity destination = DynamicEntityModel.createDynamicEntity("CodelistBook");
        DynamicEntity mapped = DataInheritanceModel.transform(book, "bookSummary", AuthenticationUtil.getUser(),
                destination, false);
        assertSame(destination, mapped);
        assertEquals("FIT 2", mapped.get("name"));
        assertEquals(Boolean.TRUE, mapped.get("isLatest"));
        List<String> items = new ArrayList<String>();
        for (DynamicEntity item : mapped.getEntityCollection("codelists")) {
            items.add(item.get("code") + ":" + item.get("name") + ":" + item.get("disabled"));
        }
        // Nine items in section order: S and M from Multiple, then the count 3 with the joined
        // codes from Aggregation, then three copies named after the destination, then the source
        // items unchanged from Reference.
        assertEquals("[S:FIT:false, M:FIT:false, 3:S,M,X:null, S:FIT 2:null, M:FIT 2:null, X:FIT 2:true, "
                + "S:null:null, M:null:null, X:null:true]", items.toString());
        List<DynamicEntity> sources = (List<DynamicEntity>) book.get("codelists");
        List<DynamicEntity> results = (List<DynamicEntity>) mapped.get("codelists");
        // Copy makes new records with their own ids, while Reference puts the source object itself
        // into the result.
        assertNotEquals(sources.get(0).getId(), results.get(3).getId());
        assertSame(sources.get(0), results.get(6));

        try {
            // A rule id that was never saved must throw a DataException rather than return.
            DataInheritanceModel.transform(book, "noSuchRule", AuthenticationUtil.getUser(), destination, false);
            fail();
        } catch (DataException expected) {
            assertEquals("500001", expected.getId());
        }
    }

    @Test
    public void copiesADocumentIntoANewOneOfTheSameEntity() throws Exception {
        save("DataMappingRule", "id", "vendorCopy", "sectionMappingRules", list(section("Copy", "$Root", "$Root",
                "Vendor", list(field("Formula", "'Copy of ' + ['vendorName']", "Vendor.vendorName", "string")))));
        DynamicEntity vendor = save("Vendor", "refNo", "V1", "code", "V1", "vendorName", "Acme", "vendorContacts",
                list(record("VendorContact", "firstName", "Ann", "email", "ann@acme.test")));

        // After execute the new vendor is read from the result value "docEntity"; its name shows
        // the vendorCopy formula applied.
        CopyVendor copy = new CopyVendor(vendor);
        ActionDispatcher.execute(copy);
        DynamicEntity newVendor = (DynamicEntity) copy.getResultValue("docEntity");
        assertNotEquals(vendor.getId(), newVendor.getId());
        assertNull(newVendor.get("refNo"));
        DynamicEntityModel.saveEntity(newVendor);

        // Reloaded in full, so the name, domain and contact checks cover what saveEntity stored,
        // child records included.
        DynamicEntity saved = DynamicEntityModel.getFullEntity("Vendor", newVendor.getId());
        assertEquals("Copy of Acme", saved.getString("vendorName"));
        assertEquals("DEMO", saved.getDomainId());
        assertEquals("Ann", saved.getEntityCollection("vendorContacts").iterator().next().getString("firstName"));
        // The original keeps its name and exactly one contact, so copying neither renamed it nor
        // moved its contacts.
        DynamicEntity original = DynamicEntityModel.getFullEntity("Vendor", vendor.getId());
        assertEquals("Acme", original.getString("vendorName"));
        assertEquals(1, original.getEntityCollection("vendorContacts").size());
    }
}
