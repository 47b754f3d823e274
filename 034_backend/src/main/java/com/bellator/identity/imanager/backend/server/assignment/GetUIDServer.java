/*
 * Answers UID requests from nodes. Each request is an encrypted message and a signature joined by
 * "#". The message is decrypted with the portal activation key and its XML is parsed into a
 * Request. The sending node is found by the request SID, the signature is checked with that node's
 * certificate key, and the realm is matched against the portal. The user is then found locally, in
 * a support center store when one is configured, or auto-registered, and may be added to a group
 * named in the request. The XML reply is encrypted with the node's public key, signed with the
 * activation key and returned in the same "#" form. A map of per-user reference counters
 * serializes concurrent work on the same user. All DAOs are injected through setters and used
 * without null checks, so they must be set before requests arrive.
 */
package com.bellator.identity.imanager.backend.server.assignment;

import com.bellator.common.io.ByteArraySerializableStringAdapter;
import com.bellator.common.logging.LoggingObject;
import com.bellator.common.security.SecurityUtil;
import com.bellator.common.util.ExceptionUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.common.util.XMLUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.DomainController;
import com.bellator.identity.common.data.DomainMember;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.Role;
import com.bellator.identity.common.data.User;
import com.bellator.identity.imanager.backend.dao.data.DomainDao;
import com.bellator.identity.imanager.backend.dao.data.GroupDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.RoleDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.service.GetUIDService;
import com.bellator.identity.imanager.backend.service.GetUIDServiceException;
import com.bellator.identity.imanager.backend.util.CidConstants;

import java.io.StringReader;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.jws.WebService;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.collections.Transformer;
import org.bouncycastle.util.encoders.Base64;
import org.springframework.dao.DataAccessException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

@WebService(endpointInterface="com.bellator.identity.imanager.backend.service.GetUIDService",
		serviceName="GetUIDService", portName="GetUIDService")
public class GetUIDServer implements GetUIDService {
	/**
	 * Transient-value key marking a user object read from the support center store;
	 * getUser(Request, Node) uses it to decide that the user must be copied into the local store.
	 */
	private static final String  REMOTE_OBJECT_MAP_KEY = "IS_REMOTE";
	/**
	 * Transient-value key under which assignGroup stores a group lookup error, so that
	 * generateXmlResponse can return it as a UserGroupError element instead of failing the
	 * request.
	 */
	private static final String USER_GROUP_ASSOCIATION_ERROR_STRING = "USER_GROUP_ASSOCIATION_ERROR_STRING";

	private LoggingObject log;

	private DataObjectFactory dataObjectFactory = null;
	private DomainDao domainDao = null;
	/**
	 * The support center DAOs are only reached when the portal defines a support center server;
	 * otherwise every lookup and save goes through the local DAOs.
	 */
	private DomainDao supportCenterDomainDao = null;
	private LogRecordDao logRecordDao = null;
	private NodeDao nodeDao = null;
	private NodeDao supportCenterNodeDao = null;
	private PortalDao portalDao = null;
    private UserDao userDao = null;
    private UserDao supportCenterUserDao = null;
    private RoleDao roleDao = null;
    private GroupDao groupDao = null;

	/**
	 * Applied to user names and DNs, and to machine names in audit text, when the portal privacy
	 * flags are on; privatizeStringIfNecessary fails with fault 1002 if it is null while privacy
	 * is enabled.
	 */
	private Transformer privacyNameTransformer = null;
	
	/**
	 * Maps a key from getUserUniqueKey to a counter that also serves as that user's lock; reads
	 * and writes happen only while synchronized on the map, and an entry is removed once its count
	 * returns to zero.
	 */
	private Map<String, AtomicInteger> uidRefCountMap = new HashMap<String, AtomicInteger>();
	
	public GetUIDServer()
	{
		log = LoggingObject.createLog(getClass());
	}

	public DomainDao getSupportCenterDomainDao() {
		return supportCenterDomainDao;
	}
	public void setSupportCenterDomainDao(DomainDao supportCenterDomainDao) {
		this.supportCenterDomainDao = supportCenterDomainDao;
	}
	public NodeDao getSupportCenterNodeDao() {
		return supportCenterNodeDao;
	}
	public void setSupportCenterNodeDao(NodeDao supportCenterNodeDao) {
		this.supportCenterNodeDao = supportCenterNodeDao;
	}
	public UserDao getSupportCenterUserDao() {
		return supportCenterUserDao;
	}
	public void setSupportCenterUserDao(UserDao supportCenterUserDao) {
		this.supportCenterUserDao = supportCenterUserDao;
	}
	private GetUIDServiceException createServiceFault(int fault)
	{
		return createServiceFault(fault, null);
	}

