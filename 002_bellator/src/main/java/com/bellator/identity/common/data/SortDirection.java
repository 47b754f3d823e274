package com.bellator.identity.common.data;

/**
 * Direction of one sort field in a paged query; sortDirections[i] applies to sortFields[i].
 */
public enum SortDirection {

    ASCENDING,

    DESCENDING;
}
