package com.bellator.identity.imanager.backend.dao.data.impl.jpa;

import com.bellator.identity.common.data.AuditableDataObject;
import com.bellator.identity.imanager.backend.dao.data.MutableDao;
import com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects.JpaObject;
import com.bellator.identity.imanager.backend.event.ObjectSaveEvent;

import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.bushe.swing.event.EventBus;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.jpa.JpaCallback;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA mutable {@link JpaDao} implementation.
 * 
 * Although this is a mutable DAO, views are not currently supported.
 * 
 * @param <N> Data object type (eg. Server) of DAO implementation.
 * @param <J> Database object type that the DAO implementation aligns with.
 */
public abstract class AbstractMutableJpaDaoImpl<N, J extends JpaObject<N>>
extends AbstractJpaDaoImpl<N,J> implements MutableDao<N> {

	/////////////////////////////////////////////////////////////////////////////
	// Public methods required by JpaDao
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Default implementation is that merging is allowed. Can be overridden if required. 
	 * @return
	 */
	protected boolean isMergeAllowed() {
		// Returning false makes save use persist, which expects an entity not already stored.
		return (true);
	}

	/**
	 * Saves the specified object, merging it if merging is allowed and persisting
	 * it otherwise. Auditable objects get their creation time (if unset) and update
	 * time stamped. A save event is published afterwards.
	 * @param obj The object to save to the datastore.
	 * @param flushEager If true, the entity manager is flushed immediately after the save.
	 * @return The saved object.
	 * @throws RuntimeException If an unexpected problem occurs.
	 */
	@Transactional
	protected N save(final N obj, final boolean flushEager) throws DataAccessException {

		if (getLog().isDebugEnabled()) {
			getLog().debug("Saving: " + obj);
		}

		/* If this is an auditable object, stamp the timings */
		if (obj instanceof AuditableDataObject) {
			// Creation time is stamped only once, while update time changes on every save. The
			// stamping changes the caller's object before conversion, so it remains even if the
			// save then fails.
			if (((AuditableDataObject)obj).getCreationTime() == null)
				((AuditableDataObject)obj).setCreationTime(new Date());
			((AuditableDataObject)obj).setUpdateTime(new Date());
		}

		// If obj is already a JpaObject, this same instance is handed to merge or persist.
		final J jpaObj = toJpaObject(obj);
		if (getLog().isTraceEnabled()) {
			getLog().trace("JPA object is: " + jpaObj);
		}

		/* Try to save the object */
			J savedJpaObj = (J)getJpaTemplate().execute(
					new JpaCallback<J>() {

						// Merge returns a managed copy, while persist makes jpaObj itself managed.
						// Returning obj covers both cases. With flushEager, SQL runs now, so
						// database errors surface inside this call rather than at commit.
						@Override
						public J doInJpa(EntityManager em) throws PersistenceException {
							/* Perform save (a merge returns a managed copy) */
							J obj = jpaObj;
							if (isMergeAllowed()) {
								obj = (J)getJpaTemplate().merge(obj);
							} else {
								getJpaTemplate().persist(obj);
							}

							if (flushEager) {
								em.flush();
							}

							/* Return saved object */
							return (obj);
						}
					});

			if (getLog().isDebugEnabled()) {
				getLog().debug("Saved: " + savedJpaObj);
			}

			final N savedObject = toNativeObject(savedJpaObj);
			// The event carries the detached native copy. It is published before the surrounding
			// transaction commits.
			EventBus.publish(new ObjectSaveEvent(this, savedObject));

		return (savedObject);
	}

	/**
	 * Saves the specified object to the datastore without an eager flush.
	 * @param obj Saves the specified object to the datastore.
	 * @return The saved object.
	 * @throws RuntimeException If an unexpected problem occurs.
	 */
	@Override
	public N save(final N obj) throws DataAccessException {
		// Without eager flush, SQL may be deferred until the transaction flushes or commits.
		return (save(obj, false));
	}

	/**
	 * Returns true if the view is refreshable, otherwise
	 * false is returned.
	 * @return True if the view is refreshable, otherwise false.
	 */
	@Override
	public boolean hasView() {
		// With no view support, callers should check this before calling refreshView, which always
		// throws.
		return (false);
	}

	/**
	 * Refreshes any view that is used.
	 */
	@Override
	public void refreshView() { 
		throw new UnsupportedOperationException("View support not implemented");
	}
}
