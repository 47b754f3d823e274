/*
 * Prepares an object graph loaded by Hibernate for use outside its session by walking its bean
 * properties and replacing Hibernate proxies and persistent collections. exportObject sends
 * collections to exportCollection and maps to exportMap, which copy them into a plain HashSet,
 * ArrayList or HashMap and export each element. Any other object is changed in place through its
 * setters. deHibernateObject either initializes a proxy or collection and exports the result one
 * level deeper, or returns null when realization is off. Once maxDepth is reached, a realized
 * value is exported with realization off, so its own lazy references become null.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.DataObjectExporter;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.collection.PersistentCollection;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.beans.BeanUtils;

public class HibernateDataObjectExporter extends LoggingObject implements
    DataObjectExporter
{
  /*
   * (non-Javadoc)
   * 
   * @see com.bellator.identity.common.data.DataObjectExporter#
   * exportObject (java.lang.Object, boolean, int)
   */
  public <T> T exportObject(T object, boolean fullyRealize, int maxDepth)
      throws Exception
  {
    // Export starts at depth 0.
    return exportObject(object, fullyRealize, 0, maxDepth);
  }

  private boolean isHibernateObject(Object obj)
  {
    // Proxies and persistent collections are the only values treated as Hibernate-managed.
    return obj instanceof HibernateProxy || obj instanceof PersistentCollection;
  }

  private Object deHibernateObject(Object obj, boolean fullyRealize,
      int curDepth, int maxDepth) throws Exception
  {
    Object returnObject = null;

    if (isTraceEnabled())
      trace("Cleaning object type: " + obj.getClass() + ", fully realize: "
          + fullyRealize + ", maxDepth: " + maxDepth);

    if (fullyRealize)
    {
      if (obj instanceof HibernateProxy)
      {
        if (isTraceEnabled())
          trace("Object is proxied");

        ((HibernateProxy) obj).getHibernateLazyInitializer().initialize();
        // Initializing loads the proxied entity, which needs an open session; the real
        // implementation then takes the proxy's place.
        returnObject = ((HibernateProxy) obj).getHibernateLazyInitializer()
            .getImplementation();
      }
      else if (obj instanceof PersistentCollection)
      {
        if (isTraceEnabled())
          trace("Object is PersistentCollection");

        ((PersistentCollection) obj).forceInitialization();
        // getValue yields the underlying collection, which exportObject then copies into a plain
        // container.
        returnObject = ((PersistentCollection) obj).getValue();
      }

      // Example with maxDepth 1: a proxy property on the root (depth 0) is realized and its object
      // exported at depth 1; a proxy property on that object is realized too, but since 1 is not
      // below 1 it is exported with realization off, so its own Hibernate-managed properties
      // become null.
      if (curDepth < maxDepth)
      {
        if (isTraceEnabled())
          trace("curDepth < maxDepth.  Digging in");
        returnObject = exportObject(returnObject, fullyRealize, curDepth + 1,
            maxDepth);
      }
      else
      {
        if (isTraceEnabled())
          trace("maxDepth reached - removing hibernate references from object");
        returnObject = exportObject(returnObject, false, 0, 0);
      }
    }
    else
    {
      if (isTraceEnabled())
        trace("Realization off.  Null'ing");
      // With realization off, every Hibernate-managed property is cleared rather than loaded.
      returnObject = null;
    }

    return returnObject;
  }

  @SuppressWarnings("unchecked")
  private <T> T exportCollection(T object, boolean fullyRealize, int curDepth,
      int maxDepth) throws Exception
  {
    if (isTraceEnabled())
      trace("Exporting collection: " + object.getClass() + ", fully realize: "
          + fullyRealize + ", maxDepth: " + maxDepth);

    Collection colObj = (Collection) object;
    // Sets stay sets and every other collection becomes an ArrayList; elements keep the current
    // depth because only property hops count toward maxDepth.
    Collection newCollection = (object instanceof Set) ? new HashSet(colObj
        .size()) : new ArrayList(colObj.size());

    for (Object obj : colObj)
      newCollection.add(exportObject(obj, fullyRealize, curDepth, maxDepth));

    return (T) newCollection;
  }

  @SuppressWarnings("unchecked")
  private <T> T exportMap(T object, boolean fullyRealize, int curDepth,
      int maxDepth) throws Exception
  {
    if (isTraceEnabled())
      trace("Exporting map: " + object.getClass() + ", fully realize: "
          + fullyRealize + ", maxDepth: " + maxDepth);

    Map colMap = (Map) object;
    // Keys are copied as they are; only the values are exported.
    Map newMap = new HashMap(colMap.size());

    for (Object mapKey : colMap.keySet())
      newMap.put(mapKey, exportObject(colMap.get(mapKey), fullyRealize, curDepth,
          maxDepth));

    return (T) newMap;
  }

  private <T> T exportObject(T object, boolean fullyRealize, int curDepth,
      int maxDepth) throws Exception
  {
    if (isTraceEnabled())
      trace("Exporting object type: " + object.getClass() + ", fully realize: "
          + fullyRealize + ", maxDepth: " + maxDepth);

    if (object instanceof Collection)
      return exportCollection(object, fullyRealize, curDepth, maxDepth);
    else if (object instanceof Map)
      return exportMap(object, fullyRealize, curDepth, maxDepth);
    else
    {
      /*
       * It's not a managed class.  Scan it's properties looking for hibernate
       * objects that need to be removed
       */
      PropertyDescriptor[] descriptors = BeanUtils
          .getPropertyDescriptors(object.getClass());

      for (PropertyDescriptor descriptor : descriptors)
      {
        // Only properties with both a getter and a setter are checked, since a cleaned value must
        // be written back.
        if (descriptor.getReadMethod() != null
            && descriptor.getWriteMethod() != null)
        {
          if (isTraceEnabled())
            trace("Found valid property: " + descriptor.getName());

          // We have a valid read and write method for this property
          Object readMethodResult = descriptor.getReadMethod().invoke(object,
              (Object[]) null);
          if (isHibernateObject(readMethodResult))
          {
            if (isTraceEnabled())
              trace("Property value is a hibernate object.  Cleaning");

            descriptor.getWriteMethod().invoke(
                object,
                deHibernateObject(readMethodResult, fullyRealize, curDepth,
                    maxDepth));
          }
        }
      }

      // The same instance is returned, now with its Hibernate-managed properties replaced.
      return object;
    }
  }
}
