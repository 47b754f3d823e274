/*
 * Read-only facts about an appliance, its version and whether updates or a policy are available,
 * mapped to XML by ApplianceInformationAdapter.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ApplianceInformationAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlJavaTypeAdapter(ApplianceInformationAdapter.class)
public interface ApplianceInformation
{
  String getVersion();
  boolean isUpdatesAvailable();
  boolean isPolicyAvailable();
}
