package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * SimplePolicyEnforcerDescriptor subclass bound as an XML root element.
 */
@XmlRootElement
public class SavedPolicyEnforcerDescriptor extends SimplePolicyEnforcerDescriptor {
    /**
     * Default constructor.
     */
    public SavedPolicyEnforcerDescriptor() {
        // nop
    }

    /**
     * Constructor which allows for the creation of a <code>SavedPolicyEnforcerDescriptor</code> using
     * an underlying source <code>SimplePolicyEnforcerDescriptor</code> object.
     *
     * @param descriptor <code>SimplePolicyEnforcerDescriptor</code> to build this <code>SavedPolicyEnforcerDescriptor</code>
     *   from.
     */
    public SavedPolicyEnforcerDescriptor(final SimplePolicyEnforcerDescriptor descriptor) {
        // All state is copied by the superclass constructor. This subclass adds none; it differs
        // only in being bindable as an XML root element.
        super(descriptor);
    }
}
