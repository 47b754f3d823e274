/*
 * Wraps a list of TrustedNetwork objects for XML binding as TrustedNetworkListType under a
 * trustedNetworks element.
 */
package com.bellator.identity.common.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TrustedNetworkListType")
public class TrustedNetworkContainer {

   private List<TrustedNetwork> trustedNetworks;

   public TrustedNetworkContainer() {
      super();
   }

   public TrustedNetworkContainer(final List<TrustedNetwork> trustedNetworks) {
      super();
      setTrustedNetworks(trustedNetworks);
   }

   public void setTrustedNetworks(final List<TrustedNetwork> trustedNetworks) {
      this.trustedNetworks = trustedNetworks;
   }

   /**
    * With lax any-element mapping, each child whose element name matches a known JAXB root class
    * is unmarshalled to that class; the others stay DOM elements.
    */
   @XmlElementWrapper(name = "trustedNetworks")
   @XmlAnyElement(lax = true)
   public List<TrustedNetwork> getTrustedNetworks() {
      return trustedNetworks;
   }
}
