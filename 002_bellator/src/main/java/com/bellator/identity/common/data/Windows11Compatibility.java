package com.bellator.identity.common.data;

/**
 * A machine's compatibility with an upgrade to Windows 11, as reported for it.
 */
public enum Windows11Compatibility {
}
