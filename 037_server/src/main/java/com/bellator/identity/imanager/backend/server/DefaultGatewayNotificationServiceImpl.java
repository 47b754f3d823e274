package com.bellator.identity.imanager.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.security.SecurityUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.service.GatewayNotificationService;
import com.bellator.identity.common.data.AbstractGatewayNotificationMessage;
import com.bellator.identity.common.data.AbstractSignedGatewayNotificationMessage;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.DefaultGateway;
import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.DomainController;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.GatewayOnlineNotificationMessage;
import com.bellator.identity.common.data.GatewayRegistrationNotificationMessage;
import com.bellator.identity.common.data.Interface;
import com.bellator.identity.common.data.License;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.Password;
import com.bellator.identity.common.data.PasswordType;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.data.User;
import com.bellator.identity.imanager.backend.dao.data.DomainDao;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.LicenseDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.PasswordDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.dao.ldap.LdapServerDao;
import com.bellator.identity.imanager.backend.i18n.Strings;
import com.bellator.identity.imanager.backend.service.ActivationService;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.codehaus.xfire.MessageContext;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Web service implementation of the gateway notification service.
 */
@WebService(endpointInterface = "com.bellator.identity.common.backend.service.GatewayNotificationService",
        serviceName = "GatewayNotificationService", portName = "GatewayNotificationService")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL,
        parameterStyle = SOAPBinding.ParameterStyle.BARE)
@SuppressWarnings({"unchecked"})
public class DefaultGatewayNotificationServiceImpl extends LoggingObject implements GatewayNotificationService {
    private GatewayDao<Gateway> gatewayDao;
    private ActivationService activationService;
    private DataObjectFactory dataObjectFactory;
    private TrustedNetworkDao trustedNetworkDao;
    private String localHostName;
    private LicenseDao licenseDao;
    private UserDao userDao;
    private DomainDao domainDao;
    private LogRecordDao logRecordDao;
    private PlatformTransactionManager transactionManager;
    private NodeDao<Node> nodeDao;
    private LdapServerDao ldapServerDao;
    private PasswordDao passwordDao;
    private String commsHome;
    private static final String COMMS_KEY_SUFFIX = ".crt";
    /*
     * The maximum number of CID collection-enabled collectors.  When a new collector is being registered and the CID
     * option is enabled, the number of existing collectors in this category will be compared to the limit.  If the
     * limit has been reached, the registration fails.
     */
    private int cidCollectorLimit = 4;


    /**
     * Returns the value of the CID collector limit setting.
     * <p/>
     * @return The setting.
     */
    public int getCidCollectorLimit() {
        return this.cidCollectorLimit;
    }


    /**
     * Set the value of the CID collector limit setting.
     * <p/>
     * @param limit
     *            The new setting value.
     */
    public void setCidCollectorLimit(final int limit) {
        // No range check is applied. A value of 0 refuses every CID-enabled registration whenever
        // a license exists.
        this.cidCollectorLimit = limit;
    }


    /**
     * @return Returns the ldapServerDao.
     */
    public LdapServerDao getLdapServerDao() {
        return ldapServerDao;
    }


    /**
     * @param ldapServerDao
     *            The ldapServerDao to set.
     */
    public void setLdapServerDao(final LdapServerDao ldapServerDao) {
        this.ldapServerDao = ldapServerDao;
    }


    /**
     * @return Returns the nodeDao.
     */
    public NodeDao<Node> getNodeDao() {
        return nodeDao;
    }


    /**
     * @param nodeDao
     *            The nodeDao to set.
     */
    public void setNodeDao(final NodeDao<Node> nodeDao) {
        this.nodeDao = nodeDao;
    }


