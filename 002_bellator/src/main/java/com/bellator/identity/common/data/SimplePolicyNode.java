/*
 * Flat, id-only view of a policy node that JAXB maps through SimplePolicyNodeAdapter and that also
 * inherits the members of Dirty.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimplePolicyNodeAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Flat interface for a PolicyNode.
 */
@XmlJavaTypeAdapter(SimplePolicyNodeAdapter.class)
public interface SimplePolicyNode extends Dirty {

    void setId(int id);

    int getId();
}
