/*
 * Base for persistent data objects identified by an integer id and a system-object flag. setValues
 * copies those two fields, and subclasses extend it to copy their own state. Equality, hashing and
 * cloning all build on the same fields or on a copy constructor. It also keeps weakly held update
 * listeners and a lazily created map of values that are not serialized. toString and compareTo are
 * driven by reflection over getter methods.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.functors.ChainedTransformer;
import org.apache.commons.collections.functors.CloneTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlType(name = "DataObjectType")
public abstract class AbstractDataObject implements DataObject {

	private transient Logger log;
	/**
	 * A WeakHashMap is used as a set: keys are held weakly, so a listener with no other references
	 * can be collected without being removed. The stored values are always null.
	 */
	private transient Map listeners = new WeakHashMap();
	private boolean systemObject = false;
	private int id;
	private transient Map transientValues;

	protected AbstractDataObject() {

	}

	/**
	 * Copy constructor. It relies on setValues, so a subclass override of setValues runs here
	 * before the subclass's own field initialisers.
	 */
	protected AbstractDataObject(DataObject data) {
		setValues(data);
	}

	@Override
	public void setValues(DataObject obj, boolean resetOwnedChildren) {
		if (obj == null) {

			return;
		}

		setId(obj.getId());
		setSystemObject(obj.isSystemObject());
	}

	@Override
	public final void setValues(DataObject obj) {
		setValues(obj, false);
	}

	@Override
	public void setLocalValues(DataObject obj, boolean clone) {
		setValues(obj);
	}

	/**
	 * Created lazily because the field is transient and is null after deserialization. The method
	 * is synchronized so concurrent first calls create a single logger.
	 */
	protected synchronized Logger getLog() {
		if (log == null) {
			log = LoggerFactory.getLogger(this.getClass());
		}

		return log;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public boolean isSystemObject() {
		return systemObject;
	}

	@Override
	public void setSystemObject(boolean systemObject) {
		this.systemObject = systemObject;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof DataObject)) {
			return false;
		}

		DataObject daObj = (DataObject) obj;

		// Compares only id and system flag against any DataObject, so objects of different classes
		// with the same id and flag are equal.
		return getId() == daObj.getId() && isSystemObject() == daObj.isSystemObject();
	}

	@Override
	public int hashCode() {
		// XORs the id with one of two constants chosen by the system flag, consistent with equals.
		return getId() ^ (isSystemObject() ? 26243 : 1351);
	}

	protected Collection getToStringMethods() {
		return getToStringMethods(false);
	}

	/**
	 * Unless showChildren is true, getters returning a Collection or an array of objects are
	 * dropped. Getters returning arrays of primitives are kept.
	 */
	protected Collection getToStringMethods(boolean showChildren) {
		Collection<Method> methods = ObjectUtil.getDefaultToStringMethods(getClass());

		Collection<Method> methodsToRemove = new ArrayList<Method>(methods.size());

		for (Method m : methods) {
			if (!showChildren && (Collection.class.isAssignableFrom(m.getReturnType()) || (m.getReturnType().isArray() && !m.getReturnType().getComponentType().isPrimitive()))) {
				methodsToRemove.add(m);
			}
		}

		methods.removeAll(methodsToRemove);

		return methods;
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * If reflection fails, the error is logged and null is returned instead of a string.
	 */
	public String toString(boolean showChildren) {
		String str = null;

		try {
			str = ObjectUtil.toString(this, getToStringMethods(showChildren));
		} catch (IllegalAccessException e) {
			getLog().warn("Error", e);
		} catch (InvocationTargetException e) {
			getLog().warn("Error", e);
		}

		return str;
	}

	@Override
	public int compareTo(Object obj) {
		// An object of another class always compares as greater. Same-class objects are ordered by
		// their toString text.
		if (getClass() != obj.getClass()) {
			return 1;
		}

		return toString().compareTo(obj.toString());
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		try {
			// Strips every "Default" from the fully qualified class name, so a class named
			// DefaultFoo looks up Foo. It then calls this class's public constructor that takes a
			// Foo, passing this. Any reflection failure is logged and rethrown as
			// CloneNotSupportedException.
			return getClass().getConstructor(Class.forName(getClass().getName().replaceAll("Default", ""))).newInstance(this);
		} catch (NoSuchMethodException e) {
			getLog().error("Error", e);
			throw new CloneNotSupportedException();
		} catch (ClassNotFoundException e) {
			getLog().error("Error", e);
			throw new CloneNotSupportedException();
		} catch (InstantiationException e) {
			getLog().error("Error", e);
			throw new CloneNotSupportedException();
		} catch (IllegalAccessException e) {
			getLog().error("Error", e);
			throw new CloneNotSupportedException();
		} catch (InvocationTargetException e) {
			getLog().error("Error", e);
			throw new CloneNotSupportedException();
		}
	}

	@Override
	public void addDataObjectUpdateListener(DataObjectUpdateListener listener) {
		synchronized (listeners) {
			listeners.put(listener, null);
		}
	}

	@Override
	public void removeDataObjectUpdateListener(DataObjectUpdateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public void fireDataObjectUpdateEvent() {
		DataObjectUpdateEvent evt = new DataObjectUpdateEvent(this);

		// Notification runs while holding the listener lock, so other threads that add or remove
		// listeners wait until every listener has been called.
		synchronized (listeners) {
			Iterator it = listeners.keySet().iterator();

			while (it.hasNext()) {
				((DataObjectUpdateListener) it.next()).dataObjectUpdated(evt);
			}
		}
	}

	@Override
	@XmlTransient
	public Map getTransientValues() {
		if (transientValues == null) {
			transientValues = new HashMap();
		}

		return transientValues;
	}

	@Override
	public void setTransientValues(Map transientValues) {
		this.transientValues = transientValues;
	}

	/**
	 * Returns a new collection holding a clone of each element. When resetTransformer is given, it
	 * is applied to each clone after cloning. A null input returns null.
	 */
	protected Collection transformCollectionForSetValues(Collection c, Transformer resetTransformer) {
		if (c == null) {
			return null;
		} else {
			if (resetTransformer != null) {
				return CollectionUtils.collect(c, new ChainedTransformer(new Transformer[] { CloneTransformer.getInstance(), resetTransformer }));
			} else {
				return CollectionUtils.collect(c, CloneTransformer.getInstance());
			}
		}
	}

}
