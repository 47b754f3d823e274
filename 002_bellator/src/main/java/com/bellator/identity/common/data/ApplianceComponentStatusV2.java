/*
 * Reports a component's status as a named, Serializable value whose status is a plain String, not
 * an enum.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ApplianceComponentStatusAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Uses the same adapter as ApplianceComponentStatus.
 */
@XmlJavaTypeAdapter(ApplianceComponentStatusAdapter.class)
public interface ApplianceComponentStatusV2 extends Serializable
{
  String getStatus();
  String getDetails();
  String getName();
}
