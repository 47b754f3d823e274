/*
 * Imports group, user, machine and machine-group records for a Domain and returns each record as a
 * map from attribute name to a List of values. Records come either from LDAP(S) queries through
 * the domain's controllers or from a CSV or LDIF stream. The public import methods validate the
 * domain and call search. When a stream is given, search hands it to searchLocal; otherwise it
 * tries the controllers in order through searchLdap and stops at the first non-null result.
 * Asynchronous variants run the same search in AsynchronousDomainImportCallable on the injected
 * ScheduledExecutorService and pass records to a DomainImportListener, while a self-rescheduling
 * reap task removes finished futures from a static map keyed by UUID.
 */
package com.bellator.identity.imanager.backend.dao.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.CSVUtil;
import com.bellator.common.util.FileUtil;
import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.DomainController;
import com.bellator.identity.common.data.LocalDomainImportType;
import com.bellator.identity.imanager.backend.dao.DomainImportDao;
import com.bellator.identity.imanager.backend.dao.DomainImportListener;
import com.bellator.identity.imanager.backend.dao.ldap.LdapServerDao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.util.LDIF;
import netscape.ldap.util.LDIFAddContent;
import netscape.ldap.util.LDIFAttributeContent;
import netscape.ldap.util.LDIFContent;
import netscape.ldap.util.LDIFRecord;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.InvalidDataAccessResourceUsageException;

/**
 * Implements the {@link DomainImportDao} interface via LDAP(S) queries and
 * local CSV or LDIF data.
 */
public class DefaultDomainImportDaoImpl extends LoggingObject implements DomainImportDao {

    /**
     * Shared by both CSV failure kinds in searchLocalCsv, so an I/O error and a parse error give
     * the same message with the underlying exception as the cause.
     */
    private static final String FAILED_TO_PARSE_CSV_DATA_EXCEPTION_MSG =
            "Failed to parse CSV data";

    /**
     * Delay in milliseconds (30 seconds) before each reap pass over activeAsyncImportMap; every
     * pass is a one-shot schedule that queues the next pass only while entries remain.
     */
    private static final long ASYNC_INACTIVE_THREAD_REAP_PERIOD = 30000L;
    /**
     * Splits multi-valued CSV cells: a group row's member list in column 1 and a user row's group
     * list in column 4, so "alice;bob" becomes ["alice", "bob"].
     */
    private static final String CSV_USER_GROUP_SEPARATOR = ";";

    /**
     * getLdapDomainControllerUris picks the scheme from DomainController.isEncrypted(); the port
     * in each URI comes from dc.getPort().
     */
    private static final String LDAP_PROTOCOL_STRING = "ldap";
    private static final String LDAPS_PROTOCOL_STRING = "ldaps";

    private static final int LDAP_PORT = 389;
    private static final int LDAPS_PORT = 636;

    /**
     * Always requested for group searches; getLdapGroupAttributes adds the controller's group-user
     * attribute when it is non-null.
     */
    private static final String[] CORE_GROUP_ATTRIBUTES = {
            "dn",
            "cn",
            "description"
    };

    /**
     * Base attributes merged into every user, machine and machine-group attribute list.
     */
    private static final String[] CORE_USER_MACHINE_ATTRIBUTES = {
            "dn",
            "cn"
    };

    /**
     * Dereferenced by searchLdap, so it must be set before any import that has no stream runs.
     */
    private LdapServerDao ldapServerDao;

    /**
     * Runs both the submitted import callables and the reap task, so one executor serves both.
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Static, so every instance of this class shares it; it maps each asynchronous import ID to
     * its Future. Every access synchronizes on the map itself. The entry for a finished import
     * stays until the next reap pass removes it.
     */
    private static Map<UUID,Future<Long>> activeAsyncImportMap =
            new HashMap<UUID,Future<Long>>();

    /**
     * Passed unchanged as the last argument of ldapServerDao.search.
     */
    private int pageSize;

    /**
     * Schedules one reap pass after ASYNC_INACTIVE_THREAD_REAP_PERIOD. The pass drops every entry
     * whose Future is done and schedules the next pass while any entry remains, so a pass is
     * pending whenever the map is non-empty. searchAsynchronously restarts the chain when it adds
     * to an empty map. Both sides hold the map lock, so the reaper's size check and the add's size
     * check cannot interleave.
     */
    private void scheduleImportStatusReaping() {
        getScheduledExecutorService().schedule(
            new Runnable() {
                public void run() {
                    synchronized(activeAsyncImportMap) {
                        Iterator<UUID> keyIt = activeAsyncImportMap.keySet().
                                iterator();
                        UUID uuid = null;
                        while(keyIt.hasNext()) {
                            uuid = keyIt.next();

                            if(activeAsyncImportMap.get(uuid).isDone()) {
                                if(isDebugEnabled()) {
                                    debug("Domain import with ID " + uuid +
                                            " complete.  Removing active mapping");
                                }
                                // Removing through the iterator keeps the keySet walk valid;
                                // calling activeAsyncImportMap.remove here would make the next
                                // keyIt.next() throw ConcurrentModificationException.
                                keyIt.remove();
                            }
                        }

                        // if there are still results in the Map, schedule
                        // another attempt to reap completed operations
                        if(activeAsyncImportMap.size() > 0) {
                            // The call only schedules; the next pass runs later on an executor
                            // thread, after this lock has been released.
                            scheduleImportStatusReaping();
                        }
                    }
                }
            },
            ASYNC_INACTIVE_THREAD_REAP_PERIOD,
            TimeUnit.MILLISECONDS
        );
    }

