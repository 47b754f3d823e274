package com.bellator.identity.common.reporting;

import java.util.Arrays;
import java.util.Collection;

/**
 * Factory for creating report parameter groups.
 */
public class ReportParameterGroupFactory {

    /**
     * Creates the report parameter group
     * 
     * @param parameters the parameters for the new report parameter group
     * @param operator the grouping operator to use to group the parameters
     * 
     * @return the new report parameter group
     */
    public static ReportParameterGroup createReportParameterGroup(Collection<Groupable> parameters,
            ReportParameterGroupingOperator operator) {
        ReportParameterGroup group = new ReportParameterGroup();
        // Stored as given, not copied, so the caller's later changes to the collection show up in
        // the group.
        group.setParameters(parameters);
        group.setGroupingOperator(operator);
        return group;
    }

    /**
     * Creates a report parameter group with a single report parameter
     * 
     * @param param the single parameter for the new report parameter group
     * 
     * @return the new report parameter group
     */
    public static ReportParameterGroup createSingleReportParameterGroup(ReportParameter param) {
        // The cast makes asList build a List of Groupable, matching the parameter type. The list
        // is fixed-size, so adding to or removing from getParameters() throws
        // UnsupportedOperationException. The grouping operator is null.
        return createReportParameterGroup(Arrays.asList((Groupable) param), null);
    }

    /**
     * Creates a report parameter group with two parameters grouped by the AND operator
     * 
     * @param param1 the first parameter for the new report parameter group
     * @param param2 the second parameter for the new report parameter group
     * 
     * @return the new report parameter group
     */
    public static ReportParameterGroup createSimpleAndReportParameterGroup(Groupable param1, Groupable param2) {
        // Fixed-size list, with param1 before param2; that order counts in equals.
        return createReportParameterGroup(Arrays.asList(param1, param2), ReportParameterGroupingOperator.AND);
    }

    /**
     * Creates a report parameter group with two parameters grouped by the OR operator
     * 
     * @param param1 the first parameter for the new report parameter group
     * @param param2 the second parameter for the new report parameter group
     * 
     * @return the new report parameter group
     */
    public static ReportParameterGroup createSimpleOrReportParameterGroup(Groupable param1, Groupable param2) {
        return createReportParameterGroup(Arrays.asList(param1, param2), ReportParameterGroupingOperator.OR);
    }
}