	public Transformer getPrivacyNameTransformer() {
		return privacyNameTransformer;
	}
	public void setPrivacyNameTransformer(Transformer privacyNameTransformer) {
		this.privacyNameTransformer = privacyNameTransformer;
	}
	public RoleDao getRoleDao() {
		return roleDao;
	}
	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}
	/**
	 * Only the numeric fault code is put into the exception; the cause is written to the debug log
	 * and never attached, so callers learn nothing beyond the code.
	 */
	private GetUIDServiceException createServiceFault(int fault, Exception e)
	{
		if ((e != null) && (log.isDebugEnabled()))
		{
			log.debug("Error", e);
		}
		GetUIDServiceException ex =	new GetUIDServiceException(fault);
		log.warn("Error", ex.getStackTrace());
		
		return (GetUIDServiceException) ExceptionUtil.clearStackTrace(ex);
	}

	/**
	 * Every audit record gets type 4 and the caller's level; a DataAccessException from the save
	 * propagates to the caller.
	 */
	private void doAudit(String msg, int level) throws DataAccessException {
		LogRecord record = dataObjectFactory.createLogRecord();
		record.setLevel(level);
		record.setType(4);
		record.setMessage(msg);
		logRecordDao.save(record);
	}

	public DataObjectFactory getDataObjectFactory()
	{
		return dataObjectFactory;
	}
	public DomainDao getDomainDao()
	{
		return domainDao;
	}
	public LogRecordDao getLogRecordDao()
	{
		return logRecordDao;
	}
	public NodeDao getNodeDao()
	{
		return nodeDao;
	}
	/**
	 * The message bytes and the decrypted result both use the platform default charset; DAO errors
	 * become fault 1002, while any other decryption failure, including a null portal, becomes
	 * fault 1903.
	 */
	private String getPlainTextMessage(String encryptedMessage) throws GetUIDServiceException
	{
		if (encryptedMessage == null)
		{
			throw createServiceFault(1903);
		}
		
		String message = "";

		try
		{
			message = new String(
					SecurityUtil.decrypt(encryptedMessage.getBytes(), portalDao.getPortal().getActivationKey(), true).getData());
				}
				catch (DataAccessException e)
				{
					throw createServiceFault(1002, e);
				}
				catch (Exception e)
				{
					throw createServiceFault(1903, e);
			}
		finally
		{
			// Runs even when decryption fails, in which case it logs the empty initial value.
			if (log.isDebugEnabled())
			{
				log.debug("Decrypted message:" + message);
			}
		}
		
		return message;
	}
	public PortalDao getPortalDao()
	{
		return portalDao;
	}
	/**
	 * The steps run in a fixed order: split, decrypt, parse, look up the node, verify the
	 * signature, check the realm. The signature can only be checked after decryption, because the
	 * node whose key verifies it is identified by the SID inside the decrypted XML.
	 */
	private Object[] decodeRequest(String encodedMessage)
	throws ServiceException {
		Portal portal = portalDao.getPortal();
		
		String encryptedMessage = null;
		String signature = null;
		
		String message = null;
		
		try {
			// For "abc#sig" the parts are "abc" and "sig". Any parts after the second are ignored,
			// and input with no "#" yields one part and fault 1903.
			String[] parts = encodedMessage.split("#");
			if (parts.length < 2)
			{
				throw createServiceFault(1903);
			}
			encryptedMessage = parts[0];
			signature = parts[1];
			
			message = getPlainTextMessage(encryptedMessage);
		}
		catch (DataAccessException e) {
			throw createServiceFault(1002, e);
		}
		catch (Exception e)
		{
			throw createServiceFault(1903, e);
		}
		
		Request request = new Request(message);

		// An SID that matches no node is rejected with the same fault 1902 that is used for
		// signature and realm failures.
		Node ws = nodeDao.getBySid(request.getSid());
		if (ws == null) {
			if (log.isDebugEnabled()) {
				log.debug("Unknown SID:" + request.getSid());
			}
			throw createServiceFault(1902);
		}

		// When the portal allows signature failures, a mismatch is only logged and processing
		// continues.
		verifySig(encryptedMessage, signature, ws, portal.isIgnoreSignatureFailures());

		// realmId stays -1 if the XML has no RealmId element, so such a request fails here unless
		// the portal realm is also -1.
		if (request.getRealmId() != portal.getRealmId()) {
			if (log.isDebugEnabled()) {
				log.debug("SID:" + request.getSid() + " doesn't belong to realm:" + request.getRealmId());
			}
			throw createServiceFault(1902);
		}
		
		// Callers read this pair by position: the Request at index 0 and the Node at index 1.
		return new Object[]{request, ws};
	}
	/**
	 * Only the first true flag is used, in the order OS identifier, then DN, then name; with no
	 * flag set the result is null. A name lookup with more than one match is fault 1004, and any
	 * user returned is marked as remote.
	 */
	private User getSupportCenterUser(boolean byOsId, boolean byDn, boolean byName, String value) throws GetUIDServiceException
	{
		User user = null;
		
		if (log.isDebugEnabled())
		{
			log.debug("Checking support center for user.  osid = " + byOsId + ", dn = " + 
					byDn + ", name = " + byName + ", value = " + value);
		}
		
		if (byOsId)
		{
			user = getSupportCenterUserDao().getByUniqueOsIdentifier(value);
			}
		else if (byDn)
		{
			user = (User) getSupportCenterUserDao().getByDN(value);
		}
		else if (byName)
		{
			Collection<User> users = getSupportCenterUserDao().getByName(true, value, true, true);
			
			if (users.size() > 1)
			{
				if (log.isDebugEnabled()) {
					log.debug("Multiple users found for LUID:" + value);
				}
				throw createServiceFault(1004);
			}
			user = users.size() > 0 ? users.iterator().next() : null;
		}
		
		if (user != null)
		{
			user.getTransientValues().put(REMOTE_OBJECT_MAP_KEY, true);
			if (log.isDebugEnabled())
			{
				log.debug("Found user in supportcenter: " + user.getName() + ", uid: " + user.getUid());
			}

		}
		return user;
	}
	/**
	 * Copies the remote user into a new local user with the same uid, so both stores report the
	 * same identifier. The role is reloaded by id from the local role DAO, and the domain is
	 * always the first local special domain, whatever the remote user's domain is.
	 */
	private User saveSupportCenterUserLocally(User user) {
		if (log.isDebugEnabled())
		{
			log.debug("User was found in supportcenter.  Need to add locally with uid " + user.getUid());
		}
		
		User localUser = getDataObjectFactory().createUser();
		localUser.setName(user.getName());
		localUser.setActive(user.isActive());
		localUser.setDN(user.getDN());
		localUser.setEmail(user.getEmail());
		localUser.setRole((Role) getRoleDao().getById(user.getRole().getId()));
		localUser.setRegistered(user.isRegistered());
		localUser.setStatus(user.getStatus());
		localUser.setDomainObjectType(user.getDomainObjectType());
		localUser.setUid(user.getUid());
		localUser.setUniqueOsIdentifier(user.getUniqueOsIdentifier());
		localUser.setDomain((Domain) getDomainDao().getSpecialObjects().get(0));

		localUser = (User) getUserDao().save(localUser);
		
		if (log.isDebugEnabled())
		{
			log.debug("User added with id " + localUser.getId() + ", uid " + localUser.getUid());
		}
		
		return localUser;
	}
	/**
	 * Undefined parts become empty strings; for example, name "bob", a null DN and client data "7"
	 * give "bob||7".
	 */
	private String getUserUniqueKey(String name, String dn, String clientData)
	{
		return (StringUtil.defined(name) ? name : "") + "|" +
				(StringUtil.defined(dn) ? dn : "") + "|" +
				(StringUtil.defined(clientData) ? clientData : "");
	}
	/**
	 * Lookup precedence is Windows SID, then DN, then name, and the support center is only
	 * consulted after a local miss. The Windows SID and client data are used as sent, while name
	 * and DN arrive already privatized.
	 */
	private User getUser(Request request, String name, String dn, boolean checkSupportCenter) throws GetUIDServiceException
	{
		User user = null;
		Group group = null;
		
		if (log.isTraceEnabled())
		{
			log.trace("Searching for user.  WinSID: " + request.getWindowsSid() +", DN: " + dn + ", name: " + name +
					", check supportcenter: " + checkSupportCenter);
		}
		
		if (StringUtil.defined(request.getWindowsSid()))
		{
			user = getUserDao().getByUniqueOsIdentifier(request.getWindowsSid());

			if ((user == null) && (checkSupportCenter))
			{
				user = getSupportCenterUser(true, false, false, request.getWindowsSid());
			}
		}
		else if (StringUtil.defined(dn))
		{
			user = (User) getUserDao().getByDN(dn);
			
			// On a DN miss, the client data is tried as an OS identifier before the DN branch
			// moves on to the support center.
			if ((user == null) && (StringUtil.defined(request.getClientData())))
			{
				user = getUserDao().getByUniqueOsIdentifier(request.getClientData());
			}

			if ((user == null) && (checkSupportCenter))
			{
				user = getSupportCenterUser(false, true, false, dn);
				if ((user == null) && (StringUtil.defined(request.getClientData())))
				{
					user = getSupportCenterUser(true, false, false, request.getClientData());
				}
			}
		}
		else
		{
			//first check to see if one already exists with just his name
			Collection<User> users = getUserDao().getByName(true, name, true, true);

			// The support center is searched by name only when there are no local matches; more
			// than one local match is fault 1004 whether or not a support center exists.
			if ((users.size() == 0) && (checkSupportCenter))
			{
				user = getSupportCenterUser(false, false, true, name);
			}
			else if (users.size() > 1)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Multiple users found for LUID:" + name);
				}
				throw createServiceFault(1004);
			}
			else
			{
				user = users.size() > 0 ? users.iterator().next() : null;
			}
		}
		
		if (log.isTraceEnabled())
		{
			if (user != null)
			{
				log.trace("Found user " + user.getName() + ", remote " + user.getTransientValues().containsKey(REMOTE_OBJECT_MAP_KEY));
			}
			else
			{
				log.trace("No user found ");
			}
		}
		
		return user;
	}
	private DomainMember[] getUser(Request request, Node node) throws ServiceException
	{
		// Portal flags are read again on every request, so configuration changes apply without a
		// restart.
		Portal portal = getPortalDao().getPortal();
		boolean autoRegister = portal.isAutoRegistrationOn();
		boolean checkSupportCenter = StringUtil.defined(portal.getSupportCenterServer());
		
		User user = null;
		Group group = null;
		
		//Name and DN are privatized here, once, and used in that form for every lookup and registration
		String name = privatizeStringIfNecessary(request.getLuid(),getPortalDao().getPortal().isUserPrivacyEnabled());
		String dn = privatizeStringIfNecessary(request.getDn(), getPortalDao().getPortal().isUserPrivacyEnabled());

		AtomicInteger userRefCount = null;
		
		// The key is built from the privatized values, so two requests that name the same user in
		// the same form share one counter and lock.
		String userUniqueId = getUserUniqueKey(name, dn, request.getClientData());
		
		// Get-or-create and increment happen under the map lock, so a thread in the finally block
		// below cannot remove the entry between this lookup and the increment.
		synchronized (uidRefCountMap)
		{
			if (log.isTraceEnabled())
			{
				log.trace("Getting ref count for user with id: " + userUniqueId);
			}
			userRefCount = uidRefCountMap.get(userUniqueId);
			
			if (userRefCount == null)
			{
				if (log.isTraceEnabled())
				{
					log.trace("No count found.  Creating new");
				}
				userRefCount = new AtomicInteger();
				uidRefCountMap.put(userUniqueId, userRefCount);
			}
			else if (log.isTraceEnabled())
			{
				log.trace("Found ref count with current ref count of " + userRefCount.intValue());
			}
			
			userRefCount.incrementAndGet();
			
			
			if (log.isTraceEnabled())
			{
				log.trace("Ref count is now " + userRefCount.intValue());
			}
		}
		
		// Serializes lookup, registration and group assignment for one user key, so two
		// simultaneous first requests for the same user do not both register it; requests for
		// different keys run in parallel.
		synchronized(userRefCount)
		{
			try
			{
				if (log.isTraceEnabled())
				{
					log.trace("Beginning user processing");
				}
				//Look the user up locally, and in the supportcenter if one is configured
				user = getUser(request, name, dn, checkSupportCenter);
				
				if (user == null)
				{
					// With auto-registration off, an unknown user is fault 1901.
					if (!autoRegister)
					{
						throw createServiceFault(1901);
					}

					user = registerUser(request, node, name, dn, checkSupportCenter);
				}
				else if (user.getTransientValues().containsKey(REMOTE_OBJECT_MAP_KEY))
				{
					//User was on the supportcenter, so we need to add it locally
					user = saveSupportCenterUserLocally(user);
				}
				
				if (user != null)
				{
					group = assignGroup(request, user, checkSupportCenter);
				}
			}
			finally 
			{
				// Decremented in finally, so a request that throws still releases its count. For
				// example, two concurrent requests raise the count to 2; the first to finish
				// leaves 1 and keeps the entry, and the second leaves 0 and removes it.
				userRefCount.decrementAndGet();
				if (log.isTraceEnabled())
				{
					log.trace("Finished user processing, ref count is now " + userRefCount.intValue());
				}
				
				if (userRefCount.intValue() == 0)
				{
					if (log.isTraceEnabled())
					{
						log.trace("Ref count for user is now zero, removing from map");
					}
					//If the reference count is 0, we should remove this from the count map
					synchronized (uidRefCountMap)
					{
						uidRefCountMap.remove(userUniqueId);
					}
				}
			}
		}

		// The group is null when the request named none, or when the lookup found zero or several
		// groups.
		return new DomainMember[]{user, group};
	}
	/**
	 * All three public entry points share one path; which lookup is used is decided by the
	 * decrypted request content, not by the method called.
	 */
	public String getUID(String encodedMessage) throws ServiceException {
		return handleGetUidCommon(encodedMessage);
	}
	private String handleGetUidCommon(String encodedMessage)
			throws ServiceException {
		// A null message is rejected before any decryption or DAO access.
		if (encodedMessage == null)
		{
			throw createServiceFault(1903);
		}

		Object[] requestAndNode = decodeRequest(encodedMessage);
		
		Request request = (Request) requestAndNode[0];
		Node ws = (Node) requestAndNode[1];
		DomainMember[] userGroup = getUser(request, ws);
		String uid = new Integer(((User) userGroup[0]).getUid()).toString();

		return generateResponse(request, (User) userGroup[0], (Group) userGroup[1], ws);
	}

	/**
	 * Keeps the text after the first '-': "abc-1.2" becomes "1.2". With no '-', indexOf returns
	 * -1, so the whole string is returned.
	 */
	private String removeDriverTypeFromVersion(String version)
	{
		return version.substring(version.indexOf('-') + 1, version.length());
	}
	/**
	 * Encrypts the XML with the public key from the node's certificate request and signs the
	 * encrypted text with the activation key. The algorithm follows the node's driver version when
	 * that version is known, and the default otherwise. The result, "<encrypted>#<base64
	 * signature>", mirrors the request format that decodeRequest splits; any failure here is fault
	 * 1004.
	 */
	private String generateResponse(Request request, User user, Group userGroup,
			Node node) throws ServiceException {
		String response = generateXmlResponse(request, user, userGroup);
		
		if (log.isDebugEnabled()) {
			log.debug("Returning response: " + response);
		}
		
		String encryptedResponse = null;
		try {
			encryptedResponse = new String(SecurityUtil.encrypt(response.getBytes(), node.getIHostCertificateRequest().getPublicKey(), true).getData());
			
			String driverVersion = node.getIHostVersion();
			String responseSignature = new String(
					org.bouncycastle.util.encoders.Base64.encode(SecurityUtil.sign(encryptedResponse.getBytes(), portalDao.getPortal().getActivationKey(), 
							driverVersion != null ?
									CidConstants.getSignatureAlgorithmForVersion(CidConstants.getDriverVersionForDriverString(driverVersion)) :
										CidConstants.getSignatureAlgorithm())));
			encryptedResponse += "#" + responseSignature;
		}
		catch (Exception e) {
			if (log.isDebugEnabled())
			{
				log.debug("Failed to encrypt response for " + node.getFQMN());
			}
			throw createServiceFault(1004, e);
		}
		
		return encryptedResponse;
	}
	
	public String getUIDFromFQUN(String encodedMessage) throws ServiceException {
		
		return handleGetUidCommon(encodedMessage);
	}
	public String getUIDFromWinSID(String encodedMessage) throws ServiceException {

		return handleGetUidCommon(encodedMessage);
	}
	/**
	 * The LUID, SID, RealmId and ClientData are echoed from the request as sent, and the UID comes
	 * from the user record. At most one of DN or WinSID is added, and UserGroup takes precedence
	 * over UserGroupError.
	 */
	private String generateXmlResponse(Request request, User user, Group autoRegGroup)
			throws ServiceException {
		String xmlString = null;
		try {
			Document doc = XMLUtil.createDocument("UIDResponseMessage");
			Element element = doc.createElement("LUID");
			element.setTextContent(request.getLuid());
			doc.getDocumentElement().appendChild(element);

			element = doc.createElement("UID");
			element.setTextContent(Integer.toString(user.getUid()));
			doc.getDocumentElement().appendChild(element);

			element = doc.createElement("SID");
			element.setTextContent(Integer.toString(request.getSid()));
			doc.getDocumentElement().appendChild(element);

			element = doc.createElement("RealmId");
			element.setTextContent(Integer.toString(request.getRealmId()));
			doc.getDocumentElement().appendChild(element);

			element = doc.createElement("ClientData");
			element.setTextContent(request.getClientData());
			doc.getDocumentElement().appendChild(element);

			// A DN is preferred over a Windows SID when the request carried both. The value
			// written is the user's stored one, which for users registered here is the privatized
			// form when user privacy is on.
			if (StringUtil.defined(request.getDn())) {
				element = doc.createElement("DN");
				element.setTextContent(user.getDN());
			} else if (StringUtil.defined(request.getWindowsSid())) {
				element = doc.createElement("WinSID");
				element.setTextContent(user.getUniqueOsIdentifier());
			} else
				element = null;

			if (element != null)
				doc.getDocumentElement().appendChild(element);
			if (autoRegGroup != null)
			{
				element = doc.createElement("UserGroup");
				element.setTextContent(autoRegGroup.getName());
				doc.getDocumentElement().appendChild(element);
			}
			else if (user.getTransientValues().containsKey(USER_GROUP_ASSOCIATION_ERROR_STRING))
			{
				element = doc.createElement("UserGroupError");
				element.setTextContent((String)user.getTransientValues().get(USER_GROUP_ASSOCIATION_ERROR_STRING));
				doc.getDocumentElement().appendChild(element);
			}

			xmlString = XMLUtil.toString(doc);
		} catch (ParserConfigurationException e) {
			createServiceFault(1004, e);
		} catch (TransformerException e) {
			createServiceFault(1004, e);
		}
		
		return xmlString;
	}
	public UserDao getUserDao() {
		return userDao;
	}
	/**
	 * Matches a given user DN to the appropriate Domain
	 *
	 * @param userDN the user's DN
	 * @return the matching Domain, or null if none matches
	 */
	private Domain matchUserDomain(String userDN){

		try {
			// Lowercases both sides and returns the first domain whose first controller's base DN
			// occurs anywhere in the user DN; for example, "cn=a,dc=x,dc=com" matches base DN
			// "DC=X,DC=COM". An exception, such as an empty controller list, ends the whole search
			// with null, so later domains are not checked.
			List domains = domainDao.getAll(true);
			for(ListIterator it = domains.listIterator();it.hasNext();)
			{
				Domain temp = (Domain) it.next();
				if (temp.getControllers() != null)
				{
					DomainController dc = (DomainController) temp.getControllers().get(0);

					if(userDN.toLowerCase().contains(dc.getBaseDn().toLowerCase()))
						return temp;
				}
			}

		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Error", e);
			}
			log.warn("Could not get a domain for user: " + userDN);
		}
		return null;
	}
	/**
	 * Undefined input is returned as null, and a transformer result that is undefined also becomes
	 * null, so an empty name or DN never reaches a lookup as an empty string.
	 */
	private String privatizeStringIfNecessary(String value, boolean doPrivatize) throws GetUIDServiceException
	{
		String privateValue = value;
		if (StringUtil.defined(value) && doPrivatize)
		{
			if (getPrivacyNameTransformer() == null)
			{
				log.error("User name privatization enabled but no transformer defined.  Failing");
				throw new GetUIDServiceException(1002);
			}
			privateValue = (String)getPrivacyNameTransformer().transform(new ByteArraySerializableStringAdapter(value));
		}
		
		if (!StringUtil.defined(privateValue))
		{
			privateValue = null;
		}
		return privateValue;
	}
	/**
	 * The group is resolved only when the request names one and no support center is in use, by
	 * searching the first local special domain for that name. Zero or several matches are recorded
	 * on the user as an error string rather than thrown.
	 */
	private Group assignGroup(Request request, User user, boolean useSupportCenter) 
	{
		String groupName = null;
		String userGroupRegError = null;
		Group userGroup = null;

		//Check to see if the request names a group to assign the user to
		if (StringUtil.defined(request.getUserGroup()))
		{
			if (!useSupportCenter)
			{
				List<Group> userGroups = getGroupDao().getByNameInDomain(false, request.getUserGroup(), getDomainDao().getSpecialObjects().get(0).getId(), true);
				
				switch (userGroups.size())
				{
				case 0:
					userGroupRegError = "No group found with name " + request.getUserGroup();
					break;
				case 1:
					userGroup = userGroups.iterator().next();
					break;
				default:
					userGroupRegError = "Multiple groups found with name " + request.getUserGroup();
					break;
				}
			}
			else
			{
				log.warn("Auto-group registration not currently enabled for supportcenter");
			}
		}

		if (userGroup != null)
		{
			if (userGroup.getUsers() == null)
			{
				userGroup.setUsers(new HashSet<User>());
			}
			else if (!userGroup.getUsers().stream().map(u -> u.getId()).collect(Collectors.toSet()).contains(user.getId()))
			{
				userGroup.getUsers().add(user);
				getGroupDao().save(userGroup);
			}
		}
		else if (userGroupRegError != null)
		{
			//Don't fail the entire request; the error is reported back in the response
			user.getTransientValues().put(USER_GROUP_ASSOCIATION_ERROR_STRING, userGroupRegError);
		}
		return userGroup;
	}
	private User registerUser(Request request, Node asset, String name, String dn, boolean useSupportCenter)
	throws GetUIDServiceException
	{
		// The OS identifier comes from the Windows SID when present, otherwise from the client
		// data.
		String sid = StringUtil.defined(request.getWindowsSid()) ?
				request.getWindowsSid() :
					request.getClientData();
		boolean localOnly = false;

		try
		{
			// localOnly requires no DN and client data that parses to a non-negative int. Client
			// data "12" from asset SID 5 gives identifier "12_5", while "abc" throws
			// NumberFormatException and leaves localOnly false. The suffix is applied to whichever
			// value was chosen above, even a Windows SID.
			localOnly = (!StringUtil.defined(dn))
					&& StringUtil.defined(request.getClientData())
					&& Integer.parseInt(request.getClientData()) >= 0;
		}
		catch (NumberFormatException e)
		{}

		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Auto registering new user entry, name: " + name + " from asset: " + asset.getSid() + ", support center: "
						+ useSupportCenter + " : Name:" + asset.getName());
			}

			User user = dataObjectFactory.createUser();
			// The domain is the first special object of the support center or local domain DAO.
			// Status 16 and role id 100 below are the same for every auto-registered user.
			user.setDomain(useSupportCenter ? getSupportCenterDomainDao().getSpecialObjects().iterator().next() : getDomainDao().getSpecialObjects().iterator().next());
			user.setName(name);
			user.setStatus(16);
			user.setRole((Role) getRoleDao().getById(100));
			if (StringUtil.defined(dn))
			{
				user.setDN(dn);
			}
			if (StringUtil.defined(sid))
			{
				//if local only, then the assetId will be part the operating system id
				user.setUniqueOsIdentifier(sid + (localOnly ? "_" + asset.getSid() : ""));
			}

			// With a support center, the user is saved there first and then copied locally with
			// the same uid, so later requests find it in the local store.
			User savedUser = (useSupportCenter ? getSupportCenterUserDao() : getUserDao()).save((User) user);
			
			if (useSupportCenter)
			{
				savedUser = saveSupportCenterUserLocally(savedUser);
			}

			// The name is already privatized by the caller, and the machine name is privatized
			// under the separate machine privacy flag. An audit failure after the save is also
			// reported as fault 1901.
			doAudit("Registered new user with name: " + user.getName() + " from machine: "
					+ privatizeStringIfNecessary(asset.getFQMN(), getPortalDao().getPortal().isMachinePrivacyEnabled()), 3);

			return savedUser;
		}
		catch (Exception e)
		{
			log.warn("Failed to register user : " + name + ", DN: " + dn, e);
			throw createServiceFault(1901, e);
		}
	}
	public void setDataObjectFactory(DataObjectFactory factory)
	{
		dataObjectFactory = factory;
	}
	public void setDomainDao(DomainDao domainDao)
	{
		this.domainDao = domainDao;
	}
	public void setLogRecordDao(LogRecordDao logRecordDao)
	{
		this.logRecordDao = logRecordDao;
	}
	public void setNodeDao(NodeDao nodeDao)
	{
		this.nodeDao = nodeDao;
	}
	public void setPortalDao(PortalDao portalDao)
	{
		this.portalDao = portalDao;
	}
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
	/**
	 * Verifies the base64 signature over the encrypted text bytes using the node's certificate key
	 * and the default algorithm, with no choice by driver version. A SignatureException counts as
	 * a mismatch, but other errors, such as a missing certificate or bad base64, are fault 1902
	 * even when failures are ignored.
	 */
	private void verifySig(String encryptedMessage, String signature, Node ws, boolean ignoreSignatureFailures)
			throws GetUIDServiceException
	{
		boolean success = false;
		
		try
		{
			PublicKey key = ws.getIHostCertificateRequest().getPublicKey();
			success = SecurityUtil.verifySignature(encryptedMessage.getBytes(),
					Base64.decode(signature), key, 
					CidConstants.getSignatureAlgorithm());
		}
		catch (SignatureException e)
		{
			//Treated as a failed verification below
		}
		catch (Exception e) {
			throw createServiceFault(1902, e);
		}
		if (!success)
		{
			if (!ignoreSignatureFailures)
			{
				log.error("Failed to verify signature for " + ws.getFQMN());
				throw createServiceFault(1902);
			}
			log.warn("Ignoring failed signature for " + ws.getFQMN());
		}
	}
	
	/**
	 * Fields keep their defaults, null strings and -1 numbers, for elements absent from the XML.
	 */
	private class Request {
		private String dn;
		private String luid;
		private String winSid;
		private String clientData;
		private int realmId = -1;
		private int sid = -1;
		private String userGroup;

		public Request(String xmlMessage) throws ServiceException {
			if (xmlMessage == null)
			{
				throw createServiceFault(1903);
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Parsing xml message: " + xmlMessage);
			}

			try {
				XMLReader reader = XMLReaderFactory.createXMLReader();
				//The message arrives before its signature is checked, so external entities are not resolved
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Elements are matched by qName regardless of nesting depth, and text accumulates
				// from the previous end tag. For example, "<A>x<LUID>bob</LUID></A>" yields the
				// LUID "xbob".
				reader.setContentHandler(new DefaultHandler() {
					StringBuffer textBuffer = new StringBuffer();
					
					private String getBufferValue()
					{
						return StringUtil.trimTail(StringUtil.trimHead(textBuffer.toString()));
					}

					public void characters(char[] ch, int start, int length)
					throws SAXException {
						textBuffer.append(ch, start, length);
					}

					public void endElement(String uri, String localName,
							String qName) throws SAXException {
						if (qName.equals("LUID")) {
							luid = getBufferValue();
						} else if (qName.equals("SID")) {
							// A non-numeric SID or RealmId throws NumberFormatException, which the
							// catch below turns into fault 1903.
							sid = Integer.parseInt(getBufferValue());
						} else if (qName.equals("RealmId")) {
							realmId = Integer.parseInt(getBufferValue());
						} else if (qName.equals("ClientData")) {
							clientData = getBufferValue();
						} else if (qName.equals("DN")) {
							dn = getBufferValue();
						} else if (qName.equals("WinSID")) {
							winSid = getBufferValue();
						} else if (qName.equals("UserGroup")) {
							userGroup = getBufferValue();
						}

						// Clearing after every end tag, matched or not, stops the text of one
						// element from leaking into the next.
						textBuffer.delete(0, textBuffer.length());
					}
				});
				reader.parse(new InputSource(new StringReader(xmlMessage)));
				
				if (log.isDebugEnabled()) {
					log.debug("Params: LUID: " + luid + ", REALMID: " + realmId
							+ ", SID: " + sid + ", DN: " + dn + ", WINSID: "
							+ winSid + ", CLIENTDATA: " + clientData + ", userGroup: " + userGroup);
				}
				
				return;
			}
			catch (Exception e) {
				throw createServiceFault(1903, e);
			}
		}

		public String getLuid() {
			return luid;
		}

		public int getSid() {
			return sid;
		}

		public int getRealmId() {
			return realmId;
		}

		public String getClientData() {
			return clientData;
		}

		public String getDn() {
			return dn;
		}

		public String getWindowsSid() {
			return winSid;
		}

		public String getUserGroup() {
			return userGroup;
		}
	}

	/**
	 * Used by assignGroup for both the group lookup and the membership save.
	 */
	public GroupDao getGroupDao() {
		return groupDao;
	}

	public void setGroupDao(GroupDao groupDao) {
		this.groupDao = groupDao;
	}
}
