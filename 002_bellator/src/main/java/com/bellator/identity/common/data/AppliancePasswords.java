package com.bellator.identity.common.data;

/**
 * Three passwords, each held as a String with a getter and setter pair.
 */
public interface AppliancePasswords
{
  String getFriendPassword();
  void setFriendPassword(String friendPassword);

  String getRootPassword();
  void setRootPassword(String rootPassword);

  String getTnconsolePassword();
  void setTnconsolePassword(String accessPassword);
}
