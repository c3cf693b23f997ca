/*
 * Checks that CoreEL evaluates expressions against an ExpressionContext that wraps a
 * DynamicEntity: field lookups written as ['name'], string and number arithmetic, a #user
 * variable, and parse failures.
 */
package com.core.cbx.el;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.security.user.CntUser;

import org.junit.Test;

public class CoreELTest {

    @Test
    public void evaluatesFormulasAndConditionsOnARecordAndTheUser() throws Exception {
        DynamicEntity item = new DynamicEntityImp("Item", 1);
        item.put("code", "A1");
        item.put("qty", 3L);
        ExpressionContext context = new ExpressionContext(item);
        assertEquals("A1-COPY", CoreEL.evaluate("['code'] + '-COPY'", context));
        assertEquals(6L, CoreEL.evaluate("['qty'] * 2", context));

        // With no user set on the context, this condition must come out false; once a user in
        // domain DEMO is set, it must come out true.
        assertFalse(CoreEL.evaluateBoolean("['qty'] > 2 and #user?.domainId == 'DEMO'", context));
        context.setUser(new CntUser("u1", "demo@DEMO", "DEMO"));
        assertTrue(CoreEL.evaluateBoolean("['qty'] > 2 and #user?.domainId == 'DEMO'", context));
        // A field the record lacks is expected to evaluate to false instead of failing.
        assertFalse(CoreEL.evaluateBoolean("['missing']", context));
        try {
            CoreEL.evaluate("['qty'] *", context);
            fail();
        } catch (ExpressionException expected) {
            // A malformed expression must surface as an ExpressionException carrying id 000070.
            assertEquals("000070", expected.getId());
        }
    }
}
