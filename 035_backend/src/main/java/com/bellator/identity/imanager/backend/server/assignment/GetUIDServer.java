/*
 * Answers encrypted UID requests from registered nodes and returns an encrypted, signed reply. An
 * incoming string is split at '#' into an encrypted payload and a Base64 signature. The payload is
 * decrypted with the portal activation key and parsed as XML into a Request. The Request is
 * matched to a Node by its SID, then checked for signature and realm. The user is resolved through
 * a short-lived cache whose loader searches locally by Windows SID, DN, client data, email or
 * name, optionally asks the support center, and otherwise auto-registers. An optional group is
 * linked and the XML reply is encrypted with the node's public key and signed. The DAOs, factory
 * and transformer all start null and must be set through the setters before the first request.
 */
package com.bellator.identity.imanager.backend.server.assignment;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.bellator.common.io.ByteArraySerializableStringAdapter;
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
import com.bellator.identity.imanager.backend.server.AbstractMaxClientCountServiceImpl;
import com.bellator.identity.imanager.backend.service.GetUIDService;
import com.bellator.identity.imanager.backend.service.GetUIDServiceException;
import com.bellator.identity.imanager.backend.util.CidConstants;

import java.io.StringReader;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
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

/**
 * All three web service operations delegate to one shared handler, so they behave identically and
 * differ only in the operation name.
 */
@WebService(endpointInterface = "com.bellator.identity.imanager.backend.service.GetUIDService", serviceName = "GetUIDService", portName = "GetUIDService")
public class GetUIDServer extends AbstractMaxClientCountServiceImpl implements GetUIDService {
	/**
	 * Transient-value key that marks a user object loaded through the support center DAOs; the
	 * cache loader checks it to copy that user into the local store.
	 */
	private static final String REMOTE_OBJECT_MAP_KEY = "IS_REMOTE";
	/**
	 * Transient-value key for group association error text; assignGroup sets it and
	 * generateXmlResponse emits it as a UserGroupError element.
	 */
	private static final String USER_GROUP_ASSOCIATION_ERROR_STRING = "USER_GROUP_ASSOCIATION_ERROR_STRING";
	private DataObjectFactory dataObjectFactory = null;
	private DomainDao domainDao = null;
	/**
	 * The support center DAOs are used only when the portal names a support center server.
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
	 * Used by privatizeStringIfNecessary; when privacy is enabled and this is still null, the
	 * request fails with fault 1002.
	 */
	private Transformer privacyNameTransformer = null;

	/**
	 * Resolved users are reused for 30 seconds after loading, so repeated requests for the same
	 * identity skip the database lookups. Soft values also let the garbage collector drop entries
	 * under memory pressure. Keys compare by the UserIdentity fields listed in its equals.
	 */
	private LoadingCache<UserIdentity,User> userCache = CacheBuilder.newBuilder()
			.softValues()
			.expireAfterWrite(30,TimeUnit.SECONDS)
			.build(new CacheLoader<UserIdentity,User>() {
				@Override
				public User load(final UserIdentity identity) throws Exception {
					if(getLog().isTraceEnabled()){
						getLog().trace("Beginning user processing: {}",identity);
					}
					User user = getUser(identity.request,identity.name,identity.dn,identity.checkSupportCenter);
					if(user == null)
					{
						// With auto-registration off, an unknown user is a fault and never gets
						// created.
						if (!identity.autoRegister) {
							getLog().warn("Cannot create user "+identity.name+", DN "+identity.dn+" from node "+identity.node.getName()+", auto-registration is disabled");
							throw createServiceFault(1901);
						}
						// The newly registered user becomes the cached value for this identity.
						user = registerUser(identity.request,identity.node,identity.name, identity.dn,identity.checkSupportCenter);
					} else if (user.getTransientValues().containsKey(REMOTE_OBJECT_MAP_KEY)){
						// remote user, save locally and use that object
						user = saveSupportCenterUserLocally(user);
					}
					
					return user;
				}
				
			});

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

