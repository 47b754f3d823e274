package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * Interface for anything that has traffic "heading" to it. This could be
 * NetworkEntities (i.e. NamedHosts and IPAddress Resources or Machines) or Nodes
 * in a more traditional rule contexts.
 */
public interface Destination extends Serializable {

    /** @return the apply outbound flag */
    boolean isApplyOutbound();


    /** Set this ;Destination to be applied to outbound rules.
     *
     * @param applyOutbound the applyOutbound to set
     */
    void setApplyOutbound(boolean applyOutbound);
}
