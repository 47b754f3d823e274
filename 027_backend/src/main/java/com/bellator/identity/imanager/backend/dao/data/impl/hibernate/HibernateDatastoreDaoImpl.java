/*
 * Stores and queries datastores belonging to a virtual management system through Hibernate
 * criteria built on the inherited basic-criteria helper. Lookups by name, listings and counts all
 * filter on the virtualManagementSystem property. getRemovedDatastores finds datastores whose
 * importTime is older than a given time, deletes each through delete, and returns them. Datastores
 * flagged systemObject supply the criterion for special objects.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.imanager.backend.dao.data.DatastoreDao;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Transactional;

public class HibernateDatastoreDaoImpl extends AbstractHibernateAuditableDataObjectDaoImpl<Datastore> implements DatastoreDao
{
  private SummaryReportDao summaryReportDao;

  public SummaryReportDao getSummaryReportDao()
  {
    return summaryReportDao;
  }

  public void setSummaryReportDao(SummaryReportDao summaryReportDao)
  {
    this.summaryReportDao = summaryReportDao;
  }

  /* (non-Javadoc)
   * @see com.bellator.identity.imanager.backend.dao.data.impl.hibernate.AbstractHibernateDataObjectDaoImpl#getDataObjectClass()
   */
  @SuppressWarnings("unchecked")
  @Override
  protected Class getDataObjectClass()
  {
    // Datastore is the persistent class these criteria query.
    return Datastore.class;
  }

  /* (non-Javadoc)
   * @see com.bellator.identity.imanager.backend.dao.data.impl.hibernate.AbstractHibernateDataObjectDaoImpl#getQuickSearchColumnName()
   */
  @Override
  protected String getQuickSearchColumnName()
  {
    // Quick searches match against the datastore's name property.
    return "name";
  }
  
  @Transactional
  public void delete(Datastore dataObject) throws DataAccessException
  {
    // Transactional entry point over the inherited delete; getRemovedDatastores deletes each
    // datastore it finds through it.
    super.delete(dataObject);
  }
  
  @Transactional
  public Datastore getByName(String name, VirtualManagementSystem vms) throws DataAccessException
  {
    DetachedCriteria criteria = createBasicCriteria(true, true);
    criteria.add(Restrictions.eq("name", name));
    criteria.add(Restrictions.eq("virtualManagementSystem", vms));
    
    List<Datastore> value = getHibernateTemplate().findByCriteria(criteria);
    // A name must be unique within one management system: more than one hit throws
    // DataIntegrityViolationException, and no hit returns null.
    if (value.size() > 1)
      throw new DataIntegrityViolationException("Found more than one datastore with name " + name);
    
    return value.size() > 0 ? value.get(0) : null;
  }
  
  /* (non-Javadoc)
   * @see com.bellator.identity.imanager.backend.dao.data.DatastoreDao#getByVirtualManagementSystem(com.bellator.identity.common.data.VirtualManagementSystem)
   */
  @Transactional
  public Collection<Datastore> getByVirtualManagementSystem(VirtualManagementSystem vms)
      throws DataAccessException
  {
    DetachedCriteria criteria = createBasicCriteria(true, true);
    criteria.add(Restrictions.eq("virtualManagementSystem", vms));
    
    return getHibernateTemplate().findByCriteria(criteria);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bellator.identity.imanager.backend.dao.data.DatastoreDao#getRemovedDatastores
   * (com.bellator.identity.common.data.VirtualManagementSystem, java.util.Date)
   */
  @Transactional
  public Collection<Datastore> getRemovedDatastores(VirtualManagementSystem vms, Date importTime)
      throws DataAccessException
  {
    DetachedCriteria criteria = createBasicCriteria(true, true);
    criteria.add(Restrictions.eq("virtualManagementSystem", vms));
    // The comparison is strictly earlier: a datastore whose importTime equals the given time is
    // kept, while one stamped even a second earlier is returned and deleted.
    criteria.add(Restrictions.lt("importTime", importTime));

    List<Datastore> removedDatastores = new ArrayList<Datastore>();
    Iterator<Datastore> iter = getHibernateTemplate().findByCriteria(criteria).iterator();
    while (iter.hasNext())
    {
      Datastore datastore = iter.next();
      // Each match is added to the returned list and then deleted, so the caller receives the
      // datastores that were removed.
      removedDatastores.add(datastore);
      
      delete(datastore);
    }

    return removedDatastores;
  }

  /* (non-Javadoc)
   * @see com.bellator.identity.imanager.backend.dao.data.DatastoreDao#getCountForVirtualManagementSystem(com.bellator.identity.common.data.VirtualManagementSystem)
   */
  @Transactional
  public int getCountForVirtualManagementSystem(VirtualManagementSystem vms)
      throws DataAccessException
  {
    DetachedCriteria criteria = createBasicCriteria(true, true);
    criteria.add(Restrictions.eq("virtualManagementSystem", vms));
    criteria.setProjection(Projections.rowCount());

    // The row-count projection yields one Number, read here as an int.
    return ((Number) getHibernateTemplate().findByCriteria(criteria).get(0)).intValue();
  }
  

  @Override
  protected Criterion createSpecialObjectsCriterion()
  {
    // Datastores whose systemObject flag is true make up the special-object set.
    return Restrictions.eq("systemObject", true);
  }

}
