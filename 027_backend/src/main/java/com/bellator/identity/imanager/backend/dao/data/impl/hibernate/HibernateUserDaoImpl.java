/*
 * Persists and queries user records through Hibernate criteria and callbacks, building on the
 * shared domain-member base class for saving, deleting and policy bookkeeping. When dirty-status
 * tracking is on, delete only marks a user that is in a policy with status 3 and flags its groups
 * and policies. cleanupDirtyStatus later resets or fully removes users once no policy with status
 * 1, 2 or 3 references them. Full removal goes through deleteCascade, which clears report
 * approvers and approvals before the user row. save assigns a random unused uid when none is set.
 * The domain DAO is fetched lazily from the Spring context, so setApplicationContext must run
 * before getLoggedInCount.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.security.SecurityUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.DefaultReportApproval;
import com.bellator.identity.common.data.DefaultReportApprover;
import com.bellator.identity.common.data.DefaultUser;
import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.common.data.User;
import com.bellator.identity.imanager.backend.dao.data.DirtyStatusDao;
import com.bellator.identity.imanager.backend.dao.data.DomainDao;
import com.bellator.identity.imanager.backend.dao.data.GroupDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.IncorrectResultSetColumnCountException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

public class HibernateUserDaoImpl extends HibernateDomainMemberDaoImpl<User> implements UserDao, DirtyStatusDao, ApplicationContextAware {
  /**
   * Injected through setGroupDao; markGroupsDirty uses it to save each group it flags.
   */
  private GroupDao groupDao;
  /**
   * Filled lazily by getDomainDao rather than by a setter.
   */
  private DomainDao domainDao;
  private ApplicationContext applicationContext;

  public void setApplicationContext(ApplicationContext context) throws BeansException {
    applicationContext = context;
  }

  /**
   * Looks up the "domainDao" bean on the first call and caches it. Being synchronized, concurrent
   * first calls store one reference. It fails with a NullPointerException if the context was never
   * set.
   */
  private synchronized DomainDao getDomainDao() {
    if (domainDao == null) {
      domainDao = (DomainDao) applicationContext.getBean("domainDao");
    }

    return domainDao;
  }

  @Override
  protected Class getDataObjectClass() {
    return DefaultUser.class;
  }

  @Override
  protected Criteria createMatchCriteriaImpl(String match, final Criteria criteria, final Collection<String> aliases) {
    if (StringUtil.defined(match) && criteria != null) {
      // The aliases set is shared with the ordering step, so an alias already created there is not
      // created twice, which Hibernate rejects. A null set means the alias is always created.
      if (aliases == null || !aliases.contains("role")) {
        criteria.createAlias("role", "role");
        if (aliases != null) {
          aliases.add("role");
        }
      }
      if (aliases == null || !aliases.contains("domain")) {
        criteria.createAlias("domain", "domain");
        if (aliases != null) {
          aliases.add("domain");
        }
      }

      // Each term wraps match in %, so "ad" matches a user "admin", a role "Road" or a domain
      // "ADS".
      Disjunction temp = Restrictions.disjunction();
      temp.add(Restrictions.ilike("name", "%" + match + "%"));
      temp.add(Restrictions.ilike("role.name", "%" + match + "%"));
      temp.add(Restrictions.ilike("domain.name", "%" + match + "%"));
      temp.add(Restrictions.ilike("email", "%" + match + "%"));
      criteria.add(temp);
    }
    return criteria;
  }

  @Transactional
  @SuppressWarnings("unchecked")
  public User getByUniqueOsIdentifier(String uniqueOsIdentifier) throws DataAccessException {
    DetachedCriteria criteria = createBasicCriteria(true, true);
    criteria.add(Restrictions.eq("uniqueOsIdentifier", uniqueOsIdentifier));
    List<User> userList = getHibernateTemplate().findByCriteria(criteria);
    return userList != null && userList.size() > 0 ? userList.get(0) : null;
  }

  @Transactional
  @SuppressWarnings("unchecked")
  public User getByPrincipalName(String principalName) throws DataAccessException {
    DetachedCriteria criteria = createBasicCriteria(true, true);
    criteria.add(Restrictions.eq("principalName", principalName));
    List<User> userList = getHibernateTemplate().findByCriteria(criteria);
    // More than one user with the same principal name is an error, not a choice of the first.
    if (userList.size() > 1)
      throw new IncorrectResultSizeDataAccessException(1, userList.size());

    return userList != null && userList.size() > 0 ? userList.get(0) : null;
  }

  @Transactional
  public void cleanupDirtyStatus() throws DataAccessException {
    if (!isDoDirtyStatus())
      return;

    final DetachedCriteria criteria2 = DetachedCriteria.forClass(DefaultPolicy.class);
    Disjunction temp2 = Restrictions.disjunction();
    temp2.add(Restrictions.eq("dirtyStatusId", 1));
    temp2.add(Restrictions.eq("dirtyStatusId", 2));
    temp2.add(Restrictions.eq("dirtyStatusId", 3));
    criteria2.add(temp2);
    // Grouping by user.id yields each referencing user id once.
    criteria2.setProjection(Projections.groupProperty("user.id"));
    @SuppressWarnings("unchecked")
    List<Integer> users = getHibernateTemplate().findByCriteria(criteria2);

    // first pass resets the dirty status of users that are not referenced by any dirty policy
    final DetachedCriteria updateCriteria = createBasicCriteria(true, false);
    // The exclusion is added only for a non-empty list whose first id is not null; otherwise every
    // user with a matching status is processed.
    if (!users.isEmpty() && users.get(0) != null) {
      updateCriteria.add(Restrictions.not(Restrictions.in("id", users)));
    }

    Disjunction temp = Restrictions.disjunction();
    temp.add(Restrictions.eq("dirtyStatusId", 2));
    temp.add(Restrictions.eq("dirtyStatusId", 1));
    updateCriteria.add(temp);

    List updates = (List) getHibernateTemplate().execute(new HibernateCallback() {
      public Object doInHibernate(Session session) throws HibernateException, SQLException {
        Criteria executable = updateCriteria.getExecutableCriteria(session);
        // UPGRADE locks the selected rows for the rest of the transaction, so another update of
        // the same users cannot interleave with the status reset.
        executable.setLockMode(LockMode.UPGRADE);
        return executable.list();
      }
    });
    for (Iterator i = updates.iterator(); i.hasNext(); ) {
      Object node = i.next();
      if (node instanceof User) {
        if (log.isDebugEnabled()) {
          log.debug("Clearing dirty status for user with id: " + ((User) node).getId());
        }
        ((User) node).setDirtyStatusId(0);
        // Calls the base save directly, bypassing this class's uid assignment.
        super.save((User) node);
      }
    }


    final DetachedCriteria deleteCriteria = createBasicCriteria(true, false);
    if (!users.isEmpty() && users.get(0) != null) {
      deleteCriteria.add(Restrictions.not(Restrictions.in("id", users)));
    }

    // Status 3 is the value delete sets when it marks a user dirty deleted.
    deleteCriteria.add(Restrictions.eq("dirtyStatusId", 3));

    List deletes = (List) getHibernateTemplate().execute(new HibernateCallback() {
      public Object doInHibernate(Session session) throws HibernateException, SQLException {
        Criteria executable = deleteCriteria.getExecutableCriteria(session);
        executable.setLockMode(LockMode.UPGRADE);
        return executable.list();
      }
    });

    for (Iterator i = deletes.iterator(); i.hasNext(); ) {
      Object node = i.next();
      if (node instanceof User) {
        if (log.isDebugEnabled()) {
          log.debug("Removing dirty deleted user with id: " + ((User) node).getId());
        }
        deleteCascade("user", (User) node);
      }
    }
  }

  @Transactional
  public void delete(User dataObject) throws DataAccessException {
    if (dataObject.getRole() != null && dataObject.getRole().getId() == 600) {
      DetachedCriteria criteria = createBasicCriteria(true, true);
      criteria.add(Restrictions.eq("role", dataObject.getRole()));
      // Counts the users sharing the role; a count of 1 means dataObject is the last one.
      criteria.setProjection(Projections.rowCount());

      //noinspection unchecked
      List<Number> results = getHibernateTemplate().findByCriteria(criteria);

      if (results.get(0).intValue() == 1) {
        throw new DataIntegrityViolationException("Cannot delete last admin user");
      }
    }

    // The soft delete applies only when tracking is on, the user's status is 0 or 2, and
    // isInPolicy finds the user in a policy. A user already at status 1 or 3, or in no policy, is
    // removed at once.
    if (isDoDirtyStatus() && (dataObject.getDirtyStatusId() == 0 || dataObject.getDirtyStatusId() == 2) && isInPolicy("user", dataObject, true)) {
      if (log.isDebugEnabled()) {
        log.debug("Marking user dirty deleted");
      }

      // Groups and policies are marked before the user's own status is saved, all inside the same
      // transaction.
      markGroupsDirty(dataObject, dataObject.getGroups(), 3);

      markPolicyDirty("user", dataObject, 3);

      dataObject.setDirtyStatusId(3);
      super.save(dataObject);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Fully deleting user object");
      }

      deleteCascade("user", dataObject);
    }
  }

  @Transactional
  protected void deleteCascade(String[] policyElements, final User dataObject) throws DataAccessException {
    super.deleteCascade(policyElements, dataObject, false);

    final DetachedCriteria approverCriteria = DetachedCriteria.forClass(DefaultReportApprover.class);
    approverCriteria.add(Restrictions.eq("domainMember.id", dataObject.getId()));
    List results = (List) getHibernateTemplate().execute(new HibernateCallback() {
      public Object doInHibernate(Session session) throws HibernateException, SQLException {
        Criteria executable = approverCriteria.getExecutableCriteria(session);
        return executable.list();
      }
    });
    for (Iterator i = results.iterator(); i.hasNext(); ) {
      getHibernateTemplate().delete(i.next());
    }

    final DetachedCriteria approvalCriteria = DetachedCriteria.forClass(DefaultReportApproval.class);
    approvalCriteria.add(Restrictions.eq("user.id", dataObject.getId()));
    results = (List) getHibernateTemplate().execute(new HibernateCallback() {
      public Object doInHibernate(Session session) throws HibernateException, SQLException {
        Criteria executable = approvalCriteria.getExecutableCriteria(session);
        return executable.list();
      }
    });
    for (Iterator i = results.iterator(); i.hasNext(); ) {
      getHibernateTemplate().delete(i.next());
    }

    super.delete(dataObject);
  }

  @Transactional
  public List<User> getByGroup(final Group group, final String match, final String[] orderByFieldNames, final SortDirection[] orderByDirections, final int startAt, final int maxRecords) throws DataAccessException {
    return (List<User>) getHibernateTemplate().execute(new HibernateCallback() {
      public Object doInHibernate(Session session) throws HibernateException, SQLException {
        // A fresh alias set for each query is shared by the ordering and match steps.
        Collection<String> aliases = new HashSet<String>();
        Criteria criteria = createOrderedCriteria(true, orderByFieldNames, orderByDirections, session, aliases);
        criteria.createCriteria("groups").add(Restrictions.eq("id", group.getId()));
        Criteria matchCriteria = createMatchCriteria(match, criteria, aliases);
        // A negative startAt returns all rows. With startAt 0 and maxRecords 20, the first 20 are
        // returned. maxRecords of 0 or less is rejected once paging is requested.
        if (startAt >= 0) {
          if (maxRecords <= 0)
            throw new InvalidDataAccessApiUsageException("must return at least one record");
          matchCriteria.setMaxResults(maxRecords);
          matchCriteria.setFirstResult(startAt);
        }
        return matchCriteria.list();
      }
    });
  }

  /**
   * Same as the paged overload, with no match filter.
   */
  public List<User> getByGroup(Group group, String[] orderByFieldNames, SortDirection[] orderByDirections, int startAt, int maxRecords) throws DataAccessException {
    return getByGroup(group, null, orderByFieldNames, orderByDirections, startAt, maxRecords);
  }

  @Transactional
  @SuppressWarnings("unchecked")
  public List<User> getNotSeenSince(final Date thresholdDate) throws DataAccessException {
    return (List<User>) getHibernateTemplate().execute(new HibernateCallback() {
      public Object doInHibernate(Session session) throws HibernateException, SQLException {
        DetachedCriteria criteria = createBasicCriteria(true, false);
        criteria.add(Restrictions.le("lastLoginTime", thresholdDate));
        return criteria.getExecutableCriteria(session).list();
      }
    });
  }

  @Transactional
  public int countByGroup(Group group) throws DataAccessException {
    DetachedCriteria criteria = createBasicCriteria(true, true);
    criteria.createCriteria("groups").add(Restrictions.eq("id", group.getId()));
    criteria.setProjection(Projections.rowCount());

    //noinspection unchecked
    List<Number> results = getHibernateTemplate().findByCriteria(criteria);
    return results.get(0).intValue();
  }

  @Transactional
  @SuppressWarnings("unchecked")
  public int getLoggedInCount() throws DataAccessException {
    List<Domain> domains = getDomainDao().getSpecialObjects();
    if (domains == null || domains.size() == 0) {
      throw new IncorrectResultSetColumnCountException(1, 0);
    } else {
      Domain manualDomain = domains.iterator().next();
      DetachedCriteria criteria = createBasicCriteria(true, true);

      Conjunction countUser = Restrictions.conjunction();
      criteria.add(countUser);

      countUser.add(Restrictions.isNotNull("lastLoginTime"));
      criteria.setProjection(Projections.rowCount());

      List<Number> results = getHibernateTemplate().findByCriteria(criteria);
      return results.get(0).intValue();
    }
  }

  private int getAvailableUid() {
    // Draws from 0 to 1048575 and repeats the count query until no user holds the value. Each
    // collision costs one more query, and the loop ends only on a free uid.
    int uid = -1, count = 0;
    do {
      uid = SecurityUtil.SECURE_RANDOM.nextInt(1048576);
      DetachedCriteria criteria = createBasicCriteria(true, true);
      criteria.add(Restrictions.eq("uid", uid));
      criteria.setProjection(Projections.rowCount());

      //noinspection unchecked
      List<Number> results = getHibernateTemplate().findByCriteria(criteria);

      count = results.get(0).intValue();
    } while (count != 0);
    return uid;
  }

  @Transactional
  public User save(User dataObject) throws DataAccessException {
    if (dataObject.getUid() == null) {
      dataObject.setUid(getAvailableUid());
    }

    return super.save(dataObject);
  }

  @Transactional
  public void markGroupsDirty(final User dataObject, Collection groups, final int dirtyStatus) throws DataAccessException {
    if (groups != null && !groups.isEmpty()) {
      final Collection<Integer> groupIds = new ArrayList<Integer>();
      DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
      // The policy's user property holds the group, which is why the groups are matched against
      // "user".
      criteria.add(Restrictions.in("user", groups));
      Disjunction temp = Restrictions.disjunction();
      // The isNull term is needed because ne alone does not match rows whose status is null.
      temp.add(Restrictions.isNull("dirtyStatusId"));
      temp.add(Restrictions.ne("dirtyStatusId", 3));
      criteria.add(temp);
      List<Policy> policies = getHibernateTemplate().findByCriteria(criteria);
      for (Iterator<Policy> i = policies.iterator(); i.hasNext(); ) {
        Policy policy = i.next();
        if (policy != null && policy.getUser() instanceof Group) {
          Group group = (Group) policy.getUser();
          group.setDirtyStatusId(2);
          groupDao.save(group);
          groupIds.add(group.getId());
          policy.setDirtyStatusId(2);
          getPolicyDao().save(policy);
          policy.getTrustedNetwork().setDirtyStatusId(2);
          getHibernateTemplate().saveOrUpdate(policy.getTrustedNetwork());
        }
      }

      // Skipped when no group qualified, so the named query never receives an empty id list.
      if (!groupIds.isEmpty()) {
        getHibernateTemplate().execute(new HibernateCallback() {
          public Object doInHibernate(Session session) throws HibernateException, SQLException {
            Query query = session.getNamedQuery("setDirtyUserGroupMemberships");
            query.setInteger(0, dirtyStatus);
            query.setInteger(1, dataObject.getId());
            query.setParameterList("groupid_list", groupIds);
            return query.executeUpdate();
          }
        });
      }
    }
  }

  @Override
  protected String createCombinedMatchQuery(boolean checkDirtyDeleted) {
    String query =
        "from " + getDataObjectClass().getName() + " as user" +
            " where deleteTime is null and (name != '" + "Any" + "' or systemObject = false) and lower(user.name || '@' || user.domain.name) like lower(:match)";
    // When requested, status-3 users are left out. The null check keeps users without a status in
    // the results.
    if (checkDirtyDeleted) {
      query += " and (dirtyStatusId is null or dirtyStatusId != 3)";
    }
    query += " order by user.name || '@' || user.domain.name";
    return query;
  }

  @Override
  protected Criterion createSpecialObjectsCriterion() {
    Conjunction criteria = Restrictions.conjunction();
    criteria.add(Restrictions.eq("systemObject", true));
    criteria.add(Restrictions.eq("name", "Any"));
    return criteria;
  }

  public GroupDao getGroupDao() {
    return groupDao;
  }

  public void setGroupDao(GroupDao groupDao) {
    this.groupDao = groupDao;
  }

  @Transactional
  public User getByUid(boolean checkDirtyDeleted, int uid) throws DataAccessException {
    DetachedCriteria criteria = createBasicCriteria(true, checkDirtyDeleted);
    criteria.add(Restrictions.eq("uid", uid));

    List<User> users = getHibernateTemplate().findByCriteria(criteria);
    if (users.size() > 1) {
      throw new DataIntegrityViolationException("More than one user returned for UID " + uid);
    }
    return users.size() == 1 ? users.get(0) : null;
  }

  /**
   * Defaults checkDirtyDeleted to true.
   */
  public User getByUid(int uid) throws DataAccessException {
    return this.getByUid(true, uid);
  }

  @Transactional
  @SuppressWarnings("unchecked")
  public int clearStatus(final int statusBit) throws DataAccessException {
    return getHibernateTemplate().execute(new HibernateCallback<Integer>() {
      public Integer doInHibernate(Session session) throws HibernateException, SQLException {
        SQLQuery query = session.createSQLQuery("update tnt_config.identity set status = status # " + statusBit + " where status & " + statusBit + " > 0");
        return query.executeUpdate();
      }
    });
  }
}
