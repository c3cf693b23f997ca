/*
 * Converts between a search criteria tree and a holder of search inputs: a date range, a free-text
 * simple search, an unread-only flag and advanced search fields. The constructor walks the top two
 * levels of a NonTerminatingNode and sorts each Expression into one of three insertion-ordered
 * maps by its data type. toNode rebuilds a tree from the same state under a new AND root. Simple
 * and advanced search exclude each other through isAdvancedSearch, and advSearchMatchType decides
 * whether advanced fields sit directly under the root or are merged into one child. Callers may
 * also add ready-made expressions through otherCriteriaMap.
 */
package com.core.cbx.view.entity;

import com.core.cbx.action.constants.DateRangeConstants;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.SearchCriterionProcessor;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.data.search.entity.RelationalOperator;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ViewSearching {
    // Headings
    public static final String FID_SIMPLE_SEARCH_FIELD = "SimpleSearchField";
    /**
     * Key read from each subnode's field values while parsing, and passed to the date-range
     * Expression that toNode builds.
     */
    public static final String FID_DATE_RANGE = "DateRange";
    public static final String FID_DATE_RANGE_DEFAULT_MAP_PARSER = "com.core.cbx.view.parser.DateRangeParser";
    public static final String FID_DATE_RANGE_DEFAULT_MAP_FIELD = "updatedOn";
    public static final String FID_SHOW_UNREAD_ONLY = "ShowUnreadOnly";

    // Advanced search fields are collected here first, by data type
    // When structuring expressions, build and chain links together
	private int advSearchMatchType = RelationalOperator.AND;
    /**
     * Each map is keyed by the expression's node ID, and a later expression with the same ID
     * replaces the earlier one.
     */
    private Map<String, AdvancedSearchField> generalFieldMap;
    private Map<String, AdvancedSearchField> dateFieldMap;
    private Map<String, AdvancedSearchField> numberFieldMap;
    /**
     * While this is empty, toNode emits no date criterion.
     */
    private String dateRange = "";

    private String simpleSearchField = "";

    private boolean showUnreadOnly = false;

	private boolean isAdvancedSearch = false;
	
    /**
     * Both patterns describe day/month/year. The Java pattern parses input values, while the
     * DD/MM/YYYY pattern formats computed dates and is set as the data format of every built
     * expression.
     */
    private final String DATE_FORMAT_DATE4J = "DD/MM/YYYY";
    private final String DATE_FORMAT_JAVA = "dd/MM/yyyy";

    // Additional criteria appended to the generic search node
    private Map<String, Expression> otherCriteriaMap = null;

    // This is for parsing back from node to wrapper object
    public ViewSearching(NonTerminatingNode node) {
        // The maps are created before parsing so that the accessors and toNode work even for a
        // null node.
        this.generalFieldMap = new LinkedHashMap<>();
        this.dateFieldMap = new LinkedHashMap<>();
        this.numberFieldMap = new LinkedHashMap<>();

        if(node != null) {
            // A root of any other node type leaves this list empty, so nothing is read.
            LinkedList<NonTerminatingNode> nodeList = new LinkedList<>();
            if(node instanceof Expression) {
                nodeList.add(node);
            } else if(node instanceof RelationalOperator) {
                nodeList = node.getList();
            }

            for(NonTerminatingNode subnode : nodeList) {
                // Keys are tested in this order, so a subnode carrying several of them is handled
                // only by the first match.
                if(subnode.getFieldValues().containsKey(FID_DATE_RANGE)) {
                    // Date Range key found
                    setDateRange(ObjectUtils.toString(subnode.getFieldValues().get(FID_DATE_RANGE)));
                } else if(subnode.getFieldValues().containsKey(FID_SHOW_UNREAD_ONLY)) {
                    // Any text other than "true", ignoring case, gives false.
                    setShowUnreadOnly(Boolean.valueOf(ObjectUtils.toString(subnode.getFieldValues().get(FID_SHOW_UNREAD_ONLY))));
                } else if(subnode.getFieldValues().containsKey(FID_SIMPLE_SEARCH_FIELD)) {
                    // Simple search found
                    // Force it to terminate
                    setSimpleSearchField(ObjectUtils.toString(subnode.getFieldValues().get(FID_SIMPLE_SEARCH_FIELD)));
					setAdvancedSearch(false);
                    // Returning stops the walk, so later subnodes are ignored, though fields
                    // stored from earlier subnodes remain in the maps.
                    return;
                } else {
					// Advanced search nodes
					// Only two levels are supported
					if(!isAdvancedSearch) {
						setAdvancedSearch(true);
					}
					
                    if(subnode instanceof Expression) {
						// Direct search nodes, default to AND
						
						// Default to AND if other join conditions found
						int nodeType = node.getType();
						// A root of any other type, such as an Expression root reporting its own
						// operator, falls back to AND.
						if(nodeType != RelationalOperator.AND && nodeType != RelationalOperator.OR) {
							setAdvSearchMatchType(RelationalOperator.AND);
						} else {
							setAdvSearchMatchType(node.getType());
						}
                        Expression exp = (Expression) subnode;
                        storeExpressionInfo(exp);
                    } else if(subnode instanceof RelationalOperator) {
                        // Collect other advanced search fields and date ranges
                        setAdvSearchMatchType(subnode.getType());

                        // Now in OR/AND
                        for(Expression exp : (LinkedList<Expression>)subnode.getList()) {
                            // Children of a nested operator must all be Expressions, because the
                            // cast fails on a deeper operator. Each nested operator also
                            // overwrites the match type, so the last one wins.
                            storeExpressionInfo(exp);
                        }
                    }
                }
            }
        }
    }

	
	// Reverse engineer to make criteria from UI
    // Start root node building from here
    public NonTerminatingNode toNode() throws ActionException {
        // Set up search node
        SearchCriterionProcessor processor = new SearchCriterionProcessor();
        // The root is always AND, so the date range, the simple or advanced criteria and the extra
        // criteria must all hold together.
        RelationalOperator returnNode = new RelationalOperator(UUIDGenerator.getUUID(), RelationalOperator.AND);

        // Add in range of dates
        if(!StringUtils.isEmpty(dateRange) && !DateRangeConstants.DATE_RANGE_ANYTIME.equals(dateRange)) {
            // Skipped when the range is empty or equals the anytime constant, so an anytime
            // selection adds no filter.
            returnNode.addChildNode(new Expression(FID_DATE_RANGE, Expression.toStaticOperandStr(dateRange), 11, 2));
        }

        // The simple text is emitted only when isAdvancedSearch is false, and the advanced maps
        // are then ignored even if they are filled.
        if(!isAdvancedSearch) {
            // Simple search, query string
            // GENERAL criterion
            // Proceed to search -> do not bother about other search strings
            if(!StringUtils.isEmpty(simpleSearchField)) {
                returnNode.addChildNode(new Expression(FID_SIMPLE_SEARCH_FIELD, Expression.toStaticOperandStr(simpleSearchField), 17, 2));
            }
        } else {
            // True advanced search
            if(advSearchMatchType == RelationalOperator.AND) {
                // Under AND each field becomes its own child of the root, in general, date, number
                // order.
                for (Map.Entry<String, AdvancedSearchField> general : generalFieldMap.entrySet()) {
                    returnNode.addChildNode(createExpressionForField(general.getKey(), general.getValue()));
                }
                for (Map.Entry<String, AdvancedSearchField> date : dateFieldMap.entrySet()) {
                    returnNode.addChildNode(createExpressionForField(date.getKey(), date.getValue()));
                }
                for (Map.Entry<String, AdvancedSearchField> number : numberFieldMap.entrySet()) {
                    returnNode.addChildNode(createExpressionForField(number.getKey(), number.getValue()));
                }
            } else if(advSearchMatchType == RelationalOperator.OR) {
                // Under OR the same expressions are gathered and merged by the processor into one
                // child. Any other match type adds no advanced criteria at all.
                List<Expression> advNodes = new LinkedList<>();
                for (Map.Entry<String, AdvancedSearchField> general : generalFieldMap.entrySet()) {
                    advNodes.add(createExpressionForField(general.getKey(), general.getValue()));
                }
                for (Map.Entry<String, AdvancedSearchField> date : dateFieldMap.entrySet()) {
                    advNodes.add(createExpressionForField(date.getKey(), date.getValue()));
                }
                for (Map.Entry<String, AdvancedSearchField> number : numberFieldMap.entrySet()) {
                    advNodes.add(createExpressionForField(number.getKey(), number.getValue()));
                }
                try {
                    returnNode.addChildNode(processor.merge(advNodes, advSearchMatchType));
                } catch (DataException e) {
                    throw new ActionException("010012", "Failed to merge node.", e);
                }
            }
        }

        // Add additional criteria to the search node
        if(MapUtils.isNotEmpty(otherCriteriaMap)) {
            // Extra criteria are appended last, after the built ones, and are added as given.
            for(Map.Entry<String, Expression> other : otherCriteriaMap.entrySet()) {
                returnNode.addChildNode(other.getValue());
            }
        }

        return returnNode;
    }

    private void storeExpressionInfo(Expression exp) {
		// Check data type, and store according to use

		AdvancedSearchField advancedSearchField = new AdvancedSearchField(exp.getLeftOperand().getValue(), exp.getDataType());
		
		// First check expression type
		if(exp.getType() == 19 || exp.getType() == 20) {
			// Operators 19 and 20 hold two right operands: the first becomes the from value and
			// the last becomes the to value.
			advancedSearchField.setFromValue(exp.getRightOperands().getFirst().getValue());
			advancedSearchField.setToValue(exp.getRightOperands().getLast().getValue());
        } else if(exp.getType() == 28 || exp.getType() == 29) {
            // Set type to string instead
            exp.setDataType(2);
            // Operators 28 and 29 keep no value, and forcing data type 2 routes them into
            // generalFieldMap below.
            advancedSearchField.setValue(null);
		} else {
			advancedSearchField.setValue(exp.getRightOperand().getValue());
		}

		advancedSearchField.setOperator(exp.getType());

		// Store by data type: string, date, number
		if(exp.getDataType() == 2) {
			// Data types other than 1 to 4 match no branch, so the field is dropped.
			generalFieldMap.put(exp.getNodeId(), advancedSearchField);
		} else if(exp.getDataType() == 3 || exp.getDataType() == 4) {
			dateFieldMap.put(exp.getNodeId(), advancedSearchField);
		} else if(exp.getDataType() == 1) {
			numberFieldMap.put(exp.getNodeId(), advancedSearchField);
		}
	}

    private Expression createExpressionForField(String id, AdvancedSearchField field) {
        // Inverse of storeExpressionInfo: the stored operator and type rebuild the expression
        // under its original node ID, and every right operand is marked static.
        Expression exp = new Expression(field.getOperator(), field.getType());
        exp.setNodeId(id);
        exp.setLeftOperand(new Operand(field.getFieldId()));
        // Default to static
        if(field.getOperator() == 19 || field.getOperator() == 20) {
            LinkedList<Operand> operands = new LinkedList<>();
            operands.add(new Operand(Operand.STATIC, field.getFromValue()));
            operands.add(new Operand(Operand.STATIC, field.getToValue()));
            exp.setRightOperands(operands);
        } else if(field.getOperator() == 11 && field.getType() == 3 && StringUtils.isNotBlank(field.getValue())) {
			// Convert to between if it is by date
			exp.setType(19);
			LinkedList<Operand> operands = new LinkedList<>();
			operands.add(new Operand(Operand.STATIC, field.getValue()));
			String to = DateTime.parseToDateTime(field.getValue(), DATE_FORMAT_JAVA).plusDays(1).format(DATE_FORMAT_DATE4J);
			operands.add(new Operand(Operand.STATIC, to));
			exp.setRightOperands(operands);
        } else {
            exp.setRightOperand(new Operand(Operand.STATIC, field.getValue()));
        }
        // Set for every field type, not only for dates.
        exp.setDataFormat(DATE_FORMAT_DATE4J);
        return exp;
    }

    public int getAdvSearchMatchType() {
        return advSearchMatchType;
    }

    /**
     * Only AND and OR change how toNode places the advanced fields.
     */
    public void setAdvSearchMatchType(int advSearchMatchType) {
        this.advSearchMatchType = advSearchMatchType;
    }

    public Map<String, AdvancedSearchField> getGeneralFieldMap() {
        // Returns the map held in the field, so changes made through it show up in the next toNode
        // call.
        return generalFieldMap;
    }

    /**
     * Takes a LinkedHashMap so that the replacement keeps insertion order for toNode.
     */
    public void setGeneralFieldMap(LinkedHashMap<String, AdvancedSearchField> generalFieldMap) {
        this.generalFieldMap = generalFieldMap;
    }

    public AdvancedSearchField getGeneralField(String fieldId) {
        return this.generalFieldMap.get(fieldId);
    }

    public void putGeneralField(String fieldId, AdvancedSearchField field) {
        this.generalFieldMap.put(fieldId, field);
    }

    public Map<String, AdvancedSearchField> getDateFieldMap() {
        return dateFieldMap;
    }

    public void setDateFieldMap(LinkedHashMap<String, AdvancedSearchField> dateFieldMap) {
        this.dateFieldMap = dateFieldMap;
    }

    public AdvancedSearchField getDateField(String fieldId) {
        return this.dateFieldMap.get(fieldId);
    }

    public void putDateField(String fieldId, AdvancedSearchField field) {
        this.dateFieldMap.put(fieldId, field);
    }

    public Map<String, AdvancedSearchField> getNumberFieldMap() {
        return numberFieldMap;
    }

    public void setNumberFieldMap(LinkedHashMap<String, AdvancedSearchField> numberFieldMap) {
        this.numberFieldMap = numberFieldMap;
    }

    public AdvancedSearchField getNumberField(String fieldId) {
        return this.numberFieldMap.get(fieldId);
    }

    public void putNumberField(String fieldId, AdvancedSearchField field) {
        this.numberFieldMap.put(fieldId, field);
    }

    public String getDateRange() {
        return dateRange;
    }

    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
    }

    public String getSimpleSearchField() {
        return simpleSearchField;
    }

    public void setSimpleSearchField(String simpleSearchField) {
        // Trimmed on the way in, so surrounding spaces never reach the built expression; null
        // stays null.
        this.simpleSearchField = StringUtils.trim(simpleSearchField);
    }

    public boolean isShowUnreadOnly() {
        return showUnreadOnly;
    }

    public void setShowUnreadOnly(boolean showUnreadOnly) {
        this.showUnreadOnly = showUnreadOnly;
    }

	public boolean isAdvancedSearch() {
		return isAdvancedSearch;
	}

	public void setAdvancedSearch(boolean isAdvancedSearch) {
		// Switching to advanced does not clear simpleSearchField, and switching back does not
		// clear the maps; toNode reads only the chosen side.
		this.isAdvancedSearch = isAdvancedSearch;
	}

    public Map<String, Expression> getOtherCriteriaMap() {
        return otherCriteriaMap;
    }

    public void setOtherCriteriaMap(Map<String, Expression> otherCriteriaMap) {
        // May stay null, because toNode treats null and empty alike.
        this.otherCriteriaMap = otherCriteriaMap;
    }
}
