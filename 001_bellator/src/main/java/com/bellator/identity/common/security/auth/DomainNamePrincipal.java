/*
 * StringPrincipal subclass that adds only its own type; the name passes straight through.
 */
package com.bellator.identity.common.security.auth;

import com.bellator.common.security.StringPrincipal;

public class DomainNamePrincipal extends StringPrincipal {
    
    public DomainNamePrincipal(String name) {
        super(name);
    }
    
}
