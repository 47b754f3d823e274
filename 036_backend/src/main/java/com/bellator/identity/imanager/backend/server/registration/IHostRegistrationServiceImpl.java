/*
 * Runs the host registration web service. Hosts register by sending a certificate request; it is
 * decoded, matched to an existing node or used to create one, and answered with a signed
 * certificate. Registered hosts then poll for updates with a signed XML request that may be
 * encrypted or compressed. The update path splits off the signature, parses the request, finds the
 * node by SID and checks the signature against that node's stored public key. It then reuses
 * doSign to refresh the node, pass statistics reports to listeners and re-issue the certificate,
 * and a versioned strategy builds the reply. init must run before any service call because it
 * builds the role, OS and disk-usage caches, and calls to methods named "register…" are serialized
 * through one monitor.
 */
package com.bellator.identity.imanager.backend.server.registration;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Collections2;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.util.concurrent.Monitor;
import com.bellator.common.security.CertUtil;
import com.bellator.common.security.InvalidEnvelopeException;
import com.bellator.common.security.SecurityUtil;
import com.bellator.common.util.CollectionUtil;
import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.common.util.concurrent.PriorityExecutorService;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.VersionUtil;
import com.bellator.identity.common.backend.dao.SystemCommandDao;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.data.CertificateRequest;
import com.bellator.identity.common.data.CustomField;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.DefaultNode;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.HardwareInformation;
import com.bellator.identity.common.data.HealthCheckResultXmlDecoder;
import com.bellator.identity.common.data.Identifiable;
import com.bellator.identity.common.data.IdentityOption;
import com.bellator.identity.common.data.Interface;
import com.bellator.identity.common.data.Key;
import com.bellator.identity.common.data.License;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.Mutable;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.OsInformation;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.ServerRole;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.security.IdentityLicenseOids;
import com.bellator.identity.imanager.backend.dao.data.CustomFieldDao;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.HealthProductDao;
import com.bellator.identity.imanager.backend.dao.data.KeyDao;
import com.bellator.identity.imanager.backend.dao.data.LicenseDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.OsInformationDao;
import com.bellator.identity.imanager.backend.dao.data.ServerRoleDao;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.dao.data.VirtualManagementSystemDao;
import com.bellator.identity.imanager.backend.i18n.Strings;
import com.bellator.identity.imanager.backend.server.AbstractDatabaseLimitingServiceImpl;
import com.bellator.identity.imanager.backend.server.InvalidKeyMaterialException;
import com.bellator.identity.imanager.backend.server.registration.util.DefaultHardwareProfile;
import com.bellator.identity.imanager.backend.server.registration.util.HardwareProfile;
import com.bellator.identity.imanager.backend.server.registration.util.IHostRegistrationUtil;
import com.bellator.identity.imanager.backend.server.registration.util.UpdateRequest;
import com.bellator.identity.imanager.backend.server.registration.util.UpdateRequestHandler;
import com.bellator.identity.imanager.backend.server.registration.util.UpdateResponseStrategy;
import com.bellator.identity.imanager.backend.server.registration.util.xml.DefaultUpdateRequestXmlHandler;
import com.bellator.identity.imanager.backend.service.IHostRegistrationService;
import com.bellator.identity.imanager.backend.service.IHostRegistrationServiceException;
import com.bellator.identity.imanager.backend.util.CidConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidParameterSpecException;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.codehaus.xfire.MessageContext;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.dao.PermissionDeniedDataAccessException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.xml.sax.SAXException;

/**
 * Collaborators arrive through the setters below. getLog, getPortal, getPortalDao,
 * incrementClientCount, decrementClientCount and the base checkDiskSpace/beforeCall/afterCall come
 * from the inherited database-limiting base class.
 */
@WebService(endpointInterface = "com.bellator.identity.imanager.backend.service.IHostRegistrationService",
            serviceName = "IHostRegistrationService", portName = "IHostRegistrationService")
