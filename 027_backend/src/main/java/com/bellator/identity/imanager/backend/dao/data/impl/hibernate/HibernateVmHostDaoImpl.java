/*
 * Looks up, lists and removes records of virtual machine hosts that belong to a virtual management
 * system, using Hibernate criteria. A lookup by vmId expects at most one host per system and
 * throws otherwise. getRemovedVmHosts deletes the hosts whose import time is older than the given
 * time and returns them to the caller.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VmHost;
import com.bellator.identity.imanager.backend.dao.data.VmHostDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Transactional;

public class HibernateVmHostDaoImpl extends AbstractHibernateAuditableDataObjectDaoImpl<VmHost>
    implements VmHostDao {
  @Transactional
  public VmHost getByVmId(VirtualManagementSystem vms, String vmId)
      throws DataAccessException {
    DetachedCriteria criteria = createBasicCriteria(true, true);
    criteria.add(Restrictions.eq("vmId", vmId));
    criteria.add(Restrictions.eq("virtualManagementSystem", vms));
    List<VmHost> value = getHibernateTemplate().findByCriteria(criteria);
    if (value.size() > 1) {
      throw new DataIntegrityViolationException("Found more than one vmhost with id " + vmId + " in vms " +
          vms.getName());
    }

    return value.size() > 0 ? value.get(0) : null;
  }

  @Override
  protected String getQuickSearchColumnName() {
    return "name";
  }

  @Transactional
  public Collection<VmHost> getByVirtualManagementSystem(VirtualManagementSystem vms) throws DataAccessException {
    DetachedCriteria criteria = createBasicCriteria(true, true);
    criteria.add(Restrictions.eq("virtualManagementSystem", vms));
    return getHibernateTemplate().findByCriteria(criteria);
  }

  @Override
  protected Class getDataObjectClass() {
    return VmHost.class;
  }

  @Transactional
  public Collection<VmHost> getRemovedVmHosts(VirtualManagementSystem vms, Date importTime)
      throws DataAccessException {
    DetachedCriteria criteria = createBasicCriteria(true, true);
    criteria.add(Restrictions.eq("virtualManagementSystem", vms));
    criteria.add(Restrictions.lt("importTime", importTime));
    List<VmHost> removedHosts = new ArrayList<VmHost>();
    Iterator<VmHost> iter = getHibernateTemplate().findByCriteria(criteria).iterator();
    while (iter.hasNext()) {
      VmHost host = iter.next();
      removedHosts.add(host);
      delete(host);
    }

    return removedHosts;
  }
}
