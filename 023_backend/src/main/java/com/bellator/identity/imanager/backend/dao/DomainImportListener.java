/*
 * Callback for asynchronous domain imports, with one method per imported item kind, each receiving
 * that item's attribute map, plus errorOccurred for exceptions.
 */
package com.bellator.identity.imanager.backend.dao;

import java.util.List;
import java.util.Map;

public interface DomainImportListener
{
   public void errorOccurred(Exception exception);
   public void groupImported(Map<String,List> domainGroupAttributes);
   public void userImported(Map<String,List> domainUserAttributes);
   public void machineImported(Map<String,List> domainMachineAttributes);
   public void machineGroupImported(Map<String,List> domainMachineGroupAttributes);
}