	/**
	 * Passes no cause, so the result is always a fresh fault with the given code.
	 */
	private GetUIDServiceException createServiceFault(int errorCode) {
		return createServiceFault(errorCode, null);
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
	 * Walks the cause chain to the first ServiceException. If that is already a
	 * GetUIDServiceException, the same instance is returned and its own code wins over errorCode.
	 * Any other ServiceException has its code and localized message copied. With no
	 * ServiceException in the chain, a new fault carries errorCode. Example:
	 * createServiceFault(1903, e), where e wraps a fault with code 1902, returns the 1902 fault.
	 */
	private GetUIDServiceException createServiceFault(int errorCode, Exception cause) {
		Throwable toCast = cause;
		GetUIDServiceException ex;

		if (toCast != null) {
			// The loop stops at the first ServiceException or at the root cause, whichever comes
			// first.
			while (!(toCast instanceof ServiceException) && toCast.getCause() != null) {
				toCast = toCast.getCause();
			}
		}

		if (toCast == null || !(toCast instanceof ServiceException)) {
			ex = new GetUIDServiceException(errorCode);
		} else {
			if (toCast instanceof GetUIDServiceException) {
				ex = (GetUIDServiceException) toCast;
			} else {
				ex = new GetUIDServiceException(((ServiceException) toCast).getErrorCode(),
						((ServiceException) toCast).getLocalizedMessage());
			}
		}

		// The result of ExceptionUtil.clearStackTrace is cast back, so it must return an object of
		// the type it was given.
		return (GetUIDServiceException) ExceptionUtil.clearStackTrace(ex);
	}

	/**
	 * Saves a LogRecord of type 4 at the given level. registerUser calls this after saving the
	 * user, and its catch-all turns a failure here into fault 1901 as well.
	 */
	private void doAudit(String msg, int level) throws DataAccessException {
		LogRecord record = dataObjectFactory.createLogRecord();
		record.setLevel(level);
		record.setType(4);
		record.setMessage(msg);
		logRecordDao.save(record);
	}

	public DataObjectFactory getDataObjectFactory() {
		return dataObjectFactory;
	}

	public DomainDao getDomainDao() {
		return domainDao;
	}

	public LogRecordDao getLogRecordDao() {
		return logRecordDao;
	}

	public NodeDao getNodeDao() {
		return nodeDao;
	}

	/**
	 * A null message fails with 1903. A DataAccessException from loading the portal becomes 1002,
	 * and any other decryption failure becomes 1903.
	 */
	private String getPlainTextMessage(String encryptedMessage) throws GetUIDServiceException {
		if (encryptedMessage == null) {
			throw createServiceFault(1903);
		}

		// Starts empty so the finally block logs an empty string when decryption throws.
		String message = "";
		try {
			message = new String(SecurityUtil
					.decrypt(encryptedMessage.getBytes(), portalDao.getPortal().getActivationKey(), true).getData());
		} catch (DataAccessException dae) {
			throw createServiceFault(1002, dae);
		} catch (Exception e) {
			throw createServiceFault(1903, e);
		} finally {
			if (getLog().isDebugEnabled())
				getLog().debug("Decrypted message:" + message);
		}

		return message;
	}

	public PortalDao getPortalDao() {
		return portalDao;
	}

	/**
	 * Returns a two-element array holding the Request and then its Node, an order the casts in
	 * handleGetUidCommon rely on. The signature can only be checked after decrypting and parsing,
	 * because the node whose key verifies it is found by the SID inside the payload.
	 */
	private Object[] decodeRequest(String encodedMessage) throws ServiceException {
		Portal portal = portalDao.getPortal();

		// decode and check signature
		String encryptedMessage = null;
		String signature = null;
		String message = null;
		try {
			// Parts beyond the second are ignored; for example "X#Y#Z" uses X as the payload and Y
			// as the signature.
			String[] parts = encodedMessage.split("#");
			if (parts.length < 2) {
				// This is thrown inside the try and caught by the generic catch below, whose cause
				// walk hands the same 1903 fault back.
				throw createServiceFault(1903);
			}
			encryptedMessage = parts[0];
			signature = parts[1];
			message = getPlainTextMessage(encryptedMessage);
		} catch (DataAccessException dae) {
			throw createServiceFault(1002, dae);
		} catch (Exception e) {
			// Faults from getPlainTextMessage arrive here too and keep their own codes through the
			// cause walk.
			throw createServiceFault(1903, e);
		}

		// Parse out the uid request block
		Request request = new Request(message);

		// Get the node
		Node ws = nodeDao.getBySid(request.getSid());
		// No node is registered for this SID, so the request is refused before any signature
		// check.
		if (ws == null) {
			if (getLog().isDebugEnabled())
				getLog().debug("Unknown SID:" + request.getSid());
			throw createServiceFault(1902);
		}

		// When the portal ignores signature failures, a bad signature is only logged as a warning
		// and processing continues.
		verifySig(encryptedMessage, signature, ws, portal.isIgnoreSignatureFailures());

		// realmId stays at -1 when the XML has no RealmId element, so such a request fails here
		// unless the portal's realm id is also -1.
		if (request.getRealmId() != portal.getRealmId()) {
			if (getLog().isDebugEnabled())
				getLog().debug("SID:" + request.getSid() + " doesn't belong to realm:" + request.getRealmId());
			throw createServiceFault(1902);
		}

		return new Object[] { request, ws };

	}

	/**
	 * The flags are tried in priority order osId, then dn, then name, and only the first true one
	 * is used; with all three false the result is null. A name lookup that finds several users
	 * fails with 1004, and one that finds none returns null.
	 */
	private User getSupportCenterUser(boolean byOsId, boolean byDn, boolean byName, String value)
			throws GetUIDServiceException {
		User supportCenterUser = null;
		if (getLog().isDebugEnabled()) {
			getLog().debug("Checking support center for user.  osid = " + byOsId + ", dn = " + byDn + ", name = "
					+ byName + ", value = " + value);
		}
		if (byOsId) {
			supportCenterUser = getSupportCenterUserDao().getByUniqueOsIdentifier(value);
		} else if (byDn) {
			supportCenterUser = (User) getSupportCenterUserDao().getByDN(value);
		} else if (byName) {
			Collection<User> users = getSupportCenterUserDao().getByName(true, value, true, true);
			if (users.size() > 1) {
				if (getLog().isDebugEnabled())
					getLog().debug("Multiple users found for LUID:" + value);

				throw createServiceFault(1004);
			}
			supportCenterUser = users.size() > 0 ? users.iterator().next() : null;
		}

		if (supportCenterUser != null) {
			// Marks the object as remote so the cache loader stores a local copy of it.
			supportCenterUser.getTransientValues().put(REMOTE_OBJECT_MAP_KEY, true);
			if (getLog().isDebugEnabled())
				getLog().debug("Found user in supportcenter: " + supportCenterUser.getName() + ", uid: "
						+ supportCenterUser.getUid());
		}
		return supportCenterUser;
	}

	/**
	 * Copies the support center user into the local store, keeping its uid so both records share
	 * the same UID. The role is fetched again by id from the local RoleDao so the local record
	 * references a local role. The method returns the object handed back by the DAO save.
	 */
	private User saveSupportCenterUserLocally(User supportCenterUser) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("User was found in supportcenter.  Need to add locally with uid " + supportCenterUser.getUid());
		}
		User user = this.getDataObjectFactory().createUser();
		user.setName(supportCenterUser.getName());
		user.setActive(supportCenterUser.isActive());
		user.setDN(supportCenterUser.getDN());
		user.setEmail(supportCenterUser.getEmail());
		user.setRole((Role) this.getRoleDao().getById(supportCenterUser.getRole().getId()));
		user.setRegistered(supportCenterUser.isRegistered());
		user.setStatus(supportCenterUser.getStatus());
		user.setDomainObjectType(supportCenterUser.getDomainObjectType());
		user.setUid(supportCenterUser.getUid());
		user.setUniqueOsIdentifier(supportCenterUser.getUniqueOsIdentifier());
		// The local user always lands in the first local special domain; an empty special-object
		// list makes get(0) throw.
		user.setDomain((Domain) this.getDomainDao().getSpecialObjects().get(0));

