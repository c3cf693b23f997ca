package com.core.cbx.validation;

import static com.core.cbx.action.ActionDispatcherTest.list;
import static com.core.cbx.action.ActionDispatcherTest.record;
import static com.core.cbx.action.ActionDispatcherTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.core.cbx.TestDatabase;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.startup.BaseStartUp;
import com.core.cbx.validation.entity.ValidationError;
import com.core.cbx.validation.validator.MandatoryValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A record validated by the profile of its entity and action, as the demo user (domain DEMO).
 */
public class ValidationModelTest {

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.start();
        BaseStartUp.run();
        AuthenticationUtil.login("demo");
    }

    @AfterClass
    public static void logout() {
        AuthenticationUtil.logout();
    }

    private static DynamicEntity field(String fieldId, String fieldPath) throws DataException {
        return record("ValidationField", "fieldId", fieldId, "fieldPath", fieldPath, "enabled", true);
    }

    @Test
    public void consolidatesAtTheFirstFieldWithAnError() throws Exception {
        save("ValidationProfile", "refEntityName", "Vendor", "refEntityVersion", 1L, "enabled", true,
                "action", "saveDoc", "consolidateError", true, "validationRules", list(record("ValidationRule",
                        "validatorClassName", MandatoryValidator.class.getName(), "enabled", true,
                        "validationFields", list(field("code", "Vendor.code"),
                                field("email", "Vendor.vendorContacts.email"),
                                field("lastName", "Vendor.vendorContacts.lastName")))));
        DynamicEntity vendor = record("Vendor", "code", "V1", "vendorContacts", list(
                record("VendorContact", "email", "ann@localhost"), record("VendorContact", "lastName", "Bo")));
        List<ValidationError> errors = new ArrayList<ValidationError>();

        assertFalse(ValidationModel.validate(vendor, errors,
                Collections.<String, Object>singletonMap("actionId", "saveDoc")));
        assertEquals(1, errors.size());
        assertEquals("Vendor.vendorContacts.email", errors.get(0).getFieldPath());
    }
}
