/*
 * An object type adding nothing to the state it inherits from AbstractObject.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.identity.common.data.AbstractObject;

public class OsEvent extends AbstractObject {
}
