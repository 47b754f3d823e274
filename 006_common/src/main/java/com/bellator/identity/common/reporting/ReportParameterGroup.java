package com.bellator.identity.common.reporting;

import com.bellator.common.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents a group of report parameters. Report parameters can be grouped together by using the AND and OR
 * conditionals.
 */
public class ReportParameterGroup implements Serializable, Cloneable, Groupable {
    private static final long serialVersionUID = -4483239430764861708L;

    private ReportParameterGroupingOperator groupingOperator;
    /**
     * Holds ReportParameters and nested ReportParameterGroups, forming a tree of conditions.
     */
    private Collection<Groupable> parameters;

    /**
     * Returns the grouping operator used for this group.
     * 
     * @return the grouping operator used for this group
     */
    public ReportParameterGroupingOperator getGroupingOperator() {
        return groupingOperator;
    }

    /**
     * Deep copy: each child is cloned through Groupable.clone, recursing into nested groups. The
     * copy is always an ArrayList whatever the original type. A null parameter collection stays
     * null.
     */
    public ReportParameterGroup clone() {
        ReportParameterGroup newGroup = new ReportParameterGroup();
        newGroup.setGroupingOperator(getGroupingOperator());
        if (getParameters() != null) {
            ArrayList<Groupable> parameters = new ArrayList<Groupable>(getParameters().size());
            for (Groupable g : getParameters()) {
                parameters.add(g.clone());
            }
            newGroup.setParameters(parameters);
        }
        return newGroup;
    }

    /**
     * Sets the grouping operator used for this group.
     * 
     * @param groupingOperator the grouping operator used for this group
     */
    public void setGroupingOperator(ReportParameterGroupingOperator groupingOperator) {
        this.groupingOperator = groupingOperator;
    }

    /**
     * Returns the parameters used in this group.
     * 
     * @return the parameters used in this group
     */
    public Collection<Groupable> getParameters() {
        return parameters;
    }

    /**
     * Sets the parameters used in this group.
     * 
     * @param parameters the parameters used in this group
     */
    public void setParameters(Collection<Groupable> parameters) {
        this.parameters = parameters;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReportParameterGroup)) {
            return false;
        }
        // Collection equality depends on the collection type. For lists, order matters, so the
        // same parameters in a different order are not equal.
        return getGroupingOperator() == ((ReportParameterGroup) obj).getGroupingOperator()
                && ObjectUtil.equals(getParameters(), ((ReportParameterGroup) obj).getParameters());
    }

    @Override
    public int hashCode() {
        // XOR seed; the operator and collection hashes are mixed in.
        return 37698 ^ (getGroupingOperator() != null ? getGroupingOperator().hashCode() : 0)
                ^ (getParameters() != null ? getParameters().hashCode() : 0);
    }
}
