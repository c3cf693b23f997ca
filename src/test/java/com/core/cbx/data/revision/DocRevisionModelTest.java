/*
 * Checks that DocRevisionModel stores serialized snapshots of a HistoryDef as numbered revisions,
 * loads each one back, and lets a stored revision's content be replaced. A full entity is saved as
 * a revision directly. A header-only entity is handed to a command logged as Revision. An entity
 * type whose revisions are not kept gives null. The test runs under a temporary system login.
 */
package com.core.cbx.data.revision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.core.cbx.TestDatabase;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.security.AuthenticationUtil;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DocRevisionModelTest {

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

    @Test
    public void savesLoadsAndUpdatesRevisions() throws Exception {
        DynamicEntity historyDef = DynamicEntityModel.createDynamicEntity("HistoryDef");
        historyDef.put("applyEntity", "Jacket");
        DynamicEntity item = DynamicEntityModel.createDynamicEntity("HistoryItem");
        item.put("fieldId", "price");
        historyDef.getEntityCollection("historyItem").add(item);
        DynamicEntityModel.saveEntity(historyDef);
        DynamicEntity first = DynamicEntityModel.getFullEntity("HistoryDef", historyDef.getId());
        // Revision 1 holds the entity as saved, with applyEntity Jacket. firstRevision is kept so
        // that it can be rewritten later.
        SerializedEntity firstRevision = DocRevisionModel.saveDocRevision(first);

        first.put("applyEntity", "Coat");
        DynamicEntityModel.saveEntity(first);
        // After the change, this second snapshot becomes revision 2.
        DocRevisionModel.saveDocRevision(first);

        DynamicEntity loaded = DocRevisionModel.loadEntityByRevision("HistoryDef", historyDef.getId(), 1);
        assertEquals("Jacket", loaded.getString("applyEntity"));
        assertEquals("price", loaded.getEntityCollection("historyItem").iterator().next().getString("fieldId"));
        DynamicEntity second = DocRevisionModel.loadEntityByRevision("HistoryDef", historyDef.getId(), 2);
        // Copying both into HashMaps compares the field contents of revision 2 and the current
        // entity as plain maps.
        assertEquals(new HashMap<>(first), new HashMap<>(second));

        loaded.put("applyEntity", "Cape");
        // The revision's content is replaced with a serialized copy of the edited entity and then
        // stored, and reloading revision 1 shows the new value.
        firstRevision.setSerializedContent(SerializationManager.serialize(loaded));
        DocRevisionModel.updateDocRevision(firstRevision);
        assertEquals("Cape", DocRevisionModel.loadEntityByRevision("HistoryDef", historyDef.getId(), 1)
                .getString("applyEntity"));
        // Only two revisions were saved, so revision 3 is null.
        assertNull(DocRevisionModel.loadEntityByRevision("HistoryDef", historyDef.getId(), 3));

        // only an entity that is not full leaves the rest to a "Revision" command
        assertNull(DynamicEntityModel.findUniqueEntityBy("CommandLog", "reference", firstRevision.getId(), false));
        // The header from getEntityHeaderById has its revision saved, and a CommandLog that
        // references the revision's id is written.
        DynamicEntity header = DynamicEntityModel.getEntityHeaderById("HistoryDef", historyDef.getId());
        SerializedEntity headerRevision = DocRevisionModel.saveDocRevision(header);
        DynamicEntity commandLog = DynamicEntityModel.findUniqueEntityBy("CommandLog", "reference",
                headerRevision.getId(), false);
        assertEquals("Revision", commandLog.getString("commandType"));

        // revisions of other entities are not kept
        DynamicEntity book = DynamicEntityModel.createDynamicEntity("CodelistBook");
        // CodelistBook revisions are not kept, so null is returned for a book that has not even
        // been stored.
        assertNull(DocRevisionModel.saveDocRevision(book));
    }
}
