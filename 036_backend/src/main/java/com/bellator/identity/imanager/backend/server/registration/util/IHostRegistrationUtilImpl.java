/*
 * Turns an incoming PKCS#10 registration request into a stored machine record and a signed X.509
 * certificate. decodeRequest unwraps and parses the request into a CertificateRequest.
 * getNodeFromCertificateRequest matches that request against local nodes, and against
 * support-center nodes when the portal names such a server; it enforces the licensed machine limit
 * and either updates or creates a Node. createCertificate signs the request with the portal's
 * activation key and embeds XML key, feature, option and driver-parameter tables as custom
 * attributes. Most per-machine settings resolve in one order: the node's CID properties group,
 * else the node itself when it ignores global driver changes, else the portal default.
 */
package com.bellator.identity.imanager.backend.server.registration.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.bellator.common.io.ByteArraySerializableStringAdapter;
import com.bellator.common.net.CidrBlock;
import com.bellator.common.security.CertUtil;
import com.bellator.common.security.SecurityUtil;
import com.bellator.common.util.CollectionUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.common.util.XMLUtil;
import com.bellator.identity.common.data.CertificateRequest;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.IdentityKeyUtil;
import com.bellator.identity.common.data.IdentityOption;
import com.bellator.identity.common.data.Interface;
import com.bellator.identity.common.data.Key;
import com.bellator.identity.common.data.KeyType;
import com.bellator.identity.common.data.License;
import com.bellator.identity.common.data.LicenseConcurrencyStatus;
import com.bellator.identity.common.data.LicensedProducts;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.OptimizationProfile;
import com.bellator.identity.common.data.OptimizationProfileComponent;
import com.bellator.identity.common.data.OsHealthCheckConfiguration;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.StatisticsOption;
import com.bellator.identity.common.data.SystemHealthCheckConfiguration;
import com.bellator.identity.common.data.SystemHealthCheckConfigurationXmlSerializableAdapter;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.data.VmType;
import com.bellator.identity.common.security.IdentityLicenseOids;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.KeyDao;
import com.bellator.identity.imanager.backend.dao.data.LicenseDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.OptimizationProfileDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.dao.PermissionDeniedDataAccessException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Collaborators arrive through setters. init() must run after the transaction manager and
 * trusted-network DAO are set, because it reads the default trusted network at once. The gateway
 * DAO must be set before the first collector-cache load. Until init() runs, both caches and
 * defaultTnId are null, and the collector lookup in generateOptionsXml cannot succeed.
 */
public class IHostRegistrationUtilImpl implements IHostRegistrationUtil
{

	/**
	 * Element names for the driver-parameters document: driverParams is the root, stats holds the
	 * statistics children, and pingTime wraps one ipAddress element per network test server.
	 */
	private static final String DRIVER_PARAMS_PING_TIME_IP_ADDRESS_ELEMENT_NAME = "ipAddress";

	private static final String DRIVER_PARAMS_PING_TIME_ELEMENT_NAME = "pingTime";

	private static final String DRIVER_PARAMS_STATS_ELEMENT_NAME = "stats";

	private static final String DRIVER_PARAMS_ELEMENT_NAME = "driverParams";

	/**
	 * Attribute names and the comment value that appendKeyAttributes writes on key-table entries;
	 * the GLOBAL comment replaces the creation date and key text for entries whose key id is 0.
	 */
	private static final String KEY_TABLE_CREATION_DATE_ATTRIBUTE_NAME = "creationDate";

	private static final String KEY_TABLE_COMMENT_GLOBAL_NAME = "GLOBAL";

	private static final String KEY_TABLE_COMMENT_ATTRIBUTE_NAME = "comment";

	private static final String KEY_TABLE_REALM_ATTRIBUTE_NAME = "realm";

	/**
	 * Key-table element names. generateKeyTableXml picks one per key type, and adds tntUDPKey once
	 * at the end when a global key was seen.
	 */
	private static final String TNT_UDP_KEY_ELEMENT_NAME = "tntUDPKey";

	private static final String TNT_MASTER_KEY_ELEMENT_NAME = "tntMasterKey";

	private static final String TNT_GLOBAL_KEY_ELEMENT_NAME = "tntGlobalKey";

	private static final String TNT_KEY_SEED_ELEMENT_NAME = "tntKeySeed";

	private static final String ISSUE_DATE_ELEMENT_NAME = "issueDate";

	private static final String REALM_ELEMENT_NAME = "realm";

	private static final String KEY_TABLE_ELEMENT_NAME = "tntKeyTbl";

	/**
	 * Boolean option attributes in the options table are rendered through booleanToYesNo as one of
	 * these two strings.
	 */
	private static final String BOOLEAN_NO = "no";

	private static final String BOOLEAN_YES = "yes";

	/**
	 * Validity passed to CertUtil.signCertificateRequest: 10 × 365 × 86,400 = 315,360,000 seconds,
	 * so leap days are not counted.
	 */
	private static final int LICENSE_AGE_IN_SECONDS = 315360000;	// 10 years

	/**
	 * Pattern for the key-table issueDate element and for each key's creationDate attribute;
	 * formatDate builds a fresh formatter per call, so output follows the JVM default time zone.
	 */
	private static final String KEYTABLE_DATE_FORMAT = "yyyyMMdd";

	/**
	 * Text of the version element written first in the feature table; the options table writes
	 * OPTIONS_TABLE_VERSION the same way.
	 */
	private static final String FEATURE_TABLE_VERSION = "1.1";

	private static final String OPTIONS_TABLE_VERSION = "1.1";

	/**
	 * Attribute names set on the Identity element of the options table. Each is filled from one
	 * IdentityOption bit of the resolved driver configuration or from a resolved numeric setting.
	 */
	private static final String OPTION_TABLE_MODIFY_DEFAULTS_ATTRIBUTE_NAME = "modifyDefaults";

	private static final String OPTION_TABLE_ALLOW_GLOBAL_ATTRIBUTE_NAME = "allowGlobal";

	private static final String OPTION_TABLE_PROTECTION_ENABLED_ATTRIBUTE_NAME = "protectionEnabled";

	private static final String OPTION_TABLE_UDP_ENABLED_ATTRIBUTE_NAME = "udpEnabled";

	private static final String OPTION_TABLE_TCP_ENABLED_ATTRIBUTE_NAME = "tcpEnabled";

	private static final String OPTION_TABLE_CHALLENGE_RESPONSE_ATTRIBUTE_NAME = "onDemand";

	private static final String OPTION_TABLE_AUTO_REMOVE_ATTRIBUTE_NAME = "autoRemove";

	/**
	 * Names used in feature elements of the feature table; statsInterval is written only when the
	 * resolved statistics interval is above zero.
	 */
	private static final String FEATURE_ASSIGN_UID_NAME = "assignUid";

	private static final String FEATURE_USE_FQUN_NAME = "useFqun";

	private static final String FEATURE_CHECK_HEALTH_NAME = "checkHealth";

	private static final String FEATURE_STATS_COLLECTION_NAME = "doStats";
	
	private static final String FEATURE_TRACEROUTE_NAME = "doTraceRoute";

	private static final String FEATURE_STATS_COLLECTION_INTERVAL_NAME = "statsInterval";

	private static final String OPTION_TABLE_REPLAY_PROTECTION_ATTRIBUTE_NAME = "replayProtection";

	private static final String OPTION_TABLE_PROTOCOL_VERSION_ATTRIBUTE_NAME = "useProtocolVersion";

	private static final String OPTION_TABLE_DHCP_RELAY_ATTRIBUTE_NAME = "dhcpRelay";

	private static final String OPTION_TABLE_INBOUND_HEALTH_ATTRIBUTE_NAME = "protectInboundHealth";

	private static final String OPTION_TABLE_DEBUG_LOGGING_ATTRIBUTE_NAME = "debugLogging";
	
	private static final String OPTION_TABLE_DISPLAY_HEALTH_ICON_ATTRIBUTE_NAME = "displayHealthIcon";

	private static final String OPTION_TABLE_LOGIN_ROLLUP_ICON_ATTRIBUTE_NAME = "loginRollup";
	
	private static final String OPTION_TABLE_UPDATE_INTERVAL_ATTRIBUTE_NAME = "updateInterval";

	private static final String OPTION_TABLE_AUTO_INSTALL_ATTRIBUTE_NAME = "autoInstall";

	private static final String OPTION_TABLE_STATS_ONLY_DURING_LOGINS = "statsOnlyDuringLogins";

	private static final String OPTION_TABLE_MAX_REPORT_UPLOADS = "maxStats";

	private static final String OPTION_TABLE_MAX_REPORT_RETENTION = "maxBackedup";

	private static final String OPTION_TABLE_STATS_NUM_PROCESSES = "processCount";

	private static final String OPTION_TABLE_USER_LICENSE_EXCEEDED = "userLicenseExceeded";

	/**
	 * Child elements of stats in the driver-parameters document. The three event-log names appear
	 * only when EVENT_LOG_ENABLED is set, and the processNetwork group only when
	 * PER_PROCESS_NETWORK is set.
	 */
	private static final String DRIVER_PARAMS_EVENT_LOG_LOGS = "eventLogLogs";

	private static final String DRIVER_PARAMS_EVENT_LOG_LEVELS = "eventLogLevels";

	private static final String DRIVER_PARAMS_EVENT_LOG_IDS = "eventLogIds";

	private static final String DRIVER_PARAMS_PROCESS_NETWORK_ELEMENT_NAME = "processNetwork";

	private static final String DRIVER_PARAMS_PROCESS_NETWORK_PROCESS_ELEMENT_NAME = "processNames";

	private static final String DRIVER_PARAMS_PROCESS_NETWORK_DPORT_ELEMENT_NAME = "destinationPorts";

	private static final String DRIVER_PARAMS_PROCESS_NETWORK_DADDR_ELEMENT_NAME = "destinationAddress";

	private static final String DRIVER_PARAMS_PROCESS_NETWORK_DDOM_ELEMENT_NAME = "destinationDomain";

	/**
	 * Root element names of the options and feature documents.
	 */
	private static final String OPTION_TABLE_ELEMENT_NAME = "tntOptionTbl";

	private static final String FEATURE_TABLE_ELEMENT_NAME = "tntFeatureTbl";

	/**
	 * A feature entry is written as an element named feature with name and value attributes, e.g.
	 * name doStats with value 1.
	 */
	private static final String FEATURE_NAME_ATTRIBUTE_NAME = "name";

	private static final String FEATURE_VALUE_ATTRIBUTE_NAME = "value";

	private static final String FEATURE_ELEMENT_NAME = "feature";

	private static final String VERSION_ELEMENT_NAME = "version";

	private static final String IDENTITY_ELEMENT_NAME = "Identity";

	/**
	 * Values of the protectInboundHealth attribute, chosen by appendInboundHealthProtectionOption
	 * from the highest health-protection bit that is set.
	 */
	private static final String HEALTH_LEVEL_LOW = "low";

	private static final String HEALTH_LEVEL_MEDIUM = "medium";

	private static final String HEALTH_LEVEL_HIGH = "high";

	/**
	 * Hardware-match threshold written for gateways, and for other nodes that have no hardware
	 * match percentage.
	 */
	private static final int GW_HW_THRESHOLD = 0;

	/**
	 * Key put into a node's transient values when that node came from the support-center DAO;
	 * getNodeFromCertificateRequest uses its presence to treat a lookup result as remote rather
	 * than as an existing local node.
	 */
	private static final String REMOTE_OBJECT_MAP_KEY = "IS_REMOTE";

	// Option table attribute names, index-aligned with STAT_OPTIONS
	private static final String[] STAT_OPTION_KEYS =
	{
		"doUserProcCreate",
		"doPerProcNet",
		"doPerProcDisk",
		"doPerProcMon",
		"dePerProcGpu",
		"doPerProcBrowser",
		"doPerProcIe",
		"doPerProcChrome",
		"doPerProcGdi",
		"doPerProcAnr",
		"doLoginBreakdown",
		"doPerProcNetLatency",
		"doPerProcEdgeChromium",
		"doMachineHealth"
	};

	/**
	 * The options loop runs over STAT_OPTION_KEYS.length and reads this array at the same index,
	 * so both arrays must keep the same length and order. For example, index 4 writes attribute
	 * dePerProcGpu from GPU_INFO. A longer key array would throw ArrayIndexOutOfBoundsException in
	 * that loop.
	 */
	private static final StatisticsOption[] STAT_OPTIONS =
	{
		StatisticsOption.USER_HELPER_PROCESS,
		StatisticsOption.PER_PROCESS_NETWORK,
		StatisticsOption.PER_PROCESS_DISK,
		StatisticsOption.MONITOR_INFO,
		StatisticsOption.GPU_INFO,
		StatisticsOption.BROWSER_INFO,
		StatisticsOption.IE_BROWSER_INFO,
		StatisticsOption.CHROME_BROWSER_INFO,
		StatisticsOption.PER_PROCESS_GRAPHICS,
		StatisticsOption.NON_RESPONDING_PROCESSES,
		StatisticsOption.LOGIN_EVENT_BREAKDOWN,
		StatisticsOption.PROCESS_NET_LATENCY,
		StatisticsOption.EDGE_BROWSER_INFO,
		StatisticsOption.MACHINE_HEALTH
	};

	/**
	 * Creates the Node, Interface, LogRecord and OS health-check objects used by createNode,
	 * doAudit and getApplianceHealthConfiguration.
	 */
	private DataObjectFactory factory;

	/**
	 * Target of doAudit; every audit record written by this class is saved through it.
	 */
	private LogRecordDao logRecordDao;

	private Logger log = LoggerFactory.getLogger(getClass());

	private UserDao userDao;

	private LicenseDao licenseDao;

	private NodeGroupDao nodeGroupDao;

	private GatewayDao gatewayDao;

	/**
	 * Used by privatizeStringIfNecessary to replace machine names and FQDNs when machine privacy
	 * is enabled on the portal. When privacy is on and this is still null, request parsing fails
	 * with IllegalStateException.
	 */
	private Transformer privacyNameTransformer = null;

	private PortalDao portalDao;

	/**
	 * Second, remote node store consulted when the portal names a support-center server.
	 * createNode saves new machines here first, and getSupportCenterNode reads from it.
	 */
	private NodeDao<Node> supportCenterNodeDao;
	
	private TrustedNetworkDao trustedNetworkDao;
	
	/**
	 * Maps a trusted-network (collector group) id to its entity. Entries expire 30 seconds after
	 * loading, so database edits show up in new certificates within that time.
	 */
	private LoadingCache<Integer, TrustedNetwork> trustedNetworkCache;
	
	/**
	 * Maps a trusted network to the collector host names of its gateways, also expiring 30 seconds
	 * after each load; lookups rely on TrustedNetwork's equals and hashCode as map keys.
	 */
	private LoadingCache<TrustedNetwork, Collection<String>> tnCollectorDestCache;
	
