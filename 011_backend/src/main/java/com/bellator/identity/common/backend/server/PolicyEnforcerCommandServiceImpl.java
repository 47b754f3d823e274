/*
 * Takes the path of a gzip-compressed policy file, reads it with JAXB into a
 * SimplePolicyEnforcerDescriptor, replaces any null lists in it with empty ones, and hands it to
 * policyUtil for enforcement. A push is refused outright when the shared lock is already held, and
 * the lock is released in a finally block after each accepted push. Errors raised inside the
 * locked section are not thrown: they are returned as a PolicyUpdateStatus. The policy file is
 * parsed before checkMembers runs, so a missing policyUtil is reported only after the file has
 * been read.
 */
package com.bellator.identity.common.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.service.PolicyEnforcerCommandService;
import com.bellator.identity.common.backend.service.PolicyEnforcerServiceException;
import com.bellator.identity.common.backend.util.PolicyUtil;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.DefaultStatus;
import com.bellator.identity.common.data.PolicyUpdateStatus;
import com.bellator.identity.common.data.SimplePolicyEnforcerDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.JAXBException;

@WebService(
        endpointInterface = "com.bellator.identity.common.backend.service.PolicyEnforcerCommandService",
        serviceName = "PolicyEnforcerCommandService",
        portName = "PolicyEnforcerCommandService")
@SOAPBinding(
        style = SOAPBinding.Style.DOCUMENT,
        use = SOAPBinding.Use.LITERAL,
        parameterStyle = SOAPBinding.ParameterStyle.BARE)

public class PolicyEnforcerCommandServiceImpl extends LoggingObject implements PolicyEnforcerCommandService {

    /**
     * Belongs to each instance, so it keeps pushes apart only within one instance of this service;
     * processPolicyPush checks it before taking it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Must be set before a push: checkMembers rejects null with error code 1001.
     */
    protected PolicyUtil policyUtil;

    /**
     * Used only to unmarshal the policy file and not checked by checkMembers, so a null value
     * surfaces as a NullPointerException that processPolicyPush returns as a failure status.
     */
    private XFireUtil xfireUtil;

    public XFireUtil getXfireUtil() {
        return xfireUtil;
    }

    public void setXfireUtil(XFireUtil xfireUtil) {
        this.xfireUtil = xfireUtil;
    }

    protected void checkMembers() throws ServiceException {
        if(policyUtil == null) {
            throw new ServiceException(1001, new NullPointerException("policyUtil"));
        }

        if(isDebugEnabled()) {
            debug("checkMembers: members check out OK");
        }
    }

    /**
     * Changes the descriptor in place so enforcePolicy always sees lists, never null, for
     * policies, accept and drop protocols, policy nodes, applications and domain members; a null
     * descriptor fails with code 1001.
     */
    protected void checkDescriptor(final SimplePolicyEnforcerDescriptor descriptor)
        throws ServiceException {

        if(descriptor == null) {
            throw new ServiceException(1001, new IllegalArgumentException("descriptor"));
        }

        if(descriptor.getPolicies() == null) {
            descriptor.setPolicies(new ArrayList<>());
        }
        if(descriptor.getAcceptProtocols() == null) {
            descriptor.setAcceptProtocols(new ArrayList<>());
        }
        if(descriptor.getDropProtocols() == null) {
            descriptor.setDropProtocols(new ArrayList<>());
        }
        if(descriptor.getPolicyNodes() == null) {
            descriptor.setPolicyNodes(new ArrayList<>());
        }
        if(isTraceEnabled()) {
            trace("Policy nodes size = " + descriptor.getPolicyNodes().size());
        }

        if(descriptor.getApplications() == null) {
            descriptor.setApplications(new ArrayList<>());
        }
        if(isTraceEnabled()) {
            trace("Applications size = " + descriptor.getApplications().size());
        }

        if(descriptor.getDomainMembers() == null) {
            descriptor.setDomainMembers(new ArrayList<>());
        }

        if(isTraceEnabled()) {
            trace("Domain members size = " + descriptor.getDomainMembers().size());
        }

        if(isDebugEnabled()) {
            debug("checkDescriptor: descriptor checks out OK");
        }
    }

    /**
     * The file must be gzip-compressed, because GZIPInputStream reads the gzip header when it is
     * built and throws an IOException otherwise; a root element of another type fails the cast
     * with ClassCastException.
     */
    private SimplePolicyEnforcerDescriptor constructEnforcerDescriptor(String policyFile)
        throws IOException , JAXBException {

        if(isDebugEnabled()) {
            debug("Processing policy from file: " + policyFile);
        }

        return (SimplePolicyEnforcerDescriptor)this.getXfireUtil().jaxbUnmarshal(new GZIPInputStream(new FileInputStream(policyFile)));
    }

    @Override
    public PolicyUpdateStatus processPolicyPush(String policyFile) throws ServiceException {

        if(isDebugEnabled()) {
            debug("processPolicyPush: start");
        }

        // isLocked is true when any thread holds the lock, so a second push arriving during a
        // running push gets error code 1603 instead of waiting.
        if(lock.isLocked()) {
            error("Lock already exists for policy enforcement");
            throw new PolicyEnforcerServiceException(PolicyEnforcerServiceException.ERROR_CODE_LOCK_FILE_EXISTS);
        }

        SimplePolicyEnforcerDescriptor descriptor = null;
        PolicyUpdateStatus status = null;
        try {
            lock.lock();
            descriptor = constructEnforcerDescriptor(policyFile);
            checkMembers();
            checkDescriptor(descriptor);

            // Created before enforcement and returned unchanged when enforcePolicy completes
            // normally; if it throws, the catch replaces this status.
            status = new PolicyUpdateStatus(2);

            policyUtil.enforcePolicy(descriptor);

        } catch(Exception e) {
            error("Exception occured while enforcing policy",e);
            // This covers every failure after the lock was taken, including a bad file, a null
            // policyUtil and enforcement errors, so callers get a status back rather than an
            // exception.
            status = new PolicyUpdateStatus(DefaultStatus.populateFromException(e));
        }
        finally {
            // Releasing here means a failed push does not leave the lock held, which would make
            // every later call fail with 1603.
            lock.unlock();
        }
        return status;
    }

    public PolicyUtil getPolicyUtil() {
        return policyUtil;
    }

    public void setPolicyUtil(PolicyUtil policyUtil) {
        this.policyUtil = policyUtil;
    }
}
