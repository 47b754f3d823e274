/*
 * Anti-spyware health-check component that adds no fields to AbstractScanningHealthCheckComponent,
 * only its own XML type name, equality, hash and copy.
 */
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AntiSpywareHealthCheckComponentType")
public class DefaultAntiSpywareHealthCheckComponent extends AbstractScanningHealthCheckComponent
    implements AntiSpywareHealthCheckComponent {

    public DefaultAntiSpywareHealthCheckComponent() {
        super();
    }

    public DefaultAntiSpywareHealthCheckComponent(AntiSpywareHealthCheckComponent ashcComponent) {
        super(ashcComponent);
    }

    @Override
    public int hashCode() {
        // XORs the inherited hash with a fixed constant, so this type hashes apart from other
        // scanning components holding the same state.
        return 0x008D5622 ^ super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AntiSpywareHealthCheckComponent)) {
            return false;
        }

        return super.equals(obj);
    }

    @Override
    public Object clone() {
        return new DefaultAntiSpywareHealthCheckComponent(this);
    }

}