public class IHostRegistrationServiceImpl extends AbstractDatabaseLimitingServiceImpl 
        implements IHostRegistrationService, ApplicationContextAware {

    /**
     * Together with the start tag, this wraps the encrypted certificate in PEM-style armour in
     * doSign, but only when the response is encrypted; plain responses are bare Base64.
     */
    private static final String TNT_CERT_END_TAG = "----- END TNT CERTIFICATE -----";
    private static final String TNT_CERT_START_TAG = "----- BEGIN TNT CERTIFICATE -----";

    /**
     * Update requests arrive as "<payload>#<Base64 signature>". String.split treats this as a
     * regex, but '#' has no special meaning, so it splits literally. Anything other than exactly
     * two parts is rejected.
     */
    private static final String DATA_SIGNATURE_DELIMETER = "#";

    /**
     * Static and therefore shared by every instance of the service; each call to
     * setDataObjectFactory reconfigures it, so the factory set last wins.
     */
    private static final HealthCheckResultXmlDecoder HEALTH_CHECK_RESULT_DECODER =
            new HealthCheckResultXmlDecoder();
    
    private GatewayDao gatewayDao;

    private IHostRegistrationUtil registrationUtil;

    private KeyDao keyDao;

    private NodeDao<Node> nodeDao;

    private NodeGroupDao nodeGroupDao;

    /**
     * Cached activation private key used to decrypt encrypted update requests.
     * getManagerPrivateKey fills it on first use, and nothing in this class clears it afterwards.
     */
    private PrivateKey mgrPrivateKey;

    private DataObjectFactory dataObjectFactory;

    /**
     * Used for requests that carry no hardware-info string; v2UpdateResponseStrategy handles
     * requests that do (see generateUpdateResponse).
     */
    private UpdateResponseStrategy v1UpdateResponseStrategy;
    private UpdateResponseStrategy v2UpdateResponseStrategy;

    private HealthProductDao healthProductDao;
    
    private PriorityExecutorService priorityExecutorService;
    
    private PlatformTransactionManager transactionManager;
    
    private ApplicationContext applicationContext;

    private String updateRequestHandlerBeanName;

    private LogRecordDao logRecordDao;
    
    private LicenseDao licenseDao;
    
    /**
     * When true, saveStatisticReports passes each report through isValidReport and drops those
     * that fail, with a log record; when false, every report goes straight to the duplicate check.
     */
    private boolean validateReportBeforeSave;
    
    /**
     * UDP port that initDiscoveryHandler binds on all local addresses; it is used only when a
     * discovery IoHandler has been injected.
     */
    private int discoveryPort;
    
    /**
     * Null until initDiscoveryHandler binds it; a non-null value blocks a second bind, and destroy
     * disposes it.
     */
    private NioDatagramAcceptor discoveryAcceptor;
    
    private VirtualManagementSystemDao virtualManagementSystemDao;

    private IoHandler discoveryIoHandler;
    
    private NodeDao<Node> supportCenterNodeDao;
    
    private SummaryReportDao summaryReportDao;
    
    /**
     * Directory whose file store feeds diskUsageCache and in which checkDiskSpace creates and
     * deletes a temporary file to prove it is writable.
     */
    private String queueDirectory;
    
    /**
     * getUpdatesV2V3 passes true to incrementClientCount when the host's pending report count is
     * at or above this value.
     */
    private int pendingInspectionReportForceThresholdCount;

    private SystemCommandDao systemCommandDao;
    
    private SystemConfigurationDao systemConfigurationDao;
    
    private ServerRoleDao serverRoleDao;
    
    private OsInformationDao osInformationDao;
    
    /**
     * Every inspection-report and application-inventory message built in saveStatisticReports is
     * handed to each listener in turn; a null collection means messages are silently dropped.
     */
    private Collection<InspectionReportMessageListener> inspectionReportMessageListeners;
    
    private CustomFieldDao customFieldDao;
    
    private UserDao userDao;

    private String upgradeMarkerFilename;
    
    /**
     * Set in init only when a marker filename is configured. While the file exists on disk,
     * checkUpgrade rejects register and update calls with ServiceException 1011.
     */
    private File upgradeMarkerFile;
    
    /**
     * Maps a role description to its persisted ServerRole, creating the row on a miss; see init.
     */
    private LoadingCache<String, ServerRole> serverRoleCache;
    
    /**
     * Keyed by the OsInformation reported by a host, so hits depend on OsInformation's
     * equals/hashCode. A miss scans and matches persisted rows on name, version, patch level and
     * description.
     */
    private LoadingCache<OsInformation, OsInformation> osInfoCache;

    /**
     * Entered in beforeCall and left in afterCall for every method whose name starts with
     * "register", so only one registration runs at a time across all threads.
     */
    private final Monitor registrationMonitor = new Monitor();
    
    /**
     * Single-entry cache: checkDiskSpace only ever asks for Boolean.TRUE. The value is the
     * percentage of the queue file store in use, recomputed on the first access after it is a
     * minute old.
     */
    private LoadingCache<Boolean, Float> diskUsageCache;
    

    public SystemConfigurationDao getSystemConfigurationDao() {
        return systemConfigurationDao;
    }


    public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
        this.systemConfigurationDao = systemConfigurationDao;
    }


    public String getUpgradeMarkerFilename() {
        return upgradeMarkerFilename;
    }


    public void setUpgradeMarkerFilename(String upgradeMarkerFilename) {
        this.upgradeMarkerFilename = upgradeMarkerFilename;
    }


    public OsInformationDao getOsInformationDao() {
        return osInformationDao;
    }


    public void setOsInformationDao(OsInformationDao osInformationDao) {
        this.osInformationDao = osInformationDao;
    }


    public ServerRoleDao getServerRoleDao() {
        return serverRoleDao;
    }


    public void setServerRoleDao(ServerRoleDao serverRoleDao) {
        this.serverRoleDao = serverRoleDao;
    }
    
    
    public CustomFieldDao getCustomFieldDao() {
        return customFieldDao;
    }


    public void setCustomFieldDao(CustomFieldDao customFieldDao) {
        this.customFieldDao = customFieldDao;
    }


    /**
     * Nothing in this class calls init, yet getUpdatesV2V3, doSign and checkDiskSpace dereference
     * the three caches built here, so it must run once after all setters and before the first
     * service call. Its steps are independent, but the discovery bind can throw IOException and
     * then leave the caches unbuilt.
     */
    public void init() throws IOException {
        // With no marker filename, upgradeMarkerFile stays null and checkUpgrade never blocks.
        if(StringUtils.isNotEmpty(getUpgradeMarkerFilename())) {
            upgradeMarkerFile = new File(getUpgradeMarkerFilename());
        }

        // The UDP discovery listener is only started when a handler has been injected.
        if(getDiscoveryIoHandler() != null) {
            initDiscoveryHandler();
        }
        
        // Entries expire ten minutes after they are written, so a role row changed in the database
        // can still be served from the cache for up to that long.
        serverRoleCache = CacheBuilder.newBuilder()
                .expireAfterWrite(10, TimeUnit.MINUTES)
                .build(new CacheLoader<String, ServerRole>() {
                    @Override
                    public ServerRole load(String serverRoleName) throws Exception {
                        ServerRole role = getServerRoleDao().getByDescription(serverRoleName);
                        
                        // A missing role is created in a REQUIRES_NEW transaction, so the new row
                        // commits on its own. It stays even if the surrounding update later rolls
                        // back, and the cache can keep returning it.
                        if(role == null) {
                            TransactionDefinition td = new DefaultTransactionDefinition(
                                TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                            
                            TransactionTemplate tt = new TransactionTemplate(getTransactionManager(), td);
                            
                            role = tt.execute(new TransactionCallback<ServerRole>() {
                                @Override
                                public ServerRole doInTransaction(TransactionStatus status) {
                                    getLog().trace("Create role on cache-load: " + serverRoleName);
                                    
                                    ServerRole role = new ServerRole();
                                    role.setDescription(serverRoleName);
                                    
                                    return getServerRoleDao().save(role);
                                }
                            });
                        }
                        
                        return role;
                    }
                });
        
        // Cache from reported OS to persisted OS row, expiring ten minutes after each write like
        // the role cache.
        osInfoCache = CacheBuilder.newBuilder()
                .expireAfterWrite(10, TimeUnit.MINUTES)
                .build(new CacheLoader<OsInformation, OsInformation>() {
                    @Override
                    public OsInformation load(OsInformation requestedOs) throws Exception {
                        if(getLog().isTraceEnabled()) {
                            getLog().trace("Searching for persisted OS that matches: {}", requestedOs);
                        }

                        // On every miss, all OS rows are read and compared one by one, so a miss
                        // costs a full table read.
                        Collection<OsInformation> allOs = getOsInformationDao().getAll();
                        OsInformation thisOs = null;
                        for(OsInformation os : allOs) {
                            // The match ignores build version. EqualsBuilder treats two nulls as
                            // equal, so a request with a null patch level matches a stored row
                            // whose patch level is also null.
                            if(new EqualsBuilder()
                                    .append(requestedOs.getName(), os.getName())
                                    .append(requestedOs.getVersion(), os.getVersion())
                                    .append(requestedOs.getPatchLevel(), os.getPatchLevel())
                                    .append(requestedOs.getDescription(), os.getDescription())
                                    .isEquals()) {
                                thisOs = os;

                                if(getLog().isTraceEnabled()) {
                                    getLog().trace("Found matching os {} for os {}", thisOs, requestedOs);
                                }
                                
                                // A matched row with an empty build version takes the reported one
                                // and is saved; a differing non-empty build is only warned about
                                // and the stored row is kept. For example, stored "" with reported
                                // "19045" saves "19045", while stored "19045" with reported
                                // "19044" logs a warning and returns the "19045" row.
                                if(StringUtils.isNotEmpty(requestedOs.getBuildVersion())) {
                                    if (StringUtils.isEmpty(thisOs.getBuildVersion())) {
                                        thisOs.setBuildVersion(requestedOs.getBuildVersion());
                                        
                                        thisOs = getOsInformationDao().save(thisOs);
                                    }
                                    else if(!requestedOs.getBuildVersion().equals(thisOs.getBuildVersion())) {
                                        getLog().warn("Found OS with same tuple but different build version.  {} != {}", thisOs, requestedOs);
                                    }
                                }
                                
                                // The first matching row wins; later duplicates in the table are
                                // never examined.
                                break;
                            }
                        }

                        // No row matched, so the reported OS object itself is saved in its own new
                        // transaction, and whatever save returns becomes the cached value.
                        if(thisOs == null) {
                            TransactionDefinition td = new DefaultTransactionDefinition(
                                    TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                                
                            TransactionTemplate tt = new TransactionTemplate(getTransactionManager(), td);
                            
                            thisOs = tt.execute(new TransactionCallback<OsInformation>() {
                                @Override
                                public OsInformation doInTransaction(TransactionStatus status) {
                                    getLog().trace("Create/update os on cache-load: {}",  requestedOs);
                                    return getOsInformationDao().save(requestedOs);
                                }
                            });
                        }
                        
                        return thisOs;
                    }
                });
        
        // Disk usage of the queue directory's file store, as a percentage from 0 to 100.
        this.diskUsageCache = CacheBuilder.newBuilder()
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .build(new CacheLoader<Boolean, Float>() {
                        @Override
                        public Float load(Boolean key) throws Exception {
                            FileSystem fs = FileSystems.getDefault();
                            FileStore store = Files.getFileStore(fs.getPath(getQueueDirectory()));
                            Long totalDiskSpace = store.getTotalSpace();
                            // "Used" here is total minus usable space, so space reserved for other
                            // users counts as used.
                            Long usedDiskSpace = totalDiskSpace - store.getUsableSpace();

                            if (getLog().isTraceEnabled()) {
                                getLog().trace("store : " + store +
                                        ", total " + totalDiskSpace +
                                        ", used " + usedDiskSpace);
                            }
                            
                            // For example, a 100 GB store with 25 GB usable gives 75 GB used and
                            // 75.0, which is over the 70 percent limit in checkDiskSpace.
                            return (usedDiskSpace.floatValue() / totalDiskSpace.floatValue()) * 100.0f;
                        }
                    });
    }


    public UserDao getUserDao() {
        return userDao;
    }


    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }


    public Collection<InspectionReportMessageListener> getInspectionReportMessageListeners() {
        return inspectionReportMessageListeners;
    }


    public void setInspectionReportMessageListeners(
            Collection<InspectionReportMessageListener> inspectionReportMessageListeners) {
        this.inspectionReportMessageListeners = inspectionReportMessageListeners;
    }


    public SystemCommandDao getSystemCommandDao() {
        return systemCommandDao;
    }


    public void setSystemCommandDao(SystemCommandDao systemCommandDao) {
        this.systemCommandDao = systemCommandDao;
    }


    public int getPendingInspectionReportForceThresholdCount() {
        return pendingInspectionReportForceThresholdCount;
    }


    public void setPendingInspectionReportForceThresholdCount(int pendingInspectionReportForceThresholdCount) {
        this.pendingInspectionReportForceThresholdCount = pendingInspectionReportForceThresholdCount;
    }


    public String getQueueDirectory() {
        return queueDirectory;
    }


    public void setQueueDirectory(String queueDirectory) {
        this.queueDirectory = queueDirectory;
    }


    public SummaryReportDao getSummaryReportDao() {
        return summaryReportDao;
    }


    public void setSummaryReportDao(SummaryReportDao summaryReportDao) {
        this.summaryReportDao = summaryReportDao;
    }


    public NodeDao<Node> getSupportCenterNodeDao() {
        return supportCenterNodeDao;
    }


    public void setSupportCenterNodeDao(NodeDao<Node> supportCenterNodeDao) {
        this.supportCenterNodeDao = supportCenterNodeDao;
    }
    
    
    public NodeGroupDao getNodeGroupDao() {
        return nodeGroupDao;
    }


    public void setNodeGroupDao(NodeGroupDao nodeGroupDao) {
        this.nodeGroupDao = nodeGroupDao;
    }


    public IoHandler getDiscoveryIoHandler() {
        return discoveryIoHandler;
    }


    public void setDiscoveryIoHandler(IoHandler discoveryIoHandler) {
        this.discoveryIoHandler = discoveryIoHandler;
    }


    /**
     * Builds a MINA datagram acceptor, attaches the injected handler and a logging filter, and
     * binds it. The early return makes a repeated call a logged no-op rather than a second bind.
     */
    private void initDiscoveryHandler() throws IOException {
        if(getLog().isDebugEnabled()) {
            getLog().debug("Initializaing discovery handler on port " + getDiscoveryPort());
        }
        
        if(discoveryAcceptor != null) {
            getLog().warn("Discovery acceptor already initialized.  Not re-initializing");
            return;
        }
        
        discoveryAcceptor = new NioDatagramAcceptor();
        
        // The handler must be set before bind so that datagrams arriving straight after binding
        // are dispatched.
        discoveryAcceptor.setHandler(getDiscoveryIoHandler());

        DefaultIoFilterChainBuilder chain = discoveryAcceptor.getFilterChain();
        
        chain.addLast("logger", new LoggingFilter());
        
        DatagramSessionConfig dcfg = discoveryAcceptor.getSessionConfig();
        
        // Address reuse lets the port be rebound while an old socket lingers, and the broadcast
        // flag lets the socket take part in broadcast traffic for discovery.
        dcfg.setReuseAddress(true);
        dcfg.setBroadcast(true);
        
        // InetSocketAddress(port) is the wildcard address, so the acceptor listens on every local
        // interface; port 0 would take an ephemeral port.
        discoveryAcceptor.bind(new InetSocketAddress(getDiscoveryPort()));
        
        if(getLog().isDebugEnabled()) {
            getLog().debug("Discovery handler initialized");
        }
    }


    public VirtualManagementSystemDao getVirtualManagementSystemDao() {
        return virtualManagementSystemDao;
    }


    public void setVirtualManagementSystemDao(VirtualManagementSystemDao virtualManagementSystemDao) {
        this.virtualManagementSystemDao = virtualManagementSystemDao;
    }


    public int getDiscoveryPort() {
        return discoveryPort;
    }


    public void setDiscoveryPort(int discoveryPort) {
        this.discoveryPort = discoveryPort;
    }


    public LicenseDao getLicenseDao() {
        return licenseDao;
    }


    public void setLicenseDao(LicenseDao licenseDao) {
        this.licenseDao = licenseDao;
    }


    public boolean isValidateReportBeforeSave() {
        return validateReportBeforeSave;
    }


    public void setValidateReportBeforeSave(boolean validateReportBeforeSave) {
        this.validateReportBeforeSave = validateReportBeforeSave;
    }


    public LogRecordDao getLogRecordDao() {
        return logRecordDao;
    }


    public void setLogRecordDao(LogRecordDao logRecordDao) {
        this.logRecordDao = logRecordDao;
    }


    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }


    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }


    public String getUpdateRequestHandlerBeanName() {
        return updateRequestHandlerBeanName;
    }


    public void setUpdateRequestHandlerBeanName(String updateRequestXmlHandlerBeanName) {
        this.updateRequestHandlerBeanName = updateRequestXmlHandlerBeanName;
    }


    public PriorityExecutorService getPriorityExecutorService() {
        return priorityExecutorService;
    }


    public void setPriorityExecutorService(PriorityExecutorService priorityExecutorService) {
        this.priorityExecutorService = priorityExecutorService;
    }


    /**
     * Throws an unchecked IllegalStateException, not a ServiceException, so doSign and update
     * callers see it outside their ServiceException mapping.
     */
    private void checkActivation() {
        if (!getPortalDao().isActivated()) {
            throw new IllegalStateException("I-Manager not activated");
        }
    }

    
    /**
     * Base64-decodes the message and, unless the type is null or "none", decompresses it with
     * Commons Compress. The result is decoded with the platform default charset. Unknown
     * compression names make CompressorStreamFactory throw CompressorException, which
     * decryptAndVerifyUpdateRequest turns into ServiceException 1001.
     */
    private String decompressMessage(String compressionType, String compressedMessage) 
            throws IOException, CompressorException {
        byte[] decoded = Base64.getDecoder().decode(compressedMessage);
        ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream in = bais;
        
        try {
            // The test is case-insensitive, so "NONE" and "None" also skip decompression.
            if(compressionType != null && !compressionType.equalsIgnoreCase("none")) {
                // "lz4" is translated to the framed LZ4 stream name; every other name is passed to
                // the factory unchanged.
                if(compressionType.equalsIgnoreCase("lz4")) {
                    compressionType = CompressorStreamFactory.getLZ4Framed();
                }
                in = new CompressorStreamFactory().createCompressorInputStream(compressionType, bais);
            }
            
            IOUtils.copy(in, baos);
        }
        finally {
            // Closing the decompressing stream also closes the underlying byte stream, and
            // closeQuietly keeps a close error from hiding the original exception.
            if (in != null) {
                IOUtils.closeQuietly(in);
            }

            if (baos != null) {
                baos.flush();
                baos.close();
            }
        }

        return baos.toString();
    }
    
    
    /**
     * Returns a two-element array, the parsed UpdateRequest then the verified Node. The signature
     * is checked over the payload exactly as transmitted, before decompression or decryption. A
     * parse failure does not throw; it is stored on the request so the caller can still answer the
     * host with node data only. Missing SID, unknown node and bad signature all end in
     * ServiceException 1001.
     */
    private Object[] decryptAndVerifyUpdateRequest(String request, MessageContext context, Portal portal,
            InetAddress clientIp, boolean encrypted, String compressionType) throws ServiceException, SAXException, IOException {
        UpdateRequest updRequest = null;       
        Node node = null;
        
        try {
            if (request == null) {
                throw new ServiceException(1001);
            }
            
            String[] dataAndSig = request.split(DATA_SIGNATURE_DELIMETER);
 
            // handleInvalidRequest always throws, so the later reads of dataAndSig[1] only happen
            // when both parts exist.
            if (dataAndSig.length != 2) {
                handleInvalidRequest(null);
            }
            
            String decompressedMessage = dataAndSig[0];
            
            // Compression and encryption together raise IllegalStateException. getUpdatesV2V3's
            // catch-all turns that into ServiceException 1004; the shown callers pass one or the
            // other, never both.
            if(StringUtils.isNotEmpty(compressionType)) {
                if(encrypted) {
                    throw new IllegalStateException("Encryption and compression mutually exclusive");
                }
                
                decompressedMessage = decompressMessage(compressionType, dataAndSig[0]);
            }
            
            String decryptedMessage = encrypted ? decryptMessage(decompressedMessage) : decompressedMessage;
            updRequest = new UpdateRequest();

            // Any parse exception is recorded on the request instead of propagating, so the node
            // lookup below still runs when the XML was malformed.
            try {
                updRequest.parse(decryptedMessage, getUpdateRequestHandler());
                
                // Sanitization means invalid XML characters were stripped; a log record at level 1
                // notes the possible data loss.
                if(updRequest.isRequestSanitized()) {
                    logMessage("Update from " + updRequest.getHostname() + "(" + clientIp.getHostAddress() +
                            ") contained invalid XML characters and was sanitized.  Possible data loss.", 
                            1);
                }
            }
            catch(Exception e) {
                updRequest.setParseException(e);
            }
            
            // A SID of zero is treated as absent, and the request is rejected before any database
            // lookup.
            if (updRequest.getSid() == 0) {
                getLog().warn("Not sid found in update request.. ignoring");
                handleInvalidRequest(null);
            }
            
            try {
                // For gateways, the node is reloaded through gatewayDao with its custom fields, so
                // the gateway-specific instance is the one returned and later saved.
                node = nodeDao.getBySid(updRequest.getSid(), true);
                
                if(node != null && node.getType() == PolicyNodeType.GATEWAY) {
                    node = gatewayDao.getByIdWithCustomFields(node.getId());
                }
            } catch (IncorrectResultSizeDataAccessException e) {
                getLog().warn("Error", e);
            }
            
            if (node == null) {
                registrationUtil.doAudit("Invalid update request from " + clientIp
                        + ".  The host is not registered. : Host Name :"
                        + updRequest.getHostname(), 0);
                throw new ServiceException(1001, new IllegalArgumentException(
                        "Client IP not registered."));
            }

            // The signature is checked against dataAndSig[0], the text as sent, so a host must
            // sign its payload after compressing or encrypting it.
            if (!verifySignature(dataAndSig[0], dataAndSig[1], node)) {
                // A portal setting can downgrade signature failures to a warning; the request is
                // then processed as if verified.
                if(portal.isIgnoreSignatureFailures()) {
                    getLog().warn("Signature failure ignored for node: " +
                    		node.getId());
                }
                else {
                    getLog().error("Signature failed for node: " +
                                node.getId());
                    handleInvalidRequest(null);
                }
            }
        } catch (DataAccessException e) {
            getLog().error("Error", e);
            throw new ServiceException(1002);
        }
        catch(CompressorException e) {
            getLog().error("Error", e);
            throw new ServiceException(1001);
        }
        
        return new Object[] { updRequest, node };
    }


    /**
     * The handler bean is looked up by name on every call, so if the bean is prototype-scoped each
     * request is parsed with a fresh handler. The default XML handler also gets the user DAO
     * injected before use.
     */
    private UpdateRequestHandler getUpdateRequestHandler() {
        UpdateRequestHandler xmlHandler = (UpdateRequestHandler)getApplicationContext().getBean(getUpdateRequestHandlerBeanName()); 
        
        if(xmlHandler instanceof DefaultUpdateRequestXmlHandler) {
            ((DefaultUpdateRequestXmlHandler)xmlHandler).setUserDao(getUserDao());
        }
        
        return xmlHandler;
    }


    /**
     * Decrypts the envelope with the manager's activation private key and decodes the bytes with
     * the platform default charset. Each listed crypto failure is logged and rethrown by
     * handleInvalidRequest as ServiceException 1001, so a normal return always carries the
     * decrypted text.
     */
    private String decryptMessage(String encMessage) throws ServiceException {
        String decryptMessage = null;
        try {
            decryptMessage = new String(SecurityUtil.decrypt(
                    encMessage.getBytes(), getManagerPrivateKey(), true).getData());
        }
        catch (InvalidEnvelopeException e) {
            handleInvalidRequest(e);
        }
        catch (NoSuchPaddingException e) {
            handleInvalidRequest(e);
        }
        catch (InvalidAlgorithmParameterException e) {
            handleInvalidRequest(e);
        }
        catch (InvalidParameterSpecException e) {
            handleInvalidRequest(e);
        }
        catch (BadPaddingException e) {
            handleInvalidRequest(e);
        }
        catch (IllegalBlockSizeException e) {
            handleInvalidRequest(e);
        }
        catch (InvalidKeyException e) {
            handleInvalidRequest(e);
        }
        catch (NoSuchAlgorithmException e) {
            handleInvalidRequest(e);
        }
        return decryptMessage;
    }


    /**
     * Central signing path shared by registration, sign, update and getUpdates. updateSid is -1
     * from register and sign, and the node's SID from update and getUpdates. It decodes the
     * certificate request, resolves the node, refreshes its data, forwards statistics when an
     * update request is present, attaches the newest key, sets the lowest status bit, issues a
     * certificate and encodes it. verifiedNode is only non-null on the signed-update path.
     */
    private String doSign(String request, int updateSid, InetAddress clientIp,
            boolean allowLargeCert, boolean requestIsEncrypted, boolean isVm,
            UpdateRequest updRequest, Node verifiedNode, int statFileCount,
            boolean responseIsEncrypted) throws ServiceException {
        if (!StringUtil.defined(request)) {
            throw new ServiceException(1001, new IllegalArgumentException("Request not defined"));
        }
        
        if (clientIp == null) {
            throw new ServiceException(1001, new IllegalArgumentException(
                    "Client IP not specified"));
        }

        // Activation is checked after the argument checks, so an unactivated system still reports
        // 1001 for a missing request or IP first.
        checkActivation();

        String machineName = verifiedNode != null ? verifiedNode.getName() : "unknown";

        if (getLog().isInfoEnabled()) {
            getLog().info("Attempting to sign certificate request from " + clientIp + " (" 
                    + machineName + "):\n" + request);
        }

        Portal portal = getPortal();
        
        CertificateRequest requestInfo = null;
        
        X509Certificate certificate = null;

        String hostName = "";

        if (updRequest != null) {
            hostName = updRequest.getHostname();
        }

        try {
            License license = getLicenseDao().getLicense();
            
            try {
                // Decoding uses the portal activation key; requestIsEncrypted says whether the
                // request body must be decrypted first, and isVm selects VM handling.
                requestInfo = registrationUtil.decodeRequest(request,
                        portal.getActivationKey(), requestIsEncrypted, isVm);
            }
            catch (DataAccessException dae) {
                registrationUtil.doAudit("Failed to decode request from " + clientIp +
                        ", machine:" + machineName + " : Host Name: " + hostName, 0);
    
                throw new IHostRegistrationServiceException(1401, dae);
            }

            // Both a database error and a null decode result are audited at level 0 and reported
            // as 1401.
            if (requestInfo == null) {
                registrationUtil.doAudit("Failed to decode request from " + clientIp +
                        ", machine:" + machineName + " : Host Name: " + hostName, 0);
    
                throw new IHostRegistrationServiceException(1401);
            }

            if (getLog().isInfoEnabled()) {
                getLog().info("Request information: " + requestInfo);
            }

            // On update paths the SID from the update request overrides whatever SID the decoded
            // certificate request carries.
            if(updateSid > 0) {
                if(getLog().isDebugEnabled()) {
                    getLog().debug("Inserting SID requesting update into original request");
                }
                
                requestInfo.setSid(updateSid);
            }

            /*
             * If there is an existing node and the registering host provides an override group name,
             * then make this machine part of a new group (dynamic group assignment)
             */

            boolean isDefaultMachineGroupSet = verifiedNode != null ? 
                       CertUtil.getAttributeByOid(requestInfo.getDecodedRequest(), 
                            IdentityLicenseOids.TNT_LICENSE_REGISTRATION_GROUP_NAME_OID) != null :
                                false;

            // When verifiedNode is replaced, registrationUtil finds or creates the node. Its
            // address-update flag is true when updateSid is 0 or the portal allows client address
            // updates, and the final flag tells it whether a verified node existed.
            Node node = (verifiedNode != null && !isDefaultMachineGroupSet) ? 
                    verifiedNode :
                        registrationUtil.getNodeFromCertificateRequest(requestInfo, portal, gatewayDao, 
                                nodeDao, clientIp, false, (updateSid == 0) || portal.isClientAddressUpdateOn(),
                                isVm, license, verifiedNode != null);
            
            if(getLog().isInfoEnabled()) {
                getLog().info("Found/created node: " + node);
            }

            // Registrations have no UpdateRequest, so one is built from the certificate request so
            // that name, OS and similar fields are still refreshed. The last argument records
            // whether a real update request was given.
            updateNodeInformation(updRequest != null ? 
                    updRequest : new UpdateRequest(requestInfo), node, 
                    portal, clientIp, statFileCount, requestInfo.getOsId(), 
                    requestInfo.getUserFields(), (updRequest != null));

            // Statistics and inventory are only forwarded on the update path, and this runs after
            // updateNodeInformation, which has already added boot time and role ids to the
            // reports.
            if(updRequest != null) {
                saveStatisticReports(updRequest, portal, node, updRequest.getDesktopApplicationInstances(), clientIp);
            }

            Key maxKey = null;
    
            // Picks the key with the highest id; on equal ids the earlier one is kept. With ids 3,
            // 7 and 5 the node gets key 7. An empty key table leaves the node's key as it was and
            // skips the save.
            List keys = keyDao.getAll();
            Iterator keyIt = keys.iterator();
            
            while (keyIt.hasNext()) {
                Key key = (Key) keyIt.next();
                
                maxKey = maxKey == null ? key : maxKey.getId() >= key.getId() ? maxKey : key;
            }
    
            if (maxKey != null) {
                node.setKey(maxKey);
                // Gateways are saved through gatewayDao, other nodes through nodeDao, and the
                // returned instance replaces the local reference.
                node = node.getType() == PolicyNodeType.GATEWAY ? (Node)gatewayDao.save(node) : nodeDao.save(node);
            }
            
            // Sets the lowest status bit if it is clear and saves; for example, status 4 becomes
            // 5, while status 5 is left alone and not saved again.
            if((node.getStatus() & 1) == 0) {
                node.setStatus(node.getStatus() | 1);
                
                node = node.getType() == PolicyNodeType.GATEWAY ? (Node)gatewayDao.save(node) : nodeDao.save(node);
            }
    
            // The certificate name comes from the update's hostname when present, otherwise from
            // the FQDN in the original certificate request.
            certificate = registrationUtil.createCertificate(requestInfo, node, 
                    portal, keyDao, nodeDao, allowLargeCert, license, 
                    updRequest != null ? updRequest.getHostname() : requestInfo.getOriginalFQDN());
            
            if(getLog().isTraceEnabled()) {
                getLog().trace("Saving certificate for node " + node);
            }
            
            node.setIHostCertificateRequest(requestInfo.getDecodedRequest());
            node.setIHostCertificate(certificate);
            
            // Registration time is filled when missing and reset on every register or sign call,
            // because those pass updateSid -1.
            if(node.getRegistrationTime() == null || updateSid == -1) {
                node.setRegistrationTime(new Date());
            }

            // The "activated" audit entry is written only when updateSid is exactly 0.
            if (updateSid == 0) {
                registrationUtil.doAudit("Machine "
                        + (StringUtil.defined(node.getName()) ? node.getName()
                                : requestInfo.getFQDN()) + " activated : Host Name: " + hostName,
                        3);
            }
        } catch (PermissionDeniedDataAccessException e) {
            throw new ServiceException(1404);            
        } catch (InvalidKeyMaterialException e) {
            getLog().error("Error", e);
            throw new ServiceException(1010);
        } catch (ExecutionException e) {
            throw new ServiceException(1002);
        }
        catch (DataAccessException e) {
            throw new IHostRegistrationServiceException(1001, e);
        }

        String certString = null;
        
        // An encrypted response is the DER certificate encrypted to the requester's public key and
        // wrapped in the certificate tags; a plain response is Base64 of the DER bytes. Any
        // failure here becomes ServiceException 1004.
        try {
            if(responseIsEncrypted) {
                certString = SecurityUtil.pemFormat(new String(SecurityUtil.encrypt(
                        certificate.getEncoded(), requestInfo.getDecodedRequest().getPublicKey(), true).getData()),
                    TNT_CERT_START_TAG, TNT_CERT_END_TAG);
            }
            else {
                certString = Base64.getEncoder().encodeToString(certificate.getEncoded());
            }
        } catch (Exception e) {
            throw new ServiceException(1004, e);
        }

        if(getLog().isTraceEnabled()) {
            getLog().trace("Returning: " + certString);
        }
        
        return certString;
    }


    /**
     * Finds the caller's address from proxy headers in a fixed order, then from the socket's
     * remote address. It throws UnknownHostException when the servlet request is missing from the
     * context or no candidate parses.
     */
    private InetAddress getClientIp(MessageContext context) throws UnknownHostException {
        InetAddress clientIp = null;
        HttpServletRequest httpRequest = (HttpServletRequest)context.getProperty("XFireServletController.httpServletRequest");

        if(httpRequest == null) {
            throw new UnknownHostException("Could not determine client IP address");
        }
        
        // Headers are tried in order: X-Forwarded-For, Proxy-Client-IP, WL-Proxy-Client-IP,
        // HTTP_CLIENT_IP, HTTP_X_FORWARDED_FOR. A header that is null, empty or "unknown" in any
        // case moves the search to the next one.
        String clientAddress = httpRequest.getHeader("X-Forwarded-For");

        if(clientAddress == null || clientAddress.length() == 0 || "unknown".equalsIgnoreCase(clientAddress)) {
            clientAddress = httpRequest.getHeader("Proxy-Client-IP");
        }

        if(clientAddress == null || clientAddress.length() == 0 || "unknown".equalsIgnoreCase(clientAddress)) {
            clientAddress = httpRequest.getHeader("WL-Proxy-Client-IP");
        }

        if(clientAddress == null || clientAddress.length() == 0 || "unknown".equalsIgnoreCase(clientAddress)) {
            clientAddress = httpRequest.getHeader("HTTP_CLIENT_IP");
        }

        if(clientAddress == null || clientAddress.length() == 0 || "unknown".equalsIgnoreCase(clientAddress)) {
            clientAddress = httpRequest.getHeader("HTTP_X_FORWARDED_FOR");
        }

        if(clientAddress == null || clientAddress.length() == 0 || "unknown".equalsIgnoreCase(clientAddress)) {
            clientAddress = httpRequest.getRemoteAddr();
        }


        clientAddress = clientAddress.split(",")[0];
        
        try {
            // getByName parses literal addresses directly but may do a DNS lookup if a header
            // holds a hostname.
            clientIp = InetAddress.getByName(clientAddress);
        }
        catch(UnknownHostException e) {
            // Maybe the remote address is IP:port
            getLog().warn("Failed to parse IP address {}, checking if IP:port", clientAddress, e);
            clientAddress =clientAddress.split(":")[0];
            clientIp = InetAddress.getByName(clientAddress);
        }
        
        if(getLog().isDebugEnabled()) {
            getLog().debug("Client ip: " + clientIp + "(context = " + clientAddress + ")");
        }
        
        // A loopback caller, for example a proxy on this host, is replaced by the management IP of
        // this system's own node, found through the system SID. If that node or its interface is
        // missing, the loopback address is kept and only a warning is logged.
        if(clientIp.isLoopbackAddress()) {
            getLog().debug("Client IP is loopback, grabbing local object IP");

            int systemSid = getSystemConfigurationDao().getSystemIdentity();

            if(systemSid > 0) {
                Node me = gatewayDao.getBySid(systemSid);
                
                if(me != null && me.getManagementInterface() != null) {
                    clientIp = me.getManagementInterface().getIpAddress();
                }
                else {
                    getLog().warn("Could not get portal object IP");
                }
            }
            else {
                getLog().warn("Invalid local SID: " + systemSid);
            }
        }
        
        return clientIp;
    }


    /**
     * Chooses which reported address to treat as current. The order is: the only non-loopback
     * entry; the address the request came from; the node's previous management address; the first
     * entry. The third test dereferences currentIface, so it must be non-null when the list has
     * several entries and none matches the remote address.
     */
    private String getCurrentIpAddress(InetAddress remoteIp, Interface currentIface, String[] ipAddresses) {
        if(getLog().isTraceEnabled()) {
            getLog().trace("Attempting to find preferred IP address.  Visible remote ip is " + remoteIp +
                    ", previous ip is " + (currentIface != null ? currentIface.getIpAddress().getHostAddress() : null) +
                    ", ip list is: " + Arrays.toString(ipAddresses));
        }
        
        List<String> ipAddressList = new ArrayList<String>(ipAddresses.length);
        
        ipAddressList.addAll(Arrays.asList(ipAddresses));
        
        ipAddressList.remove("127.0.0.1");
        
        String ipAddress = null;
        
        if(ipAddressList.size() == 1) {
            ipAddress = ipAddressList.get(0);
        }
        else if(ipAddressList.contains(remoteIp.getHostAddress())) {
            ipAddress = remoteIp.getHostAddress();
        }
        else if (ipAddressList.contains(currentIface.getIpAddress().getHostAddress())) {
            ipAddress = currentIface.getIpAddress().getHostAddress();
        }
        else {
            ipAddress = ipAddressList.get(0);
        }
        
        if(getLog().isTraceEnabled()) {
            getLog().trace("Using address: " + ipAddress);
        }
        
        return ipAddress;
    }


    public GatewayDao getGatewayDao() {
        return gatewayDao;
    }
    
    
    public void setGatewayDao(GatewayDao gatewayDao) {
        this.gatewayDao = gatewayDao;
    }
    

    public KeyDao getKeyDao() {
        return keyDao;
    }
    

    public void setKeyDao(KeyDao keyDao) {
        this.keyDao = keyDao;
    }
    

    /**
     * Synchronized so concurrent first calls load the key once. After that, a changed portal
     * activation key is not seen until the service is recreated.
     */
    private synchronized PrivateKey getManagerPrivateKey() {
        if (mgrPrivateKey == null) {
            mgrPrivateKey = getPortalDao().getPortal().getActivationKey();
        }
        
        return mgrPrivateKey;
    }


    public NodeDao<Node> getNodeDao() {
        return nodeDao;
    }


    public void setNodeDao(NodeDao<Node> nodeDao) {
        this.nodeDao = nodeDao;
    }


    public IHostRegistrationUtil getRegistrationUtil() {
        return registrationUtil;
    }


    public void setRegistrationUtil(IHostRegistrationUtil registrationUtil) {
        this.registrationUtil = registrationUtil;
    }


    /**
     * Clears every option that is both set and marked one-time in the node's config bitmask,
     * saving only if the value changed. getUpdatesV2V3 calls it after generateUpdateResponse has
     * built the reply from the node, so a reply can carry these options before they are cleared.
     */
    private void clearOneTimeIdentityOptions(Node node) throws DataAccessException {
        if(getLog().isDebugEnabled()) {
            getLog().debug("Clearing one-time identity options");
        }
        
        int newIHostConfig = node.getIHostConfig();
        
        for(IdentityOption option : IdentityOption.values()) {
            if(option.isSet(newIHostConfig) && option.isOneTime()) {
                if(getLog().isDebugEnabled()) {
                   getLog().debug("Clearing option: " + option);
                }
                
                newIHostConfig = option.clear(newIHostConfig);
            }
        }
        
        if(newIHostConfig != node.getIHostConfig()) {
            node.setIHostConfig(newIHostConfig);
            
            getNodeDao().save(node);
        }
    }


    /**
     * Writes a LogRecord of type 4 with the given level; logMessage callers in this class pass
     * level 1.
     */
    private void logMessage(String message, int logLevel) {
        LogRecord logRecord = getDataObjectFactory().createLogRecord();
        
        logRecord.setLevel(logLevel);
        logRecord.setMessage(message);
        logRecord.setType(4);
        
        getLogRecordDao().save(logRecord);
    }


    /**
     * Reports a parse failure both to the application log, with stack trace, and as a level-1 log
     * record; a null client address is shown as "unknown".
     */
    private void logUpdateParseException(Exception error, InetAddress client) {
        String parseResponse = null;

        getLog().error("Failed to parse update request from: " + client, error);
        logMessage("Failed to parse update request from " +
                (client != null ? client.getHostAddress() : "unknown") +
                ".  Details: " + error.getLocalizedMessage(), 1);
    }

    
    /**
     * Version 2 protocol: the payload is always encrypted and never compressed, and doSign
     * encrypts the returned certificate as well.
     */
    @Override
    public String getUpdatesV2(int statPendingCount, String request, MessageContext context) throws ServiceException {
        return getUpdatesV2V3(statPendingCount, request, true, null, context);
    }
    
    
    /**
     * Version 3 protocol: the payload is never encrypted but may be compressed, and the
     * certificate in the reply is plain Base64.
     */
    @Override
    public String getUpdatesV3(int statPendingCount, String compressionType, String request,
            MessageContext context) throws ServiceException {
        return getUpdatesV2V3(statPendingCount, request, false, compressionType, context);
    }

    
    /**
     * Returns the same text that getUpdatesV2V3 passes as messageOnFailure to checkDiskSpace.
     */
    @Override
    protected String getDiskSpaceMessage() {
        return "Rejecting inspection reports due to lack of database disk space";
    }


    /**
     * Shared by getUpdates, V2 and V3. It checks for an upgrade, checks disk space when reports
     * are pending, registers the caller in the client count, verifies and parses the request,
     * drops statistics when they cannot be stored, re-signs through doSign and builds the reply.
     * ServiceExceptions pass through with their codes; data errors become 1002, key errors 1010
     * and anything else 1004.
     */
    private String getUpdatesV2V3(int statPendingCount, String request, boolean encrypted,
            String compressionType, MessageContext context) throws ServiceException {
        String updateResponse = null;
        
        if(getLog().isDebugEnabled()) {
            getLog().debug("Pending stats count: " + statPendingCount);
        }
        
        checkUpgrade();
        
        Exception nonFatalException = null;
        
        // Disk space is only checked when the host says reports are pending; getUpdates passes -1
        // and so never triggers it.
        if(statPendingCount > 0) {
            try {
                checkDiskSpace("Rejecting inspection reports due to lack of database disk space");
            }
            catch(ServiceException e) {
                // Lack of space is not fatal here. The exception is kept, HTTP status 206 tells
                // the host its statistics were not taken, and the rest of the update still runs.
                nonFatalException = e;
                
                HttpServletResponse response = (HttpServletResponse)context.getProperty("XFireServletController.httpServletResponse");
                
                if(response != null) {
                    response.setStatus(206);
                }
                else {
                    getLog().warn("Could not find HttpServletResponse, unable to customize response code");
                }
            }
        }
        
        // The increment sits just before the try whose finally decrements, so every path that
        // increments also decrements. Failures in checkUpgrade or the disk check happen before
        // either and leave the count untouched.
        incrementClientCount(statPendingCount >= getPendingInspectionReportForceThresholdCount());
        
        try {
            Portal portal = getPortal();

            InetAddress clientIp = getClientIp(context);

            if(getLog().isTraceEnabled()) {
                getLog().trace("Update from {}, encrypted {}, compression {}", 
                        clientIp, encrypted, compressionType);
            }

            Object[] updRequestAndNode = decryptAndVerifyUpdateRequest(request, context, 
                    portal, clientIp, encrypted, compressionType);
            UpdateRequest updRequest = (UpdateRequest)updRequestAndNode[0];
            
            // A request whose XML failed to parse keeps only the node fields read before the
            // failure; reports and application data are discarded.
            if (updRequest.getParseException() != null) {
                logUpdateParseException(updRequest.getParseException(), clientIp);
                updRequest.setStatisticsReports(null);
                updRequest.setDesktopApplicationInstances(null);
                updRequest.setDesktopApplications(null);
            }

            // Unsupported statistics are flagged to the host with HTTP 206, the same status used
            // for a full disk.
            if(updRequest.isUnsupportedStats()) {
                HttpServletResponse response = (HttpServletResponse)context.getProperty("XFireServletController.httpServletResponse");
                
                if(response != null) {
                    response.setStatus(206);
                }
                else {
                    getLog().warn("Could not find HttpServletResponse, unable to customize response code");
                }
            }
            
            Node node = (Node)updRequestAndNode[1];
            
            /*
             * If we have a non-fatal error or have unsupported stats, then drop the
             * stats altogether and process the updates without them.  Backwards-compatibility
             * of older (pre 6.x) CIDs demand that we also throw an exception
             * here.
             */
            
            if(nonFatalException != null || updRequest.isUnsupportedStats()) {
                // CID versions below 5990 (the log calls these pre 6.x) get an exception instead
                // of a partial result. With only unsupported stats and no disk error,
                // nonFatalException is null, so a new ServiceException 1001 with a null cause is
                // thrown.
                long cidVersion = VersionUtil.toLong(CidConstants.removeDriverTypeFromVersion(updRequest.getDriver()));
                
                if(cidVersion < 5990) {
                    getLog().error("Pre 6.x CID, returning error on disk full");
                    throw nonFatalException instanceof ServiceException ? 
                            (ServiceException)nonFatalException : new ServiceException(1001, nonFatalException);
                };
               
                // Newer CIDs keep the update but lose all reports and application data, so nothing
                // is queued that cannot be stored.
                updRequest.setStatisticsReports(null);
                updRequest.setDesktopApplicationInstances(null);
                updRequest.setDesktopApplications(null);
            }
            
            
            if(getLog().isDebugEnabled()) {
                getLog().debug("Update request is: " + updRequest + " for node: " + node);
            }
            
            try {
                // Falls back to the first reported address only when clientIp is null. Any failure
                // reading that array, such as an empty inner array, becomes 1001.
                if(clientIp == null && updRequest.getIps() != null && updRequest.getIps().length > 0) {
                    clientIp = updRequest.getIps()[0][0];
                }
            } catch (Exception e) {
                throw new ServiceException(1001, new IllegalArgumentException(
                        "Client IP not specified"));
            }

            if (getLog().isInfoEnabled()) {
                getLog().info("Host " + clientIp + " checking for updates for SID " + updRequest.getSid() + ", version: " + updRequest.getKeyTableVersion());
            }
            
            String updatedCert = null;

            // The stored certificate request is re-encoded and signed again. Large certificates
            // are allowed, the request body is not encrypted, the VM flag follows the presence of
            // VM info, and the reply is encrypted only on the V2 path.
            updatedCert = doSign(CertUtil.encodeCertificateRequest(node.getIHostCertificateRequest()),
                    updRequest.getSid(), clientIp, true, false, StringUtil.defined(updRequest.getVmInfo()), 
                        updRequest, node, statPendingCount, encrypted);
            
            updateResponse = generateUpdateResponse(portal, node, updRequest, updatedCert);
            
            clearOneTimeIdentityOptions(node);
        } catch (InvalidKeyMaterialException e) {
            getLog().error("client get-updates failed", e);
            throw new ServiceException(1010);
        }
        catch (DataAccessException e) {
            getLog().error("client get-updates failed", e);
            throw new ServiceException(1002);
        }
        catch(ServiceException e) {
            throw e;
        }
        catch(Exception e) {
            getLog().error("client get-updates failed", e);
            throw new ServiceException(1004);
        }
        finally {
            decrementClientCount();
        }
        
        return updateResponse;
    }

    @Override
    public String getUpdates(String request, MessageContext context) throws ServiceException {
        return getUpdatesV2(-1, request, context);
    }


    /**
     * A defined hardware-info string selects the V2 response strategy; without one the V1 strategy
     * is used. Either may throw DataAccessException, which getUpdatesV2V3 maps to 1002.
     */
    private String generateUpdateResponse(Portal portal, Node node, UpdateRequest request, String updatedCert) throws DataAccessException {
        String response = null;
        
        if(StringUtil.defined(request.getHardwareInfo())) {
            response = getV2UpdateResponseStrategy().generateUpdateResponse(portal, node, request, updatedCert);
        }
        else {
            response = getV1UpdateResponseStrategy().generateUpdateResponse(portal, node, request, updatedCert);
        }
        
        if(getLog().isDebugEnabled()) {
            getLog().debug("Update response is: " + response);
        }
        
        return response;
    }


    /**
     * Always throws ServiceException 1001 "Invalid request"; it only logs when given a cause.
     * Callers use it like a throw statement, and code after the call is never reached.
     */
    private void handleInvalidRequest(Exception e) throws ServiceException {
        if(e != null) {
            getLog().error("Error", e);
        }
        
        throw new ServiceException(1001, "Invalid request");
    }


    /**
     * Checked at the start of every register and update call so that no node is changed while the
     * marker file is present.
     */
    private void checkUpgrade() throws ServiceException {
        if(upgradeMarkerFile != null && upgradeMarkerFile.exists()) {
            throw new ServiceException(1011, "Upgrade in progress");
        }
    }


    /**
     * Convenience overload that applies the same encryption flag to both request and response.
     */
    private String registerCommon(String request, boolean isVm, boolean encrypted,
            MessageContext context) throws ServiceException {
        return registerCommon(request, isVm, encrypted, encrypted, context);
    }
    
    
    /**
     * Common registration path: upgrade check, client IP lookup (any failure becomes 1001), then
     * doSign with updateSid -1, large certificates allowed and no update request, so registration
     * time is always reset.
     */
    private String registerCommon(String request, boolean isVm, boolean requestEncrypted, 
            boolean responseEncrypted, MessageContext context) throws ServiceException {
        InetAddress clientIp = null;
        
        checkUpgrade();

        try {
            clientIp = getClientIp(context);
        } catch (Exception e) {
            getLog().error("Error", e);
            throw new ServiceException(1001, new IllegalArgumentException(
                    "Client IP not specified"));
        }

        if(getLog().isTraceEnabled()) {
            getLog().trace("Register from {}, vm {}, req encrypted {}, resp encrypted {}",
                    clientIp, isVm, requestEncrypted, responseEncrypted);
        }

        return doSign(request, -1, clientIp, true, requestEncrypted, 
                isVm, null, null, -1, responseEncrypted);
    }
    

    @Override
    public String registerVm(String request, MessageContext context) throws ServiceException {
        // VM registration with encrypted request and encrypted response.
        return registerCommon(request, true, true, context);
    }


    @Override
    public String registerV3(String request, MessageContext context) throws ServiceException {
        // Registration with plain request and plain Base64 response.
        return registerCommon(request, false, false, context);
    };
    
    @Override
    public String registerV4(String request, MessageContext context) throws ServiceException {
        // Registration whose request is encrypted but whose certificate is returned as plain
        // Base64.
        return registerCommon(request, false, true, false, context);
    }


    @Override
    public String register(String request, MessageContext context) throws ServiceException {
        // Original registration call: encrypted request and encrypted response, not VM.
        return registerCommon(request, false, true, context);
    }
    
    
    @Override
    public String registerVmV3(String request, MessageContext context) throws ServiceException {
        // VM registration with plain request and plain response.
        return registerCommon(request, true, false, context);
    }
    
    
    @Override
    public String registerVmV4(String request, MessageContext context) throws ServiceException {
        // VM registration with encrypted request and plain response.
        return registerCommon(request, true, true, false, context);
    }


    /**
     * Like register, but large certificates are not allowed and no upgrade check is made. Because
     * the name does not start with "register", beforeCall does not serialize it on the
     * registration monitor.
     */
    @Override
    public String sign(String request, MessageContext context) throws ServiceException {
        InetAddress clientIp = null;
        
        try {
            clientIp = getClientIp(context);
        } catch (Exception e) {
            getLog().error("Error", e);
            throw new ServiceException(1001, new IllegalArgumentException(
                    "Client IP not specified"));
        }

        return doSign(request, -1, clientIp, false, true, false, null, null, -1, true);
    }

    
    /**
     * Re-signs the certificate request stored for the given SID. The string is parsed with
     * Integer.parseInt, whose NumberFormatException for non-numeric input is unchecked and passes
     * through the catches below. Large certificates are not allowed, and the response is
     * encrypted.
     */
    @Override
    public String update(String sid, MessageContext context) throws ServiceException {
        if (!StringUtil.defined(sid)) {
            throw new ServiceException(1001, new IllegalArgumentException(
                    "SID not specified"));
        }
        
        InetAddress clientIp = null;

        try {
            clientIp = getClientIp(context);
        } catch (Exception e) {
            throw new ServiceException(1001, new IllegalArgumentException(
                    "Client IP not specified"));
        }
        
        if (getLog().isInfoEnabled()) {
            getLog().info("Host " + clientIp + " updating for SID " + sid);
        }

        checkActivation();

        String request = null;

        try {
            Node node = null;
            
            try {
                node = nodeDao.getBySid(Integer.parseInt(sid), true);
            } catch (IncorrectResultSizeDataAccessException e) {
                getLog().warn("Error", e);
            }
            
            // An unknown or ambiguous SID is audited with the caller's address and
            // reverse-resolved host name before 1001 is returned.
            if (node == null) {
                registrationUtil.doAudit("Invalid update request from "
                        + clientIp.getHostAddress()
                        + ".  The host is not registered. : Host Name: "
                        + clientIp.getHostName(), 0);
                throw new ServiceException(1001, new IllegalArgumentException(
                        "Client IP not registered."));
            }

            request = CertUtil.encodeCertificateRequest(node.getIHostCertificateRequest());
        } catch (InvalidKeyMaterialException e) {
            getLog().error("Error", e);
            throw new ServiceException(1010);
        } catch (IOException e) {
            getLog().error("Error", e);
            throw new ServiceException(1004);
        }
        catch (DataAccessException dae) {
            throw new IHostRegistrationServiceException(1403, dae);
        }

        return doSign(request, Integer.parseInt(sid), clientIp, false, false, false, null, null, -1, true);
    }


    /**
     * Returns null for an acceptable report or a message explaining the rejection. Checks run in
     * order: host-reported errors, non-zero memory total, end not before start, age within the
     * retention period, end no more than an hour ahead, and at least one application statistic.
     * Nodes that ignore global driver changes use their own retention days instead of the portal
     * default.
     */
    private String isValidReport(Portal portal, Node node, SummaryReport report) {
        String errMessage = null;
        long currentTimeMs = System.currentTimeMillis();
        
        int maxReportDays = node.isIgnoreGlobalDriverChanges() ? 
                node.getCidRetentionPeriodDays() : portal.getDefaultCidRetentionPeriodDays();
        
        if(report.getErrors() != null && report.getErrors().size() > 0) {
            // Machine reported errors generating report
            errMessage = CollectionUtil.join(report.getErrors(), ", ");
        }
        else if(report.getMemoryStatistics() != null && report.getMemoryStatistics().getTotalAllocated() != null &&
                report.getMemoryStatistics().getTotalAllocated().doubleValue() != 0) {
            if(report.getEndDate().compareTo(report.getStartDate()) < 0) {
                // End date is before start date
                errMessage = Strings.getString("IHostRegistrationServiceImpl.InvalidReport.EndDateBeforeStartDate");
            }
            else if((currentTimeMs - report.getEndDate().getTime()) > (maxReportDays*86400000L)) {
                /*
                 * Report is older than the maximum report age
                 */
                errMessage = Strings.getString("IHostRegistrationServiceImpl.InvalidReport.TooOld", maxReportDays);
            }
            else if((report.getEndDate().getTime() - currentTimeMs) >= 3600000) {
                /*
                 * End date is in the future
                 */
                errMessage = Strings.getString("IHostRegistrationServiceImpl.InvalidReport.TooNew");
            }
            else if(report.getApplicationStatistics() == null || report.getApplicationStatistics().size() == 0) {
                errMessage = Strings.getString("IHostRegistrationServiceImpl.InvalidReport.MissingApps");
            }
        }
        else {
            // Reports without memory statistics, or with a zero or null total, are rejected
            // whatever their dates.
            errMessage = Strings.getString("IHostRegistrationServiceImpl.InvalidReport.NoMemory");
        }
      
        return errMessage;
    }
    
    
    /**
     * Listeners run one after another on the calling thread in collection order. An exception from
     * one stops the rest and propagates out of saveStatisticReports.
     */
    private void sendInspectionReportMessage(Node node, AbstractMessage message) throws DataAccessResourceFailureException {
        if(getInspectionReportMessageListeners() != null) {
            for(InspectionReportMessageListener listener : getInspectionReportMessageListeners()) {
                if(getLog().isTraceEnabled()) {
                    getLog().trace("Sending message of type " + message.getClass() + " to listener " + listener.getClass());
                }
                
                listener.handleMessage(node, message);
            }   
        }
    }
    
    
    /**
     * Flattens the request's network data into comma-joined strings under the keys ips, netmasks,
     * defaultRoutes, dnsServers, ntpServers and ssids; absent or empty data leaves its key out.
     */
    private Map<String, String> createReportDetailsMap(UpdateRequest request) {
        Map<String, String> detailsMap = new HashMap<>();
        
        if(request.getIps() != null) {
            Collection<String> ipAddresses = new ArrayList<>();
            
            Collection<String> netmasks = new ArrayList<>();
            
            for(InetAddress[] addressMask : request.getIps()) {
                if(addressMask[0] != null) {
                    ipAddresses.add(addressMask[0].getHostAddress());
                }
                
                if(addressMask[1] != null) {
                    netmasks.add(addressMask[1].getHostAddress());
                }
                
                if(ipAddresses.size() > 0) {
                    detailsMap.put("ips", StringUtils.join(ipAddresses, ","));
                }
                
                if(netmasks.size() > 0) {
                    detailsMap.put("netmasks", StringUtils.join(netmasks, ","));
                }
            }
        }
        
        if(request.getDefaultRoutes() != null && request.getDefaultRoutes().size() > 0) {
            detailsMap.put("defaultRoutes", StringUtils.join(Collections2.transform(request.getDefaultRoutes(), new Function<InetAddress, String>() {
                @Override
                public String apply(InetAddress address) {
                    // Null routes map to null, which StringUtils.join writes as an empty string
                    // between commas.
                    return address != null ? address.getHostAddress() : null;
                }
            }), ","));
        }
        
        if(request.getDnsServers() != null && request.getDnsServers().size() > 0) {
            detailsMap.put("dnsServers", StringUtils.join(request.getDnsServers(), ","));
        }
        
        if(request.getNtpServers() != null && request.getNtpServers().size() > 0) {
            detailsMap.put("ntpServers", StringUtils.join(request.getNtpServers(), ","));
        }
        
        if(request.getSsids() != null && request.getSsids().size() > 0) {
            detailsMap.put("ssids", StringUtils.join(request.getSsids(), ","));
        }
        
        return detailsMap;
    }


    /**
     * Turns the request's reports into InspectionReportMessages for the listeners, or, when there
     * are no reports but there are application instances, one ApplicationInventoryMessage.
     * Messages carry a DefaultNode copy of the node so listeners do not work on the persistent
     * instance.
     */
    private void saveStatisticReports(UpdateRequest request, Portal portal, Node node, Collection<DesktopApplicationInstance> desktopApplicationInstances,
            InetAddress remoteAddress)
            throws ServiceException {
        AbstractMessage reportMessage = null;
        
        DefaultNode clonedNode = new DefaultNode();
        
        clonedNode.setValues(node, true, false);
        
        if (request.getStatisticsReports() != null && request.getStatisticsReports().size() > 0) {
            SummaryReport latestReport = null;
            
            // The latest report is the one with the greatest end date; on ties the first keeps the
            // slot. Only that report receives the network details map.
            for(SummaryReport report : request.getStatisticsReports()) {
                if(latestReport == null || latestReport.getEndDate().compareTo(report.getEndDate()) < 0) {
                    latestReport = report;
                }
            }
            
            latestReport.setDetailsMap(createReportDetailsMap(request));

            for(SummaryReport report : request.getStatisticsReports()) {
                String invalidReportErrMessage = isValidateReportBeforeSave() ? 
                        isValidReport(portal, node, report) : null;

                reportMessage = null;
                
                if(invalidReportErrMessage == null) {
                    // A report whose node, start and end match a stored summary is skipped with a
                    // warning, so a host resending the same period does not create duplicates.
                    if (!getSummaryReportDao().exists(node.getId(), report.getStartDate(), report.getEndDate())) {
                        reportMessage = new InspectionReportMessage();
                            
                        reportMessage.setNodeId(clonedNode.getId());
                        ((InspectionReportMessage)reportMessage).setReport(report);
                        reportMessage.setDesktopApplications(request.getDesktopApplications());
                        reportMessage.setDesktopApplicationInstances(desktopApplicationInstances);
                        reportMessage.setApplicationServices(request.getApplicationServices());
                        ((InspectionReportMessage)reportMessage).setRemoteAddress(remoteAddress);

                        sendInspectionReportMessage(clonedNode, reportMessage);
                    }
                    else {
                        if(getLog().isWarnEnabled()) {
                            getLog().warn("Ignoring report node " + node.getId() + ", start " + report.getStartDate() +
                                    ", end " + report.getEndDate() + ", already exists");
                        }
                    }
                }
                else {
                    // Invalid reports are written to the application log and to a level-1 log
                    // record, then skipped; the remaining reports are still processed.
                    getLog().error("Invalid report from " + clonedNode.getName() + ", ip " + 
                            clonedNode.getManagementIp() + ": " + invalidReportErrMessage);
                    logMessage("Ignoring invalid report.  Node = " + clonedNode.getName() + ", period: " + 
                            report.getStartDate() + " - " + report.getEndDate() + ", reason: " +
                            invalidReportErrMessage, 1);
                }
            }
        }
        else if((desktopApplicationInstances != null && desktopApplicationInstances.size() > 0)) {
            // Inventory-only messages go through the same listeners, but no validation or
            // duplicate check is applied.
            reportMessage = new ApplicationInventoryMessage();
            reportMessage.setNodeId(clonedNode.getId());
            reportMessage.setDesktopApplications(request.getDesktopApplications());
            reportMessage.setDesktopApplicationInstances(desktopApplicationInstances);
            reportMessage.setApplicationServices(request.getApplicationServices());
            
            sendInspectionReportMessage(clonedNode, reportMessage);
        }
    }


    /**
     * Copies version, name, activation code, BIOS date, OS and last contact onto the
     * support-center node with the same SID, on the priority executor in its own REQUIRES_NEW
     * transaction. The caller does not wait. Any exception, including one from a missing
     * support-center row, is only logged.
     */
    @Deprecated
    private void updateSupportCenterNode(final Node node, final UpdateRequest request, final boolean hwChanged) {
        getPriorityExecutorService().execute(new Runnable() {
            @Override
            public void run() {                
                TransactionTemplate tt = new TransactionTemplate(getTransactionManager(), 
                        new DefaultTransactionDefinition(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW));
                
                try {
                    tt.execute(new TransactionCallback() {
                        @Override
                        public Object doInTransaction(TransactionStatus status) {
                            Node scNode = getSupportCenterNodeDao().getBySid(node.getSid(), false);
                            
                            scNode.setIHostVersion(node.getIHostVersion());
                            scNode.setFQMN(node.getFQMN());
                            scNode.setActivationCode(node.getActivationCode());
                            scNode.setBiosDate(node.getBiosDate());
                            
                            if(hwChanged) {
                                scNode.setHardwareInformation(request.getHardwareInformation());
                            }
                            
                            // The OS is cloned and its id cleared, so the support-center side
                            // saves its own OS row rather than sharing this one.
                            scNode.setOsInformation(request.getOsInformation().clone());
                            scNode.getOsInformation().setId(null);
                            scNode.setLastContact(node.getLastContact());
                            
                            getLog().warn("Updating SC node: " + scNode);
                            
                            return getSupportCenterNodeDao().save(scNode);
                        }
                    });
                }
                catch(Exception e) {
                    getLog().error("Error comitting node " + node.getName() + " in master hub", e);
                }
            }
        });
    }


    private Set<Interface> getIpAddresses(InetAddress currentAddress, InetAddress[][] ips,
                        Set<Interface> addresses, AtomicBoolean setChanged) {
        setChanged.set(false);
        
        Set<InetAddress> ipSet = new HashSet<InetAddress>(ips != null ? ips.length : 0);
        
        if(ips != null) {
            for(InetAddress[] ip : ips) {
                ipSet.add(ip[0]);
            }
        }
        
        // The address the request came from is always part of the wanted set, even when the host
        // did not list it.
        ipSet.add(currentAddress);

        /*
         * Iterate over existing interfaces and see if any were dropped
         * from the new ip list
         */
        Iterator<Interface> ifaceIt = addresses.iterator();
        Interface iface = null;
        
        while(ifaceIt.hasNext()) {
            iface = ifaceIt.next();
            
            if(getLog().isDebugEnabled()) {
                getLog().debug("Found old ip: " + iface.getIpAddress());
            }
            
            // A matched address is removed from the wanted set, so only genuinely new addresses
            // remain for the add step.
            if(ipSet.contains(iface.getIpAddress())) {
                if(getLog().isDebugEnabled()) {
                    getLog().debug("Found existing ip: " + iface.getIpAddress());
                }
                
                ipSet.remove(iface.getIpAddress());
            }
            else {
                
                if(getLog().isDebugEnabled()) {
                    getLog().debug("Existing IP " + iface.getIpAddress() + " not found in new set");
                }
                
                setChanged.set(true);
                
                // Delete old IP
                ifaceIt.remove();
            }
        }

        // Add all new IP addresses not skipped above
        if(ipSet.size() > 0) {
            if(getLog().isDebugEnabled()) {
                getLog().debug(ipSet.size() + " new IPs found");
            }
            
            for(InetAddress ip : ipSet) {
                // Don't store loopback or link-local IPs...
                if(ip.isLinkLocalAddress() || ip.isLoopbackAddress()) {
                    continue;
                }
                
                if(getLog().isDebugEnabled()) {
                    getLog().debug("Adding address: " + ip);
                }
                
                iface = getDataObjectFactory().createInterface();
                
                iface.setIpAddress(ip);
                
                addresses.add(iface);

                setChanged.set(true);
            }
        }
        
        // The current address gets a status of exactly 4, which overwrites its other status bits;
        // every other interface only loses bit 4.
        for(Interface address : addresses) {
            if(address.getIpAddress().equals(currentAddress)) {
                /*
                 * Mark the current ip address as "management" by default.
                 */
                address.setStatus(4);
            }
            else {
                // Unset management bit on all other addresses
                address.setStatus(address.getStatus() & ~4);
            }
        }
        
        return addresses;
    }
    
    
    /**
     * Patch level is optional; name, version and description must all be non-empty, or
     * updateNodeInformation ignores the OS with a warning.
     */
    private boolean isValidOs(OsInformation os) {
        return StringUtils.isNotEmpty(os.getName()) &&
                StringUtils.isNotEmpty(os.getVersion()) &&
                StringUtils.isNotEmpty(os.getDescription());
    }
    
    
    /**
     * Merges a freshly reported collection into a persisted one, matching elements by hashCode. A
     * matched original keeps its object and id but takes the new values through Mutable.setValues;
     * unmatched originals are dropped and unmatched new values appended. A null or empty new
     * collection returns the original untouched. Elements must implement Mutable.
     */
    private <T extends Identifiable<Integer>> Collection<T> mergeCollections(Collection<T> newCol, Collection<T> origCol) {
        if(newCol == null || newCol.size() == 0) {
            return origCol;
        }
        
        Collection<T> toAdd = new ArrayList<>();
        
        if(getLog().isDebugEnabled()) {
            getLog().debug("Merging new values " + newCol + " with original " + origCol);
        }
        
        // A multimap handles duplicates: two new values with the same hash can each update a
        // different original, in list order.
        ListMultimap<Integer, T> newValueMap = MultimapBuilder.hashKeys().arrayListValues().build();
        
        if(newCol != null) {
            for(T newVal : newCol) {
                if(getLog().isTraceEnabled()) {
                    getLog().trace("Mapping new value: " + newVal);
                }
                
                newValueMap.put(newVal.hashCode(), newVal);
            }
        }

        if(origCol != null) {
            /*
             * We remove all values from the original collection
             * and then stick the ones we want to keep back
             */
            Iterator<T> origIt = origCol.iterator();
            T origVal = null;
            Collection<T> newVals = null;
            Iterator<T> newIt = null;
            T newVal = null;
            Integer id = null;
            
            while(origIt.hasNext()) {
                origVal = origIt.next();
                
                // Each original is removed as it is visited; only matched ones are collected into
                // toAdd and put back.
                origIt.remove();

                newVals = newValueMap.get(origVal.hashCode());
                
                if(getLog().isTraceEnabled()) {
                    getLog().trace("For original value: " + origVal + " found " +
                            (newVals != null ? newVals.size() : 0) + " new values");
                }
                
                if(newVals != null && newVals.size() > 0) {
                    newIt = newVals.iterator();
                    
                    newVal = newIt.next();
                    
                    if(newVal != null) {
                        if(getLog().isTraceEnabled()) {
                            getLog().trace("Merging new values into matching original value");
                        }
                        
                        newIt.remove();
                        
                        // The id is saved before setValues and restored after it, so copying new
                        // values cannot overwrite the database identity. For example, original id
                        // 7 updated from a value with a null id stays id 7.
                        id = origVal.getId();
                        
                        ((Mutable) origVal).setValues(newVal);
                        
                        origVal.setId(id);
                        
                        toAdd.add(origVal);
                    }
                }
                else {
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("No match found for original value, removing");
                    }
                }
            }
        }
        else {
            origCol = new ArrayList<>();
        }
        
        // The remaining new values follow the matched originals, in the multimap's hash-key order
        // rather than the order the host sent them.
        toAdd.addAll(newValueMap.values());
        
        /*
         * Clear and then add the new values, keeping the original collection instance
         */
        origCol.clear();
        
        origCol.addAll(toAdd);
        
        if(getLog().isDebugEnabled()) {
            getLog().debug("New collection is: " + origCol);
        }
        
        return origCol;
    }
    
    
    /**
     * Overlays non-null scalar fields of the new hardware onto the stored object and merges each
     * device list with mergeCollections. If nothing is stored yet, or both are the same object,
     * the new object is returned unchanged. Because the overlay skips nulls, a field the host
     * stops sending keeps its old value.
     */
    private HardwareInformation mergeHardware(HardwareInformation now, HardwareInformation orig) {
        if(getLog().isTraceEnabled()) {
            getLog().trace("Merging new hardware " + now + " into old " + orig);
        }
        
        if(orig != null && orig != now) {
            if(now.getKeyboardType() != null) {
                orig.setKeyboardType(now.getKeyboardType());
            }
            
            if(now.getMake() != null) {
                orig.setMake(now.getMake());
            }
            
            if(now.getModel() != null) {
                orig.setModel(now.getModel());
            }
            
            if(now.getMouseType() != null) {
                orig.setMouseType(now.getMouseType());
            }
            
            if(now.getPrinterInformation() != null) {
                orig.setPrinterInformation(now.getPrinterInformation());
            }
            
            if(now.getSerialNumber() != null) {
                orig.setSerialNumber(now.getSerialNumber());
            }
            
            if(now.getBiosInformation() != null) {
                orig.setBiosInformation(now.getBiosInformation());
            }
            
            if(now.getTpmInformation() != null) {
                orig.setTpmInformation(now.getTpmInformation());
            }

            if(now.getMemoryMb() != null) {
                orig.setMemoryMb(now.getMemoryMb());
            }
            
            orig.setCpus(mergeCollections(now.getCpus(), orig.getCpus()));
            
            orig.setDisplays(mergeCollections(now.getDisplays(), orig.getDisplays()));

            orig.setGpus(mergeCollections(now.getGpus(), orig.getGpus()));

            orig.setExternalDevices(mergeCollections(now.getExternalDevices(), orig.getExternalDevices()));
            
            orig.setPrinterDetails(mergeCollections(now.getPrinterDetails(), orig.getPrinterDetails()));
            
            orig.setDisks(mergeCollections(now.getDisks(), orig.getDisks()));
            
            if(getLog().isTraceEnabled()) {
                getLog().trace("Hardware now is: " + orig);
            }
            
            return orig;
        }
        
        return now;
    }
    
    
    /**
     * Copies what an update or registration reports onto the node, then saves it, rebuilds auto
     * groups, may auto-assign a CID properties group, and enriches the reports. changed only
     * decides whether an audit entry is written; the node is saved whenever the early return is
     * not taken. Requests with no driver, no hostname and no IP list return at once, without even
     * touching last contact.
     */
    private void updateNodeInformation(UpdateRequest request, Node node, Portal portal, InetAddress remoteAddress, 
            int statPendingCount, String uniqueOsId, Map<String, String> userFields, boolean isUpdate) throws DataAccessException, ServiceException, ExecutionException {
        if(!StringUtil.defined(request.getDriver()) &&
                !StringUtil.defined(request.getHostname()) &&
                request.getIps() == null) {
            return;
        }
        
        boolean changed = false;
        
        // The driver version is replaced whenever the reported one is defined and differs in any
        // way, including case.
        if(StringUtil.defined(request.getDriver()) &&
                (node.getIHostVersion() == null || !node.getIHostVersion().equals(request.getDriver()))) {
            if(getLog().isTraceEnabled()) {
                getLog().trace("driver changed from " +
                    node.getIHostVersion() + " to " + request.getDriver());
            }
            
            node.setIHostVersion(request.getDriver());
            
            changed = true;
        }
        
        // Don't update name for gateway
        if(node.getType() != PolicyNodeType.GATEWAY) {
            // The short name is the text before the first dot, so "ws01.corp.example" gives
            // "ws01".
            String name = request.getHostname().split("\\.")[0];
            
            // Short names are only rewritten when the portal allows it, the name differs ignoring
            // case, and the node is not a VM while non-persistent desktops are in use.
            if(portal.isUpdateShortNames() && 
                    (node.getVmType() == null || !portal.isUsingVmwareViewNonPersistentDesktops()) &&
                    !node.getName().equalsIgnoreCase(name)) {
                if(getLog().isTraceEnabled()) {
                    getLog().trace("name changed from " + node.getName() + " to " + name);
                }
                
                node.setName(name);
                
                changed = true;
            }
        }
        
        // Don't update FQMN for gateway
        if(node.getType() != PolicyNodeType.GATEWAY) {
            if(StringUtil.defined(request.getHostname())) {
                if(node.getFQMN() == null || !node.getFQMN().equalsIgnoreCase(request.getHostname())) {
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("hostname changed from " +
                                node.getFQMN() + " to " + request.getHostname());
                    }
                    
                    node.setFQMN(request.getHostname());
                    
                    changed = true;
                }
            }
        }
        
        // Do not update IP address for gateway
        if(node.getType() != PolicyNodeType.GATEWAY && portal.isClientAddressUpdateOn() && request.getIps() != null) {
            AtomicBoolean setChanged = new AtomicBoolean();
            
            Set<Interface> ips = getIpAddresses(remoteAddress, request.getIps(), node.getInterfaces(), setChanged);
            
            if(setChanged.get()) {
                if(getLog().isTraceEnabled()) {
                    getLog().trace("ips changed from " + node.getInterfaces() + " to " + ips);
                }
                
                node.setInterfaces(ips);
                
                changed = true;
            }
        }
        
        // A machine that switched between VM and physical gets its activation code replaced by VM
        // info or hardware info, and its VM fields cleared or set. These branches do not set
        // changed, so they are saved below without an audit entry.
        if((node.getVmType() != null && !StringUtil.defined(request.getVmInfo())) || 
                (node.getVmType() == null && StringUtil.defined(request.getVmInfo()))) {
            getLog().warn("Machine " + node.getName() + " has flipped between virtual and physical.  Existing:  hwprofile = " +
                    node.getActivationCode() + ", new: " + request.getHardwareInfo() + ", vminfo: " + request.getVmInfo());
            
            node.setActivationCode(StringUtil.defined(request.getVmInfo()) ? request.getVmInfo() : request.getHardwareInfo());
            
            if(!StringUtil.defined(request.getVmInfo())) {
                // Existing is vm but new is not
                node.setVmHost(null);
                node.setVmType(null);
            }
            else {
                // Existing was physical but new is VM
                node.setVmType(registrationUtil.getVmType(request.getVmInfo()));
            }
        }
        else if(node.getVmType() == null && hasHardwareProfileChangedToV2(node, request)) {
            if(getLog().isDebugEnabled()) {
                getLog().debug("Updating hardware profile for V1->V2 migration for node: " + 
                        node + ", new profile is: " + request.getHardwareInfo());
            }

            node.setActivationCode(request.getHardwareInfo());
        }
        // If current value is unset or it is set and different from what is in req
        else if(node.getActivationCode() == null || (node.getVmType() != null && !StringUtil.equals(node.getActivationCode(), request.getVmInfo()))) {
            if(getLog().isDebugEnabled()) {
                getLog().debug("Vminfo changed from " + node.getActivationCode() + " to " + request.getVmInfo());
            }
            node.setActivationCode(request.getVmInfo());
        }
        
        // Dates are compared by getTime(), so two Date objects for the same instant count as
        // unchanged.
        if(request.getBiosDate() != null && 
                !ObjectUtil.equals(node.getBiosDate() != null ? node.getBiosDate().getTime() : null, request.getBiosDate().getTime())) {
            if(getLog().isTraceEnabled()) {
                getLog().trace("BIOS date for node has changed from " + node.getBiosDate() + " to " + request.getBiosDate());
            }

            node.setBiosDate(request.getBiosDate());

            changed = true;
        }

        if(request.getHardwareInformation() != null) {            
            // Memory size is taken from the first report in iteration order, not the latest. A
            // total of 8388608 divided by 1024 sets 8192; a report without memory statistics
            // leaves the reported memory as sent.
            if(request.getStatisticsReports() != null && !request.getStatisticsReports().isEmpty()) {
                SummaryReport report = request.getStatisticsReports().iterator().next();
                
                if(report.getMemoryStatistics() != null) {
                    request.getHardwareInformation().setMemoryMb(report.getMemoryStatistics().getTotalAllocated().intValue() / 1024);
                }
            }
            
            node.setHardwareInformation(mergeHardware(request.getHardwareInformation(), node.getHardwareInformation()));
        }

        if(request.getOsInformation() != null) {
            OsInformation nOs = node.getOsInformation();
            OsInformation rOs = request.getOsInformation();

            // The comparison includes build version, but osInfoCache matches rows without it, so
            // the node may receive a row whose build differs from what the host sent.
            if(isValidOs(request.getOsInformation())) {
                if(nOs == null ||
                        !(new EqualsBuilder()
                                .append(nOs.getName(), rOs.getName())
                                .append(nOs.getVersion(), rOs.getVersion())
                                .append(nOs.getPatchLevel(), rOs.getPatchLevel())
                                .append(nOs.getDescription(), rOs.getDescription())
                                .append(nOs.getBuildVersion(), rOs.getBuildVersion())
                                .isEquals())) {
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("OS info changed from: " + nOs + " to " + rOs);
                    }
                    
                    node.setOsInformation(osInfoCache.get(rOs));
                    
                    changed = true;
                }
            }
            else {
                getLog().warn("Ignoring invalid OS definition: " + rOs);
            }
        }
        
        // The clear-cache option bit is set on the node's config without counting as a change;
        // clearOneTimeIdentityOptions may remove it after the reply is built.
        if(request.isInvalidUidsEncountered()) {
            if(getLog().isInfoEnabled()) {
                getLog().info("Invalid user UIDs encountered, notifying machine to clear cache");
            }
            
            node.setIHostConfig(node.getIHostConfig() | IdentityOption.CLEAR_CACHE.getBitValue());
        }
        
        if(StringUtil.defined(uniqueOsId) && !StringUtil.equals(uniqueOsId, node.getUniqueOsIdentifier())) {
            node.setUniqueOsIdentifier(uniqueOsId);

            changed = true;
        }
        
        // The comparison is null-safe, so a request without a hardware type clears the stored one:
        // stored "laptop" with a null request value becomes null and counts as a change.
        if(!StringUtils.equals(request.getHardwareType(), node.getHardwareType())) {
            if(getLog().isDebugEnabled()) {
                getLog().debug("Hardware type changed from " + node.getHardwareType() + " to " + request.getHardwareType());
            }
            
            node.setHardwareType(request.getHardwareType());
            
            changed = true;
        }
        
        if(changed) {
            registrationUtil.doAudit("Updating information for machine "
                    + node.getName()
                    + ".  Probe version = "
                    + node.getIHostVersion()
                    + ", fully-qualified name = "
                    + node.getFQMN()
                    + ", IP address = "
                    + (node.getManagementInterface() != null ? node
                            .getManagementInterface().getIpAddress()
                            .getHostAddress() : "none")
                    + " : Host Name: " + request.getHostname(), 3);
        }
        
        node.setLastContact(new Date());
        
        /*
         * Pending count minus the reports delivered with this request
         */
        if(statPendingCount > 0) {
            node.setPendingInspectionReportCount(Math.max(statPendingCount - 
                    (request.getStatisticsReports() != null ? request.getStatisticsReports().size() : 0), 0));
        }

        /*
         * Use the boot time if it was sent, otherwise calculate it from the uptime
         */
        if(request.getBootTime() != null) {
            node.setLastBootTime(request.getBootTime());
        }
        else if(request.getUptime() != null) {
            if(getLog().isTraceEnabled()) {
                getLog().trace("Node uptime is: " + request.getUptime());
            }
            
            // For example, an uptime of 3600 seconds gives a boot time exactly 3,600,000 ms before
            // now.
            Date bootTime = new Date(System.currentTimeMillis() - (request.getUptime().longValue() * 1000));
            
            if(getLog().isTraceEnabled()) {
                getLog().trace("Calculated boot time is: " + bootTime);
            }
            
            /*
             * Only persist the boot time if has changed
             * by some non-trivial amount of time.  The uptime
             * in the request is in seconds, so use 15s as the delta
             * to account for rounding error.
             */
            if(node.getLastBootTime() == null || Math.abs(node.getLastBootTime().getTime() - bootTime.getTime()) > 15000) {
                node.setLastBootTime(bootTime);
            }
        }
        
        // The latest start and latest end seen are tracked separately, so the two stored dates can
        // come from different reports.
        if(request.getStatisticsReports() != null) {
            for(SummaryReport report : request.getStatisticsReports()) {
                Date reportStart = report.getStartDate();
                Date reportEnd = report.getEndDate();
                
                Date nodeReportStart = node.getLastReportSeenStartDate();
                Date nodeReportEnd = node.getLastReportSeenEndDate();
                
                if(reportStart != null) {
                    if(nodeReportStart == null) {
                        node.setLastReportSeenStartDate(reportStart);
                    }
                    else if(reportStart.after(nodeReportStart)) {
                        node.setLastReportSeenStartDate(reportStart);
                    }
                }
                
                if(reportEnd != null) {
                    if(nodeReportEnd == null) {
                        node.setLastReportSeenEndDate(reportEnd);
                    }
                    else if(reportEnd.after(nodeReportEnd)) {
                        node.setLastReportSeenEndDate(reportEnd);
                    }
                }
                
                // Logins are sorted by login time in ascending order, and the last one with a
                // non-null remote address sets the node's last remote connection source.
                if(report.getLoginStatistics() != null) {
                    List<LoginStatistics> sortedList = 
                            report.getLoginStatistics().stream()
                            .sorted((ls1, ls2) -> ls1.getLoginTime().compareTo(ls2.getLoginTime()))
                            .collect(Collectors.toList());
                    
                    InetAddress lastRemoteIp = null;
                    
                    for(LoginStatistics ls : sortedList) {
                        if(ls.getRemoteAddress() != null) {
                            lastRemoteIp = ls.getRemoteAddress();
                        }
                    }
                    
                    if(lastRemoteIp != null) {
                        node.setLastRemoteConnectionSource(lastRemoteIp);
                    }
                }
            }
        }
        
        // Custom fields from the certificate request, present on registration, take precedence
        // over those in the update request; the flag tells the DAO whether to write the field map.
        boolean updateCustomFields = 
            checkCustomFieldsChanged(node, userFields != null ? userFields : request.getCustomUserFields());
        
        if(node.getType() == PolicyNodeType.GATEWAY) {
            gatewayDao.save(node, updateCustomFields, portal);
        }
        else {
            if(getLog().isTraceEnabled()) {
                getLog().trace("Saving: " + node);
            }
            
            nodeDao.save(node, updateCustomFields, portal);

            if(getLog().isTraceEnabled()) {
                getLog().trace("Saved: " + node);
            }
            
            if(getLog().isTraceEnabled()) {
                getLog().trace("Rebuilding auto groups for node: {}", node.getName());
            }
            
            // Auto groups are rebuilt after the save, so group rules see the values just written.
            getNodeGroupDao().rebuildAutoGroups(node);
            
            /*
             * We only auto-assign CID properties if the machine does not already
             * have any properties assigned _and_ it is not part of any group that
             * has CID properties assigned.
             */
            if(!node.isIgnoreGlobalDriverChanges() && node.getCidPropertiesGroup() == null) {
                if(getLog().isTraceEnabled()) {
                    getLog().trace("Checking for auto-assign CID properties");
                }
                
                // The node is re-read by id to get its group memberships. Properties are assigned
                // only when exactly one group has its own CID properties: groups A (ignoring
                // global changes) and B (not) assign A, while two such groups assign none.
                Node cidNode = getNodeDao().getById(node.getId());
                
                Collection<NodeGroup> cidPropertyGroups = cidNode.getGroups();
                
                if(cidPropertyGroups != null) {
                    cidPropertyGroups = cidPropertyGroups.stream().filter(ng -> ng.isIgnoreGlobalDriverChanges()).collect(Collectors.toList());
                }
                
                if(cidPropertyGroups != null && cidPropertyGroups.size() == 1) {
                    NodeGroup ng = cidPropertyGroups.iterator().next();
                    
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("Setting CID properties for machine {} from group {}", cidNode.getName(), ng.getName());
                    }
                    
                    cidNode.setCidPropertiesGroup(ng);
                    cidNode.setIgnoreGlobalDriverChanges(false);
                    
                    getNodeDao().save(cidNode, updateCustomFields, portal);
                }
                else if(getLog().isTraceEnabled()) {
                    getLog().trace("Found {} groups with CID properties defined, cannot determine correct group", 
                            cidPropertyGroups != null ? cidPropertyGroups.size() : 0);
                }
            }
            else if(getLog().isTraceEnabled()) {
                getLog().trace("Skipping auto-assignment of CID properties, machine already has custom values or is already assigned a group");
            } 
        }
        
        // Runs after the save, so role changes made on the node here are not part of that save
        // call. The resulting ids are copied into each report below.
        int[] currentServerRoleIds = checkServerRolesChanged(node, request);
        
        // doSign calls this method before saveStatisticReports, so the listeners receive reports
        // that already carry boot time, boot delay and role ids.
        if(request.getStatisticsReports() != null) {
            for(SummaryReport report : request.getStatisticsReports()) {
                if(node.getLastBootTime() != null) {
                    report.setBootTime(node.getLastBootTime());
                }
                
                if(request.getBootDelayMs() != null) {
                    report.setBootDelayMs(request.getBootDelayMs().floatValue());
                }
                
                report.setServerRoleIds(currentServerRoleIds);
            }
        }
    }


    /**
     * Makes the node's role set match the role descriptions the host reported, creating unknown
     * roles through serverRoleCache, and returns the ids of the final set, or null when it is
     * empty. For example, a node with {web, db} and a report of {db, dns} gains dns, loses web,
     * and returns the ids of db and dns in set iteration order. Descriptions are compared
     * case-sensitively.
     */
    private int[] checkServerRolesChanged(Node node, UpdateRequest request) throws ExecutionException {
        if(request.getServerRoles() == null) {
            /*
             * To make our life easier we make sure that the request always has 
             * some roles.  If not, we default to empty (built from null)
             */
            request.setServerRoles(new HashSet<>(0));
        }
        
        if(getLog().isTraceEnabled()) {
            getLog().trace("Current server roles for machine " + node.getName() + ": " + request.getServerRoles());
        }

        if(node.getServerRoles() == null) {
            /*
             * Always make sure that we have a persistent role collection.
             * If not, we simply make it empty.  See above...
             */
            node.setServerRoles(new HashSet<>(request.getServerRoles().size()));
        }
        
        if(getLog().isTraceEnabled()) {
            getLog().trace("persisted server roles for machine: " + node.getServerRoles());
        }
        
        Map<String, ServerRole> descRoleMap = new HashMap<>(node.getServerRoles().size());
        
        for(ServerRole role : node.getServerRoles()) {
            descRoleMap.put(role.getDescription(), role);
        }
        
        for(String serverRoleString : request.getServerRoles()) {
            if(getLog().isTraceEnabled()) {
                getLog().trace("checking role: " + serverRoleString);
            }
            
            if(!descRoleMap.containsKey(serverRoleString)) {
                if(getLog().isTraceEnabled()) {
                    getLog().trace("role not currently associated, will associated");
                }

                // A role missing from the database is created by the cache loader in its own
                // transaction; a cache loading failure surfaces as ExecutionException.
                ServerRole role = serverRoleCache.get(serverRoleString);
                
                if(getLog().isTraceEnabled()) {
                    getLog().trace("found database role " + role + " for description " + serverRoleString);
                }
                
                if(role != null) {
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("Adding role " + role + " to machine set");
                    }

                    node.getServerRoles().add(role);
                }
            }
        }
        
        if(getLog().isTraceEnabled()) {
            getLog().trace("Checking for deleted roles");
        }
        
        Iterator<ServerRole> roleIt = node.getServerRoles().iterator();
        
        // Drop any roles no longer assigned
        while(roleIt.hasNext()) {
            if(!request.getServerRoles().contains(roleIt.next().getDescription())) {
                roleIt.remove();
            }
        }
        
        if(getLog().isTraceEnabled()) {
            getLog().trace("Final role set: " + node.getServerRoles());
        }
        
        int[] serverRoleIds = new int[node.getServerRoles().size()];
        int index = 0;
        
        for(ServerRole role : node.getServerRoles()) {
            serverRoleIds[index++] = role.getId();
        }
        
        return serverRoleIds.length > 0 ? serverRoleIds : null;
    }


    /**
     * Converts the node's field map to name-to-value form with names upper-cased; a null map gives
     * an empty result.
     */
    private Map<String, String> fieldMapToStringMap(Map<CustomField, String> fields) {
        if(getLog().isTraceEnabled()) {
            getLog().trace("Converting existing field map" + fields);
        }

        Map<String, String> fieldMap = new HashMap<>(fields != null ? fields.size() : 0);
        
        if(fields != null) {
            Iterator<CustomField> fieldIt = fields.keySet().iterator();
            CustomField field = null;
            
            while(fieldIt.hasNext()) {
                field = fieldIt.next();
                
                fieldMap.put(field.getName().toUpperCase(), fields.get(field));
            }
        }
        
        return fieldMap;
    }


    /**
     * Returns true and rebuilds the node's custom field map when any reported field is new or has
     * a value that differs ignoring case; "Sales" versus "SALES" is no change. Stored fields the
     * host omits are kept. Reported keys are compared as given against the upper-cased stored
     * names, so "Dept" does not match a stored "DEPT" and counts as new.
     */
    private boolean checkCustomFieldsChanged(Node node, Map<String, String> newFields) {
        boolean changed = false;
        
        if(newFields == null || newFields.size() == 0) {
            // No new fields
            return false;
        }
        
        Map<String, String> currentFields = fieldMapToStringMap(node.getCustomFields());
        
        if(getLog().isTraceEnabled()) {
            getLog().trace("Checking for custom field changes.  Current: " + currentFields + ", new: " + newFields);
        }
        
        Map<String, String> allFields = new HashMap<>(currentFields.size() + newFields.size());
        
        allFields.putAll(currentFields);
        
        /*
         * Dynamic field registration
         * 
         * Regardless if we have existing custom field, if we see a new field name 
         * then add it into the master set. If we have a conflict, then choose the
         * new value.
         * 
         */
        for(String newFieldKey : newFields.keySet()) {
            if(!allFields.containsKey(newFieldKey) ||
                    !StringUtils.equalsIgnoreCase(allFields.get(newFieldKey), newFields.get(newFieldKey))) {
                if(getLog().isTraceEnabled()) {
                    getLog().trace("Field " + newFieldKey + " either didn't exist before or has changed");
                }
                
                allFields.put(newFieldKey, newFields.get(newFieldKey));
                
                changed = true;
            }
        }
        
        if(getLog().isTraceEnabled()) {
            getLog().trace("Custom field set changed: " + changed);
        }
        
        if(changed) {
            // Zero out existing fields
            node.setCustomFields(new HashMap<CustomField, String>());
            
            CustomField cf = null;
            
            // Every merged name is looked up again through the DAO; names with no defined field
            // are dropped with a warning, so the rebuilt map can be smaller than allFields.
            for(String field : allFields.keySet()) {
                cf = getCustomFieldDao().getByName(field);
                
                if(cf != null) {
                    node.getCustomFields().put(cf, allFields.get(field));
                }
                else {
                    getLog().warn("No custom field found with name: " + field);
                }
            }

            if(getLog().isTraceEnabled()) {
                getLog().trace("New field map is: " + node.getCustomFields());
            }
        }
        
        return changed;
    }


    /**
     * Maps 1, 2 and 3 to Low, Medium and High; any other id gives "Unknown".
     */
    private String getHealthLevelName(int id) {
        String name = "Unknown";
        
        switch(id) {
            case 1:
                name = "Low";
                break;
            case 2:
                name = "Medium";
                break;
            case 3:
                name = "High";
                break;
            default:
                break;
        }

        return name;
    }
    
    
    /**
     * True only for a physical machine whose stored and reported hardware profiles are both
     * defined, differ, and parse as version 1 and version 2 respectively.
     */
    private boolean hasHardwareProfileChangedToV2(Node node, UpdateRequest request) {
        boolean changed = false;
        
        if(!StringUtil.defined(request.getVmInfo()) && 
                StringUtil.defined(node.getActivationCode()) && StringUtil.defined(request.getHardwareInfo()) &&
                    !StringUtil.equals(node.getActivationCode(), request.getHardwareInfo())) {
            HardwareProfile storedProfile = new DefaultHardwareProfile(node.getActivationCode(), 0);
            HardwareProfile updateProfile = new DefaultHardwareProfile(request.getHardwareInfo(), 0);

            if(storedProfile.getVersion() == 1 && updateProfile.getVersion() == 2) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Returns 1 when the node's keytable version on the server is greater than the client's,
     * otherwise 0: server 12 with client "10" gives 1, client "12" gives 0. The sid argument is
     * handed to the UpdateRequest(String) constructor, and the SID used afterwards is whatever
     * that request reports. Node information is refreshed on every call, with no pending report
     * count.
     */
    @Override
    public int updatesAvailable(String version, String sid, MessageContext context) throws ServiceException {
        if (!StringUtil.defined(version)) {
            throw new ServiceException(1001, new IllegalArgumentException(
                    "Version not specified"));
        }
        else if(!StringUtil.defined(sid)) {
            throw new ServiceException(1001, new IllegalArgumentException(
                    "SID not specified"));
        }

        InetAddress clientIp = null;
        UpdateRequest request = null;
        
        try {
            request = new UpdateRequest(sid);

            if(getLog().isTraceEnabled()) {
                getLog().trace("Received update request: " + request);
            }
            
            // The first address reported in the request is preferred over the connection's
            // address; any failure in either lookup becomes 1001.
            clientIp = request.getIps() != null && request.getIps().length > 0 ? 
                    request.getIps()[0][0] : getClientIp(context);
        } catch (Exception e) {
            throw new ServiceException(1001, new IllegalArgumentException(
                    "Client IP not specified"));
        }

        if (getLog().isInfoEnabled()) {
            getLog().info("Host " + clientIp + " checking for updates for SID " + request.getSid() + ", version: " + version);
        }

        checkActivation();

        long keyTableVersion = 0L;
        boolean isOutOfDate = false;

        Node node = null;
        
        try {
            try {
                node = nodeDao.getBySid(request.getSid(), true);

                if(node != null && node.getType() == PolicyNodeType.GATEWAY) {
                    node = (Node) gatewayDao.getById(node.getId());
                }
            } catch (IncorrectResultSizeDataAccessException e) {
                getLog().warn("Error", e);
            }

            if (node == null) {
                registrationUtil.doAudit("Invalid update request from "
                        + clientIp.getHostAddress()
                        + ".  The host is not registered. : Host Name : "
                        + request.getHostname(), 0);
                throw new ServiceException(1001, new IllegalArgumentException(
                        "Client IP not registered."));
            }
            
            updateNodeInformation(request, node, getPortal(), clientIp, -1, null, null, true);
            
            keyTableVersion = nodeDao.getKeytableVersion(node);
            
            isOutOfDate = keyTableVersion > Long.parseLong(version);

            if(getLog().isInfoEnabled()) {
                getLog().info("Current keytable version: " + keyTableVersion + ", client version: " + version + 
                        ", out-of-date: " + isOutOfDate);
            }
        } catch (InvalidKeyMaterialException e) {
            getLog().error("Error", e);
            throw new ServiceException(1010);
        } catch (ExecutionException e) {
            throw new ServiceException(1002);
        }
        catch (DataAccessException dae) {
            throw new IHostRegistrationServiceException(1402, dae);
        }

        return isOutOfDate ? 1 : 0;
    }


    /**
     * Verifies the Base64 signature over the payload bytes with the public key from the node's
     * stored certificate request; the certificate only has to exist. A SignatureException leaves
     * the result false so the caller applies the portal's ignore setting, while key, algorithm,
     * provider and database errors are rethrown as 1001.
     */
    private boolean verifySignature(String encData, String encSig, Node node)
            throws ServiceException {
        boolean success = false;
        try {
            if (node.getIHostCertificate() != null) {
                PublicKey nodePubKey = node.getIHostCertificateRequest().getPublicKey();
                success = SecurityUtil.verifySignature(encData.getBytes(),
                        Base64.getDecoder().decode(encSig), 
                            nodePubKey, CidConstants.getSignatureAlgorithm());
            } else {
                handleInvalidRequest(new IllegalStateException("Node " + node.getName() + " does not have a certificate"));
            }
        } catch (SignatureException e) {
        } catch (InvalidKeyException e) {
            handleInvalidRequest(e);
        } catch (NoSuchAlgorithmException e) {
            handleInvalidRequest(e);
        } catch (DataAccessException e) {
            handleInvalidRequest(e);
        } catch (NoSuchProviderException e) {
            handleInvalidRequest(e);
        }
        return success;
    }

    public DataObjectFactory getDataObjectFactory() {
        return dataObjectFactory;
    }

    /**
     * Also reconfigures the static health-check decoder, which every instance shares.
     */
    public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
        this.dataObjectFactory = dataObjectFactory;
        HEALTH_CHECK_RESULT_DECODER.setDataObjectFactory(dataObjectFactory);
    }
    
    
    public UpdateResponseStrategy getV1UpdateResponseStrategy() {
        return v1UpdateResponseStrategy;
    }

    
    public void setV1UpdateResponseStrategy(UpdateResponseStrategy updateResponseStrategy) {
        this.v1UpdateResponseStrategy = updateResponseStrategy;
    }
    
    
    public UpdateResponseStrategy getV2UpdateResponseStrategy() {
        return v2UpdateResponseStrategy;
    }
    
    
    public void setV2UpdateResponseStrategy(UpdateResponseStrategy updateResponseStrategy) {
        this.v2UpdateResponseStrategy = updateResponseStrategy;
    }


    public HealthProductDao getHealthProductDao() {
        return healthProductDao;
    }

    
    public void setHealthProductDao(HealthProductDao healthProductDao) {
        this.healthProductDao = healthProductDao;
    }


    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }


    public void setTransactionManager(
            PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }
    
    
    /**
     * Disposing the acceptor releases the discovery port; when no handler was configured there is
     * nothing to release.
     */
    public void destroy() {
        if(discoveryAcceptor != null) {
            if(getLog().isDebugEnabled()) {
                getLog().debug("Destroying discovery acceptor");
            }
            
            discoveryAcceptor.dispose();
        }
    }


    /**
     * Runs the inherited check first, then refuses with 2202 when the queue file store is at least
     * 70 percent used, for example at 75.0. Finally it proves the queue directory is writable by
     * creating a temporary file. The 2202 exception is not an IOException or ExecutionException,
     * so it keeps its code, while loader failures such as a missing directory reach the catch as
     * ExecutionException and become 1004.
     */
    @Override
    protected void checkDiskSpace(String messageOnFailure) throws ServiceException {
        super.checkDiskSpace(messageOnFailure);
        
        File tmpFile = null;

        try {
            float diskUsage = diskUsageCache.get(Boolean.TRUE);
            
            if(getLog().isTraceEnabled()) {
                getLog().trace("Current queue disk usage before audit processing: " + diskUsage);
            }

            if(diskUsage >= 70) {
                getLog().warn(messageOnFailure);
                
                throw new ServiceException(2202);
            }

            tmpFile = File.createTempFile(getClass().getSimpleName() + "_touchTest", null, new File(getQueueDirectory()));
        }
        catch(IOException | ExecutionException e) {
            getLog().error("Error checking for writable queue partition", e);
            throw new ServiceException(1004, "CID queue directory is not writable");
        }
        finally {
            if(tmpFile != null) {
                // The test file is deleted in finally, so successful checks leave nothing behind
                // in the queue directory.
                tmpFile.delete();
            }
        }
    }


    /**
     * Base-class limiting runs first; register calls then block on the monitor until no other
     * registration holds it. Guava's Monitor is reentrant, so a nested register call on the same
     * thread does not deadlock.
     */
    @Override
    public void beforeCall(MethodInvocation invocation) throws Exception {
        super.beforeCall(invocation);

        /*
         * Serialize calls to the 'register' methods on the registration monitor.
         */
        if(invocation.getMethod().getName().startsWith("register")) {
            getLog().trace("Limiting call enter");
            registrationMonitor.enter();
        }
    }


    /**
     * The monitor is left in finally even when the base afterCall throws.
     * isOccupiedByCurrentThread prevents leaving a monitor this thread never entered, for example
     * when beforeCall failed before reaching enter.
     */
    @Override
    public void afterCall(MethodInvocation invocation) throws Exception {
        try {
            super.afterCall(invocation);
        }
        finally {
            if(invocation.getMethod().getName().startsWith("register") &&
                    registrationMonitor.isOccupiedByCurrentThread()) {
                getLog().trace("Limiting call leave");
                registrationMonitor.leave();
            }
        }
    }
}
