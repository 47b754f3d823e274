/*
 * Base for runnables that push policy updates to trusted networks after a change. A subclass
 * supplies run and the candidate policies; this class gathers the ids of networks already marked
 * dirty and pushes updates to the other networks those candidates belong to. DAOs, the policy
 * update service and the push-all flag are injected through setters before the runnable executes.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.DefaultStatus;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.PolicyUpdateDescriptor;
import com.bellator.identity.common.data.PolicyUpdateStatus;
import com.bellator.identity.common.data.PolicyUpdateStatusContainer;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.imanager.backend.dao.data.PolicyDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.service.PolicyUpdateService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractPolicyAffectingRunnable extends LoggingObject implements Runnable {
    private TrustedNetworkDao trustedNetworkDao;
    private PolicyDao policyDao;
    private PortalDao portalDao;
    private PolicyUpdateService policyUpdateService;
    /**
     * When true, pushChangedPolicies checks every stored policy instead of the subclass's
     * selection.
     */
    private boolean alwaysPushAll;

    public boolean isAlwaysPushAll() {
        return alwaysPushAll;
    }

    public void setAlwaysPushAll(boolean alwaysPushAll) {
        this.alwaysPushAll = alwaysPushAll;
    }

    public PolicyUpdateService getPolicyUpdateService() {
        return policyUpdateService;
    }

    public void setPolicyUpdateService(PolicyUpdateService policyUpdateService) {
        this.policyUpdateService = policyUpdateService;
    }

    public PortalDao getPortalDao() {
        return portalDao;
    }

    public void setPortalDao(PortalDao portalDao) {
        this.portalDao = portalDao;
    }

    public PolicyDao getPolicyDao() {
        return policyDao;
    }

    public void setPolicyDao(PolicyDao policyDao) {
        this.policyDao = policyDao;
    }

    public TrustedNetworkDao getTrustedNetworkDao() {
        return trustedNetworkDao;
    }

    public void setTrustedNetworkDao(TrustedNetworkDao trustedNetworkDao) {
        this.trustedNetworkDao = trustedNetworkDao;
    }

    /**
     * Returns the ids of stored trusted networks currently marked dirty. As a set, it holds each
     * id once, null entries from the DAO are skipped, and an empty result means no network is
     * marked.
     */
    protected Collection<Integer> getDirtyTrustedNetworkIds() {
        Collection<Integer> dirtyTrustedNetworkIds = new HashSet<Integer>();

        if (isDebugEnabled()) {
            debug("Checking for dirty trusted networks before import of users and groups");
        }

        List<TrustedNetwork> tns = getTrustedNetworkDao().getAll();

        for (Iterator<TrustedNetwork> i = tns.iterator(); i.hasNext();) {
            TrustedNetwork tn = i.next();

            // a non-zero dirty status id marks the trusted network as dirty
            if (tn != null && tn.getDirtyStatusId() != 0) {
                dirtyTrustedNetworkIds.add(tn.getId());
            }
        }

        return dirtyTrustedNetworkIds;
    }

    /**
     * Subclass hook naming the policies a change may have touched. A null or empty result makes
     * pushChangedPolicies push nothing.
     */
    protected abstract Collection<Policy> getPossiblyAffectedPolicies();

    /**
     * Pushes once per trusted network that owns at least one candidate policy and whose id is not
     * in dirtyTrustedNetworkIds, such as the set from getDirtyTrustedNetworkIds. Example:
     * candidates on networks 1, 2, 2 and 3, with excluded ids {2}, push to networks 1 and 3, once
     * each. Returns null when there are no candidate policies, and otherwise a list of statuses
     * that may be empty.
     */
    protected Collection<PolicyUpdateStatus> pushChangedPolicies(final Collection<Integer> dirtyTrustedNetworkIds) {
        if (isDebugEnabled()) {
            debug("Checking for dirty policies after import of users and groups");
        }

        Collection<Policy> policies = isAlwaysPushAll() ? getPolicyDao().getAll() : getPossiblyAffectedPolicies();

        if (isTraceEnabled()) {
            trace((policies != null ? policies.size() : 0) + " policies found to check");
        }

        Collection<PolicyUpdateStatus> statuses = null;

        if (policies != null && !policies.isEmpty()) {
            if (isTraceEnabled()) {
                trace("Found dirty policies");
            }

            // Fetched once; its default health check configuration decides, for every push,
            // whether health checking is requested.
            final Portal portal = getPortalDao().getPortal();

            Collection<TrustedNetwork> trustedNetworksToUpdate = new HashSet<TrustedNetwork>();

            if (isTraceEnabled()) {
                trace("List of dirty trusted network ids before import: " + dirtyTrustedNetworkIds);
            }

            for (Iterator<Policy> i = policies.iterator(); i.hasNext();) {
                Policy policy = i.next();

                // Each candidate policy must have a trusted network, since its id is read here,
                // and dirtyTrustedNetworkIds must be non-null.
                if (!trustedNetworksToUpdate.contains(policy.getTrustedNetwork()) && !dirtyTrustedNetworkIds.contains(policy.getTrustedNetwork().getId())) {
                    trustedNetworksToUpdate.add(policy.getTrustedNetwork());
                }
            }

            if (isTraceEnabled()) {
                trace("List of dirty trusted networks after import: " + trustedNetworksToUpdate);
            }

            statuses = new ArrayList<PolicyUpdateStatus>();

            for (Iterator<TrustedNetwork> i = trustedNetworksToUpdate.iterator(); i.hasNext();) {
                final TrustedNetwork tn = i.next();

                if (tn != null) {
                    if (isDebugEnabled()) {
                        debug("Pushing dirty policies for trusted network: " + tn);
                    }

                    PolicyUpdateDescriptor descriptor = new PolicyUpdateDescriptor();
                    descriptor.setTrustedNetwork(tn);
                    descriptor.setCheckHealth(portal.getDefaultSystemHealthCheckConfiguration() != null && portal.getDefaultSystemHealthCheckConfiguration().isEnabled());

                    // A failure for one network becomes an error status built from the exception,
                    // and the loop continues with the remaining networks.
                    try {
                        PolicyUpdateStatusContainer temp = getPolicyUpdateService().pushPolicy(descriptor);
                        statuses.addAll(temp.getPolicyUpdateStatuses());
                    }
                    catch (ServiceException e) {
                        error("Error", e);
                        statuses.add(new PolicyUpdateStatus(DefaultStatus.populateFromException(e)));
                    }
                }
            }
        }

        return statuses;
    }
}
