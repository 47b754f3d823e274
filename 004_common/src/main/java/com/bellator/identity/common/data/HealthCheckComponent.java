/*
 * A marker type with no methods that joins Cloneable and Serializable for health check components.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;

public interface HealthCheckComponent extends Cloneable, Serializable {

}