	/**
	 * Id of the first special trusted network, read once by init(). It is used when neither the
	 * group nor the node names a collector group, and when a named group no longer exists.
	 */
	private Integer defaultTnId;

	/**
	 * The default lookup in init() and each cache load run through a TransactionTemplate built
	 * from this manager.
	 */
	private PlatformTransactionManager transactionManager;
	
	private OptimizationProfileDao optimizationProfileDao;

	public PlatformTransactionManager getTransactionManager()
	{
		return transactionManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager)
	{
		this.transactionManager = transactionManager;
	}
	
	public OptimizationProfileDao getOptimizationProfileDao()
	{
		return optimizationProfileDao;
	}

	public void setOptimizationProfileDao(OptimizationProfileDao optimizationProfileDao)
	{
		this.optimizationProfileDao = optimizationProfileDao;
	}

	public TrustedNetworkDao getTrustedNetworkDao()
	{
		return trustedNetworkDao;
	}

	public void setTrustedNetworkDao(TrustedNetworkDao trustedNetworkDao)
	{
		this.trustedNetworkDao = trustedNetworkDao;
	}
	
	/**
	 * Builds both caches and reads defaultTnId. The default lookup runs immediately in a
	 * read-write template. If getSpecialObjects returns nothing, iterator().next() throws
	 * NoSuchElementException and init() fails.
	 */
	public void init()
	{
		trustedNetworkCache = CacheBuilder.newBuilder()
				.expireAfterWrite(30, TimeUnit.SECONDS)
				.build(
						new CacheLoader<Integer, TrustedNetwork>()
						{
							@Override
							public TrustedNetwork load(Integer k) throws Exception
							{
								// Each load runs through a read-only TransactionTemplate, so the
								// DAO call has a transaction whether or not the thread calling get
								// already holds one.
								TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
								tt.setReadOnly(true);
								return tt.execute(new TransactionCallback<TrustedNetwork>()
										{
											@Override
											public TrustedNetwork doInTransaction(TransactionStatus status)
											{
												TrustedNetwork tn = getTrustedNetworkDao().getById(k);
												// A LoadingCache loader may not return null, so a
												// missing id is reported as
												// IncorrectResultSizeDataAccessException. get wraps
												// it in UncheckedExecutionException, which
												// generateOptionsXml unwraps to fall back to
												// defaultTnId.
												if (tn == null)
												{
													throw new IncorrectResultSizeDataAccessException(1);
												}
												log.trace("Cache-load, TN " + k);
												return tn;
											}
										}
								);
							}});
		TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
		defaultTnId = tt.execute(new TransactionCallback<Integer>()
				{
					@Override
					public Integer doInTransaction(TransactionStatus status)
					{
						return getTrustedNetworkDao().getSpecialObjects().iterator().next().getId();
					}});
		tnCollectorDestCache = CacheBuilder.newBuilder()
				.expireAfterWrite(30, TimeUnit.SECONDS)
				.build(
						new CacheLoader<TrustedNetwork, Collection<String>>()
						{
							@Override
							public Collection<String> load(TrustedNetwork k) throws Exception
							{
								TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
								tt.setReadOnly(true);
								return tt.execute(new TransactionCallback<Collection<String>>()
										{
											@Override
											public Collection<String> doInTransaction(TransactionStatus status)
											{
												log.trace("GW cache-load for TN: " + k);
												Collection<Gateway> gws = getGatewayDao().getByTrustedNetwork(k);
												 // Keeps the gateways that collect CID data, and if
												 // any remain drops the system-object gateways. For
												 // example, A (collecting, system), B (collecting)
												 // and C (not collecting) give [B]; if only A
												 // collects, the result is empty.
												 gws = gws.stream().filter(g -> g.isCollectCidData()).collect(Collectors.toList());
												 if (gws.size() > 0)
												 {
													 gws = gws.stream().filter(g -> !g.isSystemObject()).collect(Collectors.toList());
												 }
												Collection<String> gwDests = new ArrayList<String>(gws.size());
												for (Gateway gw : gws)
												{
													// Prefers the gateway's FQMN and falls back to the
													// DNS name of its CID interface when the FQMN is
													// null or empty.
													gwDests.add(StringUtils.isNotEmpty(gw.getFQMN()) ? gw.getFQMN() : gw.getCidInterface().getDnsName());
												}
												return gwDests;
											}
										}
								);
							}});
	}

	public NodeDao<Node> getSupportCenterNodeDao()
	{
		return supportCenterNodeDao;
	}

	public void setSupportCenterNodeDao(NodeDao<Node> supportCenterNodeDao)
	{
		this.supportCenterNodeDao = supportCenterNodeDao;
	}

	public PortalDao getPortalDao()
	{
		return portalDao;
	}

	public void setPortalDao(PortalDao portalDao)
	{
		this.portalDao = portalDao;
	}

	public Transformer getPrivacyNameTransformer()
	{
		return privacyNameTransformer;
	}

	public void setPrivacyNameTransformer(Transformer privacyNameTransformer)
	{
		this.privacyNameTransformer = privacyNameTransformer;
	}

	public NodeGroupDao getNodeGroupDao()
	{
		return nodeGroupDao;
	}

	public void setNodeGroupDao(NodeGroupDao nodeGroupDao)
	{
		this.nodeGroupDao = nodeGroupDao;
	}

	public LicenseDao getLicenseDao()
	{
		return licenseDao;
	}

	public void setLicenseDao(LicenseDao licenseDao)
	{
		this.licenseDao = licenseDao;
	}

	public UserDao getUserDao()
	{
		return userDao;
	}

	public void setUserDao(UserDao userDao)
	{
		this.userDao = userDao;
	}

	/**
	 * Outcome of associateNodeWithGroup, mapped to audit messages in
	 * getNodeFromCertificateRequest; ALREADY_MEMBER and NO_GROUP_SPECIFIED produce no audit
	 * record.
	 */
	private enum NodeGroupAssociationResult
	{
		NO_GROUP_SPECIFIED,
		GROUP_NOT_FOUND,
		ASSOCIATION_DISABLED_GLOBALLY,
		ASSOCIATION_DISABLED_BY_GROUP,
		ALREADY_MEMBER,
		SUCCESS
	}

	/**
	 * Writes protectInboundHealth from the highest level set: HIGH wins over MEDIUM, and MEDIUM
	 * over LOW. For example, a config with both the HIGH and LOW bits yields high. With no level
	 * set the attribute is written empty rather than left out.
	 */
	private void appendInboundHealthProtectionOption(
			int driverConfig,
			Element parent
	)
	{
		String healthLevelString = null;

		if (IdentityOption.HEALTH_PROTECTION_HIGH.isSet(driverConfig))
		{
			healthLevelString = HEALTH_LEVEL_HIGH;
		}
		else if (IdentityOption.HEALTH_PROTECTION_MEDIUM.isSet(driverConfig))
		{
			healthLevelString = HEALTH_LEVEL_MEDIUM;
		}
		else if (IdentityOption.HEALTH_PROTECTION_LOW.isSet(driverConfig))
		{
			healthLevelString = HEALTH_LEVEL_LOW;
		}

		parent.setAttribute(OPTION_TABLE_INBOUND_HEALTH_ATTRIBUTE_NAME, healthLevelString != null ? healthLevelString : "");
	}

