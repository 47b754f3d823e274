/*
 * Pushes a trusted network's firewall policy to every gateway in that network and records the
 * outcome, exposed as a document/literal SOAP service. pushPolicy validates the injected
 * collaborators and the request, then holds a lock that turns away concurrent pushes. It loads the
 * network's gateways, snapshots the policy and builds two descriptor forms. updateGateways
 * serializes the simple form to a gzip temp file and runs one executor task per gateway, polling
 * until all finish. System-object gateways go through updateManager and the injected
 * PolicyEnforcerService; the others go through a CXF client built from an endpoint template. Each
 * outcome is written as an audit log record, and a status of 2 marks success for cleanup and for
 * the gateway's last-update time.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.service.PolicyEnforcerService;
import com.bellator.identity.common.backend.util.CxfUtil;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.Application;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.DefaultStatus;
import com.bellator.identity.common.data.DefaultTrustedNetwork;
import com.bellator.identity.common.data.DomainMember;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.IdentityOption;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.PolicyEnforcerDescriptor;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.PolicyUpdateDescriptor;
import com.bellator.identity.common.data.PolicyUpdateStatus;
import com.bellator.identity.common.data.PolicyUpdateStatusContainer;
import com.bellator.identity.common.data.SavedPolicyEnforcerDescriptor;
import com.bellator.identity.common.data.SimpleApplication;
import com.bellator.identity.common.data.SimpleDomainMember;
import com.bellator.identity.common.data.SimpleEnforcedProtocol;
import com.bellator.identity.common.data.SimplePolicyEnforcerDescriptor;
import com.bellator.identity.common.data.SimplePolicyNode;
import com.bellator.identity.common.data.SimpleServiceLevel;
import com.bellator.identity.common.data.SimpleTimeWindow;
import com.bellator.identity.common.data.TimeWindow;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.data.User;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.i18n.Strings;
import com.bellator.identity.imanager.backend.service.PolicyUpdateService;
import com.bellator.identity.imanager.backend.service.PolicyUpdateServiceException;
import com.bellator.identity.imanager.backend.util.PolicyUpdateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.JAXBException;

import org.apache.cxf.endpoint.Client;
import org.springframework.dao.DataAccessException;

@WebService(endpointInterface = "com.bellator.identity.imanager.backend.service.PolicyUpdateService",
              serviceName = "PolicyUpdateService",
              portName = "PolicyUpdateService")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.BARE)
public class PolicyUpdateServiceImpl extends AbstractGatewayContactingServiceImpl
          implements
            PolicyUpdateService {

    /**
     * Placeholder that gatewayEndpointTemplate must contain; each remote push replaces it with the
     * gateway's collector interface DNS name before adjustUrlForGateway runs.
     */
    private static final String ADDRESS_TOKEN = "ADDRESS_TO_REPLACE";

    /**
     * Mutual exclusion for policy pushing.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Held exactly as trimmed by the setter; if the token is missing, every non-system gateway
     * push ends in a failed status rather than an exception.
     */
    protected String gatewayEndpointTemplate;
    protected GatewayDao<Gateway> gatewayDao;
    protected PortalDao portalDao;
    /**
     * Supplies the snapshot, the policy list, the id-keyed maps, the protocol lists and the audit
     * text; checkMembers requires it.
     */
    protected PolicyUpdateUtil policyUpdateUtil;
    protected DataObjectFactory factory;
    /**
     * Receives every audit record written by auditPolicyUpdate; checkMembers does not verify it.
     */
    protected LogRecordDao logRecordDao;
    /**
     * Builds the per-gateway SOAP client for gateways that are not system objects.
     */
    private CxfUtil cxfUtil;
    /**
     * Used only for JAXB marshalling inside serializeAndCompress.
     */
    private XFireUtil xfireUtil;
    /**
     * Runs one Callable per gateway; how many pushes run at once depends on how this executor is
     * configured.
     */
    private ExecutorService executorService;
    /**
     * Called directly, without a CXF client, for gateways flagged as system objects.
     */
    private PolicyEnforcerService policyEnforcerService;

    public PolicyUpdateServiceImpl() {
        super();
    }

    public XFireUtil getXfireUtil() {
        return xfireUtil;
    }

    public void setXfireUtil(XFireUtil xfireUtil) {
        this.xfireUtil = xfireUtil;
    }

    public CxfUtil getCxfUtil() {
        return cxfUtil;
    }

    public void setCxfUtil(CxfUtil cxfUtil) {
        this.cxfUtil = cxfUtil;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Only gatewayDao, portalDao and policyUpdateUtil are checked, each as code 1001 wrapping a
     * NullPointerException naming the field; the executor, CXF and XFire utilities, factory and
     * log DAO are not checked here.
     */
    protected void checkMembers() throws ServiceException {
        if (gatewayDao == null) {
            throw new ServiceException(1001,
                    new NullPointerException("gatewayDao"));
        }
        if (portalDao == null) {
            throw new ServiceException(1001,
                    new NullPointerException("portalDao"));
        }
        if (policyUpdateUtil == null) {
            throw new ServiceException(1001,
                    new NullPointerException("policyUpdateUtil"));
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("Member variables check out OK");
        }
    }

    /**
     * Rejects, in this order, a null descriptor, a null trusted network and a trusted network id
     * that is zero or negative; an id of 0 fails the last check.
     */
    protected void checkDescriptor(final PolicyUpdateDescriptor descriptor)
            throws ServiceException {
        if (descriptor == null) {
            throw new ServiceException(1001,
                    new IllegalArgumentException("descriptor"));
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("descriptor checks out OK");
        }
        if (descriptor.getTrustedNetwork() == null) {
            throw new ServiceException(1001,
                    new NullPointerException("descriptor.getTrustedNetwork()"));
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("descriptor.getTrustedNetwork() checks out OK");
        }
        if (descriptor.getTrustedNetwork().getId() <= 0) {
            throw new ServiceException(1001,
                    new NullPointerException("descriptor.getTrustedNetwork().getId()"));
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("descriptor.getTrustedNetwork().getId() checks out OK");
        }
    }

    /**
     * Runs the whole push for one trusted network and returns one status per gateway that produced
     * a result. Both checks run before the lock is touched, so a malformed request never holds up
     * another push.
     */
    @Override
    public PolicyUpdateStatusContainer pushPolicy(PolicyUpdateDescriptor descriptor)
            throws ServiceException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("pushPolicy called");
        }
        checkMembers();
        checkDescriptor(descriptor);
        List<PolicyUpdateStatus> status = new ArrayList<PolicyUpdateStatus>();
        // A push already in progress makes this one fail at once with PolicyUpdateServiceException
        // 1503 instead of waiting for the lock.
        if (lock.isLocked()) {
            getLog().error("Lock already exists for policy update");
            throw new PolicyUpdateServiceException(1503);
        }
        // Taken before the try block, so the finally clause only unlocks a lock this call actually
        // acquired.
        lock.lock();
        List<Gateway> gatewayList = null;
        try {
            // Get the list of gateways affected
            try {
                // Database failures become ServiceException 1002 before any snapshot is made or
                // any gateway is contacted.
                gatewayList = gatewayDao.getByTrustedNetwork(descriptor.getTrustedNetwork());
            } catch (DataAccessException dae) {
                throw new ServiceException(1002,
                        dae);
            }
            // Create the snapshot
            long snapshotTime = System.currentTimeMillis();
            try {
                // The snapshot is taken before the policy list is read; any exception here becomes
                // 1502 and ends the push before any gateway is reached.
                policyUpdateUtil.createPolicySnapshot(descriptor.getTrustedNetwork(),
                        snapshotTime);
            } catch (Exception e) {
                throw new PolicyUpdateServiceException(1502,
                        e);
            }
            if (getLog().isDebugEnabled()) {
                getLog().debug("pushPolicy: Created policy snapshot for TN "
                        + descriptor.getTrustedNetwork().getId()
                        + " w/ timestamp of " + snapshotTime);
            }
            // Get the list of policies created
            List<Policy> policies = policyUpdateUtil.getPolicyList(descriptor.getTrustedNetwork());
            // Now, actually push the policy
            status = updateGateways(gatewayList, descriptor, policies);
            if (getLog().isDebugEnabled()) {
                getLog().debug("pushPolicy: Finished updating policy for TN "
                        + descriptor.getTrustedNetwork().getId());
            }
            // Starts true, so an empty gateway list counts as success and still triggers the
            // cleanup below; the loop stops at the first status other than 2.
            boolean success = true;
            Iterator<PolicyUpdateStatus> successIterator = status.iterator();
            while (successIterator.hasNext() && success) {
                PolicyUpdateStatus temp = successIterator.next();
                if (temp.getStatus() != 2) {
                    success = false;
                }
            }
            if (success) {
                try {
                    // Runs only when every returned status is 2; any other status leaves the dirty
                    // state untouched.
                    policyUpdateUtil.cleanupDirtyStatus(descriptor.getTrustedNetwork());
                } catch (DataAccessException dae) {
                    throw new ServiceException(1002,
                            dae);
                }
            }

            // Runs whether or not the whole push succeeded, so each gateway that reported 2 gets
            // its last-update time even when others failed. The gateway is re-read by id before
            // saving, and exceptions from getById or save here are not wrapped.
            Iterator<PolicyUpdateStatus> updateIterator = status.iterator();
            while (updateIterator.hasNext()) {
                PolicyUpdateStatus temp = updateIterator.next();
                if (temp.getStatus() == 2) {
                    Gateway g = gatewayDao.getById(temp.getGateway().getId());
                    g.setPolicyLastUpdate(temp.getEndTime());
                    gatewayDao.save(g);
                }
            }

        } finally {
            // Releasing in finally keeps an exception anywhere in the push from leaving later
            // pushes stuck on error 1503.
            lock.unlock();
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("pushPolicy: Returning status after policy push for TN "
                    + descriptor.getTrustedNetwork().getId());
        }

        // The list follows gatewayList order, without null gateways and without gateways whose
        // task threw.
        return new PolicyUpdateStatusContainer(status);
    }

    /**
     * Creates a PolicyEnforcerDescriptor from the input data required for
     * a policy push.
     */
    private PolicyEnforcerDescriptor createOldDescriptor(PolicyUpdateDescriptor descriptor, List<Policy> policies) {

        // Each map is keyed by an integer id and only its values are sent, so entries that share a
        // key appear once in the descriptor.
        Map<Integer, PolicyNode> policyNodeMap = policyUpdateUtil.generatePolicyNodeMap(policies);

        Map<Integer, Application> applicationMap = policyUpdateUtil.generateApplicationMap(policies);

        Map<Integer, DomainMember> domainMemberMap = policyUpdateUtil.generateDomainMemberMap(policies);

        Map<Integer, TimeWindow> timeWindowMap = policyUpdateUtil.generateTimeWindowMap(policies);

        // Raw lists that populateProtocolLists fills in place with the network's accept and drop
        // protocols.
        List acceptProtocols = new ArrayList();
        List dropProtocols = new ArrayList();

        policyUpdateUtil.populateProtocolLists(descriptor.getTrustedNetwork(),
                acceptProtocols, dropProtocols);

        final PolicyEnforcerDescriptor enforcerDesc = new PolicyEnforcerDescriptor();

        // Uses the two-argument convertPolicyList, while the simple descriptor uses the
        // one-argument form.
        enforcerDesc.setPolicies(policyUpdateUtil.convertPolicyList(policies, true));
        enforcerDesc.setPolicyNodes(new ArrayList<PolicyNode>(policyNodeMap.values()));
        enforcerDesc.setApplications(new ArrayList<Application>(applicationMap.values()));
        enforcerDesc.setDomainMembers(new ArrayList<DomainMember>(domainMemberMap.values()));
        enforcerDesc.setTimeWindows(new ArrayList<TimeWindow>(timeWindowMap.values()));
        enforcerDesc.setAcceptProtocols(acceptProtocols);
        enforcerDesc.setDropProtocols(dropProtocols);
        // Casts to DefaultTrustedNetwork, so a trusted network of any other implementation throws
        // ClassCastException here.
        enforcerDesc.setRejectsLogged(((DefaultTrustedNetwork) descriptor.getTrustedNetwork()).getRejectsLogged());
        enforcerDesc.setConnectionsTracked(descriptor.getTrustedNetwork().isConnectionsTracked());
        enforcerDesc.setPolicyActive(descriptor.getTrustedNetwork().isPolicyActive());
        enforcerDesc.setCheckHealth(descriptor.isCheckHealth());
        enforcerDesc.setInline(descriptor.getTrustedNetwork().isInline());

        return enforcerDesc;
    }

    /**
     * Creates a SimplePolicyEnforcerDescriptor from the input data required for
     * a policy push.
     */
    private SimplePolicyEnforcerDescriptor createSimpleDescriptor(PolicyUpdateDescriptor descriptor, List<Policy> policies) {

        // Same structure as the old descriptor, plus a service-level map; the protocol lists are
        // produced directly rather than filled through out-parameters.
        Map<Integer, SimplePolicyNode> policyNodeMap = policyUpdateUtil.generateSimplePolicyNodeMap(policies);

        Map<Integer, SimpleApplication> applicationMap = policyUpdateUtil.generateSimpleApplicationMap(policies);

        Map<Integer, SimpleDomainMember> domainMemberMap = policyUpdateUtil.generateSimpleDomainMemberMap(policies);

        Map<Integer, SimpleTimeWindow> timeWindowMap = policyUpdateUtil.generateSimpleTimeWindowMap(policies);

        Map<Integer, SimpleServiceLevel> serviceLevelMap = policyUpdateUtil.generateSimpleServiceLevelMap(policies);

        // The boolean chooses the list: true builds the accept protocols, false the drop
        // protocols.
        List<SimpleEnforcedProtocol> acceptProtocols = policyUpdateUtil.generateSimpleProtocolList(
                descriptor.getTrustedNetwork(), true);

        List<SimpleEnforcedProtocol> dropProtocols = policyUpdateUtil.generateSimpleProtocolList(
                descriptor.getTrustedNetwork(), false);

        final SimplePolicyEnforcerDescriptor enforcerDesc = new SimplePolicyEnforcerDescriptor();

        enforcerDesc.setPolicies(policyUpdateUtil.convertPolicyList(policies));
        enforcerDesc.setPolicyNodes(new ArrayList<SimplePolicyNode>(policyNodeMap.values()));
        enforcerDesc.setApplications(new ArrayList<SimpleApplication>(applicationMap.values()));
        enforcerDesc.setDomainMembers(new ArrayList<SimpleDomainMember>(domainMemberMap.values()));
        enforcerDesc.setTimeWindows(new ArrayList<SimpleTimeWindow>(timeWindowMap.values()));
        enforcerDesc.setServiceLevels(new ArrayList<SimpleServiceLevel>(serviceLevelMap.values()));
        enforcerDesc.setAcceptProtocols(acceptProtocols);
        enforcerDesc.setDropProtocols(dropProtocols);
        enforcerDesc.setRejectsLogged(((DefaultTrustedNetwork) descriptor.getTrustedNetwork()).getRejectsLogged());
        enforcerDesc.setConnectionsTracked(descriptor.getTrustedNetwork().isConnectionsTracked());
        enforcerDesc.setPolicyActive(descriptor.getTrustedNetwork().isPolicyActive());
        enforcerDesc.setCheckHealth(descriptor.isCheckHealth());
        enforcerDesc.setInline(descriptor.getTrustedNetwork().isInline());

        return enforcerDesc;
    }

    /**
     * Serialize + compress a simple descriptor to send to the portal/station
     * @param obj The simple descriptor
     * @return A File representing the temporary serialized and compressed descriptor file
     */
    private File serializeAndCompress(SimplePolicyEnforcerDescriptor obj) throws IOException, JAXBException {
        // The prefix comes from the two simple class names, and the null suffix gives the platform
        // default temp suffix. The caller owns the returned file and must delete it.
        File tmpFile = File.createTempFile(
                getClass().getSimpleName() + "_" + obj.getClass().getSimpleName(),
                null);
        try {
            // Marshals a SavedPolicyEnforcerDescriptor wrapping the simple descriptor through a
            // GZIP stream straight into the temp file.
            GZIPOutputStream gos = new GZIPOutputStream(new FileOutputStream(tmpFile));
            getXfireUtil().jaxbMarshal(new SavedPolicyEnforcerDescriptor(obj),
                    gos);
            // Closing writes the GZIP trailer, so the file is complete only after this call.
            gos.close();
        } catch (IOException e) {
            // On a serialization failure the partial file is removed before rethrowing, so a
            // caller never receives an incomplete file.
            tmpFile.delete();
            throw e;
        } catch (JAXBException e) {
            tmpFile.delete();
            throw e;
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("Policy enforcer saved to file " + tmpFile.getName()
                    + ", size " + tmpFile.length() + " bytes");
        }
        return tmpFile;
    }

    /**
     * Pushes to a system-object gateway through the injected PolicyEnforcerService. Serialization
     * errors become code 1002, and exceptions from the service call itself propagate to the
     * caller.
     */
    protected PolicyUpdateStatus updateManager(
            User user,
            TrustedNetwork tn,
            Gateway portal,
            SimplePolicyEnforcerDescriptor descriptor,
            String policyChanges)
                    throws ServiceException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Called updateManager with descriptor: " + descriptor);
        }
        // Checked only after the trace log, which prints the descriptor without dereferencing it.
        if (descriptor == null) {
            throw new ServiceException(1001,
                    new NullPointerException("descriptor"));
        }
        // Set replay protection before serialize
        descriptor.setReplayProtection(
                IdentityOption.REPLAY_PROTECTION_ENABLED.isSet(portal.getIHostConfig()));

        PolicyUpdateStatus status = null;
        File policyFile = null;
        try {
            // The descriptor is serialized after replay protection is set on it, so the file sent
            // carries this gateway's flag.
            policyFile = serializeAndCompress(descriptor);
            // Then, try to connect
            status = policyEnforcerService.performPolicyUpdate(
                    new DataHandler(new FileDataSource(policyFile)));
            status.setEndTime(new Date());
            try {
                // A status of 2 is audited with the policy change text; any other status goes
                // through the shorter success/failure message.
                if (status.getStatus() == 2) {
                    auditPolicyUpdate(user, tn, portal, policyChanges);
                } else {
                    auditPolicyUpdate(user, portal, status);
                }
            } catch (DataAccessException dae) {
                throw new ServiceException(1002,
                        dae);
            }
        } catch (JAXBException e) {
            getLog().error("Error serializing policy descriptor", e);
            throw new ServiceException(1002, e);
        } catch (IOException e) {
            getLog().error("Error serializing policy descriptor", e);
            throw new ServiceException(1002, e);
        } finally {
            // The temp file is removed on every path, including failures thrown from the service
            // call or the audit.
            if (policyFile != null) {
                policyFile.delete();
            }
        }
        status.setGateway(portal);

        return status;
    }

    /**
     * Builds both descriptors once and shares them with one executor task per non-null gateway,
     * then waits for all tasks. It returns their statuses in gatewayList order.
     */
    protected List<PolicyUpdateStatus> updateGateways(
            final List<Gateway> gatewayList,
            final PolicyUpdateDescriptor updateDescriptor,
            final List<Policy> policies)
                    throws ServiceException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Called updateGateways for trusted network: "
                    + updateDescriptor.getTrustedNetwork().getId());
        }
        if (updateDescriptor == null) {
            throw new ServiceException(1001,
                    new IllegalArgumentException("updateDesc"));
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("List of gateways to call for policy update: "
                    + gatewayList);
        }

        // Futures are keyed by gateway id; if two gateways share an id, the later task replaces
        // the earlier future, and both then read the same result.
        final Map<Integer, Future<PolicyUpdateStatus>> gwIdStatusMap = new Hashtable<Integer, Future<PolicyUpdateStatus>>(gatewayList.size());
        // Both descriptors and the audit text are built once here and read by every task.
        final SimplePolicyEnforcerDescriptor enforcerDescriptor = createSimpleDescriptor(updateDescriptor, policies);
        final PolicyEnforcerDescriptor oldEnforcerDescriptor = createOldDescriptor(updateDescriptor, policies);
        final String policyChanges = policyUpdateUtil.getPolicyAudit(updateDescriptor.getTrustedNetwork());

        // Generate the policy file
        File policyFile = null;
        try {
            // One shared file serves all remote gateways without replay protection; if serializing
            // it fails, nothing is submitted.
            policyFile = serializeAndCompress(enforcerDescriptor);

            //populate map with future tasks
            final File refPolicyFile = policyFile;
            for (final Gateway gw : gatewayList) {
                // Null entries are logged and get no task and no status.
                if (gw != null)
                    gwIdStatusMap.put(gw.getId(), getExecutorService().submit(new Callable<PolicyUpdateStatus>() {
                        @Override
                        public PolicyUpdateStatus call() throws Exception {
                            PolicyUpdateStatus updateStatus = null;
                            if (getLog().isDebugEnabled()) {
                                getLog().debug("Pushing policy to station: "
                                        + gw.getName());
                            }
                            // System-object gateways take the in-process path. An exception there
                            // escapes call() and is later seen as an ExecutionException, leaving
                            // that gateway without a status.
                            if(gw.isSystemObject()){
                                updateStatus = updateManager(updateDescriptor.getUser(),
                                        updateDescriptor.getTrustedNetwork(), gw,
                                        enforcerDescriptor,
                                        policyChanges);
                            }
                            else{
                                File localPolicyFile = refPolicyFile;
                                // Gateways with replay protection get a copy of the shared
                                // descriptor with the flag set, serialized to a file of their own.
                                if (IdentityOption.REPLAY_PROTECTION_ENABLED.isSet(gw.getIHostConfig())) {
                                    if (getLog().isDebugEnabled()) {
                                        getLog().debug("Generating local policy file with replay-protection enabled");
                                    }
                                    // If replay protection is enabled, we need to regenerate the policy file that will be distributed
                                    SimplePolicyEnforcerDescriptor localDescriptor =
                                            new SimplePolicyEnforcerDescriptor(enforcerDescriptor);
                                    localDescriptor.setReplayProtection(true);
                                    localPolicyFile = serializeAndCompress(localDescriptor);
                                }

                                Client client = null;
                                try {
                                    // create the actual endpoint URI to contact
                                    String templateEndpointUri = new String(gatewayEndpointTemplate);
                                    if (templateEndpointUri == null) {
                                        throw new ServiceException(1001,
                                                new NullPointerException("templateEndpointUri"));
                                    }
                                    if (!templateEndpointUri.contains(ADDRESS_TOKEN)) {
                                        throw new ServiceException(1001,
                                                new NullPointerException("templateEndpointUri does not contain ADDRESS_TO_REPLACE: "
                                                        + templateEndpointUri));
                                    }
                                    if (getLog().isDebugEnabled()) {
                                        getLog().debug("Template gateway URI to contact for update: "
                                                + templateEndpointUri);
                                    }
                                    String gatewayEndpointUri = adjustUrlForGateway(gw,
                                            templateEndpointUri.replace(ADDRESS_TOKEN, gw.getCollectorInterface().getDnsName()));
                                    if (getLog().isDebugEnabled()) {
                                        getLog().debug("Actual gateway URI to contact for update: "
                                                + gatewayEndpointUri);
                                    }
                                    // Then, try to connect to the station by calling its
                                    // PolicyEnforcerService.
                                    client = getCxfUtil().createClient(
                                            PolicyEnforcerService.class,
                                            gatewayEndpointUri, true);
                                    // Stays null only if both invocations return null, which the
                                    // check below turns into status 3.
                                    Object result[] = null;
                                    try {
                                        // First, call the new service
                                        result = client.invoke("performPolicyUpdate",
                                                new DataHandler(new FileDataSource(localPolicyFile)));
                                    } catch (Exception e) {
                                        // If this fails, call the old service
                                        getLog().warn("Trying old version of service on I-Gateway: "
                                                + gw.getName());
                                        // Any exception from the file-based operation makes this
                                        // fall back to the older operation, which takes the
                                        // in-memory old descriptor instead of the file.
                                        result = client.invoke("performLocalPolicyPush",
                                                oldEnforcerDescriptor);
                                    }
                                    // A missing or empty reply array becomes status 3 with a
                                    // message, so the gateway still gets a status.
                                    if (result == null || result.length == 0) {
                                        updateStatus = new PolicyUpdateStatus(3);
                                        updateStatus.setMessage("no result returned");
                                    } else {
                                        // The first element of the reply is taken as the gateway's
                                        // status.
                                        updateStatus = (PolicyUpdateStatus) result[0];
                                    }
                                    updateStatus.setEndTime(new Date());

                                    // Uses the same audit split as updateManager: full change text
                                    // on 2, short message otherwise.
                                    if (updateStatus.getStatus() == 2) {
                                        auditPolicyUpdate(updateDescriptor.getUser(),
                                                updateDescriptor.getTrustedNetwork(), gw,
                                                policyChanges);
                                    } else {
                                        auditPolicyUpdate(updateDescriptor.getUser(), gw,
                                                updateStatus);
                                    }

                                    // Set the gateway
                                    updateStatus.setGateway(gw);
                                } catch (Exception e) {
                                    getLog().error("An error occured while push policy on I-Gateway: "
                                            + gw.getName(), e);
                                    // Any failure, including template errors, a failed fallback
                                    // and a bad cast, becomes a status built from the exception.
                                    // It is audited, and only an audit database failure makes the
                                    // task throw.
                                    updateStatus = new PolicyUpdateStatus(
                                            DefaultStatus.populateFromException(e));
                                    updateStatus.setGateway(gw);
                                    try {
                                        auditPolicyUpdate(updateDescriptor.getUser(), gw,
                                                updateStatus);
                                    } catch (DataAccessException dae) {
                                        throw new ServiceException(1002,
                                                dae);
                                    }
                                } finally {
                                    // The client is destroyed on every path once it has been
                                    // created.
                                    if (client != null) {
                                        client.destroy();
                                    }
                                }
                            }
                            if (getLog().isDebugEnabled()) {
                                getLog().debug("status for push to gw "
                                        + gw.getName() + ": " + updateStatus);
                            }
                            return updateStatus;
                        }
                    }));
                else
                    getLog().warn("Ignoring null gateway");
            }
            // wait for the threads to finish pushes
            boolean allFinished = true;
            // Polls every 300 ms until every future is done; an interrupt is logged and polling
            // continues rather than returning early.
            do {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Checking for push completion");
                }
                allFinished = true;
                for (Future<PolicyUpdateStatus> updateStatus : gwIdStatusMap.values()) {
                    // The first future not yet done ends this pass, so each pass costs at most one
                    // isDone call per gateway.
                    allFinished &= updateStatus.isDone();
                    if (!allFinished) {
                        break;
                    }
                }
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Completion status: " + allFinished);
                }
                if (!allFinished) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        getLog().warn("Interrupted waiting for push status", e);
                    }
                }
            } while (!allFinished);
            // return the result
            List<PolicyUpdateStatus> updateStatusList = new ArrayList<PolicyUpdateStatus>(gatewayList.size());
            // Walks gatewayList again rather than the map, so the result order matches the input
            // order.
            for (Gateway gw : gatewayList) {
                if (gw == null) {
                    continue;
                }
                try {
                    // A task that threw is logged and left out, so the returned list can be
                    // shorter than the number of gateways.
                    updateStatusList.add(gwIdStatusMap.get(gw.getId()).get());
                } catch (ExecutionException e) {
                    getLog().warn("Failed to get status for gw: " + gw.getName(), e);
                } catch (InterruptedException e) {
                    getLog().warn("Failed to get status for gw: " + gw.getName(), e);
                }
            }
            return updateStatusList;
        } catch (JAXBException e) {
            // Failure to build the shared file becomes code 1004, and no gateway has been
            // contacted.
            throw new ServiceException(1004, e);
        } catch (IOException e) {
            throw new ServiceException(1004, e);
        } finally {
            // Safe to delete only here, after the polling loop has waited for every task reading
            // the shared file.
            if (policyFile != null) {
                policyFile.delete();
            }
        }
    }

    /**
     * Audits a successful push at level 3, with the localized message built from the gateway name,
     * the network name and the change text.
     */
    public void auditPolicyUpdate(User user, TrustedNetwork tn,
            Gateway gateway, String policyChanges) throws DataAccessException {

        String msg = Strings.getString("PolicyUpdateServiceImpl.auditPolicyUpdate",
                new Object[] {gateway.getName(), tn.getName(), policyChanges});
        auditPolicyUpdate(user, 3, msg);
    }

    /**
     * Takes the network name from the gateway itself; status 2 is logged at level 3 as successful,
     * and anything else at level 0 as failed.
     */
    public void auditPolicyUpdate(User user, Gateway gateway,
            PolicyUpdateStatus status) throws DataAccessException {

        TrustedNetwork tn = gateway.getTrustedNetwork();
        String msg = "Policy update " + (status.getStatus() ==
                2 ? "successful" : "failed")
                + " for monitoring station " + gateway.getName()
                + " of station group " + tn.getName();
        auditPolicyUpdate(user, (status.getStatus() ==
                2) ? 3
                        : 0, msg);
    }

    /**
     * Every audit record has type 2 and the given user, level and message, and is saved with the
     * DAO's boolean flag set to true.
     */
    public void auditPolicyUpdate(User user, int level, String message)
            throws DataAccessException {
        LogRecord record = getDataObjectFactory().createLogRecord();
        record.setUser(user);
        record.setLevel(level);
        record.setType(2);
        record.setMessage(message);
        logRecordDao.save(record, true);
    }

    public GatewayDao<Gateway> getGatewayDao() {
        return gatewayDao;
    }

    public void setGatewayDao(GatewayDao<Gateway> gatewayDao) {
        this.gatewayDao = gatewayDao;
    }

    public PortalDao getPortalDao() {
        return portalDao;
    }

    public void setPortalDao(PortalDao portalDao) {
        this.portalDao = portalDao;
    }

    public String getGatewayEndpointTemplate() {
        return gatewayEndpointTemplate;
    }

    /**
     * Trims the start with StringUtil.trimHead and then both ends with trim, so surrounding
     * whitespace from configuration never reaches the endpoint URI.
     */
    public void setGatewayEndpointTemplate(String gatewayEndpointTemplate) {
        this.gatewayEndpointTemplate = StringUtil.trimHead(
                gatewayEndpointTemplate).trim();
    }

    public PolicyUpdateUtil getPolicyUpdateUtil() {
        return policyUpdateUtil;
    }

    public void setPolicyUpdateUtil(PolicyUpdateUtil policyUpdateUtil) {
        this.policyUpdateUtil = policyUpdateUtil;
    }

    public void setDataObjectFactory(DataObjectFactory factory) {
        this.factory = factory;
    }

    public DataObjectFactory getDataObjectFactory() {
        return factory;
    }

    public void setLogRecordDao(LogRecordDao logRecordDao) {
        this.logRecordDao = logRecordDao;
    }

    public LogRecordDao getLogRecordDao() {
        return logRecordDao;
    }

    public PolicyEnforcerService getPolicyEnforcerService() {
        return policyEnforcerService;
    }

    public void setPolicyEnforcerService(
            PolicyEnforcerService policyEnforcerService) {
        this.policyEnforcerService = policyEnforcerService;
    }
}
