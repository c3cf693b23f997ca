package com.core.cbx.el;

import com.core.cbx.el.exception.ExpressionException;

import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Evaluates the expressions of conditions, formulas and mappings as Spring expressions on the
 * context's record, e.g. "['price'] * ['qty']" or "['status'] == 'draft' and #user != null".
 */
public final class CoreEL {
    /**
     * One parser serves all calls. Expressions are parsed again on every evaluation, with no
     * cache.
     */
    private static final ExpressionParser PARSER = new SpelExpressionParser();

    private CoreEL() {
    }

    public static Object evaluate(String expression, ExpressionContext context) throws ExpressionException {
        return evaluate(expression, context, Object.class);
    }

    /**
     * True only when the expression gives true; null gives false.
     */
    public static boolean evaluateBoolean(String expression, ExpressionContext context) throws ExpressionException {
        // A result of false or null gives false.
        return Boolean.TRUE.equals(evaluate(expression, context, Boolean.class));
    }

    private static <T> T evaluate(String expression, ExpressionContext context, Class<T> type)
            throws ExpressionException {
        // A new context per call, so #user and the root never carry over between evaluations.
        StandardEvaluationContext evaluationContext = new StandardEvaluationContext(context.getRoot());
        evaluationContext.setVariable("user", context.getUser());
        try {
            return PARSER.parseExpression(expression).getValue(evaluationContext, type);
        } catch (org.springframework.expression.ExpressionException e) {
            // Parse and evaluation failures from Spring both become error 000070, carrying the
            // expression text.
            throw new ExpressionException("000070", "Cannot evaluate the expression: " + expression, e);
        }
    }
}
