/*
 * Keeps the parent class's portal key material in step with the stored Portal entity. The instance
 * registers itself with the chained post-load and post-update listeners through its setters. Then
 * whenever a Portal is loaded or updated, its activation key becomes the private key and its
 * activation certificate's public key becomes the public key. The base class can also ask for the
 * keys directly, and they are then read through the PortalDao.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.Portal;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.impl.AbstractPasswordEncryptionUtil;
import com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners.ChainedPostLoadListener;
import com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners.ChainedPostUpdateListener;

import org.hibernate.HibernateException;
import org.hibernate.event.PostLoadEvent;
import org.hibernate.event.PostLoadEventListener;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.dao.DataAccessException;

/**
 * Hibernate-specific password encryption utility object.
 */
public class HibernatePasswordEncryptionUtil extends AbstractPasswordEncryptionUtil implements PostLoadEventListener, InitializingBean, PostUpdateEventListener {
    private PortalDao portalDao;

    /**
     * The setter exists so injection registers this object with the chain; the listener is not
     * stored.
     */
    public void setChainedPostLoadListener(ChainedPostLoadListener listener) {
        listener.addListener(this);
    }

    public void setChainedPostUpdateListener(ChainedPostUpdateListener listener) {
        listener.addListener(this);
    }

    private void initKeyMaterial(Portal portal) {
        // A null portal leaves the current keys untouched, while a portal without a certificate
        // sets the public key to null.
        if (portal != null) {
            setPortalPrivateKey(portal.getActivationKey());
            setPortalPublicKey((portal.getActivationCertificate() != null) ? portal.getActivationCertificate().getPublicKey() : null);
        }
    }

    /**
     * Needs portalDao to be injected before the base class calls this hook.
     */
    @Override
    protected void initKeyMaterial() throws DataAccessException {
        initKeyMaterial(getPortalDao().getPortal());
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        // Hibernate fires these events for every entity, so only Portal instances are acted on.
        if (event.getEntity() instanceof Portal) {
            if (isDebugEnabled()) {
                debug("Initializing key material on post-update");
            }
            initKeyMaterial((Portal) event.getEntity());
        }
    }

    @Override
    public void onPostLoad(PostLoadEvent event) throws HibernateException {
        if (event.getEntity() instanceof Portal) {
            if (isDebugEnabled()) {
                debug("Initializing key material on post-load");
            }
            initKeyMaterial((Portal) event.getEntity());
        }
    }

    public void afterPropertiesSet() throws Exception {
    }

    public PortalDao getPortalDao() {
        return portalDao;
    }

    public void setPortalDao(PortalDao portalDao) {
        this.portalDao = portalDao;
    }
}
