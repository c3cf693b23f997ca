package com.core.cbx.data.search;

import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.RelationalOperator;

import java.util.List;

/**
 * Builds search trees out of nodes.
 */
public class SearchCriterionProcessor {

    /**
     * One node that joins the nodes with the match type: 1 (AND) or 2 (OR); another type is
     * refused.
     */
    public NonTerminatingNode merge(List<? extends NonTerminatingNode> nodes, int matchType) throws DataException {
        // Checked before anything is built, so an unknown type creates no node.
        if (matchType != RelationalOperator.AND && matchType != RelationalOperator.OR) {
            throw new DataException("000060", "Unknown match type of search nodes: " + matchType);
        }
        RelationalOperator merged = new RelationalOperator(UUIDGenerator.getUUID(), matchType);
        // Nodes are added in order as given, not copied; an empty list gives an operator with no
        // children.
        for (NonTerminatingNode node : nodes) {
            merged.addChildNode(node);
        }
        return merged;
    }
}
