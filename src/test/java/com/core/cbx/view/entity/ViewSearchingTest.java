/*
 * Checks that ViewSearching reads a RelationalOperator tree of search expressions into a date
 * range, a simple search field and maps for advanced search fields, and that toNode rebuilds a
 * tree with the same field values. The helpers build trees by hand, each test parses one, and the
 * results are compared with getFieldValues.
 */
package com.core.cbx.view.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.SearchCriterionProcessor;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.data.search.entity.RelationalOperator;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

import org.junit.Test;

public class ViewSearchingTest {

    /**
     * Builds a type-19 expression with the field as left operand and two right operands, from and
     * to. The tests show data type 1 landing in the number map and 3 in the date map.
     */
    private static Expression between(String fieldId, int dataType, String from, String to) {
        Expression exp = new Expression(19, dataType);
        exp.setLeftOperand(new Operand(fieldId));
        exp.setRightOperands(new LinkedList<>(Arrays.asList(new Operand(40, from), new Operand(40, to))));
        return exp;
    }

    /**
     * Children are added in the order given. The test's own comment marks type 1 as AND and 2 as
     * OR.
     */
    private static RelationalOperator node(int type, NonTerminatingNode... children) {
        RelationalOperator node = new RelationalOperator("n" + type, type);
        for (NonTerminatingNode child : children) {
            node.addChildNode(child);
        }
        return node;
    }

    @Test
    public void simpleSearchRoundTrips() throws Exception {
        // The apostrophe in the value checks that quoting survives the round trip.
        RelationalOperator root = node(1, new Expression("DateRange", Expression.toStaticOperandStr("TODAY"), 11, 2),
                new Expression("SimpleSearchField", Expression.toStaticOperandStr("O'Neil shirt"), 17, 2));
        ViewSearching searching = new ViewSearching(root);
        assertEquals("TODAY", searching.getDateRange());
        assertEquals("O'Neil shirt", searching.getSimpleSearchField());
        assertFalse(searching.isAdvancedSearch());
        assertEquals(root.getFieldValues(), searching.toNode().getFieldValues());

        searching.setDateRange("ANYTIME");
        // With the range set to ANYTIME, toNode leaves out the DateRange expression completely.
        assertEquals(Collections.singletonMap("SimpleSearchField", "O'Neil shirt"), searching.toNode().getFieldValues());
    }

    @Test
    public void advancedSearchRoundTrips() throws Exception {
        // A type-28 expression on remarks with only a left operand.
        Expression remarksEmpty = new Expression(28, 2);
        remarksEmpty.setLeftOperand(new Operand("remarks"));
        // An OR group nested under the AND root is what makes the search advanced, and its type
        // becomes the match type.
        RelationalOperator anyOf = node(2, new Expression("name", Expression.toStaticOperandStr("abc"), 17, 2),
                between("qty", 1, "1", "10"), between("createdOn", 3, "01/02/2024", "05/02/2024"), remarksEmpty);
        RelationalOperator root = node(1, new Expression("DateRange", Expression.toStaticOperandStr("TODAY"), 11, 2),
                anyOf);

        ViewSearching searching = new ViewSearching(root);
        assertTrue(searching.isAdvancedSearch());
        assertEquals(2, searching.getAdvSearchMatchType());
        // General fields are keyed by the expression's node id.
        assertEquals("abc", searching.getGeneralField(((Expression) anyOf.getList().get(0)).getNodeId()).getValue());
        assertEquals("10", searching.getNumberFieldMap().values().iterator().next().getToValue());
        assertEquals("01/02/2024", searching.getDateFieldMap().values().iterator().next().getFromValue());

        NonTerminatingNode rebuilt = searching.toNode();
        assertEquals(root.getFieldValues(), rebuilt.getFieldValues());
        // The OR group comes back as the last child of the rebuilt root.
        assertEquals(2, ((NonTerminatingNode) rebuilt.getList().getLast()).getType());
        // Parsing the rebuilt tree again gives the same keys, so a second round trip is stable.
        ViewSearching again = new ViewSearching(rebuilt);
        assertEquals(searching.getGeneralFieldMap().keySet(), again.getGeneralFieldMap().keySet());
        assertEquals(searching.getNumberFieldMap().keySet(), again.getNumberFieldMap().keySet());

        // expressions straight under the root are joined by AND
        RelationalOperator allOf = node(1, new Expression("name", Expression.toStaticOperandStr("abc"), 17, 2),
                between("qty", 1, "1", "10"));
        NonTerminatingNode rebuiltAllOf = new ViewSearching(allOf).toNode();
        assertEquals(allOf.getFieldValues(), rebuiltAllOf.getFieldValues());
        // Without a nested group, both expressions stay directly under the root instead of being
        // wrapped.
        assertEquals(2, rebuiltAllOf.getList().size());

        try {
            // Join type 3 is rejected even for an empty list.
            new SearchCriterionProcessor().merge(Collections.<Expression>emptyList(), 3);
            fail();
        } catch (DataException expected) {
            // only AND (1) and OR (2) join nodes
        }
    }

    @Test
    public void equalsOnADateSearchesThatDay() throws Exception {
        // A type-11 expression on a date field with data type 3, which the test name calls equals.
        RelationalOperator root = node(1, new Expression("createdOn", Expression.toStaticOperandStr("31/01/2024"), 11, 3));
        // toNode rewrites it as a type-19 range.
        Expression day = (Expression) new ViewSearching(root).toNode().getList().getFirst();
        assertEquals(19, day.getType());
        assertEquals("31/01/2024", day.getRightOperands().getFirst().getValue());
        // The range ends on the following day, here crossing a month end, so the whole day
        // matches.
        assertEquals("01/02/2024", day.getRightOperands().getLast().getValue());
    }
}
