/*
 * Runs actions through ActionDispatcher against the test database as the demo user and checks what
 * they return, what they throw and what they leave stored. The class-wide start-up saves the
 * records the tests rely on: a chain from the demo user through group-editors to role-editor, a
 * grant and a conditional deny on saveTestDoc, validation profiles for CodelistBook and User, and
 * a mandatory custom field. The public helpers record, save and list build records from
 * field-value pairs, and the other action tests import them.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.core.cbx.TestDatabase;
import com.core.cbx.action.actionContext.GetCacheValue;
import com.core.cbx.action.actionContext.SaveTestDoc;
import com.core.cbx.action.exception.ActionDenyException;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.DocLockedByOthersException;
import com.core.cbx.action.exception.IPChangeActionException;
import com.core.cbx.data.DataCoreTest;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.session.CntSessionInfo;
import com.core.cbx.security.session.SessionUtil;
import com.core.cbx.startup.BaseStartUp;
import com.core.cbx.validation.ValidationModel;
import com.core.cbx.validation.entity.ValidationError;
import com.core.cbx.validation.validator.EmailValidator;
import com.core.cbx.validation.validator.MandatoryValidator;
import com.core.cbx.validation.validator.UniqueInSectionValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lifecycle of actions, as the demo user (domain DEMO): access rules, document locks,
 * validation and transactions.
 */
public class ActionDispatcherTest {

    /** A new record of the fields and values given in pairs; a List value is a list of records. */
    public static DynamicEntity record(String entityName, Object... fieldValues) throws DataException {
        DynamicEntity entity = DynamicEntityModel.createDynamicEntity(entityName);
        // Pairs are read two at a time, so record("X", "a", 1, "b", 2) puts a=1 then b=2. An odd
        // count makes fieldValues[i + 1] run past the end and throw, and a key that is not a
        // String fails the cast.
        for (int i = 0; i < fieldValues.length; i += 2) {
            entity.put((String) fieldValues[i], fieldValues[i + 1]);
        }
        return entity;
    }

    public static DynamicEntity save(String entityName, Object... fieldValues) throws DataException {
        // The same entity is returned after saving, so callers can read its id with getId, as
        // start does for AccessObject and Condition.
        DynamicEntity entity = record(entityName, fieldValues);
        DynamicEntityModel.saveEntity(entity);
        return entity;
    }

    /**
     * A ValidationRule for the named validator class that checks one enabled field, given by its
     * id and its path from the main entity.
     */
    private static DynamicEntity rule(String validatorClass, String fieldId, String fieldPath) throws DataException {
        return record("ValidationRule", "validatorClassName", validatorClass, "enabled", true, "validationFields",
                list(record("ValidationField", "fieldId", fieldId, "fieldPath", fieldPath, "enabled", true)));
    }

    /**
     * Copies into an ArrayList, which can grow, unlike the fixed-size view that Arrays.asList
     * returns.
     */
    public static List<DynamicEntity> list(DynamicEntity... entities) {
        return new ArrayList<DynamicEntity>(Arrays.asList(entities));
    }

    @BeforeClass
    public static void start() throws Exception {
        // TestDatabase.start sets the settings only while db.url is unset, so every test class run
        // in one JVM shares one database.
        TestDatabase.start();
        System.clearProperty("cbx.backendProcess");
        BaseStartUp.run();
        // Every action below runs as demo, whose domain DEMO is the one the test books are saved
        // in.
        AuthenticationUtil.login("demo");

        String accessObjectId = save("AccessObject", "objectId", "codelistBook", "objectType", "form",
                "objectVersion", 1L).getId();
        // demo reaches role-editor through a group: the user is a member of group-editors, and the
        // group holds the role.
        save("GroupMember", "groupId", "group-editors", "memberId", "user-demo");
        save("MemberRole", "roleId", "role-editor", "memberId", "group-editors");
        save("RuleAction", "roleId", "role-editor", "accessObjectId", accessObjectId, "actionId", "saveTestDoc",
                "accessRight", 1L);
        // A deny (access right 0) on the same action that applies only when the document's name is
        // FORBIDDEN. refusesWhatTheRulesDenyAndDocumentsLockedByOthers expects it to override the
        // grant for such a document, while other names stay allowed.
        String forbidden = save("Condition", "expression", "['name'] == 'FORBIDDEN'").getId();
        save("RuleAction", "roleId", "role-editor", "accessObjectId", accessObjectId, "actionId", "saveTestDoc",
                "accessRight", 0L, "conditionId", forbidden);
        save("RuleUi", "roleId", "role-editor", "accessObjectId", accessObjectId, "uiId", "codelists.name",
                "accessRight", 0L);

        // The action field lists the actions a profile applies to, separated by semicolons. On
        // each codelists item, code must be unique within the section and name must be set.
        save("ValidationProfile", "refEntityName", "CodelistBook", "refEntityVersion", 1L, "enabled", true,
                "action", "saveDoc;saveTestDoc", "validationRules", list(
                        rule(UniqueInSectionValidator.class.getName(), "code", "CodelistBook.codelists.code"),
                        rule(MandatoryValidator.class.getName(), "name", "CodelistBook.codelists.name")));
        // Makes custom field custText1 mandatory with the label Remark.
        // returnsTheValidationErrorsOfADocument expects an error for it even though no rule names
        // it, with Remark as its LABEL parameter.
        save("CustFieldDef", "module", "codelist", "applyToEntity", "CodelistBook", "isLatest", true,
                "custFieldDefItem", list(record("CustFieldDefItem", "fieldId", "custText1", "fieldLabel", "Remark",
                        "mandatory", true, "enabled", true)));
        save("ValidationProfile", "refEntityName", "User", "refEntityVersion", 1L, "enabled", true,
                "action", "saveTestDoc", "validationRules",
                list(rule(EmailValidator.class.getName(), "email", "User.email")));
    }

