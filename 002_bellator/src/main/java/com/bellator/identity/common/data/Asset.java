package com.bellator.identity.common.data;

/**
 * Defines an interface for an asset.
 *
 * @deprecated
 */
@Deprecated
public interface Asset extends PolicyNode {
}
