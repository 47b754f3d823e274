/*
 * Holds a named protocol with a description, a layer number and an enabled-by-default flag, on top
 * of a soft-deletable base, and can be written as an XML root element. Both constructors start the
 * layer at 3, and the copy constructor then overwrites it through setValues when the source is a
 * Protocol. equals and hashCode combine the base state with these four fields, and the audit
 * values give the name, id and layer.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.StringUtil;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(
   name = "ProtocolType"
)
@XmlRootElement
public class DefaultProtocol extends AbstractSoftDeletableDataObject implements Protocol {
   private static final int DEFAULT_LAYER = 3;
   private String description;
   private String name;
   private boolean enabledByDefault;
   private int layer;

   public DefaultProtocol() {
      // The layer stays 3 unless it is set or copied later.
      this.layer = 3;
   }

   public DefaultProtocol(Protocol protocol) {
      this.layer = 3;
      this.setValues(protocol);
   }

   public boolean equals(Object obj) {
      if(this == obj) {
         return true;
      } else if(!(obj instanceof Protocol)) {
         return false;
      } else {
         Protocol proto = (Protocol)obj;
         // Any Protocol implementation can compare equal. The name and description are compared
         // through StringUtil.equals, while the layer and flag are compared directly.
         return super.equals(obj) && this.getLayer() == proto.getLayer() && StringUtil.equals(this.getName(), proto.getName()) && StringUtil.equals(this.getDescription(), proto.getDescription()) && this.isEnabledByDefault() == proto.isEnabledByDefault();
      }
   }

   public String getDescription() {
      return this.description;
   }

   public int getLayer() {
      return this.layer;
   }

   public String getName() {
      return this.name;
   }

   public int hashCode() {
      // The enabled flag adds 242345 when true and 235 when false, so both states affect the hash.
      return super.hashCode() ^ this.getLayer() ^ (this.getName() != null?this.getName().hashCode():0) ^ (this.getDescription() != null?this.getDescription().hashCode():0) ^ (this.isEnabledByDefault()?242345:235);
   }

   public boolean isEnabledByDefault() {
      return this.enabledByDefault;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setEnabledByDefault(boolean enabledByDefault) {
      this.enabledByDefault = enabledByDefault;
   }

   public void setLayer(int layer) {
      this.layer = layer;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setValues(DataObject obj, boolean resetOwnedObjects) {
      super.setValues(obj, resetOwnedObjects);
      // Only the base fields change when the source is not a Protocol.
      if(obj instanceof Protocol) {
         Protocol protocol = (Protocol)obj;
         this.setLayer(protocol.getLayer());
         this.setName(protocol.getName());
         this.setDescription(protocol.getDescription());
         this.setEnabledByDefault(protocol.isEnabledByDefault());
      }

   }

   protected Object[] getAuditMessageValues() {
      // The values are name, id and layer, in that order, with the layer boxed for message
      // formatting.
      return new Object[]{this.getName(), this.getId(), Integer.valueOf(this.getLayer())};
   }
}
