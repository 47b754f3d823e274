package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.interceptors;

import java.io.Serializable;
import java.util.Iterator;

import org.hibernate.CallbackException;
import org.hibernate.EmptyInterceptor;
import org.hibernate.EntityMode;
import org.hibernate.Interceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interceptor that passes every call on to a delegate interceptor (by default one that does
 * nothing). Subclasses override the calls they change and hand the result on through super, so
 * interceptors can be chained by setting one as the delegate of another.
 */
public abstract class AbstractDelegatingInterceptor implements Interceptor, Serializable {

	private static final long serialVersionUID = 7466523180413427553L;

	private Interceptor delegate = EmptyInterceptor.INSTANCE;

	private transient Logger log;

	protected Logger getLog() {
		if (log == null) {
			log = LoggerFactory.getLogger(getClass());
		}
		return log;
	}

	public void setDelegate(Interceptor delegate) {
		this.delegate = delegate != null ? delegate : EmptyInterceptor.INSTANCE;
	}

	public boolean onLoad(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws CallbackException {
		return delegate.onLoad(entity, id, state, propertyNames, types);
	}

	public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) throws CallbackException {
		return delegate.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
	}

	public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws CallbackException {
		return delegate.onSave(entity, id, state, propertyNames, types);
	}

	public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws CallbackException {
		delegate.onDelete(entity, id, state, propertyNames, types);
	}

	public void onCollectionRecreate(Object collection, Serializable key) throws CallbackException {
		delegate.onCollectionRecreate(collection, key);
	}

	public void onCollectionRemove(Object collection, Serializable key) throws CallbackException {
		delegate.onCollectionRemove(collection, key);
	}

	public void onCollectionUpdate(Object collection, Serializable key) throws CallbackException {
		delegate.onCollectionUpdate(collection, key);
	}

	public void preFlush(Iterator entities) throws CallbackException {
		delegate.preFlush(entities);
	}

	public void postFlush(Iterator entities) throws CallbackException {
		delegate.postFlush(entities);
	}

	public Boolean isTransient(Object entity) {
		return delegate.isTransient(entity);
	}

	public int[] findDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
		return delegate.findDirty(entity, id, currentState, previousState, propertyNames, types);
	}

	public Object instantiate(String entityName, EntityMode entityMode, Serializable id) throws CallbackException {
		return delegate.instantiate(entityName, entityMode, id);
	}

	public String getEntityName(Object object) throws CallbackException {
		return delegate.getEntityName(object);
	}

	public Object getEntity(String entityName, Serializable id) throws CallbackException {
		return delegate.getEntity(entityName, id);
	}

	public void afterTransactionBegin(Transaction tx) {
		delegate.afterTransactionBegin(tx);
	}

	public void beforeTransactionCompletion(Transaction tx) {
		delegate.beforeTransactionCompletion(tx);
	}

	public void afterTransactionCompletion(Transaction tx) {
		delegate.afterTransactionCompletion(tx);
	}

	public String onPrepareStatement(String sql) {
		return delegate.onPrepareStatement(sql);
	}
}
