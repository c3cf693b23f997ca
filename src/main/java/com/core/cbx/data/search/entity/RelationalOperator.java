package com.core.cbx.data.search.entity;

/**
 * Joins its child nodes: type 1 (AND) or 2 (OR).
 */
public class RelationalOperator extends NonTerminatingNode {
    public static final int AND = 1;
    public static final int OR = 2;

    public RelationalOperator(String nodeId, int type) {
        super(nodeId, type);
    }

    /**
     * Appends as given; null and the same node twice are both accepted.
     */
    public void addChildNode(NonTerminatingNode node) {
        list.add(node);
    }
}
