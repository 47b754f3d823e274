/*
 * Declares the contract for pulling groups, users, machines and machine groups out of a directory
 * domain. Each kind comes back as a collection of maps from attribute name to a raw List of
 * values. Each synchronous import has an asynchronous twin that takes a DomainImportListener and
 * returns a UUID of the kind isAsynchronousImportActive accepts. Only groups and users can also be
 * read from an InputStream, whose format is chosen by a LocalDomainImportType.
 */
package com.bellator.identity.imanager.backend.dao;

import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.LocalDomainImportType;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.dao.DataAccessException;

public interface DomainImportDao
{
   /**
    * Interface fields are implicitly public static final. cn, userAccountControl and
    * userPrincipalName are standard Active Directory attribute names, while the csv and pdc keys
    * are names this code defines itself.
    */
   String COMMON_NAME_ATTRIBUTE = "cn";
   String PDC_GROUP_MEMBERS_ATTRIBUTE = "pdcMembers";
   String ACTIVE_DIRECTORY_STATUS_ATTRIBUTE = "userAccountControl";
   String CSV_USER_EMAIL_ATTRIBUTE = "csvUserEmail";
   String CSV_USER_ACTIVE_ATTRIBUTE = "csvUserActive";
   String CSV_USER_GROUPS_ATTRIBUTE = "csvUserGroups";
   String CSV_GROUP_USERS_ATTRIBUTE = "csvGroupUsers";
   String ACTIVE_DIRECTORY_USER_PRINCIPAL_NAME = "userPrincipalName";

   public Collection<Map<String,List>> importGroups(Domain domain)
      throws DataAccessException;

   public UUID importGroupsAsynchronous(Domain domain,
      DomainImportListener domainImportListener)
      throws DataAccessException;

   public Collection<Map<String,List>> importUsers(Domain domain)
      throws DataAccessException;

   public UUID importUsersAsynchronous(Domain domain,
      DomainImportListener domainImportListener)
      throws DataAccessException;

   public Collection<Map<String,List>> importMachines(Domain domain)
      throws DataAccessException;

   public UUID importMachinesAsynchronous(Domain domain,
      DomainImportListener domainImportListener)
      throws DataAccessException;

   public Collection<Map<String,List>> importMachineGroups(Domain domain)
      throws DataAccessException;

   public UUID importMachineGroupsAsynchronous(Domain domain,
      DomainImportListener domainImportListener)
      throws DataAccessException;

   /**
    * Here the data is read from fileStream according to localDomainImportType, rather than fetched
    * from the domain alone.
    */
   public Collection<Map<String,List>> importGroupsFromStream(Domain domain,
      InputStream fileStream, LocalDomainImportType localDomainImportType)
      throws DataAccessException;

   public UUID importGroupsFromStreamAsynchronous(Domain domain,
      InputStream fileStream, LocalDomainImportType localDomainImportType,
      DomainImportListener domainImportListener)
      throws DataAccessException;

   public Collection<Map<String,List>> importUsersFromStream(Domain domain,
      InputStream fileStream, LocalDomainImportType localDomainImportType)
      throws DataAccessException;

   public UUID importUsersFromStreamAsynchronous(Domain domain,
      InputStream fileStream, LocalDomainImportType localDomainImportType,
      DomainImportListener domainImportListener)
      throws DataAccessException;

   /**
    * Takes UUIDs of the type the asynchronous methods return. Those methods deliver their per-item
    * results through the listener rather than a return value.
    */
   public boolean isAsynchronousImportActive(UUID importId)
      throws DataAccessException;
}
