package com.core.cbx.security.condition;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.security.user.CntUser;

/**
 * A stored condition: an expression (CoreEL) evaluated on a record, whose fields it reads as
 * ['fieldId'], with the user as #user, e.g. "['status'] == 'draft'".
 */
public class Condition {
    private final String id;
    private final String expression;

    public Condition(String id, String expression) {
        this.id = id;
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Runs the expression on the entity, with the user bound as #user. Any evaluation failure
     * becomes DataException 000060, which names the condition id and the expression.
     */
    public boolean isMatched(CntUser user, DynamicEntity entity) throws DataException {
        ExpressionContext context = new ExpressionContext(entity);
        context.setUser(user);
        try {
            return CoreEL.evaluateBoolean(expression, context);
        } catch (ExpressionException e) {
            throw new DataException("000060", "Cannot evaluate the condition " + id + ": " + expression, e);
        }
    }
}
