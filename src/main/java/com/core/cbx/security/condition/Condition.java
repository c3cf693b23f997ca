package com.core.cbx.security.condition;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.user.CntUser;

import org.springframework.expression.ExpressionException;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * A stored condition: a Spring expression evaluated on a record, whose fields it reads as
 * ['fieldId'], with the user as #user, e.g. "['status'] == 'draft'".
 */
public class Condition {
    private static final ExpressionParser PARSER = new SpelExpressionParser();
    private final String id;
    private final String expression;

    public Condition(String id, String expression) {
        this.id = id;
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public boolean isMatched(CntUser user, DynamicEntity entity) throws DataException {
        StandardEvaluationContext context = new StandardEvaluationContext(entity);
        context.setVariable("user", user);
        try {
            return Boolean.TRUE.equals(PARSER.parseExpression(expression).getValue(context, Boolean.class));
        } catch (ExpressionException e) {
            throw new DataException("000060", "Cannot evaluate the condition " + id + ": " + expression, e);
        }
    }
}
