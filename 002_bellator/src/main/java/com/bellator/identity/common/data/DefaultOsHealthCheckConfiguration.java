/*
 * Holds the health-check settings for each level, keyed by a level number from 1 to 3, and binds
 * the map to XML through a map-array adapter. The copy constructor, and clone through it, put a
 * clone of every level's configuration into this object's own map. The single-level getter and
 * setter reject levels outside 1..3, while setHealthLevelConfigurations replaces the whole map
 * without that check. Equality and hashing depend only on the map.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.jaxb.adapters.HealthLevelConfigurationMapArrayAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(
   name = "OsHealthCheckConfigurationType"
)
public class DefaultOsHealthCheckConfiguration implements OsHealthCheckConfiguration {
   /**
    * The map starts empty, so a valid level that was never set reads back as null.
    */
   private Map<Integer, HealthLevelConfiguration> healthLevelConfigurations = new HashMap();

   public DefaultOsHealthCheckConfiguration() {
   }

   public DefaultOsHealthCheckConfiguration(OsHealthCheckConfiguration osHealthConfig) {
      Iterator keyIterator = osHealthConfig.getHealthLevelConfigurations().keySet().iterator();

      while(keyIterator.hasNext()) {
         Integer key = (Integer)keyIterator.next();
         // Each value is cloned, so the copy and the source share no configuration objects; a null
         // value here would throw NullPointerException.
         this.healthLevelConfigurations.put(key, (HealthLevelConfiguration)((HealthLevelConfiguration)osHealthConfig.getHealthLevelConfigurations().get(key)).clone());
      }

   }

   public Object clone() {
      // clone goes through the copy constructor rather than Object.clone, so it gets the same
      // per-level deep copy.
      return new DefaultOsHealthCheckConfiguration(this);
   }

   public boolean equals(Object obj) {
      if(this == obj) {
         return true;
      } else if(!(obj instanceof OsHealthCheckConfiguration)) {
         return false;
      } else {
         return ObjectUtil.equals(this.getHealthLevelConfigurations(), ((OsHealthCheckConfiguration)obj).getHealthLevelConfigurations());
      }
   }

   public HealthLevelConfiguration getHealthLevelConfiguration(int level) {
      this.validateLevel(level);
      return (HealthLevelConfiguration)this.healthLevelConfigurations.get(Integer.valueOf(level));
   }

   @XmlJavaTypeAdapter(HealthLevelConfigurationMapArrayAdapter.class)
   public Map<Integer, HealthLevelConfiguration> getHealthLevelConfigurations() {
      return this.healthLevelConfigurations;
   }

   public int hashCode() {
      return 0xf060469 ^ (this.getHealthLevelConfigurations() != null?this.getHealthLevelConfigurations().hashCode():0);
   }

   public void setHealthLevelConfiguration(int level, HealthLevelConfiguration healthLevelConfiguration) {
      this.validateLevel(level);
      this.healthLevelConfigurations.put(Integer.valueOf(level), healthLevelConfiguration);
   }

   public void setHealthLevelConfigurations(Map<Integer, HealthLevelConfiguration> healthLevelConfigurations) {
      // The caller's map is stored as it is, with no copy and no key validation. A null map makes
      // the single-level setter and getter throw.
      this.healthLevelConfigurations = healthLevelConfigurations;
   }

   public String toString() {
      return "DefaultOsHealthCheckConfiguration: levels = " + this.getHealthLevelConfigurations();
   }

   private void validateLevel(int level) {
      // Only 1, 2 and 3 pass; for example, 0 or 4 throws IllegalArgumentException.
      switch(level) {
      case 1:
      case 2:
      case 3:
         return;
      default:
         throw new IllegalArgumentException("Invalid health level: " + level);
      }
   }
}
