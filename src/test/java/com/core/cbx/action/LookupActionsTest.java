/*
 * Runs the lookup actions through ActionDispatcher as user lookup of domain LOOKUP and checks each
 * result: cache values, entity and field definitions, module names, formatting profiles, custom
 * field definitions, codelist items, files, UI tracking and external domains. run executes a
 * context and returns its result value, which most tests compare directly. The start-up adds a
 * custom field custCodelist1 on CodelistBook bound to the codelist book COLOR, which
 * loadsTheCodelistItemsOfACustomField saves and reads.
 */
package com.core.cbx.action;

import static com.core.cbx.action.ActionDispatcherTest.list;
import static com.core.cbx.action.ActionDispatcherTest.record;
import static com.core.cbx.action.ActionDispatcherTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.TestDatabase;
import com.core.cbx.action.actionContext.GetCacheValue;
import com.core.cbx.action.actionContext.GetCustomFieldDef;
import com.core.cbx.action.actionContext.GetEntityDefinition;
import com.core.cbx.action.actionContext.GetFieldDefiniitonByBindingInfo;
import com.core.cbx.action.actionContext.GetFormatProfile;
import com.core.cbx.action.actionContext.GetMainEntityNameInModule;
import com.core.cbx.action.actionContext.GetModuleCodeByEntityName;
import com.core.cbx.action.actionContext.IsExternalDomain;
import com.core.cbx.action.actionContext.LoadCodeList;
import com.core.cbx.action.actionContext.ResolveFile;
import com.core.cbx.action.actionContext.SaveUITracking;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.data.DataCoreTest;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.CustomFieldDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.session.CntSessionInfo;
import com.core.cbx.security.session.SessionUtil;
import com.core.cbx.startup.BaseStartUp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lookup actions, each through ActionDispatcher, as a user of the domain LOOKUP.
 */
