/*
 * Runs the CPM actions through ActionDispatcher as user cpm of domain CPM and checks their results
 * and what they store. cpmDocs returns the documents that GetCpmDoc finds for a document. failure
 * runs InitializeCpm, expects it to be refused, and condenses the exception id and the first
 * validation error into one string for comparison.
 */
package com.core.cbx.action;

import static com.core.cbx.action.ActionDispatcherTest.list;
import static com.core.cbx.action.ActionDispatcherTest.record;
import static com.core.cbx.action.ActionDispatcherTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.TestDatabase;
import com.core.cbx.action.actionContext.GetCpmDoc;
import com.core.cbx.action.actionContext.GetDescriptionFtl;
import com.core.cbx.action.actionContext.InitializeCpm;
import com.core.cbx.action.actionContext.LoadCodeList;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DataCoreTest;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.startup.BaseStartUp;
import com.core.cbx.validation.entity.ValidationError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CPM actions, each through ActionDispatcher, as a user of the domain CPM.
 */
public class CpmActionsTest {

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.start();
        System.clearProperty("cbx.backendProcess");
        BaseStartUp.run();
        // The user must exist before login, and its domain CPM is also the one the test books are
        // saved in.
        save("User", "loginId", "cpm", "domainId", "CPM");
        AuthenticationUtil.login("cpm");
    }

    @AfterClass
    public static void logout() {
        AuthenticationUtil.logout();
    }

    private static List<DynamicEntity> cpmDocs(DynamicEntity doc) throws ActionException {
        GetCpmDoc context = new GetCpmDoc(doc);
        ActionDispatcher.execute(context);
        return (List<DynamicEntity>) context.getResultValue("resultSet");
    }

    @Test
    public void readsTheLatestCpmDocsOfADocumentAndTheDescriptionTemplate() throws Exception {
        DynamicEntity book = DataCoreTest.saveBook("CPMDOCS", "CPM");
        // Of the three CpmDocs on the book, one is not the latest and one belongs to module
        // cpmTempl, so only the latest codelist one is expected back.
        String latest = save("CpmDoc", "module", "codelist", "docId", book.getId(), "isLatest", true).getId();
        save("CpmDoc", "module", "codelist", "docId", book.getId(), "isLatest", false);
        save("CpmDoc", "module", "cpmTempl", "docId", book.getId(), "isLatest", true);
        List<DynamicEntity> found = cpmDocs(book);
        assertEquals(1, found.size());
        assertEquals(latest, found.get(0).getId());

        save("CpmDescription", "module", "codelist", "appliedLevel", "CodelistBook.codelists", "descriptionFtl",
                "${entity.code}");
        // The template is found for the exact level CodelistBook.codelists; the book level itself
        // has none and gives null.
        GetDescriptionFtl context = new GetDescriptionFtl("codelist", "CodelistBook.codelists");
        ActionDispatcher.execute(context);
        assertEquals("${entity.code}", context.getResultValue("result"));
        context = new GetDescriptionFtl("codelist", "CodelistBook");
        ActionDispatcher.execute(context);
        assertNull(context.getResultValue("result"));
    }

    @Test
    public void initializesCpmWithADocumentPerEntityOfTheApplyLevel() throws Exception {
        // A plan date is the anchor field's date plus the task's offset in days, and the offset
        // may be negative.
        DynamicEntity templ = save("CpmTempl", "applyLevel", "CodelistBook.codelists", "anchorField",
                "effectiveFrom", "cpmTemplTasks", list(record("CpmTemplTask", "taskId", "T1", "offsetDays", 10L),
                        record("CpmTemplTask", "taskId", "T2", "offsetDays", -5L)));
        DynamicEntity book = DataCoreTest.saveBook("CPMINIT", "CPM");
        InitializeCpm context = new InitializeCpm(book, templ.getId());
        ActionDispatcher.execute(context);

        // One CpmDoc is made per entity at the apply level, three codelists items here.
        assertEquals(3, ((List<?>) context.getResultValue("result")).size());
        assertTrue(DynamicEntityModel.getFullEntity("CodelistBook", book.getId()).getBoolean("isCpmInitialized"));
        List<DynamicEntity> saved = cpmDocs(book);
        assertEquals(3, saved.size());
        DynamicEntity cpmDoc = DynamicEntityModel.getFullEntity("CpmDoc", saved.get(0).getId());
        // Working back from the expected dates, the book's effectiveFrom is 2024-01-01: T1 falls
        // 10 days later on 2024-01-11, and T2 falls 5 days earlier on 2023-12-27. Sorting makes
        // the check independent of task order.
        List<String> plan = new ArrayList<String>();
        for (DynamicEntity task : cpmDoc.getEntityCollection("cpmTasks")) {
            plan.add(task.getString("taskId") + " " + task.getDateTime("planDate").format("YYYY-MM-DD"));
        }
        Collections.sort(plan);
        assertEquals("[T1 2024-01-11, T2 2023-12-27]", plan.toString());
        // Each CpmDoc's refId is the id of one of the book's codelists items.
        assertTrue(((List<DynamicEntity>) book.get("codelists")).stream()
                .anyMatch(item -> item.getId().equals(cpmDoc.getString("refId"))));
    }

    private static String failure(DynamicEntity doc, String templId) {
        InitializeCpm context = new InitializeCpm(doc, templId);
        try {
            ActionDispatcher.execute(context);
            fail();
        } catch (ActionException expected) {
            List<ValidationError> errors = (List<ValidationError>) context.getResultValue("validationError");
            // Gives just the id when there are no validation errors. Otherwise it adds the error
            // id and field path of the first error, for example 010044 08010001
            // CodelistBook.effectiveFrom.
            return expected.getId() + (errors == null ? "" : " " + errors.get(0).getErrorId() + " "
                    + errors.get(0).getFieldPath());
        }
        // Reached only if fail() returned, which it never does, since its AssertionError is not an
        // ActionException.
        return null;
    }

    @Test
    public void refusesAnUnknownTemplateAndAPlanWithoutAnAnchorDate() throws Exception {
        DynamicEntity book = DataCoreTest.saveBook("CPMFAIL", "CPM");
        // An unknown template id is refused with 010026 and no validation errors.
        assertEquals("010026", failure(book, "no-such-template"));

        String anchored = save("CpmTempl", "applyLevel", "CodelistBook", "anchorField", "effectiveFrom",
                "cpmTemplTasks", list(record("CpmTemplTask", "taskId", "T1", "offsetDays", 1L))).getId();
        // Only the in-memory copy loses its date. The anchor field must be set, so the mandatory
        // error lands on CodelistBook.effectiveFrom.
        book.put("effectiveFrom", null);
        assertEquals("010044 08010001 CodelistBook.effectiveFrom", failure(book, anchored));

        book.put("effectiveFrom", DateTime.forDateOnly(2024, 1, 1));
        // A template without anchorField fails its own mandatory check, which is reported under
        // 013002 at CpmTempl.anchorField.
        String unanchored = save("CpmTempl", "applyLevel", "CodelistBook",
                "cpmTemplTasks", list(record("CpmTemplTask", "taskId", "T1", "offsetDays", 1L))).getId();
        assertEquals("013002 08010001 CpmTempl.anchorField", failure(book, unanchored));
        // None of the refused runs left a CpmDoc or set isCpmInitialized.
        assertEquals(0, cpmDocs(book).size());
        assertNull(DynamicEntityModel.getFullEntity("CodelistBook", book.getId()).get("isCpmInitialized"));
    }

    @Test
    public void loadsTheCodelistOfACpmTaskCustomFieldFromItsTaskTemplate() throws Exception {
        DataCoreTest.saveBook("COLOR", "CPM");
        // Task template T1 binds custCodelist1 to book COLOR, so a T1 task gets that book's items,
        // while T9, which has no template, gets null.
        save("CpmTaskTempl", "taskId", "T1", "cpmTaskTemplFields",
                list(record("CpmTaskTemplField", "fieldId", "custCodelist1", "bookName", "COLOR")));
        DynamicEntity task = record("CpmTask", "taskId", "T1");
        LoadCodeList context = new LoadCodeList("custCodelist1", task, task, Collections.<String, Object>emptyMap());
        ActionDispatcher.execute(context);
        assertEquals(2, ((List<?>) context.getResultValue("result")).size());

        DynamicEntity untemplated = record("CpmTask", "taskId", "T9");
        context = new LoadCodeList("custCodelist1", untemplated, untemplated, Collections.<String, Object>emptyMap());
        ActionDispatcher.execute(context);
        assertNull(context.getResultValue("result"));
    }
}
