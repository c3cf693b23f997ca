/*
 * Each call returns a new aggregator that keeps its non-null values in a list and works out the
 * result by the type given at creation, only when getResult is called, so one aggregator serves
 * exactly one field.
 */
package com.core.cbx.inheritance.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The aggregators by aggregation type: "sum", "count", "min", "max"; any other type joins the
 * values with commas. Null values are left out.
 */
public final class AggregationHelper {

    private AggregationHelper() {
    }

    public static Aggregator getAggregator(final String aggregationType) {
        return new Aggregator() {
            private final List<Object> values = new ArrayList<Object>();

            @Override
            public void addValue(Object value) {
                if (value != null) {
                    values.add(value);
                }
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public Object getResult() {
                // Only non-null values are counted; for example a, null, b gives 2.
                if ("count".equals(aggregationType)) {
                    return Long.valueOf(values.size());
                } else if ("sum".equals(aggregationType)) {
                    // With no values the sum is zero, not null.
                    BigDecimal sum = BigDecimal.ZERO;
                    for (Object value : values) {
                        // Each value is added through its string form, so 1 and 2.5 give exactly
                        // 3.5; text that is not a number throws NumberFormatException.
                        sum = sum.add(new BigDecimal(value.toString()));
                    }
                    return sum;
                } else if ("min".equals(aggregationType) || "max".equals(aggregationType)) {
                    // Collections.min and max throw on an empty list, so no values gives null.
                    if (values.isEmpty()) {
                        return null;
                    }
                    // The values must be comparable with each other, or min and max throw
                    // ClassCastException.
                    List comparables = values;
                    return "min".equals(aggregationType) ? Collections.min(comparables) : Collections.max(comparables);
                }
                // For example a and b give "a,b"; no values give an empty string.
                return StringUtils.join(values, ",");
            }
        };
    }
}
