package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.AppliancePasswordsAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Three passwords, each held as a String with a getter and setter pair, mapped to XML through
 * AppliancePasswordsAdapter.
 */
@XmlJavaTypeAdapter(AppliancePasswordsAdapter.class)
public interface AppliancePasswords
{
  String getFriendPassword();
  void setFriendPassword(String friendPassword);

  String getRootPassword();
  void setRootPassword(String rootPassword);

  String getTnconsolePassword();
  void setTnconsolePassword(String accessPassword);
}