    @AfterClass
    public static void logout() {
        AuthenticationUtil.logout();
    }

    @Test
    public void runsATransactionalActionAndRollsItBackOnAnActionException() throws Exception {
        // The second argument of SaveTestDoc picks the outcome: false saves the document, and true
        // makes the action throw ActionException 999999. After that failure the stored name must
        // still be FAILED, which shows the save was rolled back.
        DynamicEntity saved = DataCoreTest.saveBook("SAVED", "DEMO");
        saved.put("name", "RENAMED");
        ActionDispatcher.execute(new SaveTestDoc(saved, false));
        assertEquals("RENAMED", DynamicEntityModel.getFullEntity("CodelistBook", saved.getId()).getString("name"));

        DynamicEntity failed = DataCoreTest.saveBook("FAILED", "DEMO");
        failed.put("name", "NOT SAVED");
        try {
            ActionDispatcher.execute(new SaveTestDoc(failed, true));
            fail();
        } catch (ActionException expected) {
            assertEquals("999999", expected.getId());
        }
        assertEquals("FAILED", DynamicEntityModel.getFullEntity("CodelistBook", failed.getId()).getString("name"));

        try {
            // An empty anonymous subclass of BaseSystemActionContext is refused with id 010000.
            ActionDispatcher.execute(new BaseSystemActionContext() { });
            fail();
        } catch (ActionException expected) {
            assertEquals("010000", expected.getId());
        }
    }

    @Test
    public void refusesWhatTheRulesDenyAndDocumentsLockedByOthers() throws Exception {
        DynamicEntity book = DataCoreTest.saveBook("GUARDED", "DEMO");
        book.put("name", "FORBIDDEN");
        try {
            ActionDispatcher.execute(new SaveTestDoc(book, false));
            fail();
        } catch (ActionDenyException expected) {
            // the deny rule's condition matches the document
        }

        // The lock belongs to another user, and the exception reports that user's first and last
        // name joined by a space.
        DynamicEntity owner = save("User", "loginId", "lockOwner", "firstName", "Lock", "lastName", "Owner");
        save("DocLock", "docId", book.getId(), "userId", owner.getId());
        // Restoring the name takes the deny rule out of play, so the lock alone refuses the save.
        book.put("name", "GUARDED");
        try {
            ActionDispatcher.execute(new SaveTestDoc(book, false));
            fail();
        } catch (DocLockedByOthersException expected) {
            assertEquals("Lock Owner", expected.getLockUserName());
        }

        // stranger is in no group and so holds no role. Even with the document set to null, the
        // form's rules still apply and deny the action.
        save("User", "loginId", "stranger");
        AuthenticationUtil.login("stranger");
        SaveTestDoc noDoc = new SaveTestDoc(book, false);
        noDoc.setDoc(null);
        try {
            ActionDispatcher.execute(noDoc);
            fail();
        } catch (ActionDenyException expected) {
            // the rules of the form apply to an action without a document
        } finally {
            AuthenticationUtil.login("demo");
        }

        // The session info holds two different addresses. Even a cache read then throws
        // IPChangeActionException, logs the user out and clears the session info, which is why
        // demo logs in again.
        SessionUtil.setCurrentUserSessionInfo(new CntSessionInfo("session-1", "127.0.0.1", "127.0.0.2"));
        try {
            ActionDispatcher.execute(new GetCacheValue("test", "key", "value"));
            fail();
        } catch (IPChangeActionException expected) {
            assertNull("logged out", AuthenticationUtil.getUser());
            assertNull(SessionUtil.getCurrentUserSessionInfo());
        } finally {
            AuthenticationUtil.login("demo");
        }
    }

