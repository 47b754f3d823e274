package com.bellator.identity.common.data.stats;

import java.io.Serializable;

/**
 * Marker interface for statistics that are serializable and cloneable.
 */
public interface Statistic extends Serializable, Cloneable {
}
