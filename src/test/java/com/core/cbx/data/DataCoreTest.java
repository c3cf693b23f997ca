/*
 * Runs the dynamic-entity data layer against a test database that is started once for the class.
 * The tests cover entity definitions, saving a book with its child codelist items, full loads,
 * criteria searches, deletes, rollback, references and proxies, in-memory and serialized caching,
 * codelist lookups by version, date and restriction, and converters chosen by field type. saveBook
 * is the shared fixture, and other test classes use it too. The tests that call it use distinct
 * book names or domain ids, so they do not read each other's rows. Results are mostly read back
 * through getFullEntity, so the assertions check what was stored.
 */
package com.core.cbx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.TestDatabase;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.convert.ConverterFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicRefEntityProxy;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.serializer.SerializationManager;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataCoreTest {

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.start();
    }

    /** A saved book (version 1, from 2024-01-01) with items S, M and a disabled X. */
    public static DynamicEntity saveBook(String name, String domainId) throws DataException {
        DynamicEntity book = DynamicEntityModel.createDynamicEntity("CodelistBook");
        book.put("name", name);
        book.put("domainId", domainId);
        // putValue converts text to the field's type. savesFindsLoadsAndDeletes shows this when a
        // text date set through it reloads as a DateTime.
        book.putValue("version", "1");
        book.put("isLatest", true);
        book.setDate("effectiveFrom", 2024, 1, 1);
        book.put("custText1", "custom value");
        // The codelists collection already exists on a newly created book, so adding to it
        // attaches the items before the save.
        List<DynamicEntity> items = (List<DynamicEntity>) book.get("codelists");
        for (String code : new String[] {"S", "M", "X"}) {
            DynamicEntity item = DynamicEntityModel.createDynamicEntity("Codelist");
            item.put("code", code);
            if ("X".equals(code)) {
                item.put("disabled", true);
            }
            items.add(item);
        }
        // One save writes the book and its three items, and each item ends up with the book's id
        // as its parentId, which the search in savesFindsLoadsAndDeletes relies on.
        DynamicEntityModel.saveEntity(book);
        return book;
    }

    @Test
    public void loadsDefinitions() throws Exception {
        assertEquals("CNT_CODELIST_BOOK", EntityDefManager.getLatestEntityDefinition("CodelistBook").getProductTableName());
        assertEquals("CodelistBook", EntityDefManager.getMainEntityNameInModule("codelist"));
        assertEquals("codelist", EntityDefManager.getModuleCodeByEntityName("Codelist"));
        // recursiveGetFieldDef follows the dotted path through the codelistId reference into the
        // referenced definition and returns the column of its code field.
        assertEquals("CODE", EntityDefManager.recursiveGetFieldDef("CodelistLinkInfo", "codelistId.code").getColumnName());
        // An unknown name gives null here, while createDynamicEntity below throws for the same
        // name.
        assertNull(EntityDefManager.getLatestEntityDefinition("NoSuchEntity"));
        // a self-nested child (section rules in section rules) is not its own parent
        assertEquals(Arrays.asList("entity.sectionMappingRules"),
                EntityDefManager.getFieldPathByEntityName("SectionMappingRule"));
        // a column name with its postfix stays within the 30 characters of the limit
        assertEquals(StringUtils.repeat("a", 25) + "_name",
                EntityDefModel.constructFieldIdByPostfix(StringUtils.repeat("a", 28), "_name"));
        // In the postfix check just above, 28 characters plus the 5 of the postfix would make 33.
        // The base is therefore cut to 25, so the result is exactly 30.
        try {
            DynamicEntityModel.createDynamicEntity("NoSuchEntity");
            fail();
        } catch (DataException expected) {
            // an unknown entity name is refused
        }
    }

    @Test
    public void savesFindsLoadsAndDeletes() throws Exception {
        DynamicEntity book = saveBook("SIZE", "D1");
        // The book is reloaded with its child collection, so the assertions read stored values and
        // not the in-memory book.
        DynamicEntity loaded = DynamicEntityModel.getFullEntity("CodelistBook", book.getId());
        assertEquals("custom value", loaded.getString("custText1"));
        assertEquals(3, loaded.getEntityCollection("codelists").size());
        assertEquals(DateTime.forDateOnly(2024, 1, 1), loaded.getDateTime("effectiveFrom"));

        loaded.put("custText1", "changed");
        loaded.putValue("effectiveTo", "31/12/2024");
        ((List<DynamicEntity>) loaded.get("codelists")).get(0).setDeletedEntity();
        // Marking the first item deleted and saving the parent removes that child, which leaves 2
        // of the 3 items. This second save also raises the revision to 2.
        DynamicEntityModel.saveEntity(loaded);
        DynamicEntity reloaded = DynamicEntityModel.getFullEntity("CodelistBook", book.getId());
        assertEquals("changed", reloaded.getString("custText1"));
        assertEquals(DateTime.forDateOnly(2024, 12, 31), reloaded.getDateTime("effectiveTo"));
        assertEquals(Long.valueOf(2), reloaded.getRevision());
        assertEquals(2, reloaded.getEntityCollection("codelists").size());

        // The search reads Codelist rows directly by their parent's id, in descending code order,
        // so X sorts first among the remaining items.
        Criterion criterion = new Criterion("Codelist");
        criterion.addRestriction(Restriction.eq("parentId", book.getId()));
        criterion.addOrder(Order.desc("code"));
        // Only code is selected, so disabled comes back unset even though X was saved as disabled.
        criterion.setSelectFields(Arrays.asList("code"));
        List<DynamicEntity> found = DynamicEntityModel.findEntities(criterion, false);
        assertEquals("X", found.get(0).getString("code"));
        assertNull(found.get(0).get("disabled"));

        // Deleting the book also removes its items, because the same search afterwards finds
        // nothing.
        DynamicEntityModel.deleteEntity("CodelistBook", book.getId());
        assertNull(DynamicEntityModel.getFullEntity("CodelistBook", book.getId()));
        assertTrue(DynamicEntityModel.findEntities(criterion, false).isEmpty());
    }

    @Test
    public void rollsBackAFailedSave() throws Exception {
        DynamicEntity book = DynamicEntityModel.createDynamicEntity("CodelistBook");
        book.put("name", "BROKEN");
        DynamicEntity item = DynamicEntityModel.createDynamicEntity("Codelist");
        // 101 characters is more than the code column takes, so the save fails while writing this
        // item.
        item.put("code", StringUtils.repeat("x", 101));
        ((List<DynamicEntity>) book.get("codelists")).add(item);
        try {
            DynamicEntityModel.saveEntity(book);
            fail();
        } catch (DataException expected) {
            // the item's code is too long for its column
        }
        // No book named BROKEN exists afterwards, so the book's own write was undone together with
        // the failing item.
        assertNull(DynamicEntityModel.findUniqueEntityBy("CodelistBook", "name", "BROKEN", false));
    }

    @Test
    public void keepsCodelistFieldsAndReferences() throws Exception {
        DynamicEntity colors = saveBook("COLOR", "D2");
        // This is the first item of the COLOR book; the later assertions show that its code is S.
        DynamicEntity red = colors.getEntityCollection("codelists").iterator().next();
        DynamicEntity book = saveBook("SHAPE", "D2");
        // The custom codelist field of the SHAPE book points at an item that belongs to a
        // different book.
        book.putValue("custCodelist1", red);
        DynamicEntityModel.saveEntity(book);

        DynamicEntity loaded = DynamicEntityModel.getFullEntity("CodelistBook", book.getId());
        DynamicEntity item = loaded.getEntity("custCodelist1");
        // A loaded reference comes back as a DynamicRefEntityProxy that carries the item's id and
        // still answers getString("code").
        assertTrue(item instanceof DynamicRefEntityProxy);
        assertEquals(red.getId(), item.getId());
        assertEquals("S", item.getString("code"));

        // A SelectionField child in Item's tags collection holds a reference in its ref field, and
        // loading the Item again resolves it to the same codelist item.
        DynamicEntity selection = DynamicEntityModel.createDynamicEntity("SelectionField");
        selection.put("ref", red);
        DynamicEntity tagged = DynamicEntityModel.createDynamicEntity("Item");
        ((List<DynamicEntity>) tagged.get("tags")).add(selection);
        DynamicEntityModel.saveEntity(tagged);
        DynamicEntity tag = DynamicEntityModel.getFullEntity("Item", tagged.getId()).getEntityCollection("tags")
                .iterator().next();
        assertEquals("S", tag.getEntity("ref").getString("code"));
    }

    @Test
    public void cachesInMemoryAndSerialized() throws Exception {
        DynamicEntity book = saveBook("CACHED", "D3");
        // The cache is filled with a freshly loaded full entity, not with the book saved above.
        DynamicEntityCacheManager.put(DynamicEntityModel.getFullEntity("CodelistBook", book.getId()));
        DynamicEntity cached = DynamicEntityCacheManager.get("CodelistBook", book.getId());
        assertEquals(3, cached.getEntityCollection("codelists").size());
        // A second get returns the same instance, so readers share one cached object.
        assertSame(cached, DynamicEntityCacheManager.get("CodelistBook", book.getId()));

        // Removing only the in-memory entry leaves the serialized copy. SerializationManager still
        // returns that copy, and DynamicEntityCacheManager.get can still answer from it.
        GenericCacheManager.getInstance().remove("CodelistBook", book.getId());
        DynamicEntity fromStore = SerializationManager.get("CodelistBook", book.getId());
        assertEquals("CACHED", fromStore.getString("name"));
        assertNotNull(DynamicEntityCacheManager.get("CodelistBook", book.getId()));

        // DynamicEntityCacheManager.remove clears the entity from both places, so its get returns
        // null.
        DynamicEntityCacheManager.remove("CodelistBook", book.getId());
        assertNull(DynamicEntityCacheManager.get("CodelistBook", book.getId()));
        // A put followed by a remove on the serialized store leaves nothing to read.
        SerializationManager.put(book);
        SerializationManager.remove(book);
        assertNull(SerializationManager.get("CodelistBook", book.getId()));
    }

    @Test
    public void cachesOneProxyPerReferencedEntity() throws Exception {
        // The same Image is referenced both by the Item and by its ItemImage child.
        DynamicEntity image = DynamicEntityModel.createDynamicEntity("Image");
        DynamicEntityModel.saveEntity(image);
        DynamicEntity item = DynamicEntityModel.createDynamicEntity("Item");
        item.put("image", image);
        DynamicEntity picture = DynamicEntityModel.createDynamicEntity("ItemImage");
        picture.put("image", image);
        ((List<DynamicEntity>) item.get("itemImages")).add(picture);
        DynamicEntityModel.saveEntity(item);
        DynamicEntityCacheManager.put(item);
        DynamicEntity cached = DynamicEntityCacheManager.get("Item", item.getId());
        assertTrue(cached.getEntity("image") instanceof DynamicRefEntityProxy);
        // Within one cached entity, both references resolve to one shared proxy instance, not one
        // proxy for each.
        assertSame(cached.getEntity("image"), cached.getEntityCollection("itemImages").iterator().next().getEntity("image"));
    }

    @Test
    public void looksUpCodelists() throws Exception {
        DynamicEntity book = saveBook("FIT", "D4");
        // The lookup goes by book name, domain, version 1 and item code.
        assertEquals("M", CodelistManager.loadCodelistItem("FIT", "D4", 1, "M").getString("code"));
        // A date after the book's effectiveFrom finds the book, and the date before it on the next
        // line finds nothing.
        assertEquals(book.getId(), CodelistManager.loadCodelistByDate("FIT", "D4", DateTime.forDateOnly(2025, 5, 1)).getId());
        assertNull(CodelistManager.loadCodelistByDate("FIT", "D4", DateTime.forDateOnly(2023, 5, 1)));
        // With a restriction to M and X, only M comes back because X is disabled. With no
        // restriction, the two enabled items S and M are returned.
        List<DynamicEntity> enabled = CodelistManager.loadCodelistItemByRestriction("FIT", "D4",
                DateTime.forDateOnly(2025, 5, 1), Restriction.in("code", "M", "X"), false);
        assertEquals(1, enabled.size());
        assertEquals(2, CodelistManager.loadCodelistItemByRestriction("FIT", "D4", DateTime.forDateOnly(2025, 5, 1),
                null, false).size());
    }

    @Test
    public void findsTheNewCodelistVersionOnItsFirstDay() throws Exception {
        // newYear equals the effectiveFrom set for version 2 below, the first day after version 1
        // ends.
        DateTime newYear = DateTime.forDateOnly(2025, 1, 1);
        // saveBook stores a version 1 book. The same entity is then changed to version 2 with a
        // later start and saved again, so this row becomes version 2.
        DynamicEntity second = saveBook("TERM", "D5");
        second.putValue("version", "2");
        second.setDate("effectiveFrom", 2025, 1, 1);
        DynamicEntityModel.saveEntity(second);
        // A separate version 1 book with the same name and domain is saved after version 2.
        saveBook("TERM", "D5");
        CodelistManager.updatePreviousVersionCodelist("TERM", "D5", 2);   // the first ends on 2024-12-31
        // On newYear the lookup has to pick version 2 and not the version 1 book, which ends the
        // day before.
        assertEquals(second.getId(), CodelistManager.loadCodelistByDate("TERM", "D5", newYear).getId());
        // Removing the cached entry for this book name and domain makes the second lookup work
        // without the cache, and it must give the same answer.
        GenericCacheManager.getInstance().remove(
                CodelistManager.CACHE_NAME_DOMAIN_CODELIST_BOOK, "TERM@D5");
        assertEquals(second.getId(), CodelistManager.loadCodelistByDate("TERM", "D5", newYear).getId());
        DynamicEntity undated = DynamicEntityModel.createDynamicEntity("CodelistBook");
        undated.put("name", "UNDATED");
        undated.put("domainId", "D5");
        undated.putValue("version", "1");
        undated.put("isLatest", true);
        DynamicEntityModel.saveEntity(undated);   // no effectiveFrom: found by version, by no date
        assertNotNull(CodelistManager.loadCodelistByVersion("UNDATED", "D5", 1));
        assertNull(CodelistManager.loadCodelistByDate("UNDATED", "D5", newYear));
    }

    @Test
    public void convertsByFieldType() throws Exception {
        // February 29 exists in the year used. February 31 on the last converter line does not, so
        // that datetime conversion falls back to the null default.
        assertEquals(DateTime.forDateOnly(2024, 2, 29),
                ConverterFactory.getInstance().getConverter("date").doConvert("29/02/2024"));
        assertEquals("2024-02-29 13:14:15", ((DateTime) ConverterFactory.getInstance().getConverter("datetime")
                .doConvert("29/02/2024 13:14:15")).format("YYYY-MM-DD hh:mm:ss"));
        assertEquals(Long.valueOf(5), ConverterFactory.getInstance().getConverter("integer_qty").doConvert("5"));
        assertNull(ConverterFactory.getInstance().getConverter("datetime").doConvert("31/02/2024", null));

        DynamicEntity log = DynamicEntityModel.createDynamicEntity("CommandLog");
        DynamicEntityModel.saveEntity(log);
        // A proxy built from only an entity name and an id accepts a text datetime through
        // setDateTime and converts it the way the datetime converter does.
        DynamicEntity proxy = new DynamicRefEntityProxy("CommandLog", log.getId());
        proxy.setDateTime("issuedOn", "29/02/2024 13:14:15");
        assertEquals("13:14", proxy.getDateTime("issuedOn").format("hh:mm"));
    }
}