	/**
	 * Signs the request with the portal's activation certificate and key for
	 * LICENSE_AGE_IN_SECONDS, embedding the attribute map built by createCertificateAttributes.
	 * Any failure, including XML generation, key derivation or collector-cache errors raised while
	 * building attributes, is rethrown as DataAccessResourceFailureException with the cause
	 * attached.
	 */
	@Override
	public X509Certificate createCertificate(
			CertificateRequest request,
			Node node,
			Portal portal,
			KeyDao keyDao,
			NodeDao nodeDao,
			boolean allowLargeCert,
			License license,
			String fqhn
	) throws DataAccessException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Creating certificate for node: " + node);
		}

		try
		{
			X509Certificate x509Cert = CertUtil.signCertificateRequest(
					request.getDecodedRequest(),
					portal.getActivationCertificate(),
					portal.getActivationKey(),
					LICENSE_AGE_IN_SECONDS,
					createCertificateAttributes(portal, keyDao, nodeDao, node, allowLargeCert, license, request, fqhn),
					null,
					node.getId(),
					false
			);
			if (log.isDebugEnabled())
			{
				log.debug("Created cert: " + x509Cert);
			}
			return x509Cert;
		}
		catch (Exception e)
		{
			throw new DataAccessResourceFailureException("Could not create certificate", e);
		}
	}

	/**
	 * Reads a group-name attribute that may arrive as an ASN.1 string or as an octet string. It
	 * returns null for other types, or when the octet string cannot be decoded, and logs instead
	 * of throwing so that registration continues without a group.
	 */
	private String groupNameAttributeToString(ASN1Encodable groupAttr)
	{
		String groupName = null;
		if (groupAttr instanceof ASN1String)
		{
			groupName = ((ASN1String)groupAttr).getString();
		}
		else if (groupAttr instanceof DEROctetString)
		{
			try
			{
				groupName = CertUtil.toString((DEROctetString) groupAttr);
			}
			catch (IOException e)
			{
				log.error("Error parsing DEROctetString", e);
			}
		}
		else
		{
			log.warn("Unhandled ASN1Encodable type for group name: " + groupAttr);
		}
		return groupName;
	}

	/**
	 * Builds the OID-keyed attribute map embedded in the certificate; every value is a UTF-8
	 * string. The key, feature, option and driver-parameter XML documents are generated here, per
	 * request. Optional entries (health set, user group name, fqhn) are added only when their
	 * input is present.
	 */
	private Map<String, ASN1Encodable> createCertificateAttributes(
			Portal portal,
			KeyDao keyDao,
			NodeDao nodeDao,
			Node node,
			boolean allowLargeCert,
			License license,
			CertificateRequest request,
			String fqhn
	) throws ParserConfigurationException, TransformerException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, ExecutionException
	{
		Map<String, ASN1Encodable> attributes = new HashMap<String, ASN1Encodable>();

		// Realm id and node SID are written as decimal strings; node.getSid() must be non-null at
		// this point because intValue() is called on it.
		attributes.put("1.3.6.1.4.1.18956.13.3", new DERUTF8String(Integer.toString(portal.getRealmId())));
		attributes.put("1.3.6.1.4.1.18956.13.6", new DERUTF8String(Integer.toString(node.getSid().intValue())));
		attributes.put("1.3.6.1.4.1.18956.13.1", new DERUTF8String(Float.toString(1.0F)));
		// Key-table generation reads the current keytable version and all stored keys, so each
		// certificate reflects the keys as they are at signing time.
		attributes.put("1.3.6.1.4.1.18956.13.2", new DERUTF8String(generateKeyTableXml(node, portal.getRealmId(), keyDao, nodeDao)));
		attributes.put("1.3.6.1.4.1.18956.13.4", new DERUTF8String(generateFeatureXml(node, portal)));
		// Option generation may load the collector caches and count users, so this step can query
		// the database.
		attributes.put("1.3.6.1.4.1.18956.13.5", new DERUTF8String(generateOptionsXml(node, portal, license)));
		attributes.put("1.3.6.1.4.1.18956.13.24", new DERUTF8String(generateDriverParametersXml(node, portal, license)));
		// Gateways always get GW_HW_THRESHOLD. Other nodes use their hardware match percentage, so
		// 85 is written as 85, and a null percentage falls back to GW_HW_THRESHOLD.
		int hwThreshold = (node.getType() == PolicyNodeType.GATEWAY)
				?
						GW_HW_THRESHOLD
						:
						(
								node.getHardwareMatchPercentage() != null
										?
										node.getHardwareMatchPercentage().intValue()
										:
										GW_HW_THRESHOLD
						);
		if (log.isDebugEnabled())
		{
			log.debug("Hardware threshold is: " + hwThreshold);
		}
		attributes.put("1.3.6.1.4.1.18956.13.10", new DERUTF8String(Integer.toString(hwThreshold)));
		if (log.isDebugEnabled())
		{
			log.debug("Storing activation code: " + node.getActivationCode());
		}
		// The activation code goes under one of two OIDs depending on whether the node has a VM
		// type. VM nodes hold the VM info string; physical nodes hold the network;disk signature
		// string.
		if (node.getVmType() != null)
		{
			attributes.put("1.3.6.1.4.1.18956.13.12", new DERUTF8String(node.getActivationCode()));
		}
		else
		{
			attributes.put("1.3.6.1.4.1.18956.13.9", new DERUTF8String(node.getActivationCode()));
		}

		// A node-specific health configuration overrides the portal default. The health set is
		// embedded only when that configuration is enabled and the caller allows a large
		// certificate; otherwise an audit record at level 1 notes that the machine's software
		// cannot take it.
		SystemHealthCheckConfiguration sysHealthConfig = (node.getSystemHealthCheckConfiguration() != null) ? node.getSystemHealthCheckConfiguration() : portal.getDefaultSystemHealthCheckConfiguration();
		if (log.isDebugEnabled())
		{
			log.debug("Using health config: " + sysHealthConfig);
		}
		if (sysHealthConfig != null && sysHealthConfig.isEnabled())
		{
			if (allowLargeCert)
			{
				attributes.put("1.3.6.1.4.1.18956.13.11", new DERUTF8String(getHealthParameterSet(node, portal, sysHealthConfig)));
			}
			else
			{
				String commonName = "";
				if (request != null){
					commonName = request.getCommonName();
				}				
				doAudit("Probe Health Check enabled but the machine, Name: " + node.getName() + " : CertificateRequest Common Name:" + commonName +
						": is running a legacy version of the Probe software that does not support Health Check.", 1);
			}

		}
		
		// The user group name comes from a different request attribute than the registration group
		// read by associateNodeWithGroup. An attribute that decodes to an empty or undecodable
		// value is logged and left out.
		if (request != null)
		{
			ASN1Encodable groupAttr = CertUtil.getAttributeByOid(request.getDecodedRequest(), IdentityLicenseOids.TNT_LICENSE_REGISTRATION_USER_GROUP_NAME_OID);
			if (groupAttr != null)
			{
				String groupName = groupNameAttributeToString(groupAttr);
				if (StringUtil.defined(groupName))
				{
					if (log.isDebugEnabled())
					{
						log.debug("Putting group name " + groupName + " in certificate");
					}
					attributes.put("1.3.6.1.4.1.18956.13.18", new DERUTF8String(groupName));
				}
				else
				{
					log.warn("group name attribute found in cert request but is empty");
				}
			}
		}
		// The fully-qualified host name is embedded only when it is non-empty.
		if (StringUtils.isNotEmpty(fqhn))
		{
			attributes.put("1.3.6.1.4.1.18956.13.8", new DERUTF8String(fqhn));
		}

		return attributes;
	}

	/**
	 * Classifies the VM info string by case-insensitive prefix, testing the prefixes in the order
	 * shown and stopping at the first match. For example, KVM-host-01 lowercases to kvm-host-01
	 * and maps to KVM. Null input returns null silently. An unrecognised string returns null with
	 * a warning, and a node stored with that null is treated as physical when its activation code
	 * is embedded.
	 */
	@Override
	public VmType getVmType(String vmInfo)
	{
		VmType vmType = null;
		if (vmInfo != null)
		{
			if (vmInfo.toLowerCase().startsWith("vmware"))
			{
				vmType = VmType.VMWARE;
			}
			else if (vmInfo.toLowerCase().startsWith("kvm"))
			{
				vmType = VmType.KVM;
			}
			else if (vmInfo.toLowerCase().startsWith("xen"))
			{
				vmType = VmType.XEN;
			}
			else if (vmInfo.toLowerCase().startsWith("hyperv"))
			{
				vmType = VmType.HYPERV;
			}
			else if (vmInfo.toLowerCase().startsWith("rhev"))
			{
				vmType = VmType.RHEV;
			}
			else if (vmInfo.toLowerCase().startsWith("virtualbox"))
			{
				vmType = VmType.VBOX;
			}
			else if (vmInfo.toLowerCase().startsWith("ahv"))
			{
				vmType = VmType.AHV;
			}
			else if (vmInfo.toLowerCase().startsWith("aws"))
			{
				vmType = VmType.AWS;
			}
			else if (vmInfo.toLowerCase().startsWith("azure"))
			{
				vmType = VmType.AZURE;
			}
			else if (vmInfo.toLowerCase().startsWith("googlecloud"))
			{
				vmType = VmType.GCP;
			}
			else
			{
				log.warn("Unknown vminfo type: " + vmInfo);
			}
		}
		return vmType;
	}

	/**
	 * Builds and saves a new node from the request, or from scNode when one was fetched from the
	 * support center. SID, name and FQMN come from scNode when present, else from the request,
	 * where the SID is taken only when it is positive. When the portal has a support-center server
	 * and scNode is null, the node is saved there first. The method then recurses with the
	 * returned node, which takes the local-save branch, so the machine is saved locally once.
	 */
	private Node createNode(CertificateRequest request, Portal portal, NodeDao nodeDao, InetAddress clientIp, Node scNode, boolean isServer)
	{
		if (log.isDebugEnabled())
		{
			log.debug("Creating new node entry, name: " + (scNode != null ? scNode.getName() : request.getCommonName()));
		}

		Node node = factory.createNode();
		if (scNode != null || request.getSid() > 0)
		{
			node.setSid(scNode != null ? scNode.getSid().intValue() : request.getSid());
		}
		node.setName(scNode != null ? scNode.getName() : request.getCommonName());
		node.setFQMN(scNode != null ? scNode.getFQMN() : request.getFQDN());

		// The node type is SERVER or WORKSTATION from the caller's flag; gateways are never
		// created here.
		node.setType(isServer ? PolicyNodeType.SERVER : PolicyNodeType.WORKSTATION);
		Interface iface = factory.createInterface();
		try
		{
			// Rebuilds the address from its literal text, which needs no DNS lookup. If that
			// fails, the interface is kept without an IP and registration continues.
			iface.setIpAddress(InetAddress.getByName(clientIp.getHostAddress()));
		}
		catch (UnknownHostException e)
		{
			log.error("Error", e);
		}
		iface.setStatus(4);
		Set<Interface> interfaces = new HashSet<Interface>();
		interfaces.add(iface);
		node.setInterfaces(interfaces);
		// Activation code is the VM info for VMs, otherwise the network and disk signatures joined
		// by a semicolon, so signatures A and B give A;B. getNodeFromCertificateRequest rebuilds
		// the same format on re-registration, and isSameNode compares against it.
		if (StringUtil.defined(request.getVmInfo()))
		{
			node.setActivationCode(request.getVmInfo());
		}
		else
		{
			node.setActivationCode(request.getNetworkDeviceInformation() + ";" + request.getDiskDriveInformation());
		}

		if (StringUtil.defined(request.getVmInfo()))
		{
			node.setVmType(getVmType(request.getVmInfo()));
		}

		if (StringUtil.defined(request.getOsId()))
		{
			node.setUniqueOsIdentifier(request.getOsId());
		}

		Node savedNode = null;

		// If supportcenter then create the node in that system, and resave it in
		// our local environment
		if (StringUtil.defined(portal.getSupportCenterServer()) && scNode == null)
		{
			// The support-center copy is saved first so that the local node built from it on
			// recursion carries the SID assigned there.
			Node newScNode = getSupportCenterNodeDao().save(node);
			savedNode = createNode(request, portal, nodeDao, clientIp, newScNode, isServer);
		}
		else
		{
			savedNode = nodeDao.save(node, false, portal);
		}
		String commonName = "";
		if (request != null)
		{
			commonName = request.getCommonName();
		}
		doAudit("Created new machine.  Name = " + node.getName() + ", Fully-qualified Name = " + node.getFQMN() + ", IP Address = " + clientIp.getHostAddress() + ": CertificateRequest Common Name: " + commonName + ": ", 3);
		return savedNode;
	}

	/**
	 * Encrypted input has its PEM framing removed, is decrypted with the portal key, and is then
	 * decoded. Plain input is PEM-stripped and Base64-decoded into a PKCS#10 request. Any failure,
	 * including parse errors raised by parseDecodedRequest such as a blank OS, surfaces as
	 * DataAccessResourceFailureException.
	 */
	@Override
	public CertificateRequest decodeRequest(String request, PrivateKey portalKey, boolean isEncrypted, boolean isVm) throws DataAccessException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Decoding (encrypted {}) request: {}", isEncrypted, request);
		}

		PKCS10CertificationRequest certRequest = null;

		try
		{
			certRequest = isEncrypted
			? CertUtil.decodeCertificateRequest(
					SecurityUtil.decrypt(
							SecurityUtil.pemUnformat(request).getBytes(),
							portalKey,
							true
					).getData(),
					false
			)
			: new PKCS10CertificationRequest(Base64.getDecoder().decode(SecurityUtil.pemUnformat(request)));

			if (log.isDebugEnabled())
			{
				log.debug("Decrypted certificate request: " + certRequest);
			}

			return parseDecodedRequest(certRequest, isVm);
		}
		catch (Exception e)
		{
			throw new DataAccessResourceFailureException("Error decrypting certificate request", e);
		}
	}

	/**
	 * Every audit record is stored with type 4 and the caller's level; within this class the
	 * levels used are 0, 1 and 3.
	 */
	@Override
	public void doAudit(String msg, int level) throws DataAccessException
	{
		LogRecord record = getDataObjectFactory().createLogRecord();
		record.setLevel(level);
		record.setType(4);
		record.setMessage(msg);
		logRecordDao.save(record);
	}


	/**
	 * Creates a new SimpleDateFormat on each call because that class is not thread-safe; output
	 * uses the default time zone.
	 */
	private String formatDate(Date date, String format)
	{
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * Builds the feature table: a version element, then feature entries for assignUid and useFqun
	 * (both fixed at 1), checkHealth, doStats, doTraceRoute, an optional statsInterval, and
	 * doEnabledCIDRs. doStats and statsInterval both come from getStatsCollectionIntervalForNode,
	 * so they cannot disagree.
	 */
	private String generateFeatureXml(Node node, Portal portal) throws ParserConfigurationException, TransformerException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Generating feature XML");
		}

		SystemHealthCheckConfiguration healthConfig = (node.getSystemHealthCheckConfiguration() != null)
				?
						node.getSystemHealthCheckConfiguration()
						:
							portal.getDefaultSystemHealthCheckConfiguration();

					Document featureDoc = XMLUtil.createDocument(FEATURE_TABLE_ELEMENT_NAME);
					Element versionElement = featureDoc.createElement(VERSION_ELEMENT_NAME);
					versionElement.setTextContent(FEATURE_TABLE_VERSION);
					featureDoc.getDocumentElement().appendChild(versionElement);
					NodeGroup cidPropGroup = node.getCidPropertiesGroup();
					// Resolution order used throughout: a CID properties group wins outright.
					// Without a group, the node's own value applies only if the node ignores
					// global driver changes; otherwise the portal default applies. For example, a
					// node that ignores global changes but belongs to a group still gets the
					// group's value.
					int driverOptions = (cidPropGroup != null)
							? cidPropGroup.getIHostConfig()
							: ((node.isIgnoreGlobalDriverChanges())
									? node.getIHostConfig()
									: portal.getDefaultIHostConfig());
					appendFeatureValue(featureDoc.getDocumentElement(), FEATURE_ASSIGN_UID_NAME, "1");
					appendFeatureValue(featureDoc.getDocumentElement(), FEATURE_USE_FQUN_NAME, "1");
					appendFeatureValue(featureDoc.getDocumentElement(), FEATURE_CHECK_HEALTH_NAME, (healthConfig != null && healthConfig.isEnabled()) ? "1" : "0");
					Integer statsCollectionInterval = getStatsCollectionIntervalForNode(portal, node);
					// A resolved interval of 300 writes doStats=1 and statsInterval=300; an
					// interval of 0 or less writes doStats=0 and leaves statsInterval out.
					appendFeatureValue(featureDoc.getDocumentElement(), FEATURE_STATS_COLLECTION_NAME, statsCollectionInterval.intValue() > 0 ? "1" : "0");
					appendFeatureValue(featureDoc.getDocumentElement(), FEATURE_TRACEROUTE_NAME, IdentityOption.TRACEROUTE_ENABLED.isSet(driverOptions) ? "1" : "0");
					if (statsCollectionInterval.intValue() > 0)
					{
						appendFeatureValue(featureDoc.getDocumentElement(), FEATURE_STATS_COLLECTION_INTERVAL_NAME, statsCollectionInterval.toString());
					}
					// doEnabledCIDRs is 1 only when the resolved whitelist has at least one block;
					// the blocks themselves go into the driver-parameters document.
					Collection<CidrBlock> advWhitelist = (cidPropGroup != null)
							? cidPropGroup.getAdvancedWhitelist()
							: ((node.isIgnoreGlobalDriverChanges())
									? node.getAdvancedWhitelist()
									: portal.getDefaultAdvancedWhitelist());
					appendFeatureValue(
							featureDoc.getDocumentElement(), 
							"doEnabledCIDRs", 
							(advWhitelist != null && advWhitelist.size() > 0) ? "1" : "0");

					String featureXml = XMLUtil.toString(featureDoc);
					if (log.isDebugEnabled())
					{
						log.debug("Feature XML is: " + featureXml);
					}
					return featureXml;
	}

	/**
	 * Returns the resolved collection interval, or 0 when it is null. Gateways report 0 unless the
	 * portal collects station statistics. For example, a gateway with 300 and station statistics
	 * off gives 0, while a workstation with 300 gives 300. Non-positive values pass through
	 * unchanged, and callers treat anything not above 0 as off.
	 */
	private Integer getStatsCollectionIntervalForNode(Portal portal, Node node)
	{
		//Adding lines tocheck that collecting Stats from Station
		boolean collectStationStats = portal.isCollectStationStatistics();
		NodeGroup cidPropGroup = node.getCidPropertiesGroup();	
		Integer statsColPeriod = (cidPropGroup != null)
				? cidPropGroup.getStatisticsCollectionInterval() 
				: ((node.isIgnoreGlobalDriverChanges())
						? node.getStatisticsCollectionInterval()
						: portal.getDefaultStatisticsCollectionInterval());

				if (statsColPeriod != null && statsColPeriod > 0)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Node type: " + node.getType() + ", use defaults: " + !node.isIgnoreGlobalDriverChanges() + ", node stat interval: " + statsColPeriod + ", station stat capture: " + collectStationStats + ", stats on: " + (node.getType() != PolicyNodeType.GATEWAY || collectStationStats));
					}
					// Gateways only collect stats when station statistics are enabled
					statsColPeriod = ((node.getType() == PolicyNodeType.GATEWAY && !collectStationStats)
							? null
									: statsColPeriod);            	                    
				}	
				return (statsColPeriod != null) ? statsColPeriod.intValue(): 0;
	}

	/**
	 * A null value adds no feature element, so that feature is absent rather than written empty.
	 */
	private void appendFeatureValue(Element parent, String featureName, String featureValue)
	{
		if (featureValue != null)
		{
			Element featureElement = parent.getOwnerDocument().createElement(FEATURE_ELEMENT_NAME);
			featureElement.setAttribute(FEATURE_NAME_ATTRIBUTE_NAME, featureName);
			featureElement.setAttribute(FEATURE_VALUE_ATTRIBUTE_NAME, featureValue);
			parent.appendChild(featureElement);
		}
	}

	/**
	 * Builds the key table: the version from nodeDao, today's issue date and the realm, then one
	 * element per stored key by type, plus a derived tntAssetKey for every MASTER key. VERSION1
	 * and unlisted types become tntKeySeed, and GLOBAL becomes tntGlobalKey. MASTER gets
	 * tntMasterKey only on gateways, though its asset key is added for every node type. Keys with
	 * a null type add nothing.
	 */
	@SuppressWarnings({"rawtypes", "unused", "unchecked"})
	private String generateKeyTableXml(Node node, int realmId, KeyDao keyDao, NodeDao nodeDao) throws ParserConfigurationException, TransformerException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Generating keytable XML for node: " + node);
		}

		long keyTableVersion = nodeDao.getKeytableVersion(node);

		Document ktDoc = XMLUtil.createDocument(KEY_TABLE_ELEMENT_NAME);
		Element element = ktDoc.createElement(VERSION_ELEMENT_NAME);
		element.setTextContent(Long.toString(keyTableVersion));
		ktDoc.getDocumentElement().appendChild(element);
		element = ktDoc.createElement(ISSUE_DATE_ELEMENT_NAME);
		element.setTextContent(formatDate(new Date(), KEYTABLE_DATE_FORMAT));
		ktDoc.getDocumentElement().appendChild(element);
		element = ktDoc.createElement(REALM_ELEMENT_NAME);
		element.setTextContent(Integer.toString(realmId));
		ktDoc.getDocumentElement().appendChild(element);

		Collection<Key> keys = keyDao.getAll();
		byte[] firstAssetKeyValue = null;
		byte[] globalKeyValue = null;
		for (Key key : keys)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Processing key: " + key);
			}
			Element keyElement = null;
			if (key.getType() != null)
			{
				switch (key.getType())
				{
				case VERSION1:
					keyElement = ktDoc.createElement(TNT_KEY_SEED_ELEMENT_NAME);
					break;

				case GLOBAL:
					// Only the first GLOBAL key's value is kept for the UDP key; later global keys
					// are still written but do not change it.
					if (globalKeyValue == null)
					{
						globalKeyValue = key.getValue();
					}
					keyElement = ktDoc.createElement(TNT_GLOBAL_KEY_ELEMENT_NAME);
					break;

				case MASTER:
					if (node.getType() == PolicyNodeType.GATEWAY)
					{
						keyElement = ktDoc.createElement(TNT_MASTER_KEY_ELEMENT_NAME);
					}
					break;

				default:
					keyElement = ktDoc.createElement(TNT_KEY_SEED_ELEMENT_NAME);
					break;
				}
			}

			if (keyElement != null)
			{
				// A key id of 0 is passed as the global flag, so that entry gets realm 0 and the
				// GLOBAL comment instead of a date and a Base64 value.
				appendKeyAttributes(keyElement, key.getId() == 0, realmId, key.getCreationTime(), key.getValue());
				ktDoc.getDocumentElement().appendChild(keyElement);
			}

			if (key.getType() == KeyType.MASTER)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Generating asset key for master key: " + key);
				}
				keyElement = ktDoc.createElement("tntAssetKey");
				// The asset key is derived from the master key value, the realm and the node, so
				// it differs per machine; only the first one is kept as the UDP-key fallback.
				byte[] assetKeyValue = IdentityKeyUtil.generateAssetKeyValue(key.getValue(), realmId, node);
				if (firstAssetKeyValue == null)
				{
					firstAssetKeyValue = assetKeyValue;
				}
				appendKeyAttributes(keyElement, false, realmId, new Date(), assetKeyValue);
				ktDoc.getDocumentElement().appendChild(keyElement);
				if (log.isDebugEnabled())
				{
					log.debug("Asset key generated");
				}
			}
		}

		// tntUDPKey is written only when a global key exists. Its value is the global key when the
		// node's own IHostConfig has UDP_ENABLED, else the first asset key. This reads
		// node.getIHostConfig() directly, not through the group or portal resolution used by the
		// other tables.
		if (globalKeyValue != null)
		{
			Element keyElement = ktDoc.createElement(TNT_UDP_KEY_ELEMENT_NAME);
			appendKeyAttributes(keyElement, false, realmId, new Date(), (IdentityOption.UDP_ENABLED.isSet(node.getIHostConfig())) ? globalKeyValue : firstAssetKeyValue);
			ktDoc.getDocumentElement().appendChild(keyElement);
		}

		String ktXml = XMLUtil.toString(ktDoc);
		if (log.isDebugEnabled())
		{
			log.debug("Keytable XML is: " + ktXml);
		}
		return ktXml;
	}

	/**
	 * Non-global entries get the realm, a yyyyMMdd creation date and the Base64 value as text.
	 * Global entries get realm 0 and the GLOBAL comment, with no date and no value.
	 */
	private void appendKeyAttributes(Element keyElement, boolean isGlobal, int realmId, Date creationDate, byte[] value)
	{
		keyElement.setAttribute(KEY_TABLE_REALM_ATTRIBUTE_NAME, isGlobal ? "0" : Integer.toString(realmId));
		if (!isGlobal)
		{
			keyElement.setAttribute(KEY_TABLE_CREATION_DATE_ATTRIBUTE_NAME, formatDate(creationDate, KEYTABLE_DATE_FORMAT));
			keyElement.setTextContent(new String(Base64.getEncoder().encodeToString(value)));
		}
		else
		{
			keyElement.setAttribute(KEY_TABLE_COMMENT_ATTRIBUTE_NAME, KEY_TABLE_COMMENT_GLOBAL_NAME);
		}
	}

	/**
	 * Builds the driver-parameters document. Under stats it adds, each only when its input is
	 * non-empty or enabled: ping-test servers, document folders with extensions, traceroute ports,
	 * event-log filters and per-process network filters. Under the root it adds the enabled CIDR
	 * list and the optimization profile, if one applies. Every setting is resolved as group, then
	 * node (if it ignores global changes), then portal default.
	 */
	@SuppressWarnings({"rawtypes" })
	private String generateDriverParametersXml(Node node, Portal portal, License license) throws ParserConfigurationException, TransformerException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Generating driver parameters XML for node: " + node);
		}

		NodeGroup cidPropGroup = node.getCidPropertiesGroup();
		int driverConfig = (cidPropGroup != null)
				? cidPropGroup.getIHostConfig()
						: ((node.isIgnoreGlobalDriverChanges())
								? node.getIHostConfig()
										: portal.getDefaultIHostConfig());
		// Here the statistics options only decide whether the per-process network filters are
		// written.
		int statOptions = (cidPropGroup != null)
				? cidPropGroup.getDriverStatisticsOptions()
						: ((node.isIgnoreGlobalDriverChanges())
								? node.getDriverStatisticsOptions()
										: portal.getDefaultDriverStatisticsOptions());

		Document paramsDoc = XMLUtil.createDocument(DRIVER_PARAMS_ELEMENT_NAME);
		Element statsElement = paramsDoc.createElement(DRIVER_PARAMS_STATS_ELEMENT_NAME);
		paramsDoc.getDocumentElement().appendChild(statsElement);

		// Ping time specification - only specified if the list has entries
		List<String> networkTestServers = (cidPropGroup != null)
				? cidPropGroup.getNetworkTestServers()
						: ((node.isIgnoreGlobalDriverChanges())
								? node.getNetworkTestServers()
										: portal.getDefaultNetworkTestServers());
		if (log.isTraceEnabled())
		{
			log.trace("Network test servers: " + networkTestServers);
		}
		// One ipAddress element per test server, in list order; an empty or null list leaves
		// pingTime out entirely.
		if (networkTestServers != null && networkTestServers.size() > 0)
		{
			Element pingTimeElement = paramsDoc.createElement(DRIVER_PARAMS_PING_TIME_ELEMENT_NAME);
			statsElement.appendChild(pingTimeElement);
			Element ipAddressElement = null;
			for (String networkTestServer : networkTestServers)
			{
				ipAddressElement = paramsDoc.createElement(DRIVER_PARAMS_PING_TIME_IP_ADDRESS_ELEMENT_NAME);
				ipAddressElement.setTextContent(networkTestServer);
				pingTimeElement.appendChild(ipAddressElement);
			}
		}

		// Doc folder specification - only specified if at least one folder is set
		List<String> userDocFolders = (cidPropGroup != null)
				? cidPropGroup.getUserDocFolders()
						: ((node.isIgnoreGlobalDriverChanges())
								? node.getUserDocFolders()
										: portal.getDefaultUserDocFolders());
		List<String> userDocExtensions = (cidPropGroup != null)
				? cidPropGroup.getUserDocExtensions()
						: ((node.isIgnoreGlobalDriverChanges())
								? node.getUserDocExtensions()
										: portal.getDefaultUserDocExtensions());
		// Each folder gets its own folder element holding a name and every resolved extension. For
		// example, folders [A, B] and extensions [x, y] give two folder elements, each with a name
		// plus two ext children. Extensions without any folder produce nothing.
		if (userDocFolders != null && userDocFolders.size() > 0)
		{
			Element fileStatsElement = paramsDoc.createElement("fileStats");
			statsElement.appendChild(fileStatsElement);
			Element folderElement = null;
			Element nameElement = null;
			Element extElement = null;
			for (String folder : userDocFolders)
			{
				folderElement = paramsDoc.createElement("folder");
				fileStatsElement.appendChild(folderElement);
				nameElement = paramsDoc.createElement("name");
				nameElement.setTextContent(folder);
				folderElement.appendChild(nameElement);
				if (userDocExtensions != null)
				{
					for (String extension : userDocExtensions)
					{
						extElement = paramsDoc.createElement("ext");
						extElement.setTextContent(extension);
						folderElement.appendChild(extElement);
					}
				}
			}
		}

		// Traceroute port specification - only specified if the list has ports
		Set<Integer> traceroutePorts = (cidPropGroup != null)
				? cidPropGroup.getTraceroutePorts()
						: ((node.isIgnoreGlobalDriverChanges())
								? node.getTraceroutePorts()
										: portal.getDefaultTraceroutePorts());
		// Ports are written in the set's iteration order, one port element each; an empty set
		// leaves traceRoute out.
		if (traceroutePorts != null && !traceroutePorts.isEmpty())
		{
			Element trPortsElement = paramsDoc.createElement("traceRoute");
			Element trPortElement = null;
			statsElement.appendChild(trPortsElement);
			for (Integer port : traceroutePorts)
			{
				trPortElement = paramsDoc.createElement("port");
				trPortElement.setTextContent(port.toString());
				trPortsElement.appendChild(trPortElement);
			}
		}

		// Enabled CIDR whitelist
		Collection<CidrBlock> advancedWhitelist = (cidPropGroup != null)
				? cidPropGroup.getAdvancedWhitelist()
						: ((node.isIgnoreGlobalDriverChanges())
								? node.getAdvancedWhitelist()
										: portal.getDefaultAdvancedWhitelist());
		// Each block is written with CidrBlock.toString(); this list sits directly under the root,
		// not under stats.
		if (advancedWhitelist != null && advancedWhitelist.size() > 0)
		{
			Element advWlElement = paramsDoc.createElement("enabledCIDRs");
			Element cidrElement = null;
			paramsDoc.getDocumentElement().appendChild(advWlElement);
			for (CidrBlock cidr : advancedWhitelist)
			{
				cidrElement = paramsDoc.createElement("enabledCIDR");
				cidrElement.setTextContent(cidr.toString());
				advWlElement.appendChild(cidrElement);
			}
		}

		// Optimization profile
		Integer opId = (cidPropGroup != null)
				? cidPropGroup.getOptimizationProfileId()
						: ((node.isIgnoreGlobalDriverChanges())
								? node.getOptimizationProfileId()
										: portal.getDefaultOptimizationProfileId());
		if (opId != null)
		{
			// The optimizer is dropped when the license has ended. It is also dropped for an AWS
			// Marketplace license with metering active whose last billing time is more than
			// 4,500,000 ms (75 minutes) ago. For example, a last billing 80 minutes ago is
			// 4,800,000 ms, so the profile is omitted and a warning is logged.
			boolean expired = new Date().compareTo(license.getEndDate()) > 0;
			long lastMeteringMs = System.currentTimeMillis() - portal.getLastAwsBillingTime();
			if (license != null && 
					(expired || (
							license.isAwsMarketplace() &&
							portal.isAwsMeteringActive() != null &&
							portal.isAwsMeteringActive() &&
							lastMeteringMs > 4500000L
					))
			)
			{
				if (expired)
				{
					log.warn("Disabling optimizer for machine " + node.getName() + " as license is expired");
				}
				else
				{
					log.warn("Disabling optimizer for machine " + node.getName() + " as last metering time was " + lastMeteringMs + " ms ago");
				}
				opId = null;
			}
		}
		if (opId != null)
		{
			// A profile id that no longer resolves leaves the optimizationProfile element out,
			// with a warning.
			OptimizationProfile op = getOptimizationProfileDao().getById(opId);
			if (op != null)
			{
				Set<String> opExPaths = (cidPropGroup != null)
						? cidPropGroup.getOptimizationProfileExcludePaths()
								: ((node.isIgnoreGlobalDriverChanges())
										? node.getOptimizationProfileExcludePaths()
												: portal.getDefaultOptimizationProfileExcludePaths());
				Set<String> opExProcs = (cidPropGroup != null)
						? cidPropGroup.getOptimizationProfileExcludeProcs()
								: ((node.isIgnoreGlobalDriverChanges())
										? node.getOptimizationProfileExcludeProcs()
												: portal.getDefaultOptimizationProfileExcludeProcs());
				Set<String> opRaiseList = (cidPropGroup != null)
						? cidPropGroup.getOptimizationProfileRaiseList()
								: ((node.isIgnoreGlobalDriverChanges())
										? node.getOptimizationProfileRaiseList()
												: portal.getDefaultOptimizationProfileRaiseList());
				Set<String> opLowerList = (cidPropGroup != null)
						? cidPropGroup.getOptimizationProfileLowerList()
								: ((node.isIgnoreGlobalDriverChanges())
										? node.getOptimizationProfileLowerList()
												: portal.getDefaultOptimizationProfileLowerList());
				Set<String> opTerminateList = (cidPropGroup != null)
						? cidPropGroup.getOptimizationProfileTerminateList()
								: ((node.isIgnoreGlobalDriverChanges())
										? node.getOptimizationProfileTerminateList()
												: portal.getDefaultOptimizationProfileTerminateList());
				boolean opActivityLogging = (cidPropGroup != null)
						? cidPropGroup.isOptimizationProfileActivityLogging()
								: ((node.isIgnoreGlobalDriverChanges())
										? node.isOptimizationProfileActivityLogging()
												: portal.isDefaultOptimizationProfileActivityLogging());
				boolean opEnableMemoryTrim = (cidPropGroup != null)
						? cidPropGroup.isOptimizationProfileMemoryTrimming()
								: ((node.isIgnoreGlobalDriverChanges())
										? node.isOptimizationProfileMemoryTrimming()
												: portal.isDefaultOptimizationProfileMemoryTrimming());

				// Work on a copy so the stored profile is not modified
				op = SerializationUtils.clone(op);
				OptimizationProfileComponent opc = null;
				OptimizationProfileComponent iopc = null;
				// Finds the components named optimizer and IdleProcessTrim, ignoring case, and
				// stops scanning once both have been found.
				for (OptimizationProfileComponent c : op.getComponents())
				{
					if (c.getName().equalsIgnoreCase("optimizer"))
					{
						opc = c;
					}
					else if (c.getName().equalsIgnoreCase("IdleProcessTrim"))
					{
						iopc = c;
					}
					if (opc != null && iopc != null)
					{
						break;
					}
				}
				if (opc != null)
				{
					if (opExPaths != null)
					{
						// List settings are joined with semicolons, so {a.exe, b.exe} becomes
						// a.exe;b.exe. A null set leaves the parameter stored in the profile in
						// place.
						opc.getParameters().put("exclude_path_list", opExPaths.stream().collect(Collectors.joining(";")));
					}
					if (opExProcs != null)
					{
						opc.getParameters().put("exclude_process_list", opExProcs.stream().collect(Collectors.joining(";")));
					}
					if (opRaiseList != null)
					{
						opc.getParameters().put("raise_list", opRaiseList.stream().collect(Collectors.joining(";")));
					}
					if (opLowerList != null)
					{
						opc.getParameters().put("lower_list", opLowerList.stream().collect(Collectors.joining(";")));
					}
					if (opTerminateList != null)
					{
						opc.getParameters().put("terminate_list", opTerminateList.stream().collect(Collectors.joining(";")));
					}
					// The flag is inverted: activity logging on writes disable_logStatus=0, and
					// logging off writes 1.
					opc.getParameters().put("disable_logStatus", (opActivityLogging ? "0" : "1"));
				}
				else
				{
					log.warn("Optimizer profile component not found in profile " + opId);
				}
				if (iopc != null)
				{
					iopc.getParameters().put("enable_trim_mem", (opEnableMemoryTrim ? "1" : "0"));
				}
				else
				{
					log.warn("IdleProcessTrim profile component not found in profile " + opId);
				}
				// The profile is written as a name attribute and a name child, followed by one
				// element per component parameter, named by its key. Parameters from different
				// components land flat under the same parent. A key that is not a valid XML name
				// makes createElement throw DOMException.
				Element opProfileElement = paramsDoc.createElement("optimizationProfile");
				opProfileElement.setAttribute("name", op.getName());
				paramsDoc.getDocumentElement().appendChild(opProfileElement);
				Element opcKeyValueElement = null;
				opcKeyValueElement = paramsDoc.createElement("name");
				opcKeyValueElement.setTextContent(op.getName());
				opProfileElement.appendChild(opcKeyValueElement);
				for (OptimizationProfileComponent c : op.getComponents())
				{
					for (String key : c.getParameters().keySet())
					{
						opcKeyValueElement = paramsDoc.createElement(key);
						opcKeyValueElement.setTextContent(c.getParameters().get(key));
						opProfileElement.appendChild(opcKeyValueElement);
					}
				}
			}
			else
			{
				log.warn("No optimization profile found for ID: " + opId);
			}
		}

		// Event log settings, only written when event logging is enabled
		Set<String> logLogs = (cidPropGroup != null)
				? cidPropGroup.getEventLogLogs()
						: ((node.isIgnoreGlobalDriverChanges())
								? node.getEventLogLogs()
										: portal.getDefaultEventLogLogs());
		Set<String> logLevels = (cidPropGroup != null)
				? cidPropGroup.getEventLogLevels()
						: ((node.isIgnoreGlobalDriverChanges())
								? node.getEventLogLevels()
										: portal.getDefaultEventLogLevels());
		Set<String> logIds = (cidPropGroup != null)
				? cidPropGroup.getEventLogIds()
						: ((node.isIgnoreGlobalDriverChanges())
								? node.getEventLogIds()
										: portal.getDefaultEventLogIds());
		// The three sets are written only when EVENT_LOG_ENABLED is set, each as a comma-joined
		// list. A null set is left out, while an empty set writes an empty element.
		if (IdentityOption.EVENT_LOG_ENABLED.isSet(driverConfig))
		{
			Element logElement = null;
			if (logLogs != null)
			{
				logElement = paramsDoc.createElement(DRIVER_PARAMS_EVENT_LOG_LOGS);
				statsElement.appendChild(logElement);
				logElement.setTextContent(logLogs.stream().collect(Collectors.joining(",")));
			}
			if (logLevels != null)
			{
				logElement = paramsDoc.createElement(DRIVER_PARAMS_EVENT_LOG_LEVELS);
				statsElement.appendChild(logElement);
				logElement.setTextContent(logLevels.stream().collect(Collectors.joining(",")));
			}
			if (logIds != null)
			{
				logElement = paramsDoc.createElement(DRIVER_PARAMS_EVENT_LOG_IDS);
				statsElement.appendChild(logElement);
				logElement.setTextContent(logIds.stream().collect(Collectors.joining(",")));
			}
		}

		//Application network statistics filters
		if (StatisticsOption.PER_PROCESS_NETWORK.isSet(statOptions))
		{
			Set<String> appNetworkProcessNames = (cidPropGroup != null)
					? cidPropGroup.getApplicationProcessFilter()
							: ((node.isIgnoreGlobalDriverChanges())
									? node.getApplicationProcessFilter()
											: portal.getDefaultApplicationProcessFilter());
			Set<String> appNetworkDestPorts = (cidPropGroup != null)
					? cidPropGroup.getRemotePortFilter()
							: ((node.isIgnoreGlobalDriverChanges())
									? node.getRemotePortFilter()
											: portal.getDefaultRemotePortFilter());
			Set<String> appNetworkDestAddress = (cidPropGroup != null)
					? cidPropGroup.getIPAddressFilter()
							: ((node.isIgnoreGlobalDriverChanges())
									? node.getIPAddressFilter()
											: portal.getDefaultIPAddressFilter());
			Set<String> appNetworkDestSubnet = (cidPropGroup != null)
					? cidPropGroup.getSubnetFilter()
							: ((node.isIgnoreGlobalDriverChanges())
									? node.getSubnetFilter()
											: portal.getDefaultSubnetFilter());
			Set<String> appNetworkDestDomain = (cidPropGroup != null)
					? cidPropGroup.getDomainFilter()
							: ((node.isIgnoreGlobalDriverChanges())
									? node.getDomainFilter()
											: portal.getDefaultDomainFilter());
			// The processNetwork element is written whenever per-process network statistics are
			// on, even if every filter is empty.
			Element appNetworkElement = paramsDoc.createElement(DRIVER_PARAMS_PROCESS_NETWORK_ELEMENT_NAME);
			statsElement.appendChild(appNetworkElement);
			Element appNetChildElement = null;
			if (appNetworkProcessNames != null && !appNetworkProcessNames.isEmpty())
			{
				appNetChildElement = paramsDoc.createElement(DRIVER_PARAMS_PROCESS_NETWORK_PROCESS_ELEMENT_NAME);
				appNetChildElement.setTextContent(appNetworkProcessNames.stream().collect(Collectors.joining(",")));
				appNetworkElement.appendChild(appNetChildElement);
			}
			if (appNetworkDestPorts != null && !appNetworkDestPorts.isEmpty())
			{
				appNetChildElement = paramsDoc.createElement(DRIVER_PARAMS_PROCESS_NETWORK_DPORT_ELEMENT_NAME);
				appNetChildElement.setTextContent(appNetworkDestPorts.stream().collect(Collectors.joining(",")));
				appNetworkElement.appendChild(appNetChildElement);
			}
			// Addresses and subnets share one destinationAddress element. For example, addresses
			// {a1} and subnets {s1, s2} give a1,s1,s2. With no addresses, the subnets are written
			// without a leading comma.
			if ((appNetworkDestAddress != null && !appNetworkDestAddress.isEmpty()) ||
					(appNetworkDestSubnet != null && !appNetworkDestSubnet.isEmpty()))
			{
				appNetChildElement = paramsDoc.createElement(DRIVER_PARAMS_PROCESS_NETWORK_DADDR_ELEMENT_NAME);
				String values = (appNetworkDestAddress != null) ? appNetworkDestAddress.stream().collect(Collectors.joining(",")) : "";
				if (appNetworkDestSubnet != null && !appNetworkDestSubnet.isEmpty())
				{
					values = values + (values.length() > 0 ? "," : "") + appNetworkDestSubnet.stream().collect(Collectors.joining(","));
				}
				appNetChildElement.setTextContent(values);
				appNetworkElement.appendChild(appNetChildElement);
			}
			if (appNetworkDestDomain != null && !appNetworkDestDomain.isEmpty())
			{
				appNetChildElement = paramsDoc.createElement(DRIVER_PARAMS_PROCESS_NETWORK_DDOM_ELEMENT_NAME);
				appNetChildElement.setTextContent(appNetworkDestDomain.stream().collect(Collectors.joining(",")));
				appNetworkElement.appendChild(appNetChildElement);
			}
		}
		String xmlString = XMLUtil.toString(paramsDoc);
		if (log.isDebugEnabled())
		{
			log.debug("Parameters xml is: " + xmlString);
		}
		return xmlString;
	}

	/**
	 * Builds the options table: a version element, then an Identity element whose attributes carry
	 * the resolved driver configuration, license state and statistics options, then an optional
	 * collectors list. Gateways have two bits cleared first. Collector destinations come from the
	 * two caches built by init(), which is why this method declares ExecutionException.
	 */
	private String generateOptionsXml(Node node, Portal portal, License license) throws ParserConfigurationException, TransformerException, ExecutionException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Generating options XML for node: " + node);
		}

		Document optionsDoc = XMLUtil.createDocument(OPTION_TABLE_ELEMENT_NAME);
		Element versionElement = optionsDoc.createElement(VERSION_ELEMENT_NAME);
		versionElement.setTextContent(OPTIONS_TABLE_VERSION);
		optionsDoc.getDocumentElement().appendChild(versionElement);
		NodeGroup cidPropGroup = node.getCidPropertiesGroup();
		int driverConfig = (cidPropGroup != null)
				? cidPropGroup.getIHostConfig()
						: ((node.isIgnoreGlobalDriverChanges())
								? node.getIHostConfig()
										: portal.getDefaultIHostConfig());

								// Gateway machines always disable the collection of stats only during logins
								if (node instanceof Gateway)
								{
									driverConfig = IdentityOption.ONLY_COLLECT_STATS_DURING_LOGINS.clear(driverConfig);

									// Gateways never auto install
									driverConfig = IdentityOption.AUTO_INSTALL.clear(driverConfig);
								}

								Element identityElement = optionsDoc.createElement(IDENTITY_ELEMENT_NAME);
								optionsDoc.getDocumentElement().appendChild(identityElement);

								identityElement.setAttribute(OPTION_TABLE_MODIFY_DEFAULTS_ATTRIBUTE_NAME, booleanToYesNo(IdentityOption.ALLOW_OVERRIDE.isSet(driverConfig)));
								identityElement.setAttribute(OPTION_TABLE_ALLOW_GLOBAL_ATTRIBUTE_NAME, booleanToYesNo(IdentityOption.ALLOW_GLOBAL.isSet(driverConfig)));
								identityElement.setAttribute(OPTION_TABLE_PROTECTION_ENABLED_ATTRIBUTE_NAME, booleanToYesNo(IdentityOption.PROTECTION_ENABLED.isSet(driverConfig)));
								identityElement.setAttribute(OPTION_TABLE_UDP_ENABLED_ATTRIBUTE_NAME, booleanToYesNo(IdentityOption.UDP_ENABLED.isSet(driverConfig)));
								identityElement.setAttribute(OPTION_TABLE_TCP_ENABLED_ATTRIBUTE_NAME, booleanToYesNo(IdentityOption.TCP_ENABLED.isSet(driverConfig)));
								identityElement.setAttribute(OPTION_TABLE_CHALLENGE_RESPONSE_ATTRIBUTE_NAME, booleanToYesNo(IdentityOption.CHALLENGE_RESPONSE.isSet(driverConfig)));
								identityElement.setAttribute(OPTION_TABLE_DEBUG_LOGGING_ATTRIBUTE_NAME, booleanToYesNo(IdentityOption.DEBUG_LOGGING_ENABLED.isSet(driverConfig)));
								identityElement.setAttribute(OPTION_TABLE_REPLAY_PROTECTION_ATTRIBUTE_NAME, booleanToYesNo(IdentityOption.REPLAY_PROTECTION_ENABLED.isSet(driverConfig)));
								identityElement.setAttribute(OPTION_TABLE_DISPLAY_HEALTH_ICON_ATTRIBUTE_NAME, booleanToYesNo(IdentityOption.DISPLAY_HEALTH_ICON.isSet(driverConfig)));
								identityElement.setAttribute(OPTION_TABLE_LOGIN_ROLLUP_ICON_ATTRIBUTE_NAME, booleanToYesNo(IdentityOption.LOGIN_ROLLUP.isSet(driverConfig)));
								identityElement.setAttribute(OPTION_TABLE_AUTO_INSTALL_ATTRIBUTE_NAME, booleanToYesNo(IdentityOption.AUTO_INSTALL.isSet(driverConfig)));
								// Writes 2 when PROTOCOL_VERSION_2 is set, else 1.
								identityElement.setAttribute(OPTION_TABLE_PROTOCOL_VERSION_ATTRIBUTE_NAME, Integer.toString(IdentityOption.PROTOCOL_VERSION_2.isSet(driverConfig) ? 2 : 1));								
								identityElement.setAttribute(OPTION_TABLE_DHCP_RELAY_ATTRIBUTE_NAME, booleanToYesNo(IdentityOption.DHCP_RELAY.isSet(driverConfig)));
								identityElement.setAttribute("traceRouteNames", booleanToYesNo(IdentityOption.TRACEROUTE_RDNS_ENABLED.isSet(driverConfig)));
								// Numeric settings use the same group, node, portal resolution and
								// are written as decimal strings.
								identityElement.setAttribute(OPTION_TABLE_UPDATE_INTERVAL_ATTRIBUTE_NAME, Integer.toString((cidPropGroup != null) ? cidPropGroup.getIDriverUpdateInterval() : (node.isIgnoreGlobalDriverChanges() ? node.getIDriverUpdateInterval() : portal.getDefaultIDriverUpdateInterval())));
								// Gateways always get autoRemove 0. Other nodes get their own
								// auto-delete days, which are not resolved through the group or
								// the portal.
								identityElement.setAttribute(OPTION_TABLE_AUTO_REMOVE_ATTRIBUTE_NAME, Integer.toString((node.getType() != PolicyNodeType.GATEWAY) ? node.getNumAutoDeleteDays() : 0));
								identityElement.setAttribute(OPTION_TABLE_STATS_ONLY_DURING_LOGINS, booleanToYesNo(IdentityOption.ONLY_COLLECT_STATS_DURING_LOGINS.isSet(driverConfig)));
								identityElement.setAttribute(OPTION_TABLE_MAX_REPORT_RETENTION, Integer.toString((cidPropGroup != null) ? cidPropGroup.getCidRetentionPeriodDays() : (node.isIgnoreGlobalDriverChanges() ? node.getCidRetentionPeriodDays() : portal.getDefaultCidRetentionPeriodDays())));
								identityElement.setAttribute(OPTION_TABLE_MAX_REPORT_UPLOADS, Integer.toString((cidPropGroup != null) ? cidPropGroup.getCidMaxUploadCount() : (node.isIgnoreGlobalDriverChanges() ? node.getCidMaxUploadCount() : portal.getDefaultCidMaxUploadCount())));

								// Tell the drivers whether the licensed user count has been exceeded
								boolean userLicenseExceeded = false;
								// For a concurrent license the count is the floor of the 7-day
								// active-user average; otherwise it is the current logged-in count
								// from userDao. The flag can be set only when enforcement is on
								// and the maximum is above 0. With a maximum of 100, an average of
								// 100.7 floors to 100 and is not exceeded, while 101.2 floors to
								// 101 and is exceeded.
								LicenseConcurrencyStatus lcs = (license.isConcurrent() ? getLicenseDao().getLicenseConcurrencyStatus() : null); 
								if (license.isUserLimitEnforced() && license.getMaximumNumberOfUsers() > 0)
								{
									double loggedInCount = (lcs != null) ? Math.floor(lcs.getActiveUsers7DayAverage()) : getUserDao().getLoggedInCount();
									userLicenseExceeded = loggedInCount > license.getMaximumNumberOfUsers();
								}
								identityElement.setAttribute(OPTION_TABLE_USER_LICENSE_EXCEEDED, booleanToYesNo(userLicenseExceeded));

								appendInboundHealthProtectionOption(driverConfig, identityElement);

								// The process count comes from the same group, node, portal
								// resolution, as a decimal string.
								identityElement.setAttribute(OPTION_TABLE_STATS_NUM_PROCESSES, Integer.toString(
										(cidPropGroup != null) 
										? cidPropGroup.getStatisticsNumberOfProcesses().intValue() : (node.isIgnoreGlobalDriverChanges()
												? node.getStatisticsNumberOfProcesses().intValue() : portal.getDefaultStatisticsNumberOfProcesses().intValue())
										)
										);
								int statOptions = (cidPropGroup != null) 
										? cidPropGroup.getDriverStatisticsOptions() : (node.isIgnoreGlobalDriverChanges()
												? node.getDriverStatisticsOptions() : portal.getDefaultDriverStatisticsOptions());
								// Writes one yes/no attribute for each entry of the aligned key
								// and option arrays.
								for (int i = 0; i < STAT_OPTION_KEYS.length; i++)
								{
									identityElement.setAttribute(STAT_OPTION_KEYS[i], booleanToYesNo(
											STAT_OPTIONS[i].isSet(statOptions))
											);
								}

								// The three login-breakdown sub-flags are written as yes only when
								// LOGIN_EVENT_BREAKDOWN is also set. doLoginBreakdownDisableEtw is
								// inverted: with the parent set, it is yes when
								// LOGIN_EVENT_BREAKDOWN_USE_OS_LOG is clear and no when it is set.
								identityElement.setAttribute("doLoginBreakdownMachine",
										booleanToYesNo(
												StatisticsOption.LOGIN_EVENT_BREAKDOWN.isSet(statOptions) &&
												StatisticsOption.LOGIN_EVENT_BREAKDOWN_MACHINE.isSet(statOptions)));

								identityElement.setAttribute("doLoginBreakdownProcess",
										booleanToYesNo(
												StatisticsOption.LOGIN_EVENT_BREAKDOWN.isSet(statOptions) &&
												StatisticsOption.LOGIN_EVENT_BREAKDOWN_PROCESS.isSet(statOptions)));

								identityElement.setAttribute("doLoginBreakdownDisableEtw",
										booleanToYesNo(
												StatisticsOption.LOGIN_EVENT_BREAKDOWN.isSet(statOptions) &&
												!StatisticsOption.LOGIN_EVENT_BREAKDOWN_USE_OS_LOG.isSet(statOptions)));

								// Special case - if we are only doing folder info on physical desktops or
								// desktops only, then we need to apply specific logic here
								boolean doFolderStats = StatisticsOption.FOLDER_INFO.isSet(statOptions);
								// Folder statistics are narrowed by two restrictions. With
								// FOLDER_INFO_PHYSICAL_DESKTOP_ONLY, a VM workstation gets no.
								// With FOLDER_INFO_DESKTOP_ONLY, a physical server gets no and a
								// VM workstation gets yes. A node without OS information counts as
								// not a server.
								if (doFolderStats)
								{
									boolean isVM = node.getVmType() != null;
									boolean isServer = node.getOsInformation() != null && node.getOsInformation().isServer();
									doFolderStats &=
											!StatisticsOption.FOLDER_INFO_PHYSICAL_DESKTOP_ONLY.isSet(statOptions) ||
											(!isVM && !isServer);
									doFolderStats &=
											!StatisticsOption.FOLDER_INFO_DESKTOP_ONLY.isSet(statOptions) ||
											!isServer;
								}
								identityElement.setAttribute("doFolderStats", booleanToYesNo(doFolderStats));

								// Gateway collect data alters collection destination
								Collection<String> collectorDests = null;
								if (node instanceof Gateway && ((Gateway)node).isCollectCidData())
								{
									collectorDests = Lists.newArrayList("127.0.0.1");
								}
								else
								{
									// Get collector group
									TrustedNetwork defaultCg = null;
									try
									{
										// The collector group id is the group's if set, else the
										// node's, else defaultTnId.
										defaultCg = trustedNetworkCache.get(
												(cidPropGroup != null && cidPropGroup.getCollectorGroupId() != null) 
												? cidPropGroup.getCollectorGroupId()
														: (node.getCollectorGroupId() != null)
														? node.getCollectorGroupId()
																: defaultTnId
										);
									}
									catch (UncheckedExecutionException e)
									{

										// Only a missing trusted network falls back to
										// defaultTnId; any other load failure is rethrown. The
										// fallback get can itself fail if the default network has
										// been removed.
										if (ExceptionUtils.getRootCause(e) instanceof IncorrectResultSizeDataAccessException) 
										{
											log.warn("No collector group found for ID: " + node.getCollectorGroupId() + ", setting to default");
											defaultCg = trustedNetworkCache.get(defaultTnId);
										}
										else throw e;
									}
									collectorDests = tnCollectorDestCache.get(defaultCg);
								}
								// An empty collector list leaves the collectors element out.
								if (collectorDests.size() > 0)
								{
									Element collectorsElement = optionsDoc.createElement("collectors");
									optionsDoc.getDocumentElement().appendChild(collectorsElement);
									for (String colDest : collectorDests)
									{
										Element collectorElement = optionsDoc.createElement("collector");
										collectorElement.setTextContent(colDest);
										collectorsElement.appendChild(collectorElement);
									}
								}

								String xmlString = XMLUtil.toString(optionsDoc);
								if (log.isDebugEnabled())
								{
									log.debug("Options xml is: " + xmlString);
								}
								return xmlString;
	}

	public GatewayDao getGatewayDao()
	{
		return gatewayDao;
	}

	public void setGatewayDao(GatewayDao gatewayDao)
	{
		this.gatewayDao = gatewayDao;
	}

	/**
	 * Copies the portal's default health configuration and replaces its OS map with a single fresh
	 * entry. Gateways therefore get the portal's general settings with one default per-OS section.
	 * The portal default must be non-null.
	 */
	private SystemHealthCheckConfiguration getApplianceHealthConfiguration(Portal p)
	{
		// Get a clone of the config
		SystemHealthCheckConfiguration applianceHealthConfig = (SystemHealthCheckConfiguration)p.getDefaultSystemHealthCheckConfiguration().clone();

		// Create a brand new linux configuration
		OsHealthCheckConfiguration linuxHealthConfig = getDataObjectFactory().createOsHealthCheckConfiguration();

		// Clear the OS config list and set it to have only a generic linux config
		Map osConfigMap = new HashMap(1);
		osConfigMap.put(2, linuxHealthConfig);
		applianceHealthConfig.setOsConfigurations(osConfigMap);

		return applianceHealthConfig;
	}

	public DataObjectFactory getDataObjectFactory()
	{
		return factory;
	}

	public void setDataObjectFactory(DataObjectFactory factory)
	{
		this.factory = factory;
	}

	/**
	 * Serialises the health configuration to XML, substituting the appliance configuration for
	 * gateways so that a gateway's own settings are not used. Returns null for a null
	 * configuration.
	 */
	@SuppressWarnings("unchecked")
	private String getHealthParameterSet(Node node, Portal portal, SystemHealthCheckConfiguration healthConfig)
	{
		if (healthConfig == null)
		{
			return null;
		}

		String healthConfigXml = (
				new SystemHealthCheckConfigurationXmlSerializableAdapter(
						(node.getType() == PolicyNodeType.GATEWAY)
						?
								getApplianceHealthConfiguration(portal)
								:
									healthConfig
								,
								false
						)
		).toXml();
		if (log.isDebugEnabled())
		{
			log.debug("Health config is: " + healthConfigXml);
		}
		return healthConfigXml;
	}

	/**
	 * Looks up by SID locally, then in the support center when asked. A gateway result is reloaded
	 * through gwDao by its id, so the caller gets the gateway object.
	 */
	private Node getNodeBySid(int sid, GatewayDao gwDao, NodeDao nodeDao, boolean checkSupportCenter) throws DataAccessException
	{
		if (log.isDebugEnabled())
		{
			log.debug("SID found in request.. checking by sid");
		}
		Node node = nodeDao.getBySid(sid);
		if (node == null && checkSupportCenter)
		{
			node = getSupportCenterNodeDao().getBySid(sid);
		}
		if (node != null && node.getType() == PolicyNodeType.GATEWAY)
		{
			node = (Node) gwDao.getById(node.getId());
		}
		return node;
	}

	/**
	 * Returns candidate nodes for a non-VM request, or null. When isExistingIp is true it returns
	 * null at once, which leads the caller to create a new node. Otherwise it tries, in order: a
	 * SID lookup, accepted only if it finds a gateway; the unique OS id; then the FQDN locally, or
	 * in the support center the FQDN followed by the client IP.
	 */
	@SuppressWarnings("unchecked")
	private Collection<Node> getNodesLegacy(CertificateRequest request, GatewayDao gwDao, NodeDao nodeDao, InetAddress clientIp, boolean isExistingIp, boolean checkSupportCenter) throws DataAccessException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Looking for node.  SID = " + request.getSid() + ", FQMN = " + request.getFQDN() + ", IP = " + clientIp + ", check supportcenter = " + checkSupportCenter);
		}
		Collection<Node> existingNodes = null;
		if (!isExistingIp)
		{
			if (request.getSid() > 0)
			{
				Node node =
						checkSupportCenter ? getSupportCenterNode(request.getSid(), null, null, null, null) : getNodeBySid(request.getSid(), gwDao, nodeDao, checkSupportCenter);
						if (node != null && node.getType() == PolicyNodeType.GATEWAY)
						{
							existingNodes = Arrays.asList(node);
						}
			}
			if (existingNodes == null)
			{

				if (StringUtil.defined(request.getOsId()))
				{

					Node nde = (Node) nodeDao.getByUniqueOsIdentifier(request.getOsId());
					if (nde != null)
					{
						existingNodes = Arrays.asList(nde);
					}
				}
				if (existingNodes == null)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Looking up node by FQMN: " + request.getFQDN());
					}
					if (checkSupportCenter)
					{
						Node scNode = getSupportCenterNode(null, null, null, request.getFQDN(), clientIp);
						if (scNode == null)
						{
							// Fall back to lookup by IP
							if (log.isDebugEnabled())
							{
								log.debug("No nodes found with name.  Searching by ip: " + clientIp);
							}
							scNode = getSupportCenterNode(null, null, null, null, clientIp);
						}
						if (scNode != null)
						{
							existingNodes = Arrays.asList(scNode);
						}
					}
					else
					{
						existingNodes = nodeDao.getByFqmn(request.getFQDN());
					}
				}
			}
		}
		return existingNodes;
	}

	/**
	 * Queries the support-center store by a single criterion, the first non-null of sid,
	 * hwProfile, name, fqmn and ip; later arguments are ignored, which is why callers retry by IP
	 * in a separate call. More than one match throws IncorrectResultSizeDataAccessException, and
	 * no criterion at all throws IllegalStateException. A gateway result also throws. A found node
	 * is marked with REMOTE_OBJECT_MAP_KEY.
	 */
	private Node getSupportCenterNode(Integer sid, String hwProfile, String name, String fqmn, InetAddress ip)
	{
		if (log.isDebugEnabled())
		{
			log.debug("Checking for node in supportcenter.  SID = " + sid + ", hwProfile = " + hwProfile + ", name = " + name + ", fqhn = " + fqmn + ", ip + " + ip);
		}

		Node node = null;

		if (sid != null)
		{
			node = getSupportCenterNodeDao().getBySid(sid);
		}
		else if (hwProfile != null)
		{
			node = getSupportCenterNodeDao().getByHardwareProfile(hwProfile);
		}
		else if (name != null)
		{
			Collection<Node> nodes = getSupportCenterNodeDao().getByName(name, null);
			if (nodes != null && nodes.size() > 1)
			{
				throw new IncorrectResultSizeDataAccessException(1, nodes.size());
			}
			node = (nodes.size() > 0) ? nodes.iterator().next() : null;
		}
		else if (fqmn != null)
		{
			Collection<Node> nodes = getSupportCenterNodeDao().getByFqmn(fqmn);
			if (nodes != null && nodes.size() > 1)
			{
				throw new IncorrectResultSizeDataAccessException(1, nodes.size());
			}
			node = (nodes.size() > 0) ? nodes.iterator().next() : null;
		}
		else if (ip != null)
		{
			Collection<Node> nodes = getSupportCenterNodeDao().getByIp(ip);
			if (nodes != null && nodes.size() > 1)
			{
				throw new IncorrectResultSizeDataAccessException(1, nodes.size());
			}
			node = (nodes.size() > 0) ? nodes.iterator().next() : null;
		}
		else
		{
			throw new IllegalStateException("Must specify at least sid, hw profile, name, fqhn, or ip");
		}

		if (node != null && node.getType() == PolicyNodeType.GATEWAY)
		{
			throw new IllegalStateException("Cannot retrieve stations from supportcenter");
		}

		if (node != null)
		{
			node.getTransientValues().put(REMOTE_OBJECT_MAP_KEY, true);
		}

		if (log.isDebugEnabled())
		{
			if (node != null)
			{
				log.debug("Node " + node.getName() + " with SID " + node.getSid() + " found in supportcenter");
			}
			else
			{
				log.debug("No node found in supportcenter");
			}
		}

		return node;
	}


	/**
	 * Returns candidate nodes for a VM request, or null. It looks up by SID (kept only for
	 * gateways), then by OS id, then by VM info as a hardware profile, merging or rejecting when
	 * the last two disagree. With non-persistent desktops enabled and nothing found, it falls back
	 * to a name lookup. A node found by SID, OS id or hardware takes precedence over a name match.
	 */
	private Collection<Node> getNodesVm(CertificateRequest request, Portal portal, GatewayDao gwDao, NodeDao nodeDao, boolean checkSupportCenter) throws DataAccessException
	{
		Collection<Node> nodes = null;
		Object o = null;
		if (request.getSid() > 0)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Looking for existing node with SID " + request.getSid());
			}
			o = checkSupportCenter ? getSupportCenterNode(request.getSid(), null, null, null, null) : nodeDao.getBySid(request.getSid());
					if (o != null && ((Node) o).getType() != PolicyNodeType.GATEWAY)
					{
						log.debug("SID included in registration request but associated node: " + ((Node) o).getName() + " not gateway.  Ignoring SID.");
						// A SID that points at a non-gateway is also cleared from the request, so
						// createNode will not copy it onto a new node.
						request.setSid(-1);
						o = null;
					}

					else if (o != null && ((Node) o).getType() == PolicyNodeType.GATEWAY && (!(o instanceof Gateway)))
					{
						o = gwDao.getById(((Node) o).getId());
					}
					if (log.isDebugEnabled())
					{
						log.debug("Found machine " + o + " by SID");
					}
		}

		if (o == null)
		{
			if (StringUtil.defined(request.getOsId()))
			{
				o = nodeDao.getByUniqueOsIdentifier(request.getOsId());
			}
		}

		// The hardware lookup also runs when the node found by SID or OS id has no VM type, so
		// that record can pick up VM details from a hardware match.
		if (o == null || ((Node) o).getVmType() == null)
		{
			String commonName = "";
			if (request != null)
			{
				commonName = request.getCommonName();
			}

			Node byHwNode = null;
			if (StringUtils.isNotEmpty(request.getVmInfo()) && ! portal.isUsingVmwareViewNonPersistentDesktops())
			{
				byHwNode = checkSupportCenter ? getSupportCenterNode(null, request.getVmInfo(), null, null, null) : nodeDao.getByHardwareProfile(request.getVmInfo());
			}
			else
			{
				if (log.isDebugEnabled())
				{
					log.debug("Ignoring UUID in non-persistent scenario");
				}
			}

			// Two different records exist for one machine. If the hardware match has a domain,
			// registration is refused with an audit at level 0. Otherwise its VM type and
			// management system are copied onto the node found by SID or OS id, and the hardware
			// match is deleted.
			if (byHwNode != null && o != null)
			{
				if (((Node) o).getId() != byHwNode.getId())
				{
					if (byHwNode.getDomain() != null)
					{
						String msg = "Found duplicate machine with VM ID of " + request.getVmInfo() + " but with different OS ID.  Disallowing registration: CertificateRequest Common Name: " + commonName;
						log.error(msg);
						doAudit(msg, 0);
						throw new PermissionDeniedDataAccessException(msg, null);
					}
					else
					{
						((Node) o).setVirtualManagementSystem(byHwNode.getVirtualManagementSystem());
						((Node) o).setVmType(byHwNode.getVmType());
						doAudit("Merging existing machine " + byHwNode.getName() + " into registering machine " + ((Node) o).getName() + ".  The machine " + byHwNode.getName() + " will be deleted.: CertificateRequest Common Name: " + commonName, 3);
						nodeDao.delete(byHwNode);
					}
				}
			}
			else if (o == null)
			{
				o = byHwNode;
			}
		}

		// There is no node found by UUID, check to see if we should allow non-persistent lookup by name
		if (o == null && portal.isUsingVmwareViewNonPersistentDesktops())
		{
			if (log.isDebugEnabled())
			{
				log.debug("No VM found by uuid, allowing lookup by name");
			}

			if (checkSupportCenter)
			{
				Node scNode = getSupportCenterNode(null, null, request.getCommonName(), null, null);
				if (scNode != null)
				{
					nodes = Arrays.asList(scNode);
				}
			}
			else
			{
				// First attempt to lookup node by FQMN to ensure uniqueness in mixed FQHN case
				nodes = nodeDao.getByFqmn(request.getFQDN());
				// A unique FQMN match is used directly; zero or several matches fall back to the
				// short name.
				if (nodes.size() != 1)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Either no host found with FQHN: " + request.getFQDN() + " or more than one found.");
					}

					// The FQMN lookup was not unique, so look by short name
					nodes = nodeDao.getByName(request.getCommonName(), null);
					if (nodes.size() == 1)
					{
						Node shortNameNode = nodes.iterator().next();
						// A short-name match is refused when its FQMN is set and equals neither
						// the request's FQDN nor its common name, ignoring case. For example, a
						// request for pc1.lan with common name pc1 and a stored FQMN of pc1.other
						// is refused. A node whose stored FQMN is empty is reused.
						if (StringUtils.isNotEmpty(shortNameNode.getFQMN()) &&
								(!shortNameNode.getFQMN().equalsIgnoreCase(request.getFQDN()) &&
										(!shortNameNode.getFQMN().equalsIgnoreCase(request.getCommonName()))))
						{
							log.debug("Found machine " + shortNameNode.getName() + " but already has FQHN of " + shortNameNode.getFQMN() + ".  Not using this node");
							nodes = null;
						}
						else
						{
							if (log.isDebugEnabled())
							{
								log.debug("Found machine " + shortNameNode.getName() + " by short name and allowable existing FQHN: " + shortNameNode.getFQMN() + ", reusing");
							}
						}
					}
					else
					{
						nodes = null;
					}
				}
			}
			// A single name match is reused with a warning, since its VM identity did not match.
			if (nodes != null && nodes.size() > 1)
			{
				throw new IncorrectResultSizeDataAccessException(1, nodes.size());
			}
			else if (nodes != null && nodes.size() > 0 && log.isWarnEnabled())
			{
				log.warn("Found existing node by name " + request.getCommonName() + " but has different VM identification.  Allowing re-use as defined by configuration");
			}
		}

		if (o != null)
		{
			nodes = Arrays.asList((Node) o);
		}
		return nodes;
	}

	/**
	 * Picks among legacy candidates: first a hardware match, then an FQDN match, and with neither
	 * it creates a new WORKSTATION node. An FQDN match whose node already has a certificate is
	 * refused unless the same-IP case applies. An uncertified FQDN match is returned with an
	 * audit, and a hardware match is returned as it is.
	 */
	private Node getNodeLegacy(
			CertificateRequest request,
			Collection<Node> existingNodes,
			Portal portal,
			NodeDao nodeDao,
			GatewayDao gwDao,
			InetAddress clientIp,
			boolean allowIpUpdate,
			boolean isVm,
			License license,
			boolean isUpdate
	)
			throws DataAccessException
	{
		Node existingNode = getNodeWithMatchingHardware(request, existingNodes);
		String commonName = "";
		if (request != null)
		{
			commonName = request.getCommonName();
		}
		if (existingNode == null)
		{
			//Look by name
			existingNode = getNodeWithMatchingName(request, existingNodes);
			if (existingNode == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Nodes found but none match hardware profile and none match name - returning new");
				}

				// No match by hardware or name, so create a new workstation node
				return createNode(request, portal, nodeDao, clientIp, null, false);
			}
			else if (existingNode.getIHostCertificate() != null)
			{
				// The special case needs the same IP, a positive stored SID that differs from the
				// request's, and a different FQMN. The request is then re-run with isExistingIp
				// true, so getNodesLegacy returns null and the re-run creates a new node, subject
				// to the license check.
				if (existingNode.getManagementInterface().getIpAddress().equals(clientIp.getHostAddress()) &&	//Same IP, 'and'
						existingNode.getSid().intValue() > 0 &&																				// old SID > 0, 'and'
						existingNode.getSid().intValue() != request.getSid() &&																// old SID !=  req SID 'and'
						!existingNode.getFQMN().equals(request.getFQDN()))																	// old FQHN != req FQHN
				{
					log.warn("Allowing request from " + clientIp.getHostAddress() + " even though it matches the IP of an existing node.");
					return getNodeFromCertificateRequest(request, portal, gwDao, nodeDao, clientIp, true, allowIpUpdate, isVm, license, isUpdate);
				}

				//Different node but same request information
				log.warn("Different node but same request information - not allowing re-activation");
				doAudit("Activation request from " + clientIp.getHostAddress() + " for machine " + (StringUtil.defined(existingNode.getName()) ? existingNode.getName() : request.getFQDN()) + " denied as " + (StringUtil.defined(existingNode.getName()) ? existingNode.getName() : request.getFQDN()) + " is already activated: CertificateRequest Common Name: " + commonName, 1);
				// Otherwise the name already belongs to an activated machine, so the request is
				// audited at level 1 and refused.
				throw new DataIntegrityViolationException("Activated node already exists");
			}
			else
			{
				doAudit("Allowing activation request from " + clientIp.getHostAddress() + " for machine " + (StringUtil.defined(existingNode.getName()) ? existingNode.getName() : request.getFQDN()) + " as machine has not been activated: " +
						"Certificate Request Common Name: " + commonName, 3);
			}
		}
		return existingNode;
	}

	/**
	 * A server request under a license that includes the server product uses that product's limit.
	 * Otherwise the limit is the smallest among the licensed assessment and diagnostics products,
	 * or Integer.MAX_VALUE if neither is licensed. For example, limits of 500 and 200 give 200.
	 */
	private int getLicenseMachineLimit(License license, boolean isServer)
	{
		int limit = Integer.MAX_VALUE;
		if (license.getLicensedProducts().contains(LicensedProducts.STRATUSPHERE_FIT_SERVER) && isServer)
		{
			limit = license.getProductMachineLimits().get(LicensedProducts.STRATUSPHERE_FIT_SERVER);
		}
		else
		{
			if (license.getLicensedProducts().contains(LicensedProducts.STRATUSPHERE_ASSESSMENT))
			{
				limit = Math.min(limit, license.getProductMachineLimits().get(LicensedProducts.STRATUSPHERE_ASSESSMENT));
			}
			if (license.getLicensedProducts().contains(LicensedProducts.STRATUSPHERE_DIAGNOSTICS))
			{
				limit = Math.min(limit, license.getProductMachineLimits().get(LicensedProducts.STRATUSPHERE_DIAGNOSTICS));
			}
		}
		return limit;
	}

	/**
	 * Resolves the node for a registration. Local candidates are searched first; if there are none
	 * and the portal names a support-center server, the same search runs against it. A local
	 * candidate is updated, saved and associated with the requested group. A support-center
	 * candidate, or no candidate, leads to createNode after the license limit check. A VM request
	 * without VM info throws IllegalStateException.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Node getNodeFromCertificateRequest(
			CertificateRequest request,
			Portal portal,
			GatewayDao gwDao,
			NodeDao nodeDao,
			InetAddress clientIp,
			boolean isExistingIp,
			boolean allowIpUpdate,
			boolean isVm,
			License license,
			boolean isUpdate
	)
			throws DataAccessException
	{
		String commonName = "";
		if (request != null)
		{
			commonName = request.getCommonName();
		}
		if (log.isDebugEnabled())
		{
			log.debug("Loading node information for request: " + request);
		}

		Node existingNode = null;

		if (isVm && StringUtils.isEmpty(request.getVmInfo()))
		{
			throw new IllegalStateException("Missing VM info for VM request");
		}

		// First attempt to find the node in our local database
		Collection<Node> existingNodes =
				(isVm ?
						getNodesVm(request, portal, gwDao, nodeDao, false) :
							getNodesLegacy(request, gwDao, nodeDao, clientIp, isExistingIp, false)
						);

		// If nobody has it, and we use supportcenter, query supportcenter
		if ((existingNodes == null || existingNodes.size() == 0) && StringUtil.defined(portal.getSupportCenterServer()))
		{
			existingNodes =
					(isVm ?
							getNodesVm(request, portal, gwDao, nodeDao, true) :
								getNodesLegacy(request, gwDao, nodeDao, clientIp, isExistingIp, true)
								);
		}

		if (log.isDebugEnabled())
		{
			log.debug("Found node(s): " + existingNodes);
		}
		// A request counts as a server only when the server product is licensed and the OS string
		// is present, and the string either lacks windows or contains server after its first
		// character, ignoring case. For example, Linux is a server, Windows Server Standard is a
		// server, and Windows Pro is a workstation.
		boolean isServer = license.getLicensedProducts().contains(LicensedProducts.STRATUSPHERE_FIT_SERVER) && request.getOs() != null && (request.getOs().toLowerCase().indexOf("windows") < 0 || request.getOs().toLowerCase().indexOf("server") > 0);
		int activatedNodeCount = nodeDao.getActivatedNodeCount(isServer ? PolicyNodeType.SERVER : PolicyNodeType.WORKSTATION);
		int licensedNodeCount = getLicenseMachineLimit(license, isServer);
		boolean driverCountEnforced = license.isDriverLimitEnforced();
		if (log.isDebugEnabled())
		{
			log.debug("Checking license.  Server: " + isServer + ", activated count: " + activatedNodeCount + ", limit " + licensedNodeCount + ", enforce " + driverCountEnforced);
		}

		String activationRejectionMsg = "Rejecting activation request from " + clientIp.getHostAddress() + " as the maximum number of activated machines has been reached.: CertificateRequest Common Name: " + commonName;

		// Only local candidates take this path. If the first candidate is marked
		// REMOTE_OBJECT_MAP_KEY, the method falls through to createNode with that candidate, which
		// copies its SID, name and FQMN into a new local node.
		if (existingNodes != null && existingNodes.size() != 0 && !((Node)existingNodes.iterator().next()).getTransientValues().containsKey(REMOTE_OBJECT_MAP_KEY))
		{
			existingNode = isVm ? existingNodes.iterator().next() : getNodeLegacy(request, existingNodes, portal, nodeDao, gwDao, clientIp, allowIpUpdate, isVm, license, isUpdate);

			if (existingNode != null && !isUpdate)
			{
				// For a non-update request, a non-gateway with no certificate yet is refused once
				// the activated machines of its type reach the limit, while a machine that already
				// holds a certificate may re-activate. For example, with a limit of 50 and 50
				// activated, an uncertified workstation is refused.
				if (driverCountEnforced && licensedNodeCount > 0 && activatedNodeCount >= licensedNodeCount && existingNode.getType() != PolicyNodeType.GATEWAY && existingNode.getIHostCertificate() == null)
				{
					log.warn(activationRejectionMsg);
					doAudit(activationRejectionMsg, 1);
					throw new PermissionDeniedDataAccessException(activationRejectionMsg, null);
				}
				if (existingNode.getIHostCertificateRequest() != null)
				{
					doAudit("Allowing re-activation request from " + clientIp.getHostAddress() + " for machine " + (StringUtil.defined(existingNode.getName()) ? existingNode.getName() : request.getFQDN()) + " : CertificateRequest Common Name; " + commonName, 3);
				}
			}
			// The activation code is refreshed from the request on every match, in the same format
			// createNode uses.
			existingNode.setActivationCode(
					isVm
					?
							request.getVmInfo()
							:
								request.getNetworkDeviceInformation() + ";" + request.getDiskDriveInformation());

			if (log.isDebugEnabled())
			{
				log.debug("Updating node information to: " + existingNode + ", gwDao = " + gwDao + ", nodeDao = " + nodeDao);
			}

			// Gateways are saved through gwDao and other nodes through nodeDao; the saved instance
			// replaces the local variable.
			existingNode =
					(existingNode.getType() == PolicyNodeType.GATEWAY)
					?
							(Node) gwDao.save(existingNode)
							:
								(Node) nodeDao.save(existingNode);

			// Group association runs after the save. SUCCESS audits at level 3, the failure
			// outcomes audit at level 1, and ALREADY_MEMBER or NO_GROUP_SPECIFIED write nothing.
			NodeGroupAssociationStatus assocStatus = associateNodeWithGroup(request, portal, existingNode);
			String assocAuditMessage = null;
			int assocAuditMessageLevel = 1;
			switch (assocStatus.result)
			{
			case GROUP_NOT_FOUND:
				assocAuditMessage = "Node " + existingNode.getName() + " attempted to register with group " + assocStatus.nodeGroupName + " but the group does not exist";
				break;
			case ASSOCIATION_DISABLED_BY_GROUP:
				assocAuditMessage = "Node " + existingNode.getName() + " attempted to register with group " + assocStatus.nodeGroupName + " but the group is not configured for auto-registration";
				break;
			case ASSOCIATION_DISABLED_GLOBALLY:
				assocAuditMessage = "Node " + existingNode.getName() + " attempted to register with group " + assocStatus.nodeGroupName + " but the group auto-registration is not enabled";
				break;
			case SUCCESS:
				assocAuditMessage = "Node " + existingNode.getName() + " added to group " + assocStatus.nodeGroupName;
				assocAuditMessageLevel = 3;
				break;

			case ALREADY_MEMBER:
			case NO_GROUP_SPECIFIED:
			default:
				//noop
			}
			if (assocAuditMessage != null)
			{
				assocAuditMessage = assocAuditMessage + " : CertificateRequest Common Name: " + commonName;
				doAudit(assocAuditMessage, assocAuditMessageLevel);
			}

			return existingNode;
		}

		// No usable local node found, so check if we are allowed to have another node
		if (driverCountEnforced && licensedNodeCount > 0 && activatedNodeCount >= licensedNodeCount)
		{
			// Reached without a local node: a new machine is refused once the activated count for
			// its type reaches a positive, enforced limit.
			log.warn(activationRejectionMsg);
			doAudit(activationRejectionMsg, 1);
			throw new PermissionDeniedDataAccessException(activationRejectionMsg, null);
		}

		return createNode(request, portal, nodeDao, clientIp, (existingNodes != null && existingNodes.size() > 0) ? existingNodes.iterator().next() : null, isServer);
	}

	/**
	 * Returns the first node, in the collection's iteration order, that isSameNode accepts, or
	 * null if none does.
	 */
	private Node getNodeWithMatchingHardware(CertificateRequest request, Collection nodes)
	{
		for (Iterator it = nodes.iterator(); it.hasNext();)
		{
			Node node = (Node) it.next();
			if (log.isDebugEnabled())
			{
				log.debug("Checking node " + node + " for hardware match");
			}
			if (isSameNode(request, node))
			{
				if (log.isDebugEnabled())
				{
					log.debug("Node " + node + " found matches hardware in request");
				}
				return node;
			}
		}

		return null;
	}

	/**
	 * Returns the first node whose FQMN equals the request FQDN, ignoring case; a node with a null
	 * FQMN never matches.
	 */
	private Node getNodeWithMatchingName(CertificateRequest request, Collection nodes)
	{
		for (Iterator it = nodes.iterator(); it.hasNext();)
		{
			Node node = (Node) it.next();
			if (log.isDebugEnabled())
			{
				log.debug("Checking node " + node + " for FQDN " + request.getFQDN());
			}
			if (request.getFQDN().equalsIgnoreCase(node.getFQMN()))
			{
				if (log.isDebugEnabled())
				{
					log.debug("Node " + node + " found matches name in request");
				}
				return node;
			}
		}

		return null;
	}

	/**
	 * Reads the registration group attribute, trims it, and adds the node to the group found by
	 * that name with no virtual management system. addMembers returning 1 means SUCCESS and any
	 * other count means ALREADY_MEMBER. An unknown name gives GROUP_NOT_FOUND, and a missing
	 * attribute gives NO_GROUP_SPECIFIED.
	 */
	private NodeGroupAssociationStatus associateNodeWithGroup(
			CertificateRequest request,
			Portal portal,
			Node node
	) throws DataAccessException
	{
		NodeGroupAssociationStatus assocStatus = new NodeGroupAssociationStatus();
		ASN1Encodable groupAttr = CertUtil.getAttributeByOid(request.getDecodedRequest(), IdentityLicenseOids.TNT_LICENSE_REGISTRATION_GROUP_NAME_OID);
		if (groupAttr != null)
		{
			String groupName = null;
			if (groupAttr instanceof ASN1String)
			{
				groupName = ((ASN1String)groupAttr).getString();
			}
			else if (groupAttr instanceof DEROctetString)
			{
				try
				{
					groupName = CertUtil.toString((DEROctetString) groupAttr);
				}
				catch (IOException e)
				{
					log.error("Error parsing DEROctetString", e);
				}
			}
			else
			{
				log.warn("Unhandled ASN1Encodable type for group name: " + groupAttr);
			}
			if (groupName != null)
			{
				groupName = groupName.trim();
				if (log.isDebugEnabled())
				{
					log.debug("Found nodegroup name: " + groupName);
				}
				assocStatus.nodeGroupName = groupName;
				NodeGroup ng = getNodeGroupDao().getByNameAndVirtualManagementSystem(groupName, null);
				if (ng != null)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Adding node " + node.getName() + " to group " + ng.getName());
					}
					int addedCount = getNodeGroupDao().addMembers(ng, Arrays.asList((Node)node));
					if (addedCount == 1)
					{
						assocStatus.result = NodeGroupAssociationResult.SUCCESS;
					}
					else
					{
						assocStatus.result = NodeGroupAssociationResult.ALREADY_MEMBER;
					}
				}
				else
				{
					assocStatus.result = NodeGroupAssociationResult.GROUP_NOT_FOUND;
				}
			}
		}
		else
		{
			assocStatus.result = NodeGroupAssociationResult.NO_GROUP_SPECIFIED;
		}
		return assocStatus;
	}

	private String booleanToYesNo(boolean isTrue)
	{
		return isTrue ? BOOLEAN_YES : BOOLEAN_NO;
	}

	/**
	 * Carries the association result together with the group name used in audit messages;
	 * nodeGroupName stays null when no group was named.
	 */
	private class NodeGroupAssociationStatus
	{
		String nodeGroupName;
		NodeGroupAssociationResult result;
	}

	/**
	 * A request with VM info never matches a node without a VM type, or the reverse. Otherwise the
	 * hardware profiles are compared by DefaultHardwareProfile.implies, with the node's match
	 * percentage passed as a fraction, so 80 becomes 0.8f.
	 */
	private boolean isSameNode(CertificateRequest request, Node node)
	{
		if (log.isDebugEnabled())
		{
			log.debug("Determining if request " + request + " is from same node as " + node);
		}

		if (
				(StringUtil.defined(request.getVmInfo()) && node.getVmType() == null)
				||
				(!StringUtil.defined(request.getVmInfo()) && node.getVmType() != null)
		)
		{
			log.debug("Machine type mismatch.  One a vm and one physical");
			return false;
		}

		return
				new DefaultHardwareProfile(request.getNetworkDeviceInformation(), request.getDiskDriveInformation(), request.getNonDockableDeviceInfo(), request.getNonUniqueDeviceInfo(), node.getHardwareMatchPercentage().floatValue() / 100).implies(
						new DefaultHardwareProfile(node.getActivationCode(), node.getHardwareMatchPercentage().floatValue() / 100)
						);
	}

	/**
	 * Turns the PKCS#10 request into a CertificateRequest: first the subject fields, then custom
	 * attributes for SID, FQDN, hardware profile, VM info (only when isVm) and the
	 * driver-parameters XML. The common name and FQDN pass through privatizeStringIfNecessary,
	 * while the original FQDN is kept unprivatised.
	 */
	@SuppressWarnings({"unchecked" })
	private CertificateRequest parseDecodedRequest(
			PKCS10CertificationRequest certRequest,
			boolean isVm
	) throws IOException, ParserConfigurationException, SAXException
	{
		CertificateRequest reqInfo = new CertificateRequest();

		reqInfo.setDecodedRequest(certRequest);

		Map<String, String> dnComponents = CertUtil.X509NameToMap(certRequest.getCertificationRequestInfo().getSubject());

		reqInfo.setCountry(dnComponents.get(X509Name.DefaultSymbols.get(X509Name.C)));
		reqInfo.setState(dnComponents.get(X509Name.DefaultSymbols.get(X509Name.ST)));
		reqInfo.setLocale(dnComponents.get(X509Name.DefaultSymbols.get(X509Name.L)));
		reqInfo.setOrganization(dnComponents.get(X509Name.DefaultSymbols.get(X509Name.O)));
		reqInfo.setOrganizationalUnit(dnComponents.get(X509Name.DefaultSymbols.get(X509Name.OU)));
		reqInfo.setCommonName(privatizeStringIfNecessary(dnComponents.get(X509Name.DefaultSymbols.get(X509Name.CN))));

		DEROctetString octetString = null;
		octetString = (DEROctetString) CertUtil.getAttributeByOid(certRequest.getCertificationRequestInfo().getAttributes(), IdentityLicenseOids.TNT_LICENSE_SYSTEM_ID_OID);
		if (octetString != null)
		{
			// The SID attribute must be a decimal integer; anything else throws
			// NumberFormatException, which decodeRequest rewraps.
			reqInfo.setSid(Integer.parseInt(CertUtil.toString(octetString)));
		}

		octetString = (DEROctetString) CertUtil.getAttributeByOid(certRequest.getCertificationRequestInfo().getAttributes(), IdentityLicenseOids.TNT_LICENSE_FQDN_OID);
		if (octetString != null)
		{
			String fqhn = CertUtil.toString(octetString);
			// A trailing dot is stripped, so pc1.lan. becomes pc1.lan and later name comparisons
			// see the same form with or without it.
			if (fqhn != null && fqhn.endsWith("."))
			{
				fqhn = fqhn.substring(0, fqhn.length() - 1);
			}
			reqInfo.setOriginalFQDN(fqhn);
			reqInfo.setFQDN(privatizeStringIfNecessary(fqhn));
		}

		octetString = (DEROctetString) CertUtil.getAttributeByOid(certRequest.getCertificationRequestInfo().getAttributes(), IdentityLicenseOids.TNT_LICENSE_HARDWARE_INFO_OID);
		if (octetString != null)
		{
			// Splits the hardware string into four signature groups through
			// DefaultHardwareProfile, storing each one rejoined with commas; an empty group
			// becomes an empty string.
			HardwareProfile profile = new DefaultHardwareProfile(CertUtil.toString(octetString), 0);
			reqInfo.setNetworkDeviceInformation(generateSignatureString(profile.getNetworkSignatures()));
			reqInfo.setDiskDriveInformation(generateSignatureString(profile.getDiskSignatures()));
			reqInfo.setNonDockableDeviceInfo(generateSignatureString(profile.getNonDockableSignatures()));
			reqInfo.setNonUniqueDeviceInfo(generateSignatureString(profile.getNonUniqueSignatures()));
		}

		if (isVm)
		{
			octetString = (DEROctetString) CertUtil.getAttributeByOid(certRequest.getCertificationRequestInfo().getAttributes(), IdentityLicenseOids.TNT_LICENSE_VM_INFO_OID);
			if (octetString != null)
			{
				reqInfo.setVmInfo(CertUtil.toString(octetString));
			}
		}

		// Ensure there is an FQDN.  If not then use the common name
		if (reqInfo != null && reqInfo.getFQDN() == null)
		{
			reqInfo.setOriginalFQDN(reqInfo.getCommonName());
			reqInfo.setFQDN(privatizeStringIfNecessary(reqInfo.getCommonName()));
		}

		octetString = (DEROctetString) CertUtil.getAttributeByOid(certRequest, IdentityLicenseOids.TNT_LICENSE_DRIVER_PARAMETERS_OID);
		if (octetString != null)
		{
			String driverParamsString = CertUtil.toString(octetString);
			if (log.isDebugEnabled())
			{
				log.debug("Parsing driver params " + driverParamsString);
			}
			Document paramsDoc = XMLUtil.parseDocument(driverParamsString);
			// Exactly one os element is expected. Its description child supplies the OS name,
			// otherwise the element's whole text does. A missing or blank OS rejects the request,
			// but only when the driver-parameters attribute is present.
			NodeList childElements = paramsDoc.getDocumentElement().getElementsByTagName("os");
			Element elementRoot = null;
			if (childElements.getLength() == 1)
			{
				elementRoot = (Element) childElements.item(0);
				childElements = elementRoot.getElementsByTagName("description");
				if (childElements.getLength() > 0)
				{
					reqInfo.setOs(((Element) childElements.item(0)).getTextContent());
				}
				else
				{
					reqInfo.setOs(elementRoot.getTextContent());
				}
				if (log.isDebugEnabled())
				{
					log.debug("Found OS: " + reqInfo.getOs());
				}
				childElements = elementRoot.getElementsByTagName("os_id");
				if (childElements.getLength() > 0)
				{
					// os_id becomes the unique OS identifier that both node lookup paths try
					// before matching by name.
					reqInfo.setOsId(((Element) childElements.item(0)).getTextContent());
				}
			}
			else
			{
				log.error("OS element not valid");

			}

			if (StringUtils.isBlank(reqInfo.getOs()))
			{
				throw new IllegalArgumentException("Invalid driver parameter xml: " + driverParamsString);
			}
			childElements = paramsDoc.getDocumentElement().getElementsByTagName("user");
			// User fields come from a single user element. Each ClientData entry with exactly one
			// keyword and one value, both non-empty, is stored with the keyword upper-cased, so
			// dept=sales becomes DEPT=sales.
			if (childElements.getLength() == 1)
			{
				elementRoot = (Element) childElements.item(0);
				childElements = elementRoot.getElementsByTagName("ClientData");
				if (childElements.getLength() > 0)
				{
					reqInfo.setUserFields(new HashMap<String, String>(childElements.getLength()));
					String key = null;
					String value = null;
					NodeList dataElements = null;
					for (int i = 0; i < childElements.getLength(); i++)
					{
						key = null;
						value = null;
						elementRoot = (Element) childElements.item(i);
						dataElements = elementRoot.getElementsByTagName("keyword");
						if (dataElements.getLength() == 1)
						{
							key = dataElements.item(0).getTextContent().toUpperCase();
						}
						dataElements = elementRoot.getElementsByTagName("value");
						if (dataElements.getLength() == 1)
						{
							value = dataElements.item(0).getTextContent();
						}
						if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value))
						{
							if (log.isDebugEnabled())
							{
								log.debug("Found user field/value: " + key + "=" + value);
							}
							reqInfo.getUserFields().put(key, value);
						}
					}
				}
			}
		}

		return reqInfo;
	}

	/**
	 * Applies the privacy transformer to a defined value when the portal has machine privacy on,
	 * reading the portal on every call. Blank input and blank transformer output both come back as
	 * null, so callers see null rather than an empty name.
	 */
	private String privatizeStringIfNecessary(String value)
	{
		String privateValue = value;
		if (StringUtil.defined(value) && getPortalDao().getPortal().isMachinePrivacyEnabled())
		{
			if (getPrivacyNameTransformer() == null)
			{
				log.error("User name privatization enabled but no transformer defined.  Failing");
				throw new IllegalStateException("User name privatization enabled but no transformer defined.");
			}
			privateValue = (String) getPrivacyNameTransformer().transform(
					new ByteArraySerializableStringAdapter(value)
					);
		}
		if (!StringUtil.defined(privateValue))
		{
			privateValue = null;
		}
		return privateValue;
	}

	/**
	 * Joins signatures with commas; null or empty input gives an empty string rather than null.
	 */
	private String generateSignatureString(Collection values)
	{
		return (values != null && values.size() > 0) ? CollectionUtil.join(values, ",") : "";
	}

	public void setLogRecordDao(LogRecordDao logRecordDao)
	{
		this.logRecordDao = logRecordDao;
	}

}