public class LookupActionsTest {

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.start();
        System.clearProperty("cbx.backendProcess");
        BaseStartUp.run();
        save("User", "loginId", "lookup", "domainId", "LOOKUP");
        AuthenticationUtil.login("lookup");
        save("CustFieldDef", "module", "codelist", "applyToEntity", "CodelistBook", "isLatest", true,
                "custFieldDefItem", list(record("CustFieldDefItem", "fieldId", "custCodelist1", "bookName", "COLOR")));
    }

    @AfterClass
    public static void logout() {
        AuthenticationUtil.logout();
    }

    private static Object run(BaseActionContext context) throws ActionException {
        ActionDispatcher.execute(context);
        return context.getResultValue("result");
    }

    @Test
    public void readsOrInitializesACacheValue() throws Exception {
        // The first call stores its value under the key. The second finds that value and ignores
        // its own, so both return first.
        assertEquals("first", run(new GetCacheValue("lookupCache", "key", "first")));
        assertEquals("first", run(new GetCacheValue("lookupCache", "key", "second")));
    }

    @Test
    public void readsEntityAndFieldDefinitionsAndModules() throws Exception {
        assertEquals("CNT_CODELIST_BOOK",
                ((EntityDefinition) run(new GetEntityDefinition("CodelistBook"))).getProductTableName());
        assertEquals("codelist", ((EntityDefinition) run(new GetEntityDefinition("Codelist", 1))).getModule());
        assertNull(run(new GetEntityDefinition("NoSuchEntity")));

        // The binding path is followed through codelistId to the code field of the linked entity,
        // whose column is CODE.
        assertEquals("CODE", ((FieldDefinition) run(new GetFieldDefiniitonByBindingInfo("CodelistLinkInfo",
                "codelistId.code"))).getColumnName());
        assertNull(run(new GetFieldDefiniitonByBindingInfo("CodelistBook", "noSuchField")));

        assertEquals("CodelistBook", run(new GetMainEntityNameInModule("codelist")));
        assertEquals("codelist", run(new GetModuleCodeByEntityName("Codelist")));
        // An unknown entity gives an empty string, but a blank name gives null.
        assertEquals("", run(new GetModuleCodeByEntityName("NoSuchEntity")));
        assertNull(run(new GetModuleCodeByEntityName(" ")));
    }

    @Test
    public void readsFormattingProfilesAndCustomFieldDefinitions() throws Exception {
        // The profile is saved on Codelist.code and found through the path codelists.code from
        // CodelistBook. name has no profile and gives null.
        save("FormattingProfile", "entityName", "Codelist", "fieldId", "code", "format", "upper");
        assertEquals("upper", ((DynamicEntity) run(new GetFormatProfile("CodelistBook", "codelists.code")))
                .getString("format"));
        assertNull(run(new GetFormatProfile("CodelistBook", "name")));

        // Returns the definition saved at start-up; Codelist has none, so the result is null.
        DynamicEntity customFieldDef = (DynamicEntity) run(new GetCustomFieldDef("CodelistBook"));
        assertEquals("custCodelist1", customFieldDef.getEntityCollection("custFieldDefItem").iterator().next()
                .getString("fieldId"));
        assertNull(run(new GetCustomFieldDef("Codelist")));
    }

    private static List<String> codes(Object items) {
        List<String> codes = new ArrayList<String>();
        for (DynamicEntity item : (List<DynamicEntity>) items) {
            codes.add(item.getString("code"));
        }
        // Sorted so that the comparisons ignore the order in which items come back.
        Collections.sort(codes);
        return codes;
    }

    @Test
    @SuppressWarnings("deprecation")
    public void loadsTheCodelistItemsOfACustomField() throws Exception {
        // Saves the book COLOR that custCodelist1 draws on. book is an unsaved CodelistBook that
        // serves as both the main and the current entity.
        DataCoreTest.saveBook("COLOR", "LOOKUP");
        DynamicEntity book = DynamicEntityModel.createDynamicEntity("CodelistBook");
        // Filters may be a map of field values or a Restriction. An empty map gives both items,
        // and a filter on code M or code S gives one.
        assertEquals(Arrays.asList("M", "S"), codes(run(new LoadCodeList("custCodelist1", book, book,
                Collections.<String, Object>emptyMap()))));
        assertEquals(Arrays.asList("M"), codes(run(new LoadCodeList("custCodelist1", book, book,
                Collections.<String, Object>singletonMap("code", "M")))));
        assertEquals(Arrays.asList("S"), codes(run(new LoadCodeList("custCodelist1", book, book,
                Restriction.eq("code", "S")))));
        // The cast picks the Restriction overload, since a bare null would match both it and the
        // Map one. custText1 has no book name in this domain's definition, so nothing is loaded.
        assertNull("no book name", run(new LoadCodeList("custText1", book, book, (Restriction) null)));
        // Ties the codelist's date matching to the main entity's effectiveFrom; with 2024-06-01,
        // both items still match.
        DynamicEntity customFieldDef = CustomFieldDefManager.getCustomFieldDef("LOOKUP", "CodelistBook");
        customFieldDef.getEntityCollection("custFieldDefItem").iterator().next().put("matchDateFieldId",
                "main.effectiveFrom");
        DynamicEntityModel.saveEntity(customFieldDef);
        book.setDate("effectiveFrom", 2024, 6, 1);
        assertEquals("the main entity's date", Arrays.asList("M", "S"), codes(run(new LoadCodeList("custCodelist1",
                book, book, Collections.<String, Object>emptyMap()))));
        // With a null current entity the result is null.
        assertNull("no current entity", run(new LoadCodeList("custCodelist1", book, null, (Restriction) null)));
    }

    @Test
    public void resolvesAFileTracksAUIActionAndTellsExternalDomains() throws Exception {
        // Stores the file with the DB file manager. ResolveFile returns an InputStream to it,
        // which the try-with-resources closes.
        FileManagerFactory.getInstance().getFileManager("DB").saveFile("LOOKUP/a.txt",
                new ByteArrayInputStream("content".getBytes("UTF-8")));
        try (InputStream in = (InputStream) run(new ResolveFile("LOOKUP/a.txt", "DB"))) {
            assertEquals("content", IOUtils.toString(in, "UTF-8"));
        }
        try {
            // The same path through FTP is refused with 080000.
            run(new ResolveFile("LOOKUP/a.txt", "FTP"));
            fail();
        } catch (ActionException expected) {
            assertEquals("080000", expected.getId());
        }

        // SaveUITracking records the current session, so one is set with the same address twice
        // and cleared afterwards.
        SessionUtil.setCurrentUserSessionInfo(new CntSessionInfo("session-2", "127.0.0.1", "127.0.0.1"));
        try {
            run(new SaveUITracking("openBook", 120L));
        } finally {
            SessionUtil.setCurrentUserSessionInfo(null);
        }
        DynamicEntity tracking = DynamicEntityModel.findUniqueEntityBy("UITracking", "actionId", "openBook", false);
        // The user id is stored as the login id and the domain joined by @.
        assertEquals("lookup@LOOKUP session-2 127.0.0.1 120", tracking.getString("userId") + " "
                + tracking.getString("sessionId") + " " + tracking.getString("clientAddress") + " "
                + tracking.getLong("executeTime"));

        // SUPPLIER1 is a member of a vendor domain group owned by LOOKUP, which makes it external
        // while LOOKUP itself is not. The answer is read from isExternalDomain(), not from a
        // result value.
        save("DomainGroup", "name", "LOOKUP_VENDOR", "category", "vendor", "ownerDomain", "LOOKUP",
                "domainGroupMembers", list(record("DomainGroupMember", "memberDomainId", "SUPPLIER1")));
        IsExternalDomain external = new IsExternalDomain("SUPPLIER1");
        ActionDispatcher.execute(external);
        assertTrue(external.isExternalDomain());
        IsExternalDomain internal = new IsExternalDomain("LOOKUP");
        ActionDispatcher.execute(internal);
        assertFalse(internal.isExternalDomain());
    }
}
