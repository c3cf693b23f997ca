package com.core.cbx.inheritance.transform;

/**
 * Combines the values of one field from all the source records of an Aggregation section.
 */
public interface Aggregator {

    /**
     * Null may be passed.
     */
    void addValue(Object value);

    Object getResult();
}