    /**
     * Merges the two arrays without duplicates and accepts null for either one. Because a HashSet
     * is used, duplicates are matched exactly and case-sensitively, and the order of the result is
     * unspecified. For example, {"dn","cn"} plus {"cn","mail"} gives three names in some order.
     */
    private String[] generateLdapAttributeArray(String[] coreAttributes,
            String[] additionalAttributes) {
        Set<String> uniqueAttrs = new HashSet<String>(
                (coreAttributes != null ? coreAttributes.length : 0) +
                (additionalAttributes != null ? additionalAttributes.length : 0)
        );

        if(coreAttributes != null) {
            for(String attr : coreAttributes) {
                uniqueAttrs.add(attr);
            }
        }

        if(additionalAttributes != null) {
            for(String attr : additionalAttributes) {
                uniqueAttrs.add(attr);
            }
        }

        return uniqueAttrs.toArray(new String[0]);
    }

    private URI[] getLdapDomainControllerUris(DomainController dc)
            throws URISyntaxException, UnknownHostException {
        Set<URI> uriSet = new HashSet<URI>();
        String[] dcServers = dc.getHostName().split(",");
        InetAddress[] addresses = null;

        for(String dcHost : dcServers) {
            // trimToNull turns whitespace-only pieces, such as the empty piece after a trailing
            // comma, into null so the null test below skips them.
            dcHost = StringUtils.trimToNull(dcHost);

            if(dcHost != null) {
                addresses = InetAddress.getAllByName(dcHost);

                // make separate URIs so v6 addresses, which must be enclosed
                // in brackets in the host authority component are handled
                for(int i = 0; i < addresses.length; i++) {
                    uriSet.add(URI.create(
                        (dc.isEncrypted() ?
                        LDAPS_PROTOCOL_STRING :
                        LDAP_PROTOCOL_STRING) +
                        "://" + (addresses[i] instanceof Inet6Address ? "[" : "") +
                        addresses[i].getHostAddress() +
                        (addresses[i] instanceof Inet6Address ? "]" : "") +
                        ":" + dc.getPort()));
                }
            }
        }

        return uriSet.toArray(new URI[0]);
    }

    /**
     * Core group attributes plus dc.getGroupUserAttribute() when that value is non-null; a null
     * value leaves only the core set.
     */
    private String[] getLdapGroupAttributes(DomainController dc) {
        return generateLdapAttributeArray(
                CORE_GROUP_ATTRIBUTES,
                dc.getGroupUserAttribute() != null ?
                    new String[] {dc.getGroupUserAttribute()} :
                    null);
    }

    /**
     * Returns the value of the ldapServerDao property.
     *
     * @return A LdapServerDao instance.
     */
    public LdapServerDao getLdapServerDao() {
        return ldapServerDao;
    }
    
    /**
     * Returns the value of the pageSize property.
     *
     * @return  an int.
     */
    public int getLdapPageSize() {
        return pageSize;
    }

    
    /**
     * Requests the machine-group name and machine attributes, plus the unique OS identifier
     * attribute when StringUtil.defined accepts it, merged with "dn" and "cn". The name and
     * machine attributes are added without a check; only the identifier is tested.
     */
    private String[] getLdapMachineGroupAttributes(DomainController dc) {
        List<String> machineGroupAttributeList = new ArrayList<String>();
        machineGroupAttributeList.add(dc.getMachineGroupNameAttribute());
        machineGroupAttributeList.add(dc.getMachineGroupMachineAttribute());
        if(StringUtil.defined(dc.getUniqueOsIdentifierAttribute())) {
            machineGroupAttributeList.add(dc.getUniqueOsIdentifierAttribute());
        }
        
        if(isDebugEnabled()) {
            debug("Built attribute list: " + machineGroupAttributeList);
        }

        String[] machineAttributes =
                new String[machineGroupAttributeList.size()];

        for(int i = 0; i < machineGroupAttributeList.size(); i++) {
            machineAttributes[i] = machineGroupAttributeList.get(i);
        }

        // base LDIF object attributes
        return generateLdapAttributeArray(CORE_USER_MACHINE_ATTRIBUTES,
                                          machineAttributes);
    }

