package com.core.cbx.data.search.entity;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A node of a search tree: an operator over the nodes of its list, or an expression. The type is
 * the operator's code.
 */
public class NonTerminatingNode {
    /**
     * The children in order; getList hands out this list itself, so changes through it change the
     * tree.
     */
    protected final LinkedList<NonTerminatingNode> list = new LinkedList<>();
    private String nodeId;
    private int type;

    public NonTerminatingNode(String nodeId, int type) {
        this.nodeId = nodeId;
        this.type = type;
    }

    /**
     * The values that the expressions under this node compare their fields with, by field id.
     */
    public Map<String, Object> getFieldValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (NonTerminatingNode node : list) {
            // For the same field id, a later child's value replaces an earlier one.
            values.putAll(node.getFieldValues());
        }
        return values;
    }

    @SuppressWarnings("rawtypes")
    public LinkedList getList() {
        return list;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