    @Test
    public void returnsTheValidationErrorsOfADocument() throws Exception {
        DynamicEntity book = DataCoreTest.saveBook("INVALID", "DEMO");
        // MandatoryValidator counts blank text as missing, so a single space fails custText1. The
        // second codelists item gets code S, which the test expects UniqueInSectionValidator to
        // report as repeated.
        book.put("custText1", " ");
        ((List<DynamicEntity>) book.get("codelists")).get(1).put("code", "S");
        SaveTestDoc context = new SaveTestDoc(book, false);
        try {
            ActionDispatcher.execute(context);
            fail();
        } catch (ActionException expected) {
            // Validation errors end the action with 010044 and leave the list of errors in the
            // validationError result.
            assertEquals("010044", expected.getId());
        }
        // A TreeSet sorts the errors, so the check does not depend on the order in which the
        // validators ran. The code error carries no LABEL parameter, hence null.
        TreeSet<String> errors = new TreeSet<String>();
        for (ValidationError error : (List<ValidationError>) context.getResultValue("validationError")) {
            errors.add(error.getErrorId() + " " + error.getFieldPath() + " " + error.getParameters().get("LABEL"));
        }
        assertEquals("[08010001 CodelistBook.custText1 Remark, 08010003 CodelistBook.codelists.code null]",
                errors.toString());
        // The stored value is still the one saveBook wrote, since the refused action saved
        // nothing.
        assertEquals("custom value",
                DynamicEntityModel.getFullEntity("CodelistBook", book.getId()).getString("custText1"));

        // A valid address passes. A comma-separated value with a part that is not an address then
        // fails EmailValidator, and the user saved earlier remains.
        DynamicEntity user = save("User", "loginId", "mailUser", "email", "mail.user@example.com");
        ActionDispatcher.execute(new SaveTestDoc(user, false));
        user.put("email", "mail.user@example.com, not an address");
        context = new SaveTestDoc(user, false);
        try {
            ActionDispatcher.execute(context);
            fail();
        } catch (ActionException expected) {
            ValidationError error = ((List<ValidationError>) context.getResultValue("validationError")).get(0);
            assertEquals(EmailValidator.ERROR_ID, error.getErrorId());
        }
        assertNotNull(DynamicEntityModel.getFullEntity("User", user.getId()));
    }

    /**
     * With consolidateError the rule reports one error. code V1 passes, email is missing on the
     * second contact and lastName on the first, which makes two failures. The one kept is at
     * Vendor.vendorContacts.email, the earliest listed field that has an error.
     */
    @Test
    public void consolidatesTheErrorsOfARuleAtItsFirstFieldWithAnError() throws Exception {
        save("ValidationProfile", "refEntityName", "Vendor", "refEntityVersion", 1L, "enabled", true,
                "action", "checkVendor", "consolidateError", true, "validationRules", list(record("ValidationRule",
                        "validatorClassName", MandatoryValidator.class.getName(), "enabled", true,
                        "validationFields", list(
                                record("ValidationField", "fieldId", "code", "fieldPath", "Vendor.code", "enabled", true),
                                record("ValidationField", "fieldId", "email", "fieldPath",
                                        "Vendor.vendorContacts.email", "enabled", true),
                                record("ValidationField", "fieldId", "lastName", "fieldPath",
                                        "Vendor.vendorContacts.lastName", "enabled", true)))));
        DynamicEntity vendor = record("Vendor", "code", "V1", "vendorContacts", list(
                record("VendorContact", "email", "ann@localhost"), record("VendorContact", "lastName", "Bo")));
        List<ValidationError> errors = new ArrayList<ValidationError>();

        // ValidationModel.validate is called directly, and the actionId parameter selects the
        // checkVendor profile. Here it returns false and adds the errors to the list, and the
        // vendor is never saved.
        assertFalse(ValidationModel.validate(vendor, errors,
                Collections.<String, Object>singletonMap("actionId", "checkVendor")));
        assertEquals(1, errors.size());
        assertEquals("Vendor.vendorContacts.email", errors.get(0).getFieldPath());
    }
}