    /**
     * Builds the machine attribute list from the name and machine-group attributes, which are
     * always added. The host name, IP address, machine-group and unique OS identifier attributes
     * follow, each only when StringUtil.defined accepts it. A name that appears twice collapses in
     * generateLdapAttributeArray's set, so each name appears once in the returned array.
     */
    private String[] getLdapMachineAttributes(DomainController dc) {
        List<String> machineAttributeList = new ArrayList<String>();
        machineAttributeList.add(dc.getMachineNameAttribute());
        machineAttributeList.add(dc.getMachineMachineGroupAttribute());
        if(StringUtil.defined(dc.getMachineHostNameAttribute())) {
            machineAttributeList.add(dc.getMachineHostNameAttribute());
        }

        if(StringUtil.defined(dc.getMachineIpAddressAttribute())) {
            machineAttributeList.add(dc.getMachineIpAddressAttribute());
        }

        if(StringUtil.defined(dc.getMachineMachineGroupAttribute())) {
            machineAttributeList.add(dc.getMachineMachineGroupAttribute());
        }

        if(StringUtil.defined(dc.getUniqueOsIdentifierAttribute())) {
            machineAttributeList.add(dc.getUniqueOsIdentifierAttribute());
        }

        if(isDebugEnabled()) {
            debug("Built attribute list: " + machineAttributeList);
        }

        String[] machineAttributes =
                new String[machineAttributeList.size()];

        for(int i = 0; i < machineAttributeList.size(); i++) {
            machineAttributes[i] = machineAttributeList.get(i);
        }

        // base LDIF object attributes
        return generateLdapAttributeArray(CORE_USER_MACHINE_ATTRIBUTES,
                                          machineAttributes);
    }

