/*
 * Anti-virus health-check component that adds no fields to AbstractScanningHealthCheckComponent,
 * only its own XML type name, equality, hash and copy.
 */
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AntiVirusHealthCheckComponentType")
public class DefaultAntiVirusHealthCheckComponent extends AbstractScanningHealthCheckComponent
    implements AntiVirusHealthCheckComponent {

    public DefaultAntiVirusHealthCheckComponent() {
        super();
    }

    public DefaultAntiVirusHealthCheckComponent(AntiVirusHealthCheckComponent avhcComponent) {
        super(avhcComponent);
    }

    @Override
    public int hashCode() {
        return 0x00508266 ^ super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Rejects any object not implementing AntiVirusHealthCheckComponent before the inherited
        // comparison runs.
        if (!(obj instanceof AntiVirusHealthCheckComponent)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public Object clone() {
        // Copies through the copy constructor rather than Object.clone, so the result is always
        // this class.
        return new DefaultAntiVirusHealthCheckComponent(this);
    }

}
