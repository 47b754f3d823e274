package com.bellator.identity.common.data;

/**
 * Enumeration denoting the types of import data that can be imported.
 *
 */
public enum LocalDomainImportType {

    // Comma Separated Values
    CSV,

    // LDAP Data Interchange Format
    LDIF;
}
