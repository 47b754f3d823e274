/*
 * Names three rule languages, SQL, Groovy and JavaScript, with no fields.
 */
package com.bellator.identity.imanager.backend.dao.data;

public enum RollupRuleLanguage {

    SQL,
    GROOVY,
    JAVASCRIPT
}
