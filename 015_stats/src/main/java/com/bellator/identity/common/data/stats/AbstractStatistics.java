package com.bellator.identity.common.data.stats;

import com.bellator.identity.common.data.AbstractObject;

/**
 * Base class, includes other characteristics expected of all statistics
 *
 */

public abstract class AbstractStatistics extends AbstractObject implements Statistic {

}