		user = (User) getUserDao().save(user);

		if (getLog().isDebugEnabled()) {
			getLog().debug("User added with id " + user.getId() + ", uid " + user.getUid());
		}
		

		return user;
	}
	
	/**
	 * Cache key for userCache. Equality covers the enclosing server, clientData, dn, name and
	 * autoRegister only. request, node and checkSupportCenter ride along for the loader without
	 * affecting equality. Two requests that differ only in Windows SID, email or group therefore
	 * share one entry within the 30 seconds.
	 */
	private class UserIdentity {
		@Override
		public String toString() {
			return "UserIdentity [name=" + name + ", dn=" + dn + ", clientData=" + clientData + ", autoRegister="
					+ autoRegister + "]";
		}

		private String name;
		private String dn;
		private String clientData;
		private boolean checkSupportCenter;
		private boolean autoRegister;
		private Request request;
		private Node node;
		
		
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Mixes in the enclosing server's hash, matching the enclosing-instance test in
			// equals.
			result = prime * result + getEnclosingInstance().hashCode();
			result = prime * result + Objects.hash(clientData, dn, name, autoRegister);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UserIdentity other = (UserIdentity) obj;
			if (!getEnclosingInstance().equals(other.getEnclosingInstance()))
				return false;
			return Objects.equals(clientData, other.clientData) && Objects.equals(dn, other.dn) && Objects.equals(name, other.name) && Objects.equals(autoRegister, other.autoRegister);
		}

		private GetUIDServer getEnclosingInstance() {
			return GetUIDServer.this;
		}		
	}
	
	/**
	 * Returns null without any lookup when the request has no email. Exactly one email match wins.
	 * Zero or several matches fall back to a principal-name lookup with the same value; for
	 * example, two users sharing an address lead to the UPN search.
	 */
	private User getUserByEmail(Request request){
		User user = null;
		if (request.getEmail() != null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Looking up by email: " + request.getEmail());
			}
			Collection<User> users = getUserDao().getByEmail(request.getEmail());
			if (users != null && users.size() == 1) {
				user = users.iterator().next();
			} else {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Incorrect number of users (" + (users != null ? users.size() : 0)
							+ ") found for email " + request.getEmail());
				}
			}
			if (user == null) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("No user found by email, searching UPN with same value");
				}
				user = getUserDao().getByPrincipalName(request.getEmail());
			}
		}

		if (getLog().isTraceEnabled()) {
			getLog().trace("Found user by email: " + user);
		}
		return user;
	}
	
	/**
	 * Picks one of three search paths depending on which identifier the request carries: Windows
	 * SID first, then DN, then email and name. Returns null when nothing matches, which lets the
	 * cache loader register the user.
	 */
	private User getUser(Request request, String name, String dn, boolean checkSupportCenter) throws GetUIDServiceException{
		User user = null;
		Group group = null;

		if (getLog().isTraceEnabled()) {
			getLog().trace("Searching for user.  WinSID: " + request.getWindowsSid() + ", DN: " + dn + ", name: "
					+ name + ", email: " + request.getEmail() + ", check supportcenter: " + checkSupportCenter);
		}

		// Order: local OS identifier, support center OS identifier, email, then a unique local
		// name.
		if (StringUtil.defined(request.getWindowsSid())) {
			user = getUserDao().getByUniqueOsIdentifier(request.getWindowsSid());
			if (user == null && checkSupportCenter) {
				user = getSupportCenterUser(true, false, false, request.getWindowsSid());
			}
			if (user == null) {
				user = getUserByEmail(request);
			}
			if (user == null) {
				Collection<User> users = getUserDao().getByName(true, name, true, true);
				// Zero or several name matches both leave the user null here, so duplicates do not
				// fail in this path.
				user = users.size() == 1 ? users.iterator().next() : null;
				// The lookup by this Windows SID already failed, so a name match that carries any
				// OS identifier belongs to another account and is refused with 1009.
				if (user != null && StringUtil.defined(user.getUniqueOsIdentifier())) {
					getLog().error("No user found for OS ID " + request.getWindowsSid()
							+ ", but found user with name " + name
							+ ", but this user already has OS ID of " + user.getUniqueOsIdentifier());
					user = null;
					throw createServiceFault(1009);
				}
			}
		} else if (StringUtil.defined(dn)) { // if winSid not assigned, check dn
			// Order: local DN, local OS identifier taken from clientData, support center DN,
			// support center OS identifier from clientData, then email. This matches registerUser,
			// which stores clientData as the OS identifier when no Windows SID is sent.
			user = (User) getUserDao().getByDN(dn);
			if (user == null && StringUtil.defined(request.getClientData())) {
				user = getUserDao().getByUniqueOsIdentifier(request.getClientData());
			}
			if (user == null && checkSupportCenter) {
				user = getSupportCenterUser(false, true, false, dn);
				if (user == null && StringUtil.defined(request.getClientData())) {
					user = getSupportCenterUser(true, false, false, request.getClientData());
				}
			}
			if (user == null) {
				user = getUserByEmail(request);
			}
		} else { // get user by email, then by name
			// Without a Windows SID or DN, email is tried first and the name only as a fallback.
			user = getUserByEmail(request);

			if (user == null) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Checking for user with name {}", name);
				}
				Collection<User> users = getUserDao().getByName(false, name, true, true);
				if (getLog().isTraceEnabled()) {
					getLog().trace("Found {} users with name {}", users.size(), name);
				}
				// The support center is consulted only when no local user at all has this name.
				if (users.size() == 0 && checkSupportCenter) {
					user = getSupportCenterUser(false, false, true, name);
				} else {
					// Keeps users with no domain or with a system-object domain; users from
					// directory domains are excluded from name-only matching.
					Collection<User> localUsers = users.stream()
							.filter(u -> u.getDomain() == null || u.getDomain().isSystemObject())
							.collect(Collectors.toList());

					if (getLog().isTraceEnabled()) {
						getLog().trace("Filtered users to {} local users", localUsers.size());
					}

					// Example: one local user and one directory user share a name, so localUsers
					// has one entry and that user matches. Only directory users with the name give
					// 1009. No users at all leave null, which leads to registration.
					switch (localUsers.size()) {
					case 0:
						if (users.size() > 0) {
							throw new GetUIDServiceException(1009,
									"Name-only match disallowed against domain users");
						}
						// User truly unknown, register with iManager
						break;

					case 1:
						user = localUsers.iterator().next();
						break;

					default:
						throw new GetUIDServiceException(1009,
								"Mutiple users found for name " + name);
					}
				}
			}
		}

		if (getLog().isTraceEnabled()) {
			if (user != null) {
				getLog().trace("Found user " + user.getName() + ", remote " + user.getTransientValues().containsKey(REMOTE_OBJECT_MAP_KEY));
			} else {
				getLog().trace("No user found ");
			}
		}
		return user;
		
	}

	/**
	 * Privatizes the LUID and DN when user privacy is on, so cache keys, lookups and registration
	 * all use the transformed values. The user is then resolved through userCache and the
	 * requested group is linked. Returns the user and then the group, which may be null.
	 */
	private DomainMember[] getUser(Request request, Node node) throws ServiceException {
		Portal portal = getPortalDao().getPortal();
		boolean autoRegister = portal.isAutoRegistrationOn();
		boolean checkSupportCenter = StringUtil.defined(portal.getSupportCenterServer());

		User user = null;
		Group group = null;

		String name = privatizeStringIfNecessary(request.getLuid(),
				getPortalDao().getPortal().isUserPrivacyEnabled());

		String dn = privatizeStringIfNecessary(request.getDn(),
				getPortalDao().getPortal().isUserPrivacyEnabled());

		UserIdentity id = new UserIdentity();
		id.name = name;
		id.dn = dn;
		id.clientData = request.getClientData();
		id.request = request;
		id.node = node;
		id.autoRegister = autoRegister;
		id.checkSupportCenter = checkSupportCenter;
		try {
			// Loader failures arrive wrapped in ExecutionException. createServiceFault's cause
			// walk returns a fault thrown inside load unchanged, and any other failure becomes
			// 1004.
			user = userCache.get(id);
		} catch (ExecutionException e) {
			getLog().error("Failed to load user " + id,e);
			throw createServiceFault(1004, e);
		}

		if(user!=null){
			group = assignGroup(request, user, checkSupportCenter);
		}
		return new DomainMember[] { user, group};
	}

	@Override
	public String getUID(String encodedMessage) throws ServiceException {
		return handleGetUidCommon(encodedMessage);
	}

	/**
	 * The client count is raised before any work, and the finally block lowers it again, so faults
	 * still leave the count balanced.
	 */
	private String handleGetUidCommon(String encodedMessage) throws ServiceException {
		incrementClientCount();
		try {
			if (encodedMessage == null) {
				throw createServiceFault(1903);
			}

			// handle the message, get a UID

			Object[] requestAndNode = decodeRequest(encodedMessage);
			// These casts rely on decodeRequest placing the Request first and the Node second.
			Request request = (Request) requestAndNode[0];
			Node ws = (Node) requestAndNode[1];

			DomainMember[] userGroup = getUser(request, ws);

			String uid = new Integer(((User) userGroup[0]).getUid()).toString();
			// Generate response.
			return generateResponse(request, ((User)userGroup[0]), (Group)userGroup[1], ws);
		} finally {
			decrementClientCount();
		}

	}

	/**
	 * Returns the text after the first '-': "abc-1.2" gives "1.2". Without a '-', indexOf returns
	 * -1 and the whole string comes back.
	 */
	private String removeDriverTypeFromVersion(String version) {
		return version.substring(version.indexOf('-') + 1, version.length());
	}

	/**
	 * Mirrors the request format: the XML is encrypted with the node's certificate public key, and
	 * the encrypted text is signed with the portal activation key. The Base64 signature is then
	 * appended after '#'. Any failure becomes 1004 unless a fault is already in the cause chain.
	 */
	private String generateResponse(Request request, User user, Group userGroup, Node node) throws ServiceException {
		String response = generateXmlResponse(request, user, userGroup);
		if (getLog().isDebugEnabled()) {
			getLog().debug("Returning response: " + response);
		}

		String encryptedResponse = null;
		try {
			encryptedResponse = new String(SecurityUtil
					.encrypt(response.getBytes(), node.getIHostCertificateRequest().getPublicKey(), true).getData());

			// Sign the response
			String driverVersion = node.getIHostVersion();
			// When the node reports a driver version, the signature algorithm is chosen for that
			// version; otherwise the default algorithm is used.
			String responseSignature = new String(Base64.encode(SecurityUtil.sign(encryptedResponse.getBytes(),
					portalDao.getPortal().getActivationKey(),
					driverVersion != null
							? CidConstants.getSignatureAlgorithmForVersion(
									CidConstants.getDriverVersionForDriverString(driverVersion))
							: CidConstants.getSignatureAlgorithm())));

			encryptedResponse += "#" + responseSignature;

			if (getLog().isTraceEnabled()) {
				getLog().trace("Encrypted response is: " + encryptedResponse);
			}

		} catch (Exception e) {
			if (getLog().isDebugEnabled()) {
				getLog().debug("Failed to encrypt response for " + node.getFQMN());
			}
			throw createServiceFault(1004, e);
		}

		return encryptedResponse;
	}

	@Override
	public String getUIDFromFQUN(String encodedMessage) throws ServiceException {
		return handleGetUidCommon(encodedMessage);
	}

	@Override
	public String getUIDFromWinSID(String encodedMessage) throws ServiceException {
		return handleGetUidCommon(encodedMessage);
	}

	/**
	 * Elements are appended in a fixed order: LUID, UID, SID, RealmId, ClientData, then DN or
	 * WinSID, then UserGroup or UserGroupError. LUID echoes the request's raw value, not the
	 * privatized name.
	 */
	private String generateXmlResponse(Request request, User user, Group autoRegGroup) throws ServiceException {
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

			// When a request carries both a DN and a Windows SID, DN wins. Both elements carry the
			// stored user values rather than the request's values.
			if (StringUtil.defined(request.getDn())) {
				element = doc.createElement("DN");
				element.setTextContent(user.getDN());
			} else if (StringUtil.defined(request.getWindowsSid())) {
				element = doc.createElement("WinSID");
				element.setTextContent(user.getUniqueOsIdentifier());
			} else {
				element = null;
			}

			if (element != null) {
				doc.getDocumentElement().appendChild(element);
			}

			if (autoRegGroup != null) {
				element = doc.createElement("UserGroup");
				element.setTextContent(autoRegGroup.getName());
				doc.getDocumentElement().appendChild(element);
			} else if (user.getTransientValues().containsKey(USER_GROUP_ASSOCIATION_ERROR_STRING)) {
				element = doc.createElement("UserGroupError");
				element.setTextContent((String) user.getTransientValues().get(USER_GROUP_ASSOCIATION_ERROR_STRING));
				doc.getDocumentElement().appendChild(element);
			}

			// Transform the xml into a string.
			xmlString = XMLUtil.toString(doc);
		} catch (ParserConfigurationException pce) {
			createServiceFault(1004, pce);
		} catch (TransformerException te) {
			createServiceFault(1004, te);
		}

		return xmlString;
	}

	public UserDao getUserDao() {
		return userDao;
	}

	/**
	 * Returns the first domain whose first controller's base DN appears, ignoring case, inside the
	 * user DN. Example: "CN=a,DC=corp,DC=local" matches the base "dc=corp,dc=local". Domains with
	 * null controllers are skipped. Any exception, such as an empty controller list, is logged and
	 * gives null.
	 */
	private Domain matchUserDomain(String userDN) {
		try {
			List domains = domainDao.getAll(true);
			ListIterator it = domains.listIterator();

			while (it.hasNext()) {
				Domain temp = (Domain) it.next();
				if (temp.getControllers() == null)
					continue;

				DomainController dc = (DomainController) temp.getControllers().get(0);
				if (userDN.toLowerCase().contains(dc.getBaseDn().toLowerCase()))
					return temp;
			}
		} catch (Exception e) {
			if (getLog().isDebugEnabled())
				getLog().debug("Error", e);

			getLog().warn("Could not get a domain for user: " + userDN);
		}

		return null;
	}

	/**
	 * Transforms only defined values and only when asked. A missing transformer fails with 1002.
	 * An undefined result is normalised to null, so for example an empty string comes back as null
	 * whether or not privacy is on.
	 */
	private String privatizeStringIfNecessary(String value, boolean doPrivatize) throws GetUIDServiceException {
		String privateValue = value;
		if (StringUtil.defined(value) && doPrivatize) {
			if (getPrivacyNameTransformer() == null) {
				getLog().error("User name privatization enabled but no transformer defined.  Failing");
				throw new GetUIDServiceException(1002);
			}
			privateValue = (String) getPrivacyNameTransformer()
					.transform(new ByteArraySerializableStringAdapter(value));
		}

		if (!StringUtil.defined(privateValue)) {
			privateValue = null;
		}

		return privateValue;
	}

	// No user group association is made for support center users.
	private Group assignGroup(Request request, User user, boolean useSupportCenter) {
		// Looks the requested group up by name in the first local special domain. One match links
		// the user, while zero or several store an error text on the user. For support center
		// portals it only logs a warning. Because the user may be a cached object, an error stored
		// here stays on it across cache hits.
		String groupName = null;
		String userGroupRegError = null;
		Group userGroup = null;

		if (StringUtil.defined(request.getUserGroup())) {
			if (!useSupportCenter) {
				List<Group> userGroups = getGroupDao()
						.getByNameInDomain(false, request.getUserGroup(),
								((Domain) getDomainDao().getSpecialObjects().get(0)).getId(), true);

				switch (userGroups.size()) {
				case 0:
					userGroupRegError = "No group found with name " + request.getUserGroup();
					break;

				case 1:
					userGroup = userGroups.iterator().next();
					break;

				default:
					userGroupRegError = "Multiple groups found with name " + request.getUserGroup();
				}
			} else {
				getLog().warn("Auto-group registration not currently enabled for supportcenter");
			}
		}

		if (userGroup != null) {
			if (userGroup.getUsers() == null) {
				userGroup.setUsers(new HashSet<User>());
			}
			// Membership is compared by id, so another instance of the same user is not added
			// twice, and the group is saved only when it actually changes.
			if (!userGroup.getUsers().stream().map(u -> u.getId()).collect(Collectors.toSet())
					.contains(user.getId())) {
				userGroup.getUsers().add(user);
				getGroupDao().save(userGroup);
			}
		} else if (userGroupRegError != null) {
			user.getTransientValues().put(USER_GROUP_ASSOCIATION_ERROR_STRING, userGroupRegError);
		}

		return userGroup;
	}

	private User registerUser(Request request, Node asset, String name, String dn, boolean useSupportCenter) throws GetUIDServiceException {
		// The OS identifier comes from the Windows SID when present, otherwise from clientData.
		String sid = StringUtil.defined(request.getWindowsSid()) ? request.getWindowsSid() : request.getClientData();
		
		
		// Check whether the client data is a local UID. If so, then we have 
		// to ensure the uniqueness of UID into the directory
		boolean localOnly=false;
		try{
			// localOnly holds only without a DN and with clientData that parses as a non-negative
			// integer; non-numeric clientData throws NumberFormatException, which leaves it false.
			localOnly=!StringUtil.defined(dn) && StringUtil.defined(request.getClientData()) && Integer.parseInt(request.getClientData())>=0;
		}catch (NumberFormatException ne){
			// swallow the message
		}
		try {
			if (getLog().isDebugEnabled()) {
				getLog().debug("Auto registering new user entry, name: " + name + " from asset: " + asset.getSid()
						+ ", support center: " + useSupportCenter + " : Name:" + asset.getName());
			}

			User user = dataObjectFactory.createUser();
			// The new user belongs to the first special domain of the chosen store.
			user.setDomain((Domain) (useSupportCenter ? getSupportCenterDomainDao() : getDomainDao()).getSpecialObjects().iterator().next());
			user.setName(name);
			user.setStatus(16);
			user.setRole((Role) getRoleDao().getById(100));

			user.setEmail(request.getEmail());

			if (StringUtil.defined(dn)) {
				user.setDN(dn);
			}

			if (StringUtil.defined(sid)) {
				// A local-only identifier gets the asset SID and the current millis appended. For
				// example, clientData "1001" from asset SID 42 becomes "1001_42_" followed by the
				// millis, so equal clientData from different machines or registrations never
				// collide.
				user.setUniqueOsIdentifier(sid + (localOnly?"_"+asset.getSid()+"_"+System.currentTimeMillis():""));
			}

			User savedUser;

			// When a support center is configured, the user is saved there first and then copied
			// locally, so the local record takes the support center's UID.
			savedUser = (User) (useSupportCenter ? getSupportCenterUserDao().save(user) : getUserDao().save(user));
			
			if (useSupportCenter) {
				savedUser = saveSupportCenterUserLocally(savedUser);
			}
			
			// The machine name is privatized according to the portal's machine privacy flag before
			// it is written to the audit record.
			doAudit("Registered new user with name: " + user.getName() + " from machine: "
					+ privatizeStringIfNecessary(asset.getFQMN(), getPortalDao().getPortal().isMachinePrivacyEnabled()),
					3);

			return savedUser;
		} catch (Exception e) {
			getLog().warn("Failed to register user : " + name + ", DN: " + dn, e);
			throw createServiceFault(1901, e);
		}
	}

	public void setDataObjectFactory(DataObjectFactory factory) {
		dataObjectFactory = factory;
	}

	public void setDomainDao(DomainDao domainDao) {
		this.domainDao = domainDao;
	}

	public void setLogRecordDao(LogRecordDao logRecordDao) {
		this.logRecordDao = logRecordDao;
	}

	public void setNodeDao(NodeDao nodeDao) {
		this.nodeDao = nodeDao;
	}

	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	/**
	 * A SignatureException only marks the check as failed, which the ignore flag may let through.
	 * Any other exception, such as bad Base64 or a missing certificate, fails with 1902 whatever
	 * the flag. Verification always uses the default algorithm, unlike the version-specific choice
	 * when signing replies.
	 */
	private void verifySig(String encryptedMessage, String signature, Node ws, boolean ignoreSignatureFailures)
			throws GetUIDServiceException {
		boolean success = false;
		try {
			PublicKey key = ws.getIHostCertificateRequest().getPublicKey();
			success = SecurityUtil.verifySignature(encryptedMessage.getBytes(), Base64.decode(signature), key,
					CidConstants.getSignatureAlgorithm());
		} catch (SignatureException e) {
			// Failed to verify signature
		} catch (Exception e) {
			throw createServiceFault(1902, e);
		}

		if (!success) {
			if (!ignoreSignatureFailures) {
				getLog().error("Failed to verify signature for " + ws.getFQMN());
				throw createServiceFault(1902);
			}

			getLog().warn("Ignoring failed signature for " + ws.getFQMN());
		}

	}

	/**
	 * Holds the fields parsed from the decrypted XML request; strings stay null and realmId and
	 * sid stay -1 when their elements are missing.
	 */
	private class Request {

		private String dn;
		private String luid;
		private String winSid;
		private String clientData;
		private int realmId = -1;
		private int sid = -1;
		private String userGroup;

		private String email;

		public Request(String xmlMessage) throws ServiceException {
			if (xmlMessage == null)
				throw createServiceFault(1903);

			if (getLog().isDebugEnabled()) {
				getLog().debug("Parsing xml message: " + xmlMessage);
			}

			try {

				XMLReader reader = XMLReaderFactory.createXMLReader();
				// do not resolve external entities from the client message
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setContentHandler(new DefaultHandler() {
					// One buffer serves every element and is cleared at each end tag. Whitespace
					// between tags therefore flows into the next element's text, and trimming
					// removes it.
					StringBuffer textBuffer = new StringBuffer();

					private String getBufferValue() {
						String bufferValue = StringUtil.trimTail(StringUtil.trimHead(textBuffer.toString()));
						// Whitespace-only or empty text yields null, not an empty string.
						return bufferValue.length() > 0 ? bufferValue : null;
					}

					@Override
					public void characters(char[] ch, int start, int length) throws SAXException {
						// append values of each character that is in a
						// parsable element
						textBuffer.append(ch, start, length);
					}

					@Override
					public void endElement(String uri, String localName, String qName) throws SAXException {
						// Unknown elements are ignored but still clear the buffer, and a repeated
						// element keeps its last value.
						if (qName.equals("LUID")) {
							luid = getBufferValue();
						} else if (qName.equals("SID")) {
							// An empty or non-numeric SID or RealmId makes parseInt throw, which
							// the catch below turns into 1903.
							sid = Integer.parseInt(getBufferValue());
						} else if (qName.equals("RealmId")) {
							realmId = Integer.parseInt(getBufferValue());
						} else if (qName.equals("ClientData")) {
							clientData = getBufferValue();
						} else if (qName.equals("DN")) {
							dn = getBufferValue();
						} else if (qName.equals("WinSID")) {
							winSid = getBufferValue();
						} else if (qName.equals("Email")) {
							email = getBufferValue();
						} else if (qName.equals("UserGroup")) {
							userGroup = getBufferValue();
						}
						// reset the buffer for next element
						textBuffer.delete(0, textBuffer.length());
					}
				});

				// Parsing is synchronous, so every field is set by the time the constructor logs
				// and returns.
				reader.parse(new InputSource(new StringReader(xmlMessage)));

				if (getLog().isDebugEnabled()) {
					getLog().debug("Params: " + "LUID: " + luid + ", REALMID: " + realmId + ", SID: " + sid + ", DN: "
							+ dn + ", WINSID: " + winSid + ", CLIENTDATA: " + clientData + ", userGroup: " + userGroup);
				}

			} catch (Exception e) {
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

		public String getEmail() {
			return email;
		}
	}

	public GroupDao getGroupDao() {
		return groupDao;
	}

	public void setGroupDao(GroupDao groupDao) {
		this.groupDao = groupDao;
	}

}