    /**
     * @return Returns the transactionManager.
     */
    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }


    /**
     * @param transactionManager
     *            The transactionManager to set.
     */
    public void setTransactionManager(final PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }


    /**
     * @return Returns the logRecordDao.
     */
    public LogRecordDao getLogRecordDao() {
        return logRecordDao;
    }


    /**
     * @param logRecordDao
     *            The logRecordDao to set.
     */
    public void setLogRecordDao(final LogRecordDao logRecordDao) {
        this.logRecordDao = logRecordDao;
    }


    /**
     * @return Returns the domainDao.
     */
    public DomainDao getDomainDao() {
        return domainDao;
    }


    /**
     * @param domainDao
     *            The domainDao to set.
     */
    public void setDomainDao(final DomainDao domainDao) {
        this.domainDao = domainDao;
    }


    /**
     * @return Returns the userDao.
     */
    public UserDao getUserDao() {
        return userDao;
    }


    /**
     * @param userDao
     *            The userDao to set.
     */
    public void setUserDao(final UserDao userDao) {
        this.userDao = userDao;
    }


    /**
     * @return Returns the licenseDao.
     */
    public LicenseDao getLicenseDao() {
        return licenseDao;
    }


    /**
     * @param licenseDao
     *            The licenseDao to set.
     */
    public void setLicenseDao(final LicenseDao licenseDao) {
        this.licenseDao = licenseDao;
    }


    /**
     * @return Returns the localHostName.
     */
    public String getLocalHostName() {
        return localHostName;
    }


    /**
     * @param localHostName
     *            The localHostName to set.
     */
    public void setLocalHostName(final String localHostName) {
        this.localHostName = localHostName;
    }


    /**
     * @return Returns the trustedNetworkDao.
     */
    public TrustedNetworkDao getTrustedNetworkDao() {
        return trustedNetworkDao;
    }


    /**
     * @param trustedNetworkDao
     *            The trustedNetworkDao to set.
     */
    public void setTrustedNetworkDao(final TrustedNetworkDao trustedNetworkDao) {
        this.trustedNetworkDao = trustedNetworkDao;
    }


    /**
     * @return Returns the dataObjectFactory.
     */
    public DataObjectFactory getDataObjectFactory() {
        return dataObjectFactory;
    }


    /**
     * @param dataObjectFactory
     *            The dataObjectFactory to set.
     */
    public void setDataObjectFactory(final DataObjectFactory dataObjectFactory) {
        this.dataObjectFactory = dataObjectFactory;
    }


    /**
     * @return the activationService
     */
    public ActivationService getActivationService() {
        return activationService;
    }


    /**
     * @param activationService
     *            the activationService to set
     */
    public void setActivationService(final ActivationService activationService) {
        this.activationService = activationService;
    }


    /**
     * Validates whether the system ID should be expected in the message.
     * <p/>
     * @param message
     *            The message.
     * <p/>
     * @return True if so; false if not (with gateway registration messages, the gateway will not have a valid system
     *         ID).
     */
    private boolean isSidExpected(final AbstractGatewayNotificationMessage message) {
        // Only registration messages are sent before the gateway has a system ID. Every other type
        // must carry one.
        boolean expected = true;

        if (message instanceof GatewayRegistrationNotificationMessage) {
            expected = false;
        }

        return expected;
    }


    /**
     * @see com.bellator.identity.common.backend.service.GatewayNotificationService#notify(com.bellator.identity.common.data.AbstractGatewayNotificationMessage)
     */
    @Override
    public void notify(final AbstractGatewayNotificationMessage message)
            throws ServiceException {

        // For registration messages, validateMessage returns null and the handler works from the
        // message alone.
        final Gateway gateway = this.validateMessage(message, null);

        this.handleMessage(gateway, message, null);
    }


    /**
     * Dispatches to the correct handler for the message.
     * <p/>
     * @param gateway
     *            The gateway.
     * @param message
     *            The message to handle.
     * @param context
     *            Context for the caller; may be {@code null}.
     * <p/>
     * @throws ServiceException
     *             Thrown on errors for which additional information is available.
     */
    @SuppressWarnings({ "boxing" })
    private void handleMessage(final Gateway gateway, final AbstractGatewayNotificationMessage message,
            final MessageContext context) throws ServiceException {

        if (isDebugEnabled()) {
            debug("Handling message: " + message);
        }

        if (message instanceof GatewayOnlineNotificationMessage) {
            this.handleGatewayOnlineNotificationMessage(gateway, (GatewayOnlineNotificationMessage) message, context);
        } else if (message instanceof GatewayRegistrationNotificationMessage) {
            this.handleGatewayRegistrationMessage((GatewayRegistrationNotificationMessage) message, context);
        } else {
            error("Unknown message type " + message.getClass().getName() + " from gateway: " + gateway.getName());
            throw new ServiceException(2403);
        }
    }


    /**
     * Logs a message and throws an associated {@code ServiceException}.
     * <p/>
     * @param message
     *            The message to log.
     * @param errorCode
     *            The error code to pass to the {@code ServiceException}.
     * <p/>
     * @throws ServiceException
     *             Thrown on errors for which additional information is available.
     */
    private ServiceException logAndThrowServiceException(final String message, final int errorCode)
            throws ServiceException {
        // The log record is written in its own REQUIRES_NEW transaction, so it is committed even
        // when the caller's transaction rolls back because of the exception thrown below.
        final TransactionTemplate tt = new TransactionTemplate(this.getTransactionManager(),
                new DefaultTransactionDefinition(
                TransactionDefinition.PROPAGATION_REQUIRES_NEW));
        tt.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(final TransactionStatus status) {
                final LogRecord logRecord = getDataObjectFactory().createLogRecord();
                logRecord.setLevel(0);
                logRecord.setMessage(message);
                logRecord.setTime(new Date());
                logRecord.setType(0);

                getLogRecordDao().save(logRecord);
            }
        });

        this.error(message);

        // This method always throws, so it never returns a value and code after a call to it is
        // not reached.
        throw new ServiceException(errorCode, message);
    }


    /**
     * Validates arguments in the gateway registration message.
     * <p/>
     * @param message
     *            The message to validate.
     * <p/>
     * @throws ServiceException
     *             Thrown on errors for which additional information is available.
     */
    private void validatGatewayRegistrationMessageArguments(final GatewayRegistrationNotificationMessage message)
            throws ServiceException {
        if (!StringUtil.defined(message.getHostname())) {
            this.error("Hostname not in registration message");
            throw new ServiceException(1001);
        }
        if (message.getIpAddress() == null) {
            this.error("IP address not in registration message");
            throw new ServiceException(1001);
        }
        if (!StringUtil.defined(message.getVersion())) {
            this.error("version not in registration message");
            throw new ServiceException(1001);
        }
        if (!StringUtil.defined(message.getTrustedNetworkName())) {
            this.error("TN name not in registration message");
            throw new ServiceException(1001);
        }
        if (!StringUtil.defined(message.getAdminName())) {
            this.error("Admin name not in registration message");
            throw new ServiceException(1001);
        }
        if (!StringUtil.defined(message.getAdminPass())) {
            this.error("Admin password not in registration message");
            throw new ServiceException(1001);
        }
    }


    /**
     * Returns the gateway matching the FQHN or IP as provided in the message
     * @param message The message with the FQHN or IP address
     * @param byIp True to search IP address, false to search FQHN.
     * @return The gateway matching the FQHN or IP.
     */
    private Gateway getGatewayByFqhnIp(final GatewayRegistrationNotificationMessage message, boolean byIp)
            throws ServiceException {
        Gateway gw = null;
        final Collection<Gateway> gws =
                    byIp ? getGatewayDao().getByIp(message.getIpAddress()) :
                    getGatewayDao().getByFqmn(message.getHostname());
        // An ambiguous match on either key refuses registration instead of picking one gateway.
        switch (gws.size()) {
            case 0:
                break;

            case 1:
                gw = gws.iterator().next();
                break;

            default:
                this.logAndThrowServiceException("Collector registration failed for collector "
                        + message.getIpAddress().getHostAddress()
                        + ".  More than one collector found with "
                        + (byIp ? " address " + message.getIpAddress().getHostAddress() :
                                " hostname " + message.getHostname()),
                        1001);
                break;
        }
        return gw;
    }

    /**
     * Returns the same node based on the hardware information that is provided in the message.
     * @param message The message containing the hardware information.
     * @param tn The trusted network; not used in the search.
     * @return The node with the same hardware information or {@code null} if not found.
     * @throws ServiceException
     */
    private Node findSameNode(final GatewayRegistrationNotificationMessage message, final TrustedNetwork tn)
            throws ServiceException {
        if (isDebugEnabled()) {
            debug("Seeing if gateway exists already as a node and needs promotion.  Hardware info = "
                    + message.getHardwareIdentifier());
        }
        Node node = null;
        // Without a hardware identifier no node is searched, so no promotion can happen.
        if (StringUtil.defined(message.getHardwareIdentifier())) {
            node = getNodeDao().getByHardwareProfile(message.getHardwareIdentifier());
        }
        return node;
    }

    /**
     * Searches for an existing gateway with either the hostname or IP address, or a node with the same hardware
     * identifier.  A gateway that already has an IHost certificate will be treated as an error.
     * <p/>
     * @param message
     *            Contains the hostname.
     * @param tn
     *            The TN into which a matching node is promoted.
     *
     * <p/>
     * @return The object, or {@code null} if none is found.
     *
     * @throws ServiceException
     *             Thrown on errors for which additional information is available.
     */
    private Gateway getGateway(final GatewayRegistrationNotificationMessage message, final TrustedNetwork tn)
                        throws ServiceException {
        if (isDebugEnabled()) {
            debug("Looking for gateway.  Hostname = " + message.getHostname() + ", IP = " + message.getIpAddress()
                    + ", hw info = " + message.getHardwareIdentifier());
        }

        // The hostname is matched first, then the IP. A node with the same hardware identifier is
        // only considered when neither matches.
        Gateway gw = getGatewayByFqhnIp(message, false);
        if (gw == null) {
            if (isDebugEnabled()) {
                debug("Gateway not found by hostname.  Checking ip");
            }
            gw = getGatewayByFqhnIp(message, true);
        }

        Node gwNode = null;

        if (gw == null) {
            gwNode = findSameNode(message, tn);
        }

        /* If there was a gateway object, then do some additional checks. */
        if (gw != null) {
            /* If the gateway already has an IHost certificate, throw an exception. */
            if (gw.getIHostCertificate() != null) {
                // A gateway without a certificate is reused as is (re-registration). One that
                // already has a certificate is refused with 2405.
                this.logAndThrowServiceException("Collector registration failed for collector "
                        + message.getIpAddress().getHostAddress() + ".  Collector is already registered",
                        2405);
            }
        }

        // gwNode is set only when no gateway was found, so this branch runs for brand-new gateways
        // and for node promotions. An existing gateway without an IHost certificate is reused
        // without any license check.
        if (gw == null || gwNode != null) {
            if (this.getLicenseDao() == null) {
                this.error("LicenseDao not defined.  Not allowing gateway registration");
                throw new ServiceException(2406);
            }

            final License license = this.getLicenseDao().getLicense();

            if (license != null) {
                final Collection<Gateway> gateways = this.getGatewayDao().getAll();
                // The limit is reached when the count equals the maximum. With a maximum of 10 and
                // 10 gateways already stored, an 11th registration is refused. This count includes
                // system-object gateways.
                if (gateways.size() >= license.getMaximumNumberOfGateways()) {
                    this.logAndThrowServiceException("Collector registration failed for collector "
                            + message.getIpAddress().getHostAddress()
                            + ".  Maximum number of collectors reached: "
                            + license.getMaximumNumberOfGateways(),
                            2406);
                }

                if (message.isCollectCidData()) {
                    // Unlike the license count above, system-object gateways are excluded here.
                    // With the default limit of 4 and four non-system CID collectors present, a
                    // fifth is refused.
                    final int cidCollectorCount =
                        (int) gateways.stream().filter(col -> col.isCollectCidData()).filter(col -> !col.isSystemObject()).count();
                    if (cidCollectorCount >= this.getCidCollectorLimit()) {
                        this.logAndThrowServiceException("Collector registration failed for collector "
                                + message.getIpAddress().getHostAddress()
                                + ".  Maximum number of CID collectors reached (" + this.getCidCollectorLimit() + "): "
                                + license.getMaximumNumberOfGateways(),
                                2406);
                    }
                }
            }  else {
                this.logAndThrowServiceException(
                        "Collector registration failed for collector " + message.getIpAddress().getHostAddress()
                                        + ".  No license found", 2406);
            }
        }


        // If a node with the same hardware identifier exists, do node promotion
        if (gwNode != null) {
            // Promotion happens only after the license and CID checks pass, so a promoted node
            // counts against the same limits as a new gateway.
            gw = getGatewayDao().promoteNode(gwNode, tn);
        }

        return gw;
    }


    /**
     * Returns the trusted network specified in the registration message.
     * <p/>
     * @param message
     *            The message.
     * <p/>
     * @return The trusted network; never {@code null}.
     * <p/>
     * @throws ServiceException
     *             If there is an error retrieving/authenticating the object.
     */
    private TrustedNetwork getTrustedNetwork(final GatewayRegistrationNotificationMessage message)
            throws ServiceException {
        TrustedNetwork tn = this.getTrustedNetworkDao().getByName(message.getTrustedNetworkName());
        if (tn == null) {
            this.logAndThrowServiceException("Collector registration failed for collector "
                    + message.getIpAddress().getHostAddress()
                    + ".  No collector group found with name " + message.getTrustedNetworkName(),
                            2404);
        }
        return tn;
    }


    /**
     * Finds a user with the given name in all the configured domains.
     * <p/>
     * @param userName
     *            The user name to look for.
     * <p/>
     * @return The users; may be empty.  May be more than one for multi-domain deployments.
     *
     */
    private Collection<User> findUserInDomains(final String userName) {
        // With no domains configured, the result is empty and validateUser refuses the
        // registration.
        final Collection<User> userInDomains = new ArrayList<User>();
        final Collection<Domain> allDomains = this.getDomainDao().getAll();
        for (final Domain d : allDomains) {
            userInDomains.addAll(this.getUserDao().getByNameInDomain(userName, d.getId()));
        }

        return userInDomains;
    }


    /**
     * Constructs the LDAP URIs to use for authentication to the passed-in domain.
     * <p/>
     * @param domain
     *            The domain.
     * <p/>
     * @return The URIs.
     * @throws UnknownHostException 
     */
    private URI[] constructLdapUris(final Domain domain) throws UnknownHostException {
        // Only the first controller is used. The caller must ensure the set is non-empty,
        // otherwise iterator().next() throws NoSuchElementException.
        final DomainController dc = domain.getControllers().iterator().next();
        final InetAddress[] addresses = InetAddress.getAllByName(dc.getHostName());
        final URI[] uris = new URI[addresses.length];

        for (int i = 0; i < addresses.length; ++i) {
            uris[i] =
                URI.create((dc.isEncrypted() ? "ldaps" : "ldap") + "://" + addresses[i].getHostAddress() + ":"
                + dc.getPort());
        }

        return uris;
    }


    /**
     * @return Returns the passwordDao.
     */
    public PasswordDao getPasswordDao() {
        return passwordDao;
    }


    /**
     * @param passwordDao
     *            The passwordDao to set.
     */
    public void setPasswordDao(final PasswordDao passwordDao) {
        this.passwordDao = passwordDao;
    }


    /**
     * Checks if the password is valid for the user, either against the stored password (system domains) or by
     * trying to authenticate against the domain controller.
     * <p/>
     * @param user
     *            The user.
     * @param password
     *            The password to check.
     * <p/>
     * @return True if it matches, false if not.
     * @throws UnknownHostException 
     *
     */
    private boolean isPasswordValidForUser(final User user, final String password) throws UnknownHostException {
        boolean pwValid = false;

        if (this.isDebugEnabled()) {
            this.debug("Matching password against user " + user.getName() + ", domain: " + user.getDomain().getName());
        }

        if (user.getDomain().isSystemObject()) {
            final Password userPassword = this.getPasswordDao().getCurrentPassword(PasswordType.USER,
                    user.getId());
            // A user with no current stored password never matches.
            pwValid = userPassword != null && Password.checkPassword(password, userPassword.getPassword());
        } else if (user.getDomain().getControllers() != null) {
            // An empty controller set is rejected here because constructLdapUris would fail on it.
            // A null controller set skips both branches and yields false.
            if (user.getDomain().getControllers().size() == 0) {
                this.warn("No controllers found for domain " + user.getDomain().getName() + ", ignoring");
                return false;
            }
            try {
                pwValid =
                        this.getLdapServerDao()
                                .canAuthenticate(
                                        this.constructLdapUris(user.getDomain()),
                                        user.getDN(),
                                        password,
                                        user
                                                .getDomain()
                                                .getControllers()
                                                .iterator()
                                                .next()
                                                .getUserSearchBase());
            } catch (final DataAccessException e) {
                // A directory error counts as a non-match, so the loop in validateUser moves on to
                // the next candidate user instead of aborting.
                this.warn("Error authenticating against domain " + user.getDomain().getName(), e);
            }
        }

        return pwValid;
    }


    /**
     * Validates the specified credentials or throws an exception.
     * <p/>
     * @param message
     *            Contains the credentials to check.
     * <p/>
     * @throws ServiceException
     *             Thrown on errors for which additional information is available.
     */
    private void validateUser(final GatewayRegistrationNotificationMessage message) throws ServiceException {
        try {
            final String[] domainUser = message.getAdminName().split("\\\\");

            final String userName = domainUser.length == 2 ? domainUser[1] : domainUser[0];

            if (this.isDebugEnabled()) {
                this.debug("Validating user: " + userName);
            }

            final Collection<User> users = this.findUserInDomains(userName);

            if (this.isDebugEnabled()) {
                this.debug("Found " + users.size() + " possible users");
            }

            // No user found and a wrong password both give code 2407.
            if (users.size() == 0) {
                this.logAndThrowServiceException("Collector registration failed for collector "
                        + message.getIpAddress().getHostAddress()
                        + ".  No user found with name " + userName,
                        2407);
            }

            User matchingUser = null;

            // Users are tried in the order the domains were returned, and the first user whose
            // password matches wins. Later candidates are not checked.
            for (final User user : users) {
                if (this.isPasswordValidForUser(user, message.getAdminPass())) {
                    matchingUser = user;
                    break;
                }
            }

            if (matchingUser == null) {
                this.logAndThrowServiceException("Collector registration failed for collector "
                        + message.getIpAddress().getHostAddress()
                        + ".  Authentication failed for user " + userName,
                        2407);
            }

            // 600 is the administrator role
            if (matchingUser.getRole().getId() != 600) {
                this.logAndThrowServiceException("Collector registration failed for collector "
                        + message.getIpAddress().getHostAddress()
                        + ".  User " + userName + " is not an administrator",
                        2407);
            }
        }
        catch (UnknownHostException e) {
            // An unresolvable domain controller hostname from constructLdapUris ends the whole
            // validation with code 1005, even if another candidate user might have matched.
            throw new ServiceException(1005, e);
        }
    }


    /**
     * Logs the addition of the gateway to the database.
     * <p/>
     * @param gw
     *            The gateway that was added.
     */
    private void logGatewayAdd(final Gateway gw) {
        final LogRecord lr = this.getDataObjectFactory().createLogRecord();
        lr.setLevel(3);
        lr.setType(0);
        lr.setTime(new Date());
        lr.setMessage(Strings
                .getString(
                        "DefaultGatewayNotificationServiceImpl.GatewayAdd.Message", new Object[]{gw.getName(), gw.getFQMN(),
                gw
                        .getCollectorInterface().getIpAddress().getHostAddress()}));

        this.getLogRecordDao().save(lr);
    }


    /**
     * Handles a gateway registration message.
     * <p/>
     * @param message
     *            The message.
     * @param context
     *            The Message context.
     * <p/>
     * @throws ServiceException
     *             Thrown on errors for which additional information is available.
     */
    private void handleGatewayRegistrationMessage(final GatewayRegistrationNotificationMessage message,
            final MessageContext context) throws ServiceException {

        // This must run first because later error messages call
        // message.getIpAddress().getHostAddress(), which needs a non-null address.
        this.validatGatewayRegistrationMessageArguments(message);

        if (this.isTraceEnabled()) {
            this.trace("Received activation message from " + message.getHostname() + "/" + message.getIpAddress());
        }

        // Steps run in this order: the collector group is resolved, then the administrator is
        // authenticated, and only then are the gateway lookup, license checks or promotion done. A
        // failure at any step stops the rest.
        final TrustedNetwork tn = this.getTrustedNetwork(message);

        this.validateUser(message);

        Gateway gw = this.getGateway(message, tn);
        if (gw == null) {
            gw = this.getDataObjectFactory().createGateway();
            // Only new gateways are named here, from the first hostname label: "alpha.beta.gamma"
            // becomes "alpha". Found or promoted gateways keep their names.
            gw.setName(message.getHostname().split("\\.")[0]);
            gw.setTrustedNetwork(tn);
        }

        gw.setFQMN(message.getHostname());

        gw.setSoftwareVersion(message.getVersion());

        if (this.doesSupportCidData(message.getVersion())) {
            gw.setCollectCidData(message.isCollectCidData());
            gw.setCollectNetworkData(message.isCollectNetworkData());
        } else {
            // Versions without CID support always collect network data only, whatever the message
            // requests.
            gw.setCollectCidData(false);
            gw.setCollectNetworkData(true);
        }

        Interface iface;
        // Interfaces from an earlier registration are kept, and the new interfaces are added to
        // the same set.
        final Set<Interface> interfaces = gw.getInterfaces() != null ? gw.getInterfaces() :
                                          new HashSet<Interface>();

        iface = this.getDataObjectFactory().createInterface();
        iface.setIpAddress(message.getIpAddress());
        iface.setName("COLLECT_IF");
        iface.setDnsName(gw.getFQMN());
        interfaces.add(iface);

        if (this.isTraceEnabled()) {
            this.trace("Setting collector-specific interface: " + iface);
        }

        gw.setInterfaces(interfaces);


        // A separate CID interface is added only when the CID address differs from the collection
        // address. When they are equal, the collection interface serves both and no callback
        // address is set here.
        if (message.getCidAddress() != null && !message.getCidAddress().equals(message.getIpAddress())) {
            iface = this.getDataObjectFactory().createInterface();
            iface.setIpAddress(message.getCidAddress());
            iface.setName("CID_IF");
            iface.setDnsName(message.getCidHostName());
            if (this.isTraceEnabled()) {
                this.trace("Setting CID-specific interface: " + iface);
            }
            interfaces.add(iface);
            // The CID hostname is preferred for callbacks. The textual CID IP is used when no
            // hostname was sent.
            gw.setCidCallbackAddress(StringUtils.isNotEmpty(message.getCidHostName()) ? message.getCidHostName()
                     : message.getCidAddress().getHostAddress());
        }

        if (message.getDatabaseAddress() != null && !message.getDatabaseAddress().equals(message.getIpAddress())) {
            iface = this.getDataObjectFactory().createInterface();
            iface.setIpAddress(message.getDatabaseAddress());
            iface.setName("DB_IF");
            iface.setDnsName(message.getDatabaseHostName());
            if (this.isTraceEnabled()) {
                this.trace("Setting DB-specific interface: " + iface);
            }
            interfaces.add(iface);
        }

        if (message.getManagementAddress() != null
                && !message.getManagementAddress().equals(message.getIpAddress())) {
            iface = this.getDataObjectFactory().createInterface();
            iface.setIpAddress(message.getManagementAddress());
            iface.setName("MGMT_IF");
            iface.setDnsName(message.getManagementHostName());
            if (this.isTraceEnabled()) {
                this.trace("Setting mgmt-specific interface: " + iface);
            }
            interfaces.add(iface);
        }

        // The saved instance returned by the DAO is used from here on for logging and activation.
        gw = (Gateway) this.getGatewayDao().save(gw);

        this.logGatewayAdd(gw);

        if (this.isTraceEnabled()) {
            this.trace("Saved gateway: " + gw + ", activating");
        }

        // Activation takes a DefaultGateway, so any other Gateway implementation is wrapped first.
        this.getActivationService().activate(gw instanceof DefaultGateway ? (DefaultGateway) gw
                : new DefaultGateway(gw), false);
    }

    /**
     * Returns whether the given software version supports CID data, judged by its first digit being 6 or more.
     */
    private boolean doesSupportCidData(final String version) {
        // Only the first character of the version is read: "6.2" gives 6 and supports CID data,
        // while "5.9" gives 5 and does not. A non-digit first character throws
        // NumberFormatException, and an empty string throws StringIndexOutOfBoundsException.
        return Integer.parseInt(Character.toString(version.charAt(0))) >= 6;
    }

    /**
     * Handles an gateway online message.
     * <p/>
     * @param gateway
     *            The gateway.
     * @param message
     *            The message.
     * @param context
     *            Context for the caller; may be {@code null}.
     * <p/>
     * @throws ServiceException
     *             Thrown on errors for which additional information is available.
     */
    private void handleGatewayOnlineNotificationMessage(final Gateway gateway,
            final GatewayOnlineNotificationMessage message, final MessageContext context) throws ServiceException {

        if (this.isDebugEnabled()) {
            this.debug("Received online message from " + gateway.getName() + ": "
                    + ToStringBuilder.reflectionToString(message));
        }

        // Only null is rejected. An empty version reaches doesSupportCidData and throws there.
        if (message.getVersion() == null) {
            this.error("Version not received in gateway online message");
            throw new ServiceException(1001);
        }

        if (this.isDebugEnabled()) {
            this.debug("Setting version to " + message.getVersion() + " for gateway " + gateway.getName());
        }

        final String curVersion = gateway.getSoftwareVersion();

        gateway.setSoftwareVersion(message.getVersion());

        if (this.doesSupportCidData(message.getVersion())) {
            // For CID-capable versions, system-object gateways keep their current collection
            // flags. Older versions are forced to network-only collection regardless of this.
            if (!gateway.isSystemObject()) {
                gateway.setCollectCidData(message.isIsCidCollector());
                gateway.setCollectNetworkData(message.isIsNetworkCollector());
            }
        } else {
            gateway.setCollectNetworkData(true);
            gateway.setCollectCidData(false);
        }

        try {
            this.getGatewayDao().save(gateway);

            // An upgrade is logged only when a previous version was recorded and it differs, so
            // the first report from a gateway logs nothing.
            if (StringUtil.defined(curVersion) && !StringUtil.equals(curVersion, message.getVersion())) {
                final LogRecord logRecord = this.getDataObjectFactory().createLogRecord();
                logRecord.setLevel(3);
                logRecord.setTime(new Date());
                logRecord.setMessage(gateway.getName() + " upgraded to version " + message.getVersion());
                logRecord.setType(0);
                this.getLogRecordDao().save(logRecord);
            }
        } catch (final DataAccessException e) {
            this.error("Error saving gateway", e);
            throw new ServiceException(1002);
        }
    }


    /**
     * Validates the passed-in message.  In particular, verifies the signature and gateway system ID.  Upon successful
     * validation, the caller can be assured that the gateway exists, is in the database, and signed the message.
     * <p/>
     * @param message
     *            The message to validate.
     * @param context
     *            Data about the caller.
     * <p/>
     * @return The gateway that sent the message.
     * <p/>
     * @throws ServiceException
     *             Thrown on errors for which additional information is available.
     */
    private Gateway validateMessage(final AbstractGatewayNotificationMessage message, final MessageContext context)
            throws ServiceException {

        if (message == null) {
            this.error("Null message received");
            throw new ServiceException(1001);
        }

        Gateway gw = null;

        final boolean sidExpected = this.isSidExpected(message);

        // Registration messages are exempt because the gateway has no system ID yet. A value of
        // zero or below is treated as missing.
        if (sidExpected && message.getSystemId() <= 0) {
            this.error("Invalid system ID in message: " + message.getSystemId());
            throw new ServiceException(1001);
        }

        if (!sidExpected) {
            // Registration messages get a null gateway. The registration handler does not use it,
            // and the unknown-type branch in handleMessage is only reached with a gateway that was
            // looked up.
            return null;
        }

        gw = this.getGatewayDao().getBySid(message.getSystemId(), false);

        if (gw == null) {
            this.error("No gateway found with system ID: " + message.getSystemId());
            throw new ServiceException(2401);
        }

        if (this.isDebugEnabled()) {
            this.debug("Message received from gateway: " + gw.getName());
        }

        // Only signed message types are verified. Other message types are accepted on the system
        // ID lookup alone.
        if (message instanceof AbstractSignedGatewayNotificationMessage) {
            this.validateMessageSignature(gw, (AbstractSignedGatewayNotificationMessage) message);
        }

        return gw;
    }


    /**
     * Validates the signature for the given gateway and message.  An exception is thrown if:
     * <p>
     * - The signature data are missing.<br>
     * - No gateway certificate exists.<br>
     * <ul>
     * <li>Signature fails verification.
     * </ul>
     *
     * @param gw
     *            The gateway.
     * @param signedMessage
     *            The message to check.
     * <p/>
     * @throws ServiceException
     *             Thrown on errors for which additional information is available.
     */
    private void validateMessageSignature(final Gateway gw, final AbstractSignedGatewayNotificationMessage signedMessage)
            throws ServiceException {

        if (this.isDebugEnabled()) {
            this.debug("Message is signed.  Validating signature");
        }

        if (signedMessage.getSignedData() == null || signedMessage.getSignature() == null) {
            this.error("Missing signature or data for gateway: " + gw.getName());
            throw new ServiceException(1001);
        }

        if (this.isTraceEnabled()) {
            this.trace("Data size: " + signedMessage.getSignedData().length + ", signature size: "
                    + signedMessage.getSignature().length);
        }

        /* The data are here and so is the signature.  Validate it. */
        try {
            // A gateway without an IHost certificate fails here with a NullPointerException, which
            // the catch below turns into code 1004.
            if (!SecurityUtil.verifySignature(signedMessage.getSignedData(), signedMessage.getSignature(), gw
                    .getIHostCertificate().getPublicKey(), "SHA256withRSA")) {

                this.error("Signature failed for gateway: " + gw.getName());
                throw new ServiceException(2402);
            }
        } catch (final Exception e) {
            // Rethrown as is, so a failed verification keeps code 2402 instead of being turned
            // into the generic 1004.
            if (e instanceof ServiceException) {
                throw (ServiceException) e;
            }

            this.error("Error checking signature for gateway: " + gw.getName(), e);
            throw new ServiceException(1004);
        }

        if (this.isDebugEnabled()) {
            this.debug("Signature verified for gateway " + gw.getName());
        }
    }


    /**
     * @return Returns the gatewayDao.
     */
    public GatewayDao<Gateway> getGatewayDao() {
        return this.gatewayDao;
    }


    /**
     * @param gatewayDao
     *            The gatewayDao to set.
     */
    public void setGatewayDao(final GatewayDao<Gateway> gatewayDao) {
        this.gatewayDao = gatewayDao;
    }
    
    public String getCommsHome() {
        return this.commsHome;
    }

    
    public void setCommsHome(final String commsHome) {
        this.commsHome = commsHome;
    }
}