    /**
     * The user attributes depend on the controller type. Type 1 requests the fixed
     * userAccountControl and userPrincipalName; any other type requests dc.getDisabledAttribute()
     * instead, when it is defined. Then the login, mail, user-group and unique OS identifier
     * attributes are each added when defined, and "dn" and "cn" are merged in last.
     */
    private String[] getLdapUserAttributes(DomainController dc) {
        List<String> userAttributesList = new ArrayList<String>();
        // type 1: Active Directory
        if(dc.getType() == 1) {
            userAttributesList.add("userAccountControl");
            userAttributesList.add("userPrincipalName");
        }
        else if(StringUtil.defined(dc.getDisabledAttribute())) {
            userAttributesList.add(dc.getDisabledAttribute());
        }
        if(StringUtil.defined(dc.getLoginAttribute())) {
            userAttributesList.add(dc.getLoginAttribute());
        }
        if(StringUtil.defined(dc.getMailAttribute())) {
            userAttributesList.add(dc.getMailAttribute());
        }
        if(StringUtil.defined(dc.getUserGroupAttribute())) {
            userAttributesList.add(dc.getUserGroupAttribute());
        }
        if(StringUtil.defined(dc.getUniqueOsIdentifierAttribute())) {
            userAttributesList.add(dc.getUniqueOsIdentifierAttribute());
        }

        if(isDebugEnabled()) {
            debug("Built attribute list: " + userAttributesList);
        }

        String[] userAttributes =
                new String[userAttributesList.size()];

        for(int i = 0; i < userAttributesList.size(); i++) {
            userAttributes[i] = userAttributesList.get(i);
        }

        // base LDIF object attributes
        return generateLdapAttributeArray(CORE_USER_MACHINE_ATTRIBUTES,
                                          userAttributes);
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Map<String, List>> importGroups(Domain domain)
    throws DataAccessException {
        // isLocal is false, so the domain must not be a system object and must have at least one
        // controller. search then queries LDAP with isGroup true and isMachine false.
        validateDomain(domain, false);

        return search(domain,
                      null,
                      null,
                      true,
                      false);
    }


    /**
     * {@inheritDoc}
     */
    public UUID importGroupsAsynchronous(Domain domain,
                                         DomainImportListener listener)
    throws DataAccessException {
        // Same checks as importGroups. The returned ID can be polled with
        // isAsynchronousImportActive, and records reach listener instead of being returned.
        validateDomain(domain, false);

        return searchAsynchronously(
                domain,
                null,
                null,
                true,
                false,
                listener);
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Map<String, List>> importUsers(Domain domain)
    throws DataAccessException {
        validateDomain(domain, false);

        // Both flags are false, so searchLdap uses the user search base, filter and attribute
        // list.
        return search(domain,
                      null,
                      null,
                      false,
                      false);
    }

    /**
     * {@inheritDoc}
     */
    public UUID importUsersAsynchronous(Domain domain,
            DomainImportListener listener)
    throws DataAccessException {
        validateDomain(domain, false);

        // Records are delivered through listener.userImported once the submitted search finishes.
        return searchAsynchronously(domain,
                                    null,
                                    null,
                                    false,
                                    false,
                                    listener);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAsynchronousImportActive(UUID uuid)
    throws DataAccessException {
        // Returns false both for an unknown ID and for a finished import, whether or not the
        // reaper has removed it yet. A true result means the Future is registered and not yet
        // done.
        boolean active = false;

        synchronized(activeAsyncImportMap) {
            active = activeAsyncImportMap.containsKey(uuid) &&
                     !activeAsyncImportMap.get(uuid).isDone();
        }

        return active;
    }

    /**
     * Returns the collection itself when it is already a List; otherwise it returns a new
     * ArrayList holding its elements.
     */
    private List wrapCollectionAsList(Collection collection) {
        return collection instanceof List ?
                (List) collection :
                new ArrayList(collection);
    }

    /**
     * Chooses the parser from localImportType, and any other constant throws
     * InvalidDataAccessResourceUsageException. Only isGroup is passed on, so stream imports
     * distinguish groups from users but not machines.
     */
    private Collection<Map<String, List>> searchLocal(Domain domain,
                                                      InputStream localStream,
                                                      LocalDomainImportType
                                                          localImportType,
                                                      boolean isGroup)
    throws DataAccessException {
        Collection<Map<String, List>> result = null;

        switch(localImportType) {
            case CSV:
                result = searchLocalCsv(localStream, isGroup);
                break;

            case LDIF:
                result = searchLocalLdif(
                        domain,
                        localStream, isGroup);
                break;

            default:
                throw new InvalidDataAccessResourceUsageException(
                        "Unhandled local import type: " + localImportType);
        }

        return result;
    }

    /**
     * Column 0 is the group name, stored under "cn". Column 1, when it exists and is defined, is
     * split on ";" into "csvGroupUsers". For example, ["Admins","alice;bob"] becomes {cn=[Admins],
     * csvGroupUsers=[alice, bob]}, and a one-column row gives only "cn".
     */
    private Map<String, List> groupCsvRowToMap(String[] csvValues) {
        Map<String, List> values = new HashMap<String, List>(2);
        values.put("cn",
                   Arrays.asList(new String[]{csvValues[0]}));

        if(csvValues.length > 1 && StringUtil.defined(csvValues[1])) {
            values.put("csvGroupUsers",
                       Arrays.asList(
                           csvValues[1].split(CSV_USER_GROUP_SEPARATOR)));
        }

        return values;
    }

    /**
     * Column 0 is the name under "cn", column 2 the email under "csvUserEmail", column 3 the
     * active flag under "csvUserActive", and column 4 the ";"-separated groups under
     * "csvUserGroups". Column 1 is not read. Columns 2 to 4 are indexed directly, so each row
     * needs at least five cells. Each optional key is added only when its cell passes
     * StringUtil.defined.
     */
    private Map<String, List> userCsvRowToMap(String[] csvValues) {
        Map<String, List> values = new HashMap<String, List>(5);
        values.put("cn", Arrays.asList(
                new String[]{csvValues[0]}));

        if(StringUtil.defined(csvValues[2])) {
            values.put("csvUserEmail", Arrays.asList(
                    new String[]{csvValues[2]}));
        }

        if(StringUtil.defined(csvValues[3])) {
            values.put("csvUserActive", Arrays.asList(
                    new String[]{csvValues[3]}));
        }

        if(StringUtil.defined(csvValues[4])) {
            values.put("csvUserGroups",
                       Arrays.asList(csvValues[4].
                               split(CSV_USER_GROUP_SEPARATOR)));
                
        }

        return values;
    }

    /**
     * Chooses the row layout from isGroup: group rows go to groupCsvRowToMap, all others to
     * userCsvRowToMap.
     */
    private Map<String, List> csvRowToMap(String[] csvValues, boolean isGroup) {
        return isGroup ? groupCsvRowToMap(csvValues) : userCsvRowToMap(csvValues);
    }

    /**
     * Parses the whole stream with CSVUtil.parse and then converts the rows in order, one map per
     * row. A zero-row result gives an empty list.
     */
    private Collection<Map<String, List>> searchLocalCsv(InputStream is,
                                                         boolean isGroup)
    throws DataAccessException {
        Collection<Map<String, List>> result = null;

        try {
            String[][] csvValues = CSVUtil.parse(is);
            result = new ArrayList<Map<String, List>>(csvValues.length);

            for(int i = 0; i < csvValues.length; i++) {
                result.add(csvRowToMap(csvValues[i], isGroup));
            }

            return result;
        }

        catch(IOException e) {
            throw new DataAccessResourceFailureException(
                    FAILED_TO_PARSE_CSV_DATA_EXCEPTION_MSG, e);
        }

        catch(ParseException e) {
            throw new DataAccessResourceFailureException(
                    FAILED_TO_PARSE_CSV_DATA_EXCEPTION_MSG, e);
        }
    }

    /**
     * Copies the stream to a temporary file and reads its records with the netscape LDIF reader.
     * Only add and attribute-content records are kept, each cut down to the wanted attributes of
     * the first controller. The temporary file is deleted in the finally block whether parsing
     * succeeds or fails.
     */
    private Collection<Map<String, List>> searchLocalLdif(Domain domain,
            InputStream is, boolean isGroup) throws
            DataAccessException {
        Collection<Map<String, List>> result = null;
        File tmpLdifFile = null;

        LDIF ldifReader = null;
        LDIFRecord curRecord = null;
        LDIFContent curRecordContent = null;

        try {
            // the LDIF reader works on a file path, so copy the stream
            // to a temporary file first
            tmpLdifFile = File.createTempFile(ObjectUtil.getShortClassName(
                    getClass()), null);
            // request it to be deleted if there are issues, though we *will*
            // be explicitly deleting it in our finally block
            tmpLdifFile.deleteOnExit();

            // The whole stream is copied to the file before the LDIF reader opens it by path.
            FileUtil.writeFile(tmpLdifFile, is);

            ldifReader = new LDIF(tmpLdifFile.getAbsolutePath());
            curRecord = ldifReader.nextRecord();
            result = new ArrayList<Map<String, List>>();

            // only the first domain controller is used
            DomainController dc = (DomainController) domain.getControllers().get(0);
            // The first controller's group or user attribute list decides which record attributes
            // are kept. This lookup needs the domain to hold at least one controller, and
            // validateDomain does not check that for stream imports.
            String[] wantedAttributes = isGroup ?
                                        getLdapGroupAttributes(dc) :
                                        getLdapUserAttributes(dc);

            // For type 1 controllers, the unique OS identifier attribute is read as byte arrays
            // instead of strings. addAttributeValues matches this name case-sensitively.
            Collection binaryAttributes = dc.getType() == 1 ?
                    Arrays.asList(new String[]{dc.getUniqueOsIdentifierAttribute()}) :
                    null;

            while(curRecord != null) {
                curRecordContent = curRecord.getContent();

                // content type 1: add content, 0: attribute content
                if(curRecordContent.getType() == 1 ||
                   curRecordContent.getType() == 0) {
                    LDAPAttribute[] attrs = null;
                    LDIFAddContent addAttrContent = null;
                    LDIFAttributeContent attrAttrContect = null;

                    // The outer test already limits the content to types 1 and 0, so exactly one
                    // branch sets attrs. Records of any other content type produce no map.
                    if(curRecordContent.getType() == 1) {
                        addAttrContent =
                                (LDIFAddContent) curRecordContent;
                        attrs = addAttrContent.getAttributes();
                    }

                    else if(curRecordContent.getType() == 0) {
                        attrAttrContect =
                                (LDIFAttributeContent) curRecordContent;
                        attrs = attrAttrContect.getAttributes();
                    }

                    // The DN is passed so that "dn" can be filled from the record when no
                    // attribute carries it.
                    result.add(parseLdifResult(curRecord.getDN(),
                                               attrs,
                                               wantedAttributes,
                                               binaryAttributes));
                }

                // nextRecord returns null at the end of the input, which ends the loop.
                curRecord = ldifReader.nextRecord();
            }
        }

        catch(IOException e) {
            throw new DataAccessResourceFailureException(
                    "Failed to read LDIF stream", e);
        }

        finally {
            if(tmpLdifFile != null) {
                // Deletes the file at once instead of waiting for deleteOnExit; the boolean result
                // of delete is ignored.
                tmpLdifFile.delete();
            }
        }

        return result;
    }

    /**
     * Finds the first record attribute whose name equals wantedAttribute, ignoring case, and
     * stores all its values under the record's own spelling of the name. The values are byte
     * arrays when binaryAttributes contains wantedAttribute exactly, and strings otherwise. When
     * nothing matches and the wanted name is "dn" in any case, the record DN is stored as the
     * single value. Any other unmatched name adds no key.
     */
    private void addAttributeValues(Map<String, List> values,
                                    String dn,
                                    LDAPAttribute[] attributes,
                                    String wantedAttribute,
                                    Collection binaryAttributes) {
        LDAPAttribute attribute = null;

        for(int i = 0; i < attributes.length; i++) {
            if(attributes[i].getName().equalsIgnoreCase(wantedAttribute)) {
                attribute = attributes[i];
                break;
            }
        }

        if(isDebugEnabled()) {
            debug("Handling attribute: " + wantedAttribute);
        }

        if(attribute != null) {
            values.put(
                    attribute.getName(),
                    binaryAttributes != null && binaryAttributes.contains(wantedAttribute) ?
                        Arrays.asList(attribute.getByteValueArray()) :
                        Arrays.asList(attribute.getStringValueArray()));
        }

        else if(wantedAttribute.equalsIgnoreCase("dn")) {
            values.put(wantedAttribute, Arrays.asList(new String[]{dn}));
        }
    }

    /**
     * Builds one map per record by running addAttributeValues for each wanted attribute. For
     * example, wanted {dn, cn, mail} on a record carrying only cn gives {dn=[record DN],
     * cn=[...]}, with no mail key.
     */
    private Map<String, List> parseLdifResult(String dn,
                                              LDAPAttribute[] attributes,
                                              String[] wantedAttributes,
                                              Collection binaryAttributes) {
        Map<String, List> values =
                new HashMap<String, List>(wantedAttributes.length);

        for(int i = 0; i < wantedAttributes.length; i++) {
            addAttributeValues(values, dn, attributes, wantedAttributes[i], binaryAttributes);
        }

        return values;
    }

    /**
     * Central method which handles encapsulating importing from LDAP(S)
     * or local files.
     *
     * <p>
     * If localStream is supplied, all other local* attributes must be supplied
     * and the domain object used for the import is used to construct the
     * appropriate values from the values returned in the stream.
     * <br/>
     * If localStream is <code>null</code>, then the domain object is used to
     * connect to the required LDAP server to import the required values.
     * </p>
     *
     * @param domain    Its associated DomainController objects are used
     *    to import.
     * @param localStream   Optional stream to read import data from rather
     *    than querying LDAP(S)
     * @param localImportType The value of this attribute is used to determine
     *    how to parse the data from the given localStream
     * @param isGroup If true, import group data from the given Domain.
     *    if false, import user or machine data
     * @param isMachine If true, import machine or machine group data
     *
     * @return A Collection of 0,* Map instances.  Each Map represents a
     *    single found Domain object.  Each map key is the attribute name
     *    and the associated value is a List.  All imported attributes will
     *    be represented in each returned Map and each attribute bean property
     *    will be of type List regardless of the number of values.
     *
     * @throws DataAccessException
     */
    private Collection<Map<String, List>> search(
            Domain domain,
            InputStream localStream,
            LocalDomainImportType localImportType,
            boolean isGroup,
            boolean isMachine)
    throws DataAccessException {
        Collection<Map<String, List>> result = null;

        if(localStream != null) {
            result = searchLocal(domain,
                                 localStream,
                                 localImportType,
                                 isGroup);
        }

        else {
            DomainController dc = null;

            // Controllers are tried in list order. A null result from searchLdap moves on to the
            // next controller, so if every controller returns null the method returns null.
            for(int i = 0; i < domain.getControllers().size(); i++) {
                try {
                    dc = (DomainController) domain.getControllers().get(i);

                    // type 0: legacy NT domain
                    if(dc.getType() == 0) {
                        // IllegalArgumentException is not a DataAccessException, so it escapes the
                        // catch below and ends the whole search instead of moving on to the next
                        // controller.
                        throw new IllegalArgumentException(
                                "Legacy NT domains not supported");
                    }

                    result = searchLdap(dc, isGroup, isMachine);

                    // if we successfully queried any of the configured
                    // controllers, break out of this loop
                    if(result != null) {
                        break;
                    }
                }

                catch(DataAccessException e) {
                    // A failure before the last controller is logged and the loop continues. A
                    // failure at the last controller is wrapped and thrown, with only that last
                    // exception attached as the cause.
                    if(i < domain.getControllers().size() - 1) {
                        warn("Failed to search controller: " +
                                 dc.getHostName());
                    }

                    else {
                        throw new DataAccessResourceFailureException(
                                "Import failed for all domain controllers.", e);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Joins the search base for the chosen record kind to the base DN. For example, user search
     * base "ou=Users" with base DN "dc=example,dc=com" gives "ou=Users,dc=example,dc=com", and a
     * null search base gives just the base DN.
     */
    private String getSearchBase(DomainController dc, boolean isGroup, boolean isMachine) {
        String searchBase = isMachine?
                ((isGroup?dc.getMachineGroupSearchBase():dc.getMachineSearchBase())):
                (isGroup ?
                dc.getGroupSearchBase() :
                dc.getUserSearchBase());
        
        return (searchBase != null ? searchBase + "," : "") +
               dc.getBaseDn();
    }

    /**
     * Chooses the search filter and attribute list from the isMachine/isGroup pair, with the same
     * four-way choice as getSearchBase. The URIs, admin credentials and pageSize are passed to
     * ldapServerDao. The unique OS identifier attribute, when defined, is also passed as a
     * separate one-element array, for every controller type. URI and host errors are wrapped as
     * DataAccessResourceFailureException, which lets search move on to the next controller.
     */
    private Collection<Map<String, List>> searchLdap(DomainController dc,
                                                     boolean isGroup, boolean isMachine)
    throws DataAccessException {
        try {
            return ldapServerDao.search(
                    getLdapDomainControllerUris(dc),
                    dc.getAdminName(),
                    dc.getAdminPassword(),
                    getSearchBase(dc, isGroup, isMachine),
                    isMachine?(isGroup?dc.getMachineGroupSearchFilter():dc.getMachineSearchFilter()):
                    (isGroup ? dc.getGroupSearchFilter() :
                    dc.getUserSearchFilter()),
                    isMachine?(isGroup?getLdapMachineGroupAttributes(dc):getLdapMachineAttributes(dc)):
                    (isGroup ? getLdapGroupAttributes(dc) :
                    getLdapUserAttributes(dc)),
                    StringUtil.defined(dc.getUniqueOsIdentifierAttribute()) ?
                        new String[] {dc.getUniqueOsIdentifierAttribute()} :
                        null,
                    pageSize);
        }

        catch(URISyntaxException e) {
            throw new DataAccessResourceFailureException(
                    "Invalid LDAP URI syntax", e);
        }

        catch(UnknownHostException e) {
            throw new DataAccessResourceFailureException("Unknown LDAP host", e);
        }
    }

    private UUID searchAsynchronously(
            Domain domain,
            InputStream localStream,
            LocalDomainImportType localImportType,
            boolean isGroup,
            boolean isMachine,
            DomainImportListener domainImportListener)
    throws DataAccessException {
        // Each call gets a new random ID, which is the only key callers have for polling this
        // import.
        final UUID importId = UUID.randomUUID();

        // The task is submitted before it is registered. A fast import may already be done when it
        // is added to the map, and the next reap pass then removes it.
        Future<Long> searchResult =
            getScheduledExecutorService().submit(
                new AsynchronousDomainImportCallable(domain,
                                                     localStream,
                                                     localImportType,
                                                     isGroup,
                                                     isMachine,
                                                     domainImportListener));

        synchronized(activeAsyncImportMap) {
            // The size is read before the put so that the change from empty to non-empty can be
            // detected and the reap chain restarted only then.
            final int curMapSize = activeAsyncImportMap.size();

            activeAsyncImportMap.put(importId, searchResult);

            // if the Map was empty and we just added the first element,
            // schedule the task which will reap completed ops
            if(curMapSize == 0) {
                scheduleImportStatusReaping();
            }
        }

        return importId;
    }

    /**
     * Sets the ldapServerDao property.
     * 
     * @param ldapServerDao A LdapServerDao instance
     */
    public void setLdapServerDao(LdapServerDao ldapServerDao) {
        this.ldapServerDao = ldapServerDao;
    }
    
    /**
     * Sets the pageSize property.
     * 
     * @param pageSize An integer
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * With isLocal true, nothing is checked. Otherwise a system domain, or a domain whose
     * controller list is null or empty, is rejected, both with the same message.
     */
    private void validateDomain(Domain domain, boolean isLocal)
            throws DataAccessException {
        if(domain.isSystemObject() && !isLocal) {
            throw new InvalidDataAccessResourceUsageException(
                    "The specified domain does not have any associated " +
                    "domain controllers.");
        }

        else if(!isLocal &&
           (domain.getControllers() == null ||
            domain.getControllers().size() == 0)) {
            throw new InvalidDataAccessResourceUsageException(
                    "The specified domain does not have any associated " +
                    "domain controllers."
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Map<String, List>> importGroupsFromStream(
            Domain domain, InputStream is, LocalDomainImportType fileType)
            throws DataAccessException {
        // isLocal is true, so the domain is not checked. The non-null stream makes search parse it
        // as fileType instead of querying LDAP.
        validateDomain(domain, true);
        return search(domain, is, fileType, true, false);
    }

    /**
     * {@inheritDoc}
     */
    public UUID importGroupsFromStreamAsynchronous(Domain domain,
                                                   InputStream is,
                                                   LocalDomainImportType
                                                   fileType,
                                                   DomainImportListener
                                                   listener)
    throws DataAccessException {
        validateDomain(domain, true);
        // Same as importGroupsFromStream, but the parsed group maps go to listener.groupImported
        // from an executor thread.
        return searchAsynchronously(domain, is, fileType, true, false, listener);
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Map<String, List>> importUsersFromStream(
            Domain domain, InputStream is, LocalDomainImportType fileType)
            throws DataAccessException {
        validateDomain(domain, true);
        // isGroup is false, so each CSV row follows the user column layout and each LDIF record is
        // cut down to the user attributes.
        return search(domain, is, fileType, false, false);
    }

    /**
     * {@inheritDoc}
     */
    public UUID importUsersFromStreamAsynchronous(Domain domain,
                                                  InputStream is,
                                                  LocalDomainImportType
                                                  fileType,
                                                  DomainImportListener
                                                  listener)
    throws DataAccessException {
        validateDomain(domain, true);
        return searchAsynchronously(domain, is, fileType, false, false, listener);
    }

    /**
     * Runs one search on an executor thread and sends each resulting map to the listener method
     * that matches the isMachine/isGroup pair. Any exception, including a DataAccessException from
     * search, goes to errorOccurred instead of escaping, so the Future completes normally. Being
     * an inner class, it uses the enclosing instance's search, ldapServerDao and pageSize.
     */
    private class AsynchronousDomainImportCallable extends LoggingObject
        implements Callable<Long> {
        private Domain domain;
        private DomainImportListener domainImportListener;

        private InputStream localStream;
        private LocalDomainImportType localImportType;
        private boolean isGroup;
        private boolean isMachine;

        public AsynchronousDomainImportCallable(Domain domain,
                                                InputStream localStream,
                                                LocalDomainImportType
                                                    localImportType,
                                                boolean isGroup,
                                                boolean isMachine,
                                                DomainImportListener
                                                    domainImportListener) {
            this.domain = domain;
            this.localStream = localStream;
            this.localImportType = localImportType;
            this.isGroup = isGroup;
            this.isMachine = isMachine;
            this.domainImportListener = domainImportListener;
        }

        public Long call() {
            Collection<Map<String, List>> searchResults = null;

            try {
                searchResults = search(domain,
                                       localStream,
                                       localImportType,
                                       isGroup,
                                       isMachine);

                // Records are delivered one at a time in the order search returned them. An
                // exception from a listener call stops delivery of the remaining records and is
                // passed to errorOccurred.
                for(Map<String,List> pdcValueMap : searchResults) {
                    if(isMachine) {
                    	if(isGroup) {
                            domainImportListener.machineGroupImported(pdcValueMap);
                    	}
                    	else {
                            domainImportListener.machineImported(pdcValueMap);
                    	}
                    	
                    }
                    else {
                    	if(isGroup) {
                            domainImportListener.groupImported(pdcValueMap);
                    	}
                    	else {
                            domainImportListener.userImported(pdcValueMap);
                    	}
                    }
                }
            }

            catch(Exception e) {
                domainImportListener.errorOccurred(e);
            }

            finally {
                if(searchResults != null) {
                    // Runs after every listener call has returned, so listeners must copy any map
                    // they keep beyond their call.
                    searchResults.clear();
                    searchResults = null;
                }
            }

            // The completion time in milliseconds becomes the Future's value; the reaper and
            // isAsynchronousImportActive only check isDone.
            return System.currentTimeMillis();
        }
    }

    /**
     * Returns the value of the scheduledExecutorService property.
     *
     * @return A ScheduledExecutorService instance.
     */
    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    /**
     * Sets the scheduledExecutorService property.
     *
     * @param scheduledExecutorService A ScheduledExecutorService instance
     */
    public void setScheduledExecutorService(
            ScheduledExecutorService scheduledExecutorService) {
        this.scheduledExecutorService = scheduledExecutorService;
    }

	@Override
	public Collection<Map<String, List>> importMachines(Domain domain)
			throws DataAccessException {
        // Machine imports go through LDAP only. With isGroup false and isMachine true, searchLdap
        // uses the machine search base, filter and attribute list.
        validateDomain(domain, false);

        return search(domain,
                      null,
                      null,
                      false,
                      true);
        
	}

	@Override
	public UUID importMachinesAsynchronous(Domain domain,
			DomainImportListener listener) throws DataAccessException {
        // Records arrive through listener.machineImported once the submitted search finishes.
        validateDomain(domain, false);

        return searchAsynchronously(
                domain,
                null,
                null,
                false,
                true,
                listener);
	}

	@Override
	public Collection<Map<String, List>> importMachineGroups(Domain domain)
			throws DataAccessException {
        // With both flags true, searchLdap uses the machine-group search base, filter and
        // attribute list.
        validateDomain(domain, false);

        return search(domain,
                      null,
                      null,
                      true,
                      true);
	}

	@Override
	public UUID importMachineGroupsAsynchronous(Domain domain,
			DomainImportListener listener) throws DataAccessException {
        // Records arrive through listener.machineGroupImported, and failures through
        // listener.errorOccurred.
        validateDomain(domain, false);

        return searchAsynchronously(
                domain,
                null,
                null,
                true,
                true,
                listener);
	}    
}
