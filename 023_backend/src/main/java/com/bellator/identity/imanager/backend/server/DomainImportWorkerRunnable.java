/*
 * Imports one directory domain's users, groups, machines and machine groups into the local store,
 * then reconciles memberships, roles and deletions. run holds a class-wide monitor so imports go
 * one at a time, and it starts one DomainMemberProcessor per processor. It then runs each phase
 * through importCommon, which starts an asynchronous DomainImportDao import with this object as
 * listener and waits for it. The listener callbacks push records onto the bounded dmiQueue, and
 * workers find or create, save and map each member. After the user phases and again after the
 * machine phases, the shared maps become saved memberships, then stale items are removed and the
 * outcome is audited.
 */
package com.bellator.identity.imanager.backend.server;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Monitor;
import com.bellator.common.io.ByteArraySerializableStringAdapter;
import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.DomainController;
import com.bellator.identity.common.data.DomainImportState;
import com.bellator.identity.common.data.DomainImportStatus;
import com.bellator.identity.common.data.DomainMember;
import com.bellator.identity.common.data.DomainMemberUtil;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.Interface;
import com.bellator.identity.common.data.LocalDomainImportType;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.Role;
import com.bellator.identity.common.data.ServiceContextHolder;
import com.bellator.identity.common.data.User;
import com.bellator.identity.imanager.backend.dao.DomainImportDao;
import com.bellator.identity.imanager.backend.dao.DomainImportListener;
import com.bellator.identity.imanager.backend.dao.data.DomainDao;
import com.bellator.identity.imanager.backend.dao.data.GroupDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.RoleDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.i18n.Strings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.activation.DataHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.dao.DataAccessException;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runnable which imports Domain users and groups.
 */
public class DomainImportWorkerRunnable extends AbstractPolicyAffectingRunnable
    implements InitializingBean, DomainImportListener {
  /**
   * Bit tested in a numeric userAccountControl value by isActiveDirectoryUserActive, where a set
   * bit means inactive: 514 & 2 = 2 gives inactive, while 512 & 2 = 0 gives active.
   */
  private static final int ACTIVE_DIRECTORY_DISABLED_BIT_VALUE = 0x2;

  /** Transformer which will normalize a DN by calling normalizeDn. */
  private static final Transformer NORMALIZE_DN_TRANSFORMER =
      new NormalizeDnTransformer();

  /**
   * Message key resolved through Strings with the domain name as its only argument when run writes
   * the start-of-import audit record.
   */
  private static final String IMPORT_STARTED_AUDIT_KEY =
      "DomainImportWorkerRunnable.Import.Started.Format";

  /**
   * Static, so it is shared by every instance loaded with this class. run enters it before loading
   * anything and leaves it in finally, so a second import blocks until the running one releases
   * it.
   */
  private static final Monitor CONCURRENT_IMPORT_MONITOR = new Monitor();

  private DataObjectFactory dataObjectFactory;
  /**
   * Id of the domain being imported; run loads the domain by it, auditImportStatus reloads it to
   * store the result, and the workers' removeNonDomainEntries compares member domains against it.
   */
  private int domainId;
  private DomainImportDao domainImportDao;
  /**
   * Shared progress record written by run, by the listener callbacks and by every worker; counter
   * and error updates synchronize on it. A non-null error makes enqueueInfo drop further records
   * and importCommon rethrow. It must be set before run, which uses it without a null check.
   */
  private DomainImportStatus status;
  private GroupDao groupDao;
  private DomainDao domainDao;
  private LogRecordDao logRecordDao;
  private RoleDao roleDao;
  private UserDao userDao;
  private NodeDao<Node> nodeDao;
  private NodeGroupDao nodeGroupDao;
  /**
   * When true, a user found in the manual domain is reassigned to the imported domain; when false
   * such a user is marked failed and, for directory or LDIF imports, audited.
   */
  private boolean moveMatchingManualUsers;
  /**
   * Enables collecting dirty trusted network ids before the import and pushing changed policies
   * once the state is COMPLETE.
   */
  private boolean pushPolicyAfterImport;
  private ServiceContextHolder serviceContextHolder;
  /**
   * If either handler is set, importCommon takes the local stream path instead of querying the
   * directory; startLocalImport reads this one for group phases and the user handler for the other
   * phases.
   */
  private DataHandler localFileGroupHandler;
  private DataHandler localFileUserHandler;
  /**
   * Null for a directory import. CSV swaps in fixed csv column names, keys members by name and
   * skips the zero-users check; LDIF still keys by DN; any non-null value turns off every deletion
   * in removeDeletedItems.
   */
  private LocalDomainImportType localDomainImportType;
  private PlatformTransactionManager transactionManager;
  /**
   * Active Directory group name; when a worker processes a group of that name, its DN is kept in
   * domainUsersDnReference and users processed afterwards are also mapped into that group.
   */
  private String adDomainUsersGroupName = null;
  /**
   * Machine counterpart of adDomainUsersGroupName, captured into domainComputersDnReference during
   * machine group processing.
   */
  private String adDomainComputersGroupName = null;
  /**
   * Capacity of dmiQueue, read once in afterPropertiesSet; it must be set before that call, and a
   * value below 1 makes the ArrayBlockingQueue constructor throw IllegalArgumentException.
   */
  private int workerQueueSize;
  /**
   * Runs the DomainMemberProcessor tasks; each task loops until its future is cancelled, so it
   * occupies an executor thread for the whole import.
   */
  private ExecutorService executorService;

  /**
   * Bounded hand-off between the listener callbacks (producers) and the workers (consumers); when
   * it is full enqueueInfo keeps waiting, which holds the directory import back to the speed of
   * the workers.
   */
  private ArrayBlockingQueue<DomainMemberInfoQueueEntry> dmiQueue;

  /**
   * Group key (normalized DN, or name for CSV) to the keys of its member users. Workers fill it
   * from both sides, from a group's member attribute and from a user's group attribute, and
   * saveUserGroupRelationships reads it after the user phase, lower-casing member keys before
   * looking them up.
   */
  private Map<String, Set<String>> groupDnUserDnMap = Collections
      .synchronizedMap(new HashMap<String, Set<String>>());

  /**
   * Machine counterpart of groupDnUserDnMap, filled during the machine and machine group phases
   * and read by saveMachineGroupRelationships.
   */
  private Map<String, Set<String>> groupDnMachineDnMap = Collections
      .synchronizedMap(new HashMap<String, Set<String>>());

  /**
   * DNs of groups a worker recorded as unchanged; saveGroupRelationship consults it so that a
   * group whose membership changes afterwards is moved from the unchanged to the updated name list
   * in status.
   */
  private Set<String> unchangedGroupDns = new HashSet<>();

  /**
   * Machine group counterpart of unchangedGroupDns, used the same way when machine group
   * memberships are saved.
   */
  private Set<String> unchangedMachineGroupDns = new HashSet<>();

  /**
   * Count of workers currently handling an entry, raised after a poll returns an entry and lowered
   * in finally; importCommon waits for it to reach zero as well as for an empty queue, so an entry
   * already taken off the queue is still awaited.
   */
  private AtomicInteger activeWorkers = new AtomicInteger();
  /**
   * DN of the group named by adDomainUsersGroupName, set by a worker when it processes that group
   * while this is still null; from then on each processed user is also added to this group's
   * member set.
   */
  private AtomicReference<String> domainUsersDnReference =
      new AtomicReference<>();
  /**
   * DN of the group named by adDomainComputersGroupName, set and used the same way for machines.
   */
  private AtomicReference<String> domainComputersDnReference =
      new AtomicReference<>();

  /**
   * Futures of the submitted workers; null until initDmiQueueWorkers runs, which is why
   * stopDmiQueueWorkers checks for null when run fails before starting them.
   */
  private Collection<Future<Integer>> workers = null;
  /**
   * Applied to lower-cased user or machine names, DNs, e-mails and host names when the portal
   * enables privacy; with privacy on and this null, privatizeStringIfNecessary throws and the
   * entry is logged and skipped.
   */
  private Transformer privacyNameTransformer = null;

  /**
   * Name of the manual-domain group that dashboard role sets add users to or remove them from; a
   * null or empty name makes getDashboardUserGroup return null, so dashboard changes are skipped
   * with a warning.
   */
  private String dashBoardUserGroupName = "dash_user";

  public String getDashBoardUserGroupName() {
    return dashBoardUserGroupName;
  }

  public void setDashBoardUserGroupName(String dashBoardUserGroupName) {
    this.dashBoardUserGroupName = dashBoardUserGroupName;
  }

  public NodeDao<Node> getNodeDao() {
    return nodeDao;
  }

  public void setNodeDao(NodeDao<Node> nodeDao) {
    this.nodeDao = nodeDao;
  }

  public NodeGroupDao getNodeGroupDao() {
    return nodeGroupDao;
  }

  public void setNodeGroupDao(NodeGroupDao nodeGroupDao) {
    this.nodeGroupDao = nodeGroupDao;
  }

  public Transformer getPrivacyNameTransformer() {
    return privacyNameTransformer;
  }

  public void setPrivacyNameTransformer(Transformer privacyNameTransformer) {
    this.privacyNameTransformer = privacyNameTransformer;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // Builds the queue from workerQueueSize once; the same queue object is reused by every later
    // run on this instance.
    dmiQueue = new ArrayBlockingQueue<>(getWorkerQueueSize());
  }

  /**
   * Parsed form of a comma-separated role list: plain names go to matchSet and names prefixed with
   * a dash go to unmatchSet, both lower-cased by createRoleSets, so includes and excludes compare
   * without regard to case.
   */
  private class RoleSets {
    Set<String> matchSet = new HashSet<String>();
    Set<String> unmatchSet = new HashSet<String>();

    private boolean includes(String value) {
      // The argument is lower-cased before lookup, so a null name throws NullPointerException.
      return matchSet.contains(value.toLowerCase());
    }

    private boolean excludes(String value) {
      return unmatchSet.contains(value.toLowerCase());
    }

    @Override
    public String toString() {
      return "RoleSet: match = " + matchSet + ", unmatch = " + unmatchSet;
    }
  }

  /**
   * One directory record on its way to a worker: info maps each attribute name to its values, and
   * the two flags choose among user, group, machine and machine group handling.
   */
  private class DomainMemberInfoQueueEntry {
    private Map<String, List> info;
    private boolean isGroup;
    private boolean isMachine;

    public boolean isMachine() {
      return isMachine;
    }

    public void setMachine(boolean isMachine) {
      this.isMachine = isMachine;
    }

    public Map<String, List> getInfo() {
      return info;
    }

    public void setInfo(Map<String, List> info) {
      this.info = info;
    }

    public boolean isGroup() {
      return isGroup;
    }

    public void setGroup(boolean isGroup) {
      this.isGroup = isGroup;
    }
  }

  /**
   * Parsed in run from the domain's four role-name strings; the user sets are matched against user
   * names in saveUserGroupRelationships and the group sets against group names in
   * saveGroupRelationship.
   */
  private RoleSets adminUserRoleSets = null;
  private RoleSets adminGroupRoleSets = null;
  private RoleSets dashUserRoleSets = null;
  private RoleSets dashGroupRoleSets = null;
  /**
   * Loaded by getRoles in run; new users get userRole, and role-set matches move users between the
   * two.
   */
  private Role adminRole;
  private Role userRole = null;

  /**
   * Loads both roles by fixed id inside a single template; the order of the returned array, user
   * role then admin role, is relied on by run and by the DomainMemberProcessor constructor.
   */
  private synchronized Role[] getRoles() {
    Role[] roles = new Role[2]; // user role, admin role
    TransactionTemplate tt = createTransactionTemplate(true);
    roles = (Role[]) tt.execute(new TransactionCallback<Role[] >() {
      @Override
      public Role[] doInTransaction(TransactionStatus status) {
        return new Role[] {
            (Role) getRoleDao().getById(100),
            (Role) getRoleDao().getById(600)};
      }
    });
    return roles;
  }

  /**
   * Returns the first domain flagged as a system object, or null when there is none; run passes it
   * on as the manual domain that users are matched against and may be moved out of.
   */
  private Domain getManualDomain() {
    TransactionTemplate tt = createTransactionTemplate(true);
    return (Domain) tt.execute(new TransactionCallback() {
      @Override
      public Object doInTransaction(TransactionStatus status) {
        Domain manualDomain = null;
        Collection<Domain> domains = getDomainDao().getAll();
        for (Domain domain : domains) {
          if (domain.isSystemObject()) {
            manualDomain = domain;
            break;
          }
        }
        return manualDomain;
      }
    });
  }

  private Group getDashboardUserGroup(Domain manualDomain) {
    TransactionTemplate tt = createTransactionTemplate(true);
    return (Group) tt.execute(new TransactionCallback<Group>() {
      @Override
      public Group doInTransaction(TransactionStatus txStatus) {
        Group group = null;
        String dashBoardUserGroupName = getDashBoardUserGroupName();
        if (StringUtils.isNotEmpty(dashBoardUserGroupName)) {
          List<Group> groups = getGroupDao().getByNameInDomain(
              dashBoardUserGroupName, manualDomain.getId());
          // Only a unique name is used: no match yields null silently, and more than one match
          // yields null with a warning.
          switch (groups.size()) {
            case 0: // do nothing
              break;

            case 1:
              group = groups.get(0);
              break;

            default:
              warn("Found " + groups.size() + " groups with name "
                  + dashBoardUserGroupName + ", ignoring");
          }
        }
        return group;
      }
    });
  }

  /**
   * Submits one worker per available processor, all sharing the same queue, maps, counters and
   * status. The Active Directory flag is true only when the domain's first controller is type 1,
   * and false when it has no controllers. The role array is built from the fields at submission
   * time, so getRoles must already have run.
   */
  private void initDmiQueueWorkers(final Portal portal,
      final Domain domain, final Domain manualDomain) {
    if (isTraceEnabled()) {
      trace("Initializing DMI queue workers");
    }

    // For example, 8 available processors give 8 workers all polling dmiQueue.
    int numWorkers = Runtime.getRuntime().availableProcessors();
    workers = new ArrayList<Future<Integer>>(numWorkers);
    boolean privatizeUserNames = portal.isUserPrivacyEnabled();
    boolean privatizeMachineNames = portal.isMachinePrivacyEnabled();
    for (int i = 0; i < numWorkers; i++) {
      workers.add(getExecutorService().submit(
          new DomainMemberProcessor(portal,
              domain, manualDomain,
              i,
              dmiQueue, activeWorkers, status,
              groupDnUserDnMap, groupDnMachineDnMap, getUserDao(), getGroupDao(),
              new Role[] {userRole, adminRole},
              getDataObjectFactory(),
              // controller type 1 is Active Directory
              domain.getControllers().size() > 0 ? (((DomainController) domain
                  .getControllers().get(0)).getType() == 1)
                  : false,
              getAdDomainUsersGroupName(), getAdDomainComputersGroupName(),
              domainUsersDnReference, domainComputersDnReference,
              unchangedGroupDns, unchangedMachineGroupDns,
              isMoveMatchingManualUsers(), privatizeUserNames,
              privatizeMachineNames)));
    }
  }

  /**
   * Cancels each worker with interruption, which surfaces in its queue poll as
   * InterruptedException and ends its loop; the workers field is left as is and is replaced by the
   * next run.
   */
  private void stopDmiQueueWorkers() {
    if (isTraceEnabled()) {
      trace("Stopping DMI queue workers");
    }
    if (workers == null) {
      return;
    }
    for (Future<Integer> workerResult : workers) {
      workerResult.cancel(true);
    }
  }

  /**
   * readOnly selects PROPAGATION_SUPPORTS, which joins a current transaction or runs without one;
   * false selects PROPAGATION_REQUIRES_NEW, which suspends any current transaction and commits its
   * own work independently.
   */
  private TransactionTemplate createTransactionTemplate(boolean readOnly) {
    TransactionTemplate tt = new TransactionTemplate(getTransactionManager());

    tt.setPropagationBehavior(readOnly ? TransactionDefinition.PROPAGATION_SUPPORTS
        : TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    return tt;
  }

  /**
   * With inNewTransaction the lookup runs in its own template, otherwise in whatever transaction
   * the caller has. With initControllers the controller list is touched by size() while the
   * transaction is open, so that it can be used later by initDmiQueueWorkers and the workers.
   */
  private Domain getDomain(final int id,
      boolean inNewTransaction, boolean readOnly, final boolean initControllers) {
    Domain domain = null;
    if (inNewTransaction) {
      TransactionTemplate tt = createTransactionTemplate(readOnly);
      domain = (Domain) tt.execute(new TransactionCallback() {
        @Override
        public Object doInTransaction(TransactionStatus status) {
          Domain d = (Domain) getDomainDao().getById(id);
          if (initControllers && d.getControllers() != null) {
            d.getControllers().size();
          }
          return d;
        }
      });
    } else {
      domain = (Domain) getDomainDao().getById(id);
    }
    return domain;
  }

  /**
   * Picks one of four asynchronous DAO imports from the two flags, passing this object as the
   * listener whose callbacks feed dmiQueue; for example isGroups true and isMachines false starts
   * importGroupsAsynchronous. The returned id is what importCommon polls.
   */
  private UUID startRemoteImport(Domain domain, boolean isGroups,
      boolean isMachines)
      throws DataAccessException {
    return isMachines ? (isGroups ? getDomainImportDao()
        .importMachineGroupsAsynchronous(domain, this)
        : getDomainImportDao()
            .importMachinesAsynchronous(domain, this))
        : (isGroups ? getDomainImportDao()
            .importGroupsAsynchronous(domain, this)
            : getDomainImportDao()
                .importUsersAsynchronous(domain, this));
  }

  /**
   * Uses the group handler when isGroups is set and the user handler otherwise, opening its input
   * stream for the DAO. Returns null when the chosen handler is unset, which makes importCommon
   * return without waiting.
   */
  private UUID startLocalImport(Domain domain, boolean isGroups)
      throws DataAccessException, IOException {
    UUID importId = null;
    DataHandler dataHandler =
        isGroups ? getLocalFileGroupHandler() : getLocalFileUserHandler();

    if (dataHandler != null) {
      importId = isGroups ? getDomainImportDao()
          .importGroupsFromStreamAsynchronous(domain,
              dataHandler.getInputStream(),
              getLocalDomainImportType(), this)
          : getDomainImportDao().importUsersFromStreamAsynchronous(
              domain,
              dataHandler.getInputStream(),
              getLocalDomainImportType(), this);
    }
    return importId;
  }

  /**
   * Starts a remote import when neither local handler is set and a local import otherwise. It then
   * polls every 500 ms until the DAO reports the import inactive, the queue is drained and no worker
   * is part-way through an entry. Finally it rethrows any error recorded by the listener or the
   * workers.
   */
  private void importCommon(Domain domain, boolean isGroups,
      boolean isMachines)
      throws Exception {

    long startTime = System.currentTimeMillis();
    UUID importId = null;

    // A directory import needs both handlers to be null; setting just one still takes the local
    // path, where the phase whose handler is missing starts nothing.
    importId =
        (getLocalFileGroupHandler() == null && getLocalFileUserHandler() == null)
            ? startRemoteImport(domain, isGroups, isMachines)
            : startLocalImport(domain, isGroups);

    // Null means no import was started, so there is nothing to wait for and no recorded error is
    // rethrown.
    if (importId == null) {
      // silently return
      return;
    }

    // All three conditions matter: the DAO can finish while entries are still queued, and the
    // queue can be empty while a worker is still saving the last entry it took.
    while (getDomainImportDao()
        .isAsynchronousImportActive(importId) || !dmiQueue.isEmpty() || activeWorkers.get() > 0) {
      if (isTraceEnabled()) {
        trace("Waiting for import to finish.  Async import active: "
            + getDomainImportDao()
                .isAsynchronousImportActive(importId)
            + ", active workers: " + activeWorkers.get());
      }
      // An interrupt is only logged; catching the exception clears the interrupted flag, so the
      // loop keeps waiting until the import actually ends.
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        warn("Interrupted polling import dao");
      }
    }

    // Errors reach status through errorOccurred, enqueueInfo or a worker loop failure; rethrowing
    // here makes run skip its remaining phases and go to handleImportException.
    if (status.getError() != null) {
      throw status.getError();
    }

    if (isDebugEnabled()) {
      debug("Import took " + (System.currentTimeMillis() - startTime)
          + " ms.  isGroups: " + isGroups + ", isMachines: " + isMachines);
    }
  }

  private void importGroups(Domain d) throws Exception {
    if (isDebugEnabled()) {
      debug("Beginning group import");
    }

    // The state is set before importCommon blocks, so anyone reading status sees which phase is
    // running.
    status.setState(DomainImportState.PROCESSING_DOMAIN_GROUPS);
    importCommon(d, true, false);
  }

  private void importUsers(Domain d) throws Exception {
    if (isDebugEnabled()) {
      debug("Beginning user import");
    }

    status.setState(DomainImportState.PROCESSING_DOMAIN_USERS);
    importCommon(d, false, false);
  }

  private void importMachines(Domain d) throws Exception {
    if (isDebugEnabled()) {
      debug("Beginning machine import");
    }

    status.setState(DomainImportState.PROCESSING_DOMAIN_MACHINES);
    importCommon(d, false, true);
  }

  private void importMachineGroups(Domain d) throws Exception {
    if (isDebugEnabled()) {
      debug("Beginning machine group import");
    }

    status.setState(DomainImportState.PROCESSING_DOMAIN_MACHINE_GROUPS);
    importCommon(d, true, true);
  }

  /**
   * Combines the policies the policy DAO returns for the imported domain with selectors 2 and 3
   * into one list; status must already hold the domain, which run sets before any phase begins.
   */
  protected Collection<Policy> getPossiblyAffectedPolicies() {
    List<Policy> policies = getPolicyDao().getByDomain(status.getDomain(),
        2);

    policies.addAll(getPolicyDao().getByDomain(status.getDomain(),
        3));

    return policies;
  }

  /**
   * Splits on commas, lower-cases and trims each piece, drops empty ones, and sends a piece with a
   * leading dash, minus the dash, to unmatchSet. For example "Admins, -Guests,," gives matchSet
   * {admins} and unmatchSet {guests}; null or empty input gives two empty sets.
   */
  final RoleSets createRoleSets(String strRoleSet) {
    RoleSets roleSets = new RoleSets();

    if (isTraceEnabled()) {
      trace("Parsing role set: " + strRoleSet);
    }

    if (!StringUtils.isEmpty(strRoleSet)) {
      String strNames[] = strRoleSet.split("\\,");

      for (String strName : strNames) {
        // Trimming happens before the dash check, so " -Guests" is still recognised as an
        // exclusion.
        strName = StringUtils.trimToEmpty(strName.toLowerCase()).toLowerCase();
        if (StringUtils.isNotEmpty(strName)) {
          if (strName.startsWith("-")) {
            roleSets.unmatchSet.add(strName.substring(1, strName.length()));
          } else {
            roleSets.matchSet.add(strName);
          }
        }
      }
    }

    if (isTraceEnabled()) {
      trace(
          "Match set is: " + roleSets.matchSet + ", unmatch set is: "
              + roleSets.unmatchSet);
    }
    return roleSets;
  }

  /**
   * Runs the whole import: groups then users, then machines then machine groups, each pair
   * followed by relationship saving, then removal of stale items and the optional policy push. An
   * exception ends the remaining steps and sets status to ERROR; the finally block then releases
   * the monitor, restores priority, cancels workers, stamps the end time and writes the final
   * audit.
   */
  @Transactional
  @Override
  public void run() {
    // Saved so the finally block can restore the calling thread's priority after the import lowers
    // it.
    int curPriority = Thread.currentThread().getPriority();

    try {
      // Blocks until no other import on any instance holds the shared monitor.
      CONCURRENT_IMPORT_MONITOR.enter();

      Thread.currentThread().setPriority(3);

      // Loaded in a new template with the controller list touched, because the workers read the
      // controllers throughout the import.
      Domain domain = getDomain(getDomainId(), true, true, true);
      Domain manualDomain = getManualDomain();

      Portal portal = getPortalDao().getPortal();

      // Parsed again on each run, so edits to the domain's role lists take effect at the next
      // import.
      adminUserRoleSets = createRoleSets(domain.getAdminRoleUserNames());
      adminGroupRoleSets = createRoleSets(domain.getAdminRoleGroupNames());
      dashUserRoleSets = createRoleSets(domain.getDashboardRoleUserNames());
      dashGroupRoleSets = createRoleSets(domain.getDashboardRoleGroupNames());

      if (isTraceEnabled()) {
        trace("Admin user role set " + adminUserRoleSets + ", group "
            + adminGroupRoleSets + ", dashboard user " + dashUserRoleSets
            + ", group " + dashGroupRoleSets);
      }

      Role[] roles = getRoles();

      userRole = roles[0];
      adminRole = roles[1];

      // Workers are started before any import begins, so they are already polling when the DAO
      // delivers its first callback.
      initDmiQueueWorkers(portal, domain, manualDomain);

      // The start time is passed to each deleteRemovedObjects call in removeDeletedItems and
      // stored as the domain's last import date, while every saved member gets its own later
      // import time.
      status.setStartTime(new Date());
      status.setState(DomainImportState.INITIALIZING);
      status.setDomain(domain);

      // Written in its own new transaction, so the start record is committed even if the import
      // fails afterwards.
      writeAuditMessage(
          3,
          Strings.getString(
              DomainImportWorkerRunnable.IMPORT_STARTED_AUDIT_KEY,
              new Object[] {domain.getName()}),
          true);

      // Collected before the import writes anything and handed to pushChangedPolicies at the end;
      // left null when pushing is disabled.
      Collection<Integer> dirtyTrustedNetworkIds =
          isPushPolicyAfterImport() ? getDirtyTrustedNetworkIds() : null;

      if (domain.isUserImportEnabled()) {
        // import groups first so when importing users, they have
        // the proper group information to add to group associations
        importGroups(domain);

        importUsers(domain);

        // A non-CSV import that processed zero users is treated as a failure such as lost
        // connectivity. Throwing here is caught below, so removeDeletedItems never runs against an
        // empty result.
        if ((status.getUsersProcessedFromDirectory() == 0)
            && (getLocalDomainImportType() != LocalDomainImportType.CSV)) {
          // CSV imports are exempt from this check
          throw new IllegalStateException(
              "Import terminated. No users / groups found"
                  + " in directory: " + domain.getName()
                  + ". Check connectivity to directory server"
                  + " and advanced import parameters");
        }
        // Needs both preceding phases: the group-to-user map is complete only after the user
        // phase, and every group and user must already be saved to be found by key.
        saveUserGroupRelationships(domain, manualDomain);
      }

      // don't import machine groups until the machines have been
      // imported
      if (domain.isMachineImportEnabled()) {
        importMachines(domain);

        importMachineGroups(domain);

        saveMachineGroupRelationships(domain, manualDomain);
      }

      // Runs after both branches; each deletion also checks its own import flag, so types that
      // were not imported are left alone.
      removeDeletedItems(portal, domain);

      status.setState(DomainImportState.COMPLETE);

      // The push happens only when every step above finished; an exception anywhere skips it.
      if (isPushPolicyAfterImport() && (status != null)
          && (status.getState() == DomainImportState.COMPLETE)
          && (status.getDomain() != null)) {
        pushChangedPolicies(dirtyTrustedNetworkIds);
      }
    } catch (Exception e) {
      // Stores the error rather than rethrowing it, so callers learn the outcome through status.
      handleImportException(status, e);
    } finally {
      // Released first, so a waiting import can start while this one finishes its cleanup and
      // audit.
      CONCURRENT_IMPORT_MONITOR.leave();
      Thread.currentThread().setPriority(curPriority);
      // Until the workers are cancelled, each keeps polling and occupies an executor thread.
      stopDmiQueueWorkers();
      status.setEndTime(new Date());
      // Writes the final audit record and the domain's last import result; setComplete is called
      // afterwards, so a caller seeing complete also sees the end time and the audit.
      auditImportStatus();
      status.setComplete(true);
    }
  }

  /**
   * Besides logging, setting ERROR changes the level auditImportStatus uses for the final record,
   * and the stored exception is what callers see in status.
   */
  private void handleImportException(DomainImportStatus status, Exception e) {
    error("Error during import", e);
    status.setState(DomainImportState.ERROR);
    status.setError(e);
  }

  /**
   * Runs every deletion in one new transaction, so they commit or roll back together. Each
   * deletion happens only for directory imports (import type null) and only for the types enabled
   * on the domain; machines and machine groups are also kept when the portal uses non-persistent
   * desktops. The counts stored in status are the sizes of the collections the DAOs return.
   */
  private void removeDeletedItems(final Portal portal, final Domain domain)
      throws DataAccessException {
    if (isDebugEnabled()) {
      debug("Removing deleted users/groups");
    }

    status.setState(DomainImportState.REMOVING_DELETED_ITEMS);

    TransactionTemplate tt = createTransactionTemplate(false);
    tt.execute(new TransactionCallback() {
      @Override
      public Object doInTransaction(TransactionStatus txStatus) {
        if (domain.isUserImportEnabled()) {
          if (getLocalDomainImportType() == null) {
            // any users that didn't make it into the directory are
            // removed
            status.setDeletedUserCount(
                getUserDao().deleteRemovedObjects(
                    domain, status.getStartTime()).size());
            if (isDebugEnabled()) {
              debug(status.getDeletedUserCount() + " users removed");
            }
          }

          // any groups that didn't make the list of processed groups are
          // removed
          if (getLocalDomainImportType() == null) {
            status
                .setDeletedGroupCount(
                    getGroupDao().deleteRemovedObjects(
                        domain, status.getStartTime()).size());
            if (isDebugEnabled()) {
              debug(status.getDeletedGroupCount() + " groups removed");
            }
          }
        }

        if (domain.isMachineImportEnabled()
            && !portal.isUsingVmwareViewNonPersistentDesktops()) {
          // do not delete any machines not encountered if non-persistent
          // desktops mode enabled
          if (getLocalDomainImportType() == null) {
            status.setDeletedMachineCount(
                getNodeDao()
                    .deleteRemovedObjects(domain,
                        status.getStartTime(), true).size());
            if (isDebugEnabled()) {
              debug(status.getDeletedMachineCount() + " machines removed");
            }
          }

          if (getLocalDomainImportType() == null) {
            // any groups that didn't make the list of processed groups
            // are removed
            status.setDeletedMachineGroupCount(
                getNodeGroupDao()
                    .deleteRemovedObjects(
                        domain, status.getStartTime(), true).size());
            if (isDebugEnabled()) {
              debug(status.getDeletedMachineGroupCount() + " machine groups removed");
            }
          }
        }
        return null;
      }
    });
  }

  /**
   * Linear search by exact, case-sensitive DN; returns null for a null collection or when nothing
   * matches.
   */
  private User getUserFromCollection(String dn, Collection<User> users) {
    User foundUser = null;

    if (users != null) {
      for (User user : users) {
        if (dn.equals(user.getDN())) {
          foundUser = user;
          break;
        }
      }
    }
    return foundUser;
  }

  /**
   * Keeps every id, duplicates included, because CollectionUtils.disjunction compares element
   * counts.
   */
  private Collection<Integer> toIdCollection(
      Collection<? extends DomainMember> members) {
    Collection<Integer> ids = new ArrayList<Integer>(members.size());
    for (DomainMember dm : members) {
      ids.add(dm.getId());
    }
    return ids;
  }

  /**
   * Compares memberships by id rather than by object: a size difference means changed, and with
   * equal sizes any id present on one side only means changed. For example ids {1,2,3} against
   * {1,2,4} have equal size but disjunction {3,4} of size 2, so the result is true.
   */
  private boolean hasGroupMemberAssociationChanged(
      Collection<? extends DomainMember> original,
      Collection<DomainMember> now) {
    int oldSize = original.size();
    int nowSize = now.size();

    // -1 marks that no disjunction was computed; that only happens when the sizes differ, which
    // already makes the result true.
    int disjunctionSize = -1;
    if (oldSize == nowSize) {
      Collection<Integer> orig = toIdCollection(original);
      Collection<Integer> n = toIdCollection(now);

      disjunctionSize =
          CollectionUtils.disjunction(orig, n).size();
    }

    if (isTraceEnabled()) {
      trace("Old member size: " + oldSize + ", new size: " + nowSize
          + ", disjunction size: " + disjunctionSize);
    }

    return ((oldSize != nowSize) || (disjunctionSize > 0));
  }

  /**
   * For the manual domain groups are found by name, and a duplicate name throws; otherwise they
   * are found by DN through the machine group or group DAO. Null means the group was never saved,
   * and saveGroupRelationship then skips it.
   */
  private DomainMember getGroup(String dnOrName, Domain manualDomain,
      boolean isManual, boolean isMachine) {
    DomainMember group = null;

    if (isManual) {
      List groups =
          getGroupDao().getByNameInDomain(dnOrName, manualDomain.getId());

      if (groups.size() > 1) {
        throw new IllegalStateException("More than one group found name "
            + dnOrName + " in domain " + manualDomain.getName());
      }

      group = groups.size() > 0 ? (Group) groups.get(0) : null;
    } else {
      group = (DomainMember) (isMachine ? getNodeGroupDao().getByDN(dnOrName)
          : getGroupDao().getByDN(dnOrName));
    }

    return group;
  }

  /**
   * Casts each member, so dmSet must hold only nodes; a user in it throws ClassCastException.
   */
  private Set<Node> toNodeSet(Set<DomainMember> dmSet) {
    Set<Node> nodeSet = new HashSet<Node>(dmSet.size());
    for (DomainMember dm : dmSet) {
      nodeSet.add((Node) dm);
    }

    return nodeSet;
  }

  /**
   * Casts each member, so dmSet must hold only users; a node in it throws ClassCastException.
   */
  private Set<User> toUserSet(Set<DomainMember> dmSet) {
    Set<User> userSet = new HashSet<User>(dmSet.size());
    for (DomainMember dm : dmSet) {
      userSet.add((User) dm);
    }

    return userSet;
  }

  /**
   * Rebuilds one group's members from the collected key map in its own new transaction, so groups
   * saved before a later failure stay committed. Old and new members of a group named in a role
   * set are added to the matching id sets, with exclusion taking precedence over inclusion for the
   * same group. The id sets are null for machine groups, which switches all four role checks off.
   */
  private void saveGroupRelationship(final Domain domain,
      final Domain manualDomain, final String groupDn,
      final Map<String, ? extends DomainMember> dnMemberMap,
      final Map<String, Set<String>> groupDnMemberDnMap,
      final boolean isMachine, final Set<Integer> adminIncludeUserIds,
      final Set<Integer> adminExcludeUserIds,
      final Set<Integer> dashIncludeUserIds,
      final Set<Integer> dashExcludeUserIds) {
    if (isTraceEnabled()) {
      trace("Updating relationships for group: " + groupDn);
    }

    TransactionTemplate tt = createTransactionTemplate(false);
    tt.execute(new TransactionCallback() {
      @Override
      public Object doInTransaction(TransactionStatus txStatus) {
        // Manual-domain imports are detected by equal ids, which switches getGroup to lookup by
        // name.
        DomainMember group = getGroup(groupDn, manualDomain,
            domain.getId() == manualDomain.getId(), isMachine);

        if (group != null) {
          if (!isMachine && isTraceEnabled()) {
            trace("For group " + group.getName()
                + ", admin include groups "
                + adminGroupRoleSets.matchSet
                + ", admin exclude groups "
                + adminGroupRoleSets.unmatchSet
                + ", dash include groups "
                + dashGroupRoleSets.matchSet
                + ", dash exclude groups "
                + dashGroupRoleSets.unmatchSet);
          }

          // group has either users or computers
          Collection<? extends DomainMember> existingMembers =
              isMachine ? ((NodeGroup) group).getMembers()
                  : ((Group) group).getUsers();

          boolean groupExcludesAdmins = !isMachine
              && (adminExcludeUserIds != null)
              && adminGroupRoleSets.excludes(group.getName());

          boolean groupIncludesAdmins = !isMachine
              && (adminIncludeUserIds != null)
              && adminGroupRoleSets.includes(group.getName());

          boolean groupExcludesDashUser = !isMachine
              && (dashExcludeUserIds != null)
              && dashGroupRoleSets.excludes(group.getName());

          boolean groupIncludesDashUser = !isMachine
              && (dashIncludeUserIds != null)
              && dashGroupRoleSets.includes(group.getName());

          // A group loaded without a member collection is treated as empty, so the loop and the
          // size comparison below still work.
          if (existingMembers == null) {
            existingMembers =
                isMachine ? (new HashSet<Node>(0))
                    : (new HashSet<User>(0));
          }

          if (isTraceEnabled()) {
            trace(existingMembers.size()
                + " members currently in group "
                + groupIncludesAdmins + ", add admin "
                + groupExcludesAdmins + ", exclude admin "
                + groupIncludesAdmins
                + " , add dash " + groupIncludesDashUser
                + ", exclude dash " + groupExcludesDashUser);
          }

          // Existing members are included as well, so a user already in a role group gets its role
          // treatment even if the directory no longer lists them.
          if (groupExcludesAdmins || groupIncludesAdmins
              || groupExcludesDashUser || groupIncludesDashUser) {

            for (DomainMember dm : existingMembers) {
              if (groupExcludesAdmins) {
                adminExcludeUserIds.add(dm.getId());
              } else if (groupIncludesAdmins) {
                adminIncludeUserIds.add(dm.getId());
              }

              if (groupExcludesDashUser) {
                dashExcludeUserIds.add(dm.getId());
              } else {
                if (groupIncludesDashUser) {
                  dashIncludeUserIds.add(dm.getId());
                }
              }
            }
          }

          // Null when nothing was mapped for this group; newMembers then stays empty and any
          // existing members are dropped by the update below.
          Collection<String> memberDns = groupDnMemberDnMap.get(groupDn);

          if (isTraceEnabled()) {
            trace((memberDns != null ? memberDns.size() : 0)
                + " members now in group");
          }

          Set<DomainMember> newMembers =
              new HashSet<DomainMember>(
                  (memberDns != null) ? memberDns.size() : 0);
          if (memberDns != null) {
            for (String memberDn : memberDns) {
              if (isTraceEnabled()) {
                trace("Getting member " + memberDn
                    + " to add to group " + groupDn);
              }
              // dnMemberMap keys are lower-cased, so the member key is lower-cased too; a key with
              // no member in this domain is skipped without notice.
              DomainMember member = dnMemberMap.get(memberDn.toLowerCase());

              if (isTraceEnabled() && (member != null)) {
                trace("Found member " + member.getName());
              }

              if (member != null) {
                if (groupExcludesAdmins) {
                  adminExcludeUserIds.add(member.getId());
                } else if (groupIncludesAdmins) {
                  adminIncludeUserIds.add(member.getId());
                }

                if (groupExcludesDashUser) {
                  dashExcludeUserIds.add(member.getId());
                } else if (groupIncludesDashUser) {
                  dashIncludeUserIds.add(member.getId());
                }
                newMembers.add(member);
              }
            }
          }

          // Saves only on a real membership change, so unchanged groups are not rewritten.
          if (hasGroupMemberAssociationChanged(existingMembers, newMembers)) {
            if (isDebugEnabled()) {
              debug("Membership has changed.  Updating");
            }

            if (isMachine) {
              ((NodeGroup) group).setMembers(toNodeSet(newMembers));
              getNodeGroupDao().save((NodeGroup) group);
            } else {
              ((Group) group).setUsers(toUserSet(newMembers));
              getGroupDao().save((Group) group);
            }

            // A group its worker reported as unchanged but whose membership changed here moves to
            // the updated list; a new group is not in the unchanged set and stays in the new list.
            if (isMachine) {
              if (unchangedMachineGroupDns.contains(groupDn)) {
                status.getUnchangedMachineGroupNames().remove(group.getName());
                status.getUpdatedMachineGroupNames().add(group.getName());
              }
            } else {
              if (unchangedGroupDns.contains(groupDn)) {
                status.getUnchangedGroupNames().remove(group.getName());
                status.getUpdatedGroupNames().add(group.getName());
              }
            }
          }
        }

        return null;
      }
    });
  }

  /**
   * Builds a key-to-user map for the whole domain, rebuilds every collected group membership, then
   * applies roles. User-name role sets seed the four id sets, group role sets add to them inside
   * saveGroupRelationship, and exclusions are subtracted before roles and dashboard membership are
   * written, so a user both included and excluded ends up excluded.
   */
  private void saveUserGroupRelationships(final Domain domain,
      final Domain manualDomain)
      throws DataAccessException {
    if (isDebugEnabled()) {
      debug("Saving user/group relationships");
    }

    status.setState(DomainImportState.SAVING_DOMAIN_MEMBER_INFORMATION);

    long startTime = System.currentTimeMillis();
    // Filled by the user scan below and by saveGroupRelationship; they are only read after every
    // group has been processed.
    final Set<Integer> forceAdminUserIds = new HashSet<>();
    final Set<Integer> forceExcludeAdminUserIds = new HashSet<>();
    final Set<Integer> forceDashUserIds = new HashSet<>();
    final Set<Integer> forceExcludeDashUserIds = new HashSet<>();

    if (isDebugEnabled()) {
      debug("Getting all users in domain: " + domain.getName());
    }

    TransactionTemplate tt = createTransactionTemplate(true);
    final Map<String, User> dnUserMap =
        (Map<String, User>) tt.execute(new TransactionCallback() {
          @Override
          public Object doInTransaction(TransactionStatus txStatus) {
            Collection<DomainMember> members =
                ((Domain) getDomainDao().getById(domain.getId()))
                    .getMembers();
            Map<String, User> userMap = new HashMap<String, User>(
                members.size());
            for (DomainMember dm : members) {
              if (dm instanceof User) {
                // Exclusion is checked first, so a name listed both ways is only excluded.
                if (adminUserRoleSets.excludes(dm.getName())) {
                  forceExcludeAdminUserIds.add(dm.getId());
                } else if (adminUserRoleSets.includes(dm.getName())) {
                  forceAdminUserIds.add(dm.getId());
                }

                if (dashUserRoleSets.excludes(dm.getName())) {
                  forceExcludeDashUserIds.add(dm.getId());
                } else if (dashUserRoleSets.includes(dm.getName())) {
                  forceDashUserIds.add(dm.getId());
                }

                // The key must match how workers keyed members in updateGroupMapping: the
                // lower-cased DN when there is one and the import is directory or LDIF, the
                // lower-cased name otherwise. For example DN "CN=Ann,OU=Staff" becomes
                // "cn=ann,ou=staff", and a CSV user "Ann" becomes "ann".
                userMap.put(
                    (StringUtil.defined(dm.getDN())
                        && ((getLocalDomainImportType() == null)
                            || (getLocalDomainImportType() == LocalDomainImportType.LDIF)))
                        ? dm.getDN().toLowerCase()
                        : dm.getName().toLowerCase(),
                    (User) dm);
              }
            }
            return userMap;
          }
        });

    if (isDebugEnabled()) {
      debug("Found " + dnUserMap.size() + " users in domain");
    }

    // Each group gets its own transaction through saveGroupRelationship; an exception from one
    // stops the loop and propagates to run.
    for (String groupDn : groupDnUserDnMap.keySet()) {
      saveGroupRelationship(domain, manualDomain, groupDn, dnUserMap,
          groupDnUserDnMap, false, forceAdminUserIds,
          forceExcludeAdminUserIds, forceDashUserIds,
          forceExcludeDashUserIds);
    }

    if (!forceAdminUserIds.isEmpty() || !forceExcludeAdminUserIds.isEmpty()
        || !forceDashUserIds.isEmpty()
        || !forceExcludeDashUserIds.isEmpty()) {
      // A user placed in both sets by different groups keeps only the exclusion.
      forceAdminUserIds.removeAll(forceExcludeAdminUserIds);

      forceDashUserIds.removeAll(forceExcludeDashUserIds);

      if (isTraceEnabled()) {
        trace("Updating user roles/group memberships, admin roles "
            + forceAdminUserIds + ", admin exclude "
            + forceExcludeAdminUserIds + ", dash include "
            + forceDashUserIds
            + ", dash exclude " + forceExcludeDashUserIds);
      }

      if (!forceAdminUserIds.isEmpty()) {
        for (Integer id : forceAdminUserIds) {
          User user = (User) getUserDao().getById(id);
          // Users already holding the target role are skipped, so only real changes are saved and
          // reported.
          if (!Objects.equals(user.getRole(), adminRole)) {
            if (isTraceEnabled()) {
              trace("Setting user " + user.getName() + " to admin");
            }
            user.setRole(adminRole);
            getUserDao().save(user);

            // A user its worker reported as unchanged but whose role changes here is moved to the
            // updated list.
            if (status.getUnchangedUserNames().contains(user.getName())) {
              status.getUnchangedUserNames().remove(user.getName());
              status.getUpdatedUserNames().add(user.getName());
            }
          }
        }
      }

      if (!forceExcludeAdminUserIds.isEmpty()) {
        for (Integer id : forceExcludeAdminUserIds) {
          User user = (User) getUserDao().getById(id);
          // Excluded users are set to the plain user role, which also demotes one that held the
          // admin role.
          if (!Objects.equals(user.getRole(), userRole)) {
            if (isTraceEnabled()) {
              trace("Setting user " + user.getName() + " to user");
            }
            user.setRole(userRole);
            getUserDao().save(user);

            if (status.getUnchangedUserNames().contains(user.getName())) {
              status.getUnchangedUserNames().remove(user.getName());
              status.getUpdatedUserNames().add(user.getName());
            }
          }
        }
      }

      if (!forceDashUserIds.isEmpty() || !forceExcludeDashUserIds.isEmpty()) {
        // Looked up only when there is a dashboard change to make; a missing or ambiguous group is
        // warned about and those changes are skipped.
        Group dashboardGroup = getDashboardUserGroup(manualDomain);

        if (dashboardGroup != null) {
          // Removals run before additions; since excluded ids were already subtracted from
          // forceDashUserIds, the additions cannot re-add an excluded user.
          if (!forceExcludeDashUserIds.isEmpty()) {
            for (Integer id : forceExcludeDashUserIds) {
              if (isTraceEnabled()) {
                trace("Removing user " + id + " from dash_user group if present");
              }
              dashboardGroup.getUsers().remove(getUserDao().getById(id));
            }
          }

          if (!forceDashUserIds.isEmpty()) {
            for (Integer id : forceDashUserIds) {
              if (isTraceEnabled()) {
                trace("Adding user " + id + " from dash_user group if not present");
              }
              dashboardGroup.getUsers().add(getUserDao().getById(id));
            }
          }
        } else {
          warn("Dashboard user group not found");
        }
      }
    }

    if (isTraceEnabled()) {
      trace(
          "User/group relationships took "
              + (System.currentTimeMillis() - startTime) + " ms");
    }
  }

  /**
   * Machine counterpart of saveUserGroupRelationships: every node of the domain is keyed the same
   * way as users, then each machine group collected during the import is rebuilt. Role sets do not
   * apply to machines, so the four id sets are passed as null.
   */
  private void saveMachineGroupRelationships(final Domain domain,
      final Domain manualDomain)
      throws DataAccessException {
    if (isDebugEnabled()) {
      debug("Saving machine/group relationships");
    }

    status.setState(DomainImportState.SAVING_DOMAIN_MEMBER_INFORMATION);

    long startTime = System.currentTimeMillis();

    if (isDebugEnabled()) {
      debug("Getting all machines in domain: " + domain.getName());
    }

    TransactionTemplate tt = createTransactionTemplate(true);
    final Map<String, Node> dnNodeMap =
        (Map<String, Node>) tt.execute(new TransactionCallback() {
          @Override
          public Object doInTransaction(TransactionStatus txStatus) {
            Collection<Node> allNodes = getNodeDao().getByDomain(domain);
            Map<String, Node> nodeMap = new HashMap<String, Node>(
                allNodes.size());
            for (Node dm : allNodes) {
              // Same key rule as for users: the lower-cased DN for directory and LDIF imports, the
              // lower-cased name otherwise.
              nodeMap.put(
                  (StringUtil.defined(dm.getDN())
                      && ((getLocalDomainImportType() == null)
                          || (getLocalDomainImportType() == LocalDomainImportType.LDIF)))
                      ? dm.getDN().toLowerCase() : dm.getName().toLowerCase(),
                  dm);
            }
            return nodeMap;
          }
        });

    if (isDebugEnabled()) {
      debug("Found " + dnNodeMap.size() + " machines in domain");
    }

    for (String groupDn : groupDnMachineDnMap.keySet()) {
      saveGroupRelationship(domain, manualDomain, groupDn, dnNodeMap,
          groupDnMachineDnMap, true, null, null, null, null);
    }

    if (isTraceEnabled()) {
      trace(
          "Group relationships took " + (System.currentTimeMillis() - startTime)
              + " ms");
    }
  }

  /**
   * Reads the audit message once and uses it for both the log record and the domain's last import
   * status, in one new transaction; level 0 is used when the state is ERROR and 3 otherwise. The
   * domain is reloaded by domainId rather than reusing the instance loaded at the start.
   */
  private void auditImportStatus() throws DataAccessException {
    final String auditMessage = status.getAuditMessage();

    if (isTraceEnabled()) {
      trace("Auditing import status: " + auditMessage);
    }

    TransactionTemplate tt = createTransactionTemplate(false);

    tt.execute(new TransactionCallback() {
      @Override
      public Object doInTransaction(TransactionStatus txStatus) {
        writeAuditMessage(
            status.getState() == DomainImportState.ERROR ? 0
                : 3,
            auditMessage,
            false);

        Domain d = (Domain) getDomainDao().getById(domainId);
        d.setLastImportDate(status.getStartTime());
        d.setLastImportStatus(auditMessage);
        getDomainDao().save(d);
        return null;
      }
    });
  }

  /**
   * Builds a log record of type 0 stamped with the current time and attributed to the
   * service-context user when there is one. With inNewTransaction it commits on its own; otherwise
   * it joins the caller's transaction, which is how a worker's audit of a refused manual user is
   * saved with that entry's work.
   */
  private void writeAuditMessage(int level, String message,
      boolean inNewTransaction) throws DataAccessException {
    final LogRecord logRecord = getDataObjectFactory().createLogRecord();
    logRecord.setTime(new Date());
    logRecord.setLevel(level);
    logRecord.setType(0);
    logRecord.setMessage(message);

    if (getServiceContextHolder().getServiceContext() != null) {
      logRecord
          .setUser(getServiceContextHolder().getServiceContext().getUser());
    }

    if (inNewTransaction) {
      TransactionTemplate tt = createTransactionTemplate(false);
      tt.execute(new TransactionCallback() {
        @Override
        public Object doInTransaction(TransactionStatus status) {
          getLogRecordDao().save(logRecord);
          return null;
        }
      });
    } else {
      getLogRecordDao().save(logRecord);
    }
  }

  /**
   * Transformer which will normalize a DN by calling
   * {@link DomainMemberUtil#normalizeDn(String)} on the object to transform.
   * 
   */
  private static final class NormalizeDnTransformer extends LoggingObject
      implements Transformer {
    /**
     * {@inheritDoc}
     */
    @Override
    public Object transform(Object value) {
      try {
        // A parse failure is logged with the offending value and rethrown, so the caller still
        // fails for that entry.
        return DomainMemberUtil.normalizeDn((String) value);
      } catch (RuntimeException e) {
        error("Failed to parse DN: " + (value != null ? value.toString() : null));
        throw e;
      }
    }
  }

  public GroupDao getGroupDao() {
    return groupDao;
  }

  public void setGroupDao(GroupDao groupDao) {
    this.groupDao = groupDao;
  }

  public DomainImportDao getDomainImportDao() {
    return domainImportDao;
  }

  public void setDomainImportDao(DomainImportDao domainImportDao) {
    this.domainImportDao = domainImportDao;
  }

  public DataObjectFactory getDataObjectFactory() {
    return dataObjectFactory;
  }

  public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
    this.dataObjectFactory = dataObjectFactory;
  }

  public UserDao getUserDao() {
    return userDao;
  }

  public void setUserDao(UserDao userDao) {
    this.userDao = userDao;
  }

  public DomainDao getDomainDao() {
    return domainDao;
  }

  public void setDomainDao(DomainDao domainDao) {
    this.domainDao = domainDao;
  }

  public RoleDao getRoleDao() {
    return roleDao;
  }

  public void setRoleDao(RoleDao roleDao) {
    this.roleDao = roleDao;
  }

  public PlatformTransactionManager getTransactionManager() {
    return transactionManager;
  }

  public void setTransactionManager(
      PlatformTransactionManager transactionManager) {
    this.transactionManager = transactionManager;
  }

  public ServiceContextHolder getServiceContextHolder() {
    return serviceContextHolder;
  }

  public void setServiceContextHolder(
      ServiceContextHolder serviceContextHolder) {
    this.serviceContextHolder = serviceContextHolder;
  }

  public LogRecordDao getLogRecordDao() {
    return logRecordDao;
  }

  public void setLogRecordDao(LogRecordDao logRecordDao) {
    this.logRecordDao = logRecordDao;
  }

  public String getAdDomainUsersGroupName() {
    return adDomainUsersGroupName;
  }

  public void setAdDomainUsersGroupName(String adDomainUsersGroupName) {
    this.adDomainUsersGroupName = adDomainUsersGroupName;
  }

  public String getAdDomainComputersGroupName() {
    return adDomainComputersGroupName;
  }

  public void setAdDomainComputersGroupName(String adDomainComputersGroupName) {
    this.adDomainComputersGroupName = adDomainComputersGroupName;
  }

  public int getDomainId() {
    return domainId;
  }

  public void setDomainId(int domainId) {
    this.domainId = domainId;
  }

  public DomainImportStatus getStatus() {
    return status;
  }

  public void setStatus(DomainImportStatus status) {
    this.status = status;
  }

  public boolean isMoveMatchingManualUsers() {
    return moveMatchingManualUsers;
  }

  public void setMoveMatchingManualUsers(boolean moveMatchingManualUsers) {
    this.moveMatchingManualUsers = moveMatchingManualUsers;
  }

  public boolean isPushPolicyAfterImport() {
    return pushPolicyAfterImport;
  }

  public void setPushPolicyAfterImport(boolean pushPolicyAfterImport) {
    this.pushPolicyAfterImport = pushPolicyAfterImport;
  }

  public DataHandler getLocalFileGroupHandler() {
    return localFileGroupHandler;
  }

  public void setLocalFileGroupHandler(DataHandler localFileGroupHandler) {
    this.localFileGroupHandler = localFileGroupHandler;
  }

  public DataHandler getLocalFileUserHandler() {
    return localFileUserHandler;
  }

  public void setLocalFileUserHandler(DataHandler localFileUserHandler) {
    this.localFileUserHandler = localFileUserHandler;
  }

  public LocalDomainImportType getLocalDomainImportType() {
    return localDomainImportType;
  }

  public void setLocalDomainImportType(
      LocalDomainImportType localDomainImportType) {
    this.localDomainImportType = localDomainImportType;
  }

  public int getWorkerQueueSize() {
    return workerQueueSize;
  }

  public void setWorkerQueueSize(int workerQueueSize) {
    this.workerQueueSize = workerQueueSize;
  }

  @Override
  public void errorOccurred(Exception e) {
    // Listener callback from the DAO; storing the error makes enqueueInfo drop further records and
    // importCommon rethrow once its wait ends.
    status.setError(e);
  }

  private DomainMemberInfoQueueEntry createDnQueueEntry(Map<String, List> info,
      boolean isGroup, boolean isMachine) {
    DomainMemberInfoQueueEntry queueEntry = new DomainMemberInfoQueueEntry();
    queueEntry.setInfo(info);
    queueEntry.setGroup(isGroup);
    queueEntry.setMachine(isMachine);

    return queueEntry;
  }

  private void enqueueInfo(final Map<String, List> info,
      boolean isGroup, boolean isMachine) {
    // Once any error is recorded, further records are dropped, so the import drains quickly and
    // importCommon can stop waiting.
    if (status.getError() != null) {
      return; // ignore rest after error detected
    }

    try {
      DomainMemberInfoQueueEntry entry =
          createDnQueueEntry(info, isGroup, isMachine);

      // A full queue is retried every 30 seconds with a warning and never abandoned, so the caller
      // stays blocked for as long as the workers lag behind.
      while (!dmiQueue.offer(entry, 30000, TimeUnit.MILLISECONDS)) {
        warn("Timeout trying to add entry to worker queue");
      }
    } catch (InterruptedException e) {
      error("Interrupted while waiting to insert into queue", e);
      // Synchronized on status like the workers, so this error write does not interleave with
      // their updates.
      synchronized (status) {
        status.setError(e);
      }
    }
  }

  @Override
  public void machineImported(Map<String, List> machine) {
    // The four callbacks differ only in their flags; for example machineGroupImported enqueues
    // isGroup true and isMachine true, and userImported enqueues both false.
    enqueueInfo(machine, false, true);
  }

  @Override
  public void machineGroupImported(Map<String, List> machineGroup) {
    enqueueInfo(machineGroup, true, true);
  }

  @Override
  public void groupImported(Map<String, List> group) {
    enqueueInfo(group, true, false);
  }

  @Override
  public void userImported(Map<String, List> user) {
    enqueueInfo(user, false, false);
  }

  /**
   * Worker loop: polls dmiQueue, derives DN, name, OS id, host name and addresses from each
   * record, then in a new transaction finds or creates the matching member, maps its group
   * relations, saves it and updates status. It runs until interrupted and returns how many entries
   * it counted in updateStatus.
   */
  private class DomainMemberProcessor extends LoggingObject
      implements Callable<Integer> {
    private Domain domain;
    private Domain manualDomain;
    private int id;
    private AtomicInteger activeCount;
    private ArrayBlockingQueue<DomainMemberInfoQueueEntry> queue;
    private DomainImportStatus status;
    private UserDao userDao;
    private DataObjectFactory dataObjectFactory;
    private GroupDao groupDao;
    private Role userRole;
    private Role adminRole;
    /**
     * The attribute-name fields below are discovered from the first entry that needs them and
     * cached for the rest of the import; they belong to this worker and are not shared.
     */
    private String emailAttribute;
    private String disabledAttribute;
    private String loginAttribute;
    private String groupUserAttribute;
    private String groupMachineAttribute;
    private String userGroupAttribute;
    private String machineGroupAttribute;
    private String uniqueOsIdAttribute;
    private String machineNameAttribute;
    private String machineGroupNameAttribute;
    private String machineHostNameAttribute;
    private String machineNetworkAddressAttribute;
    private boolean isAd;
    /**
     * Raised once per updateStatus call and returned from call; each worker keeps its own count.
     */
    private int processedCount = 0;
    private Map<String, Set<String>> groupDnUserDnMap;
    private Map<String, Set<String>> groupDnMachineDnMap;
    private String adDomainUsersGroupName = null;
    private String adDomainComputersGroupName = null;
    /**
     * Shared with the outer object and every other worker, so all workers see the Active Directory
     * group DN once one sets it.
     */
    private AtomicReference<String> domainUsersDnRef = null;
    private AtomicReference<String> domainMachinesDnRef = null;
    private Collection<String> unchangedGroupsDns = null;
    private Collection<String> unchangedMachineGroupsDns = null;
    /**
     * Copies of outer settings taken at construction, so changes to the outer setters do not reach
     * a running worker.
     */
    private final boolean moveManual;
    private final boolean privatizeUserNames;
    private final boolean privatizeMachineNames;
    private final Portal portal;

    public DomainMemberProcessor(Portal portal, Domain domain,
        Domain manualDomain, int id,
        ArrayBlockingQueue<DomainMemberInfoQueueEntry> queue,
        AtomicInteger activeCount, DomainImportStatus status,
        Map<String, Set<String>> groupDnUserDnMap,
        Map<String, Set<String>> groupDnMachineDnMap,
        UserDao userDao, GroupDao groupDao, Role[] roles,
        DataObjectFactory dataObjectFactory, boolean isAd,
        String adDomainUsersGroupName, String adDomainComputersGroupName,
        AtomicReference<String> domainUsersDnRef,
        AtomicReference<String> domainMachinesDnRef,
        Collection<String> unchangedGroupsDns,
        Collection<String> unchangedMachineGroupsDns, boolean moveManual,
        boolean privatizeUserNames, boolean privatizeMachineNames) {
      this.portal = portal;
      this.domain = domain;
      this.manualDomain = manualDomain;
      this.id = id;
      this.activeCount = activeCount;
      this.queue = queue;
      this.status = status;
      this.userDao = userDao;
      this.groupDao = groupDao;
      this.dataObjectFactory = dataObjectFactory;
      this.isAd = isAd;
      // The array must be ordered user role then admin role, as getRoles returns it.
      this.userRole = roles[0];
      this.adminRole = roles[1];
      this.groupDnUserDnMap = groupDnUserDnMap;
      this.adDomainUsersGroupName = adDomainUsersGroupName;
      this.adDomainComputersGroupName = adDomainComputersGroupName;
      this.domainUsersDnRef = domainUsersDnRef;
      this.domainMachinesDnRef = domainMachinesDnRef;
      this.unchangedGroupsDns = unchangedGroupsDns;
      this.unchangedMachineGroupsDns = unchangedMachineGroupsDns;
      this.moveManual = moveManual;
      this.privatizeUserNames = privatizeUserNames;
      this.groupDnMachineDnMap = groupDnMachineDnMap;
      this.privatizeMachineNames = privatizeMachineNames;
    }

    /**
     * Group values pass through unchanged. Any other value that StringUtil.defined accepts is
     * lower-cased and transformed when doPrivatize is set, and throws IllegalStateException if no
     * transformer is configured. Whatever StringUtil.defined rejects afterwards comes back as
     * null, so an empty name or DN becomes null.
     */
    private String privatizeStringIfNecessary(String value, boolean isGroup,
        boolean doPrivatize) {
      String privateValue = value;

      if (isGroup) {
        // group names are not privatized
      } else {
        if (StringUtil.defined(value) && doPrivatize) {
          if (getPrivacyNameTransformer() == null) {
            error(
                "Name privatization enabled but no transformer defined.  Failing");
            throw new IllegalStateException(
                "User name privatization enabled but no transformer defined.");
          }
          privateValue = (String) getPrivacyNameTransformer()
              .transform(new ByteArraySerializableStringAdapter(
                  value.toLowerCase()));
        }
      }

      if (!StringUtil.defined(privateValue)) {
        privateValue = null;
      }

      return privateValue;
    }

    private void updateStatus(String dn, String name, boolean isGroup,
        boolean isMachine, boolean isNew, boolean isChanged, boolean isFailed) {
      if (isTraceEnabled()) {
        trace("Queue processor " + id + " updating status.  isGroup = " + isGroup
            + ", isMachine = " + isMachine + ", new = " + isNew + ", changed = "
            + isChanged
            + ", failed = " + isFailed);
      }
      // The whole update holds the status lock, since several workers bump the same counters. Each
      // call adds one to the processed counter of its kind and puts the name into one list, chosen
      // with priority new, changed, failed, unchanged; the users counter is what run checks for
      // zero.
      synchronized (status) {
        Collection<String> statusCollection = null;
        if (isGroup) {
          if (isMachine) {
            status.setMachineGroupsProcessedFromDirectory(
                status.getMachineGroupsProcessedFromDirectory() + 1);
            if (isNew) {
              statusCollection = status.getNewMachineGroupNames();
            } else if (isChanged) {
              statusCollection = status.getUpdatedMachineGroupNames();
            } else if (isFailed) {
              statusCollection = status.getFailedMachineGroupNames();
            } else {
              synchronized (unchangedMachineGroupsDns) {
                unchangedMachineGroupDns.add(dn);
              }
              statusCollection = status.getUnchangedMachineGroupNames();
            }
          } else {
            status.setGroupsProcessedFromDirectory(
                status.getGroupsProcessedFromDirectory() + 1);
            if (isNew) {
              statusCollection = status.getNewGroupNames();
            } else if (isChanged) {
              statusCollection = status.getUpdatedGroupNames();
            } else if (isFailed) {
              statusCollection = status.getFailedGroupNames();
            } else {
              synchronized (unchangedGroupsDns) {
                unchangedGroupDns.add(dn);
              }
              statusCollection = status.getUnchangedGroupNames();
            }
          }
        } else {
          if (isMachine) {
            status.setMachinesProcessedFromDirectory(
                status.getMachinesProcessedFromDirectory() + 1);
            if (isNew) {
              statusCollection = status.getNewMachineNames();
            } else if (isChanged) {
              statusCollection = status.getUpdatedMachineNames();
            } else if (isFailed) {
              statusCollection = status.getFailedMachineNames();
            } else {
              statusCollection = status.getUnchangedMachineNames();
            }
          } else {
            status.setUsersProcessedFromDirectory(
                status.getUsersProcessedFromDirectory() + 1);
            if (isNew) {
              statusCollection = status.getNewUserNames();
            } else if (isChanged) {
              statusCollection = status.getUpdatedUserNames();
            } else if (isFailed) {
              statusCollection = status.getFailedUserNames();
            } else {
              statusCollection = status.getUnchangedUserNames();
            }
          }
        }
        if (statusCollection != null) {
          statusCollection.add(name);
        }
      }

      processedCount++;
    }

    /**
     * With a DN it looks up by DN, and for users falls back to the unique OS id, so a user whose
     * DN moved is still matched. Without a DN (CSV rows) it searches by name in the manual domain
     * and throws when the name is not unique.
     */
    private DomainMember getUserGroupDomainMember(String dn, String name,
        String uniqueOsIdentifier,
        DomainMemberInfoQueueEntry entry) {
      DomainMember dm = null;
      if (StringUtil.defined(dn)) {
        dm = (DomainMember) (entry.isGroup() ? groupDao.getByDN(dn)
            : userDao.getByDN(dn));
        if ((dm == null)
            && (StringUtil.defined(uniqueOsIdentifier)
                && !entry.isGroup())) {
          dm = (DomainMember) userDao.getByUniqueOsIdentifier(uniqueOsIdentifier);
        }
      } else {
        // when importing from CSV, there are no distinguished
        // names so names are the only distinct identifier

        List members = entry.isGroup()
            ? groupDao.getByNameInDomain(name, manualDomain.getId())
            : userDao.getByNameInDomain(name, manualDomain.getId());

        // Throwing fails only this entry; call() catches it and records the entry as failed.
        if (members.size() > 1) {
          throw new IllegalStateException("Found more than one user named "
              + name + " in domain " + manualDomain.getName());
        }

        dm = members.size() > 0 ? (DomainMember) members.get(0) : null;
      }

      return dm;
    }

    /**
     * Removes, in place, entries owned by another domain; entries with no domain are kept. The
     * collection returned by the DAO must support iterator removal.
     */
    private Collection<? extends DomainMember> removeNonDomainEntries(
        Collection<? extends DomainMember> dmCol) {
      Iterator<? extends DomainMember> it = dmCol.iterator();
      DomainMember dm = null;
      while (it.hasNext()) {
        dm = it.next();

        if ((dm.getDomain() != null)
            && (dm.getDomain().getId() != domainId)) {
          if (isTraceEnabled()) {
            trace("Removing entry : " + dm.getName() + "/" + dm.getDN()
                + " as not in this domain");
          }
          it.remove();
        }
      }

      return dmCol;
    }

    /**
     * Tries three keys, each only when the earlier ones found nothing: unique OS id for both
     * kinds, fully qualified name for machines only, then plain name. Matches by name or FQMN
     * owned by other domains are dropped, and more than one remaining match throws, which fails
     * the entry. dn and networkAddresses are only logged here.
     */
    private DomainMember getNodeGroupDomainMember(String dn, final String name,
        String uniqueOsIdentifier, final String hostName, final List<InetAddress> networkAddresses,
        DomainMemberInfoQueueEntry entry) {
      DomainMember dm = null;

      Collection<? extends DomainMember> nodes = null;

      if (isTraceEnabled()) {
        trace("Looking for machine/group, dn: " + dn + ", name: " + name
            + ", hostname: " + hostName + ", unique OS id: " + uniqueOsIdentifier
            + ", addresses: " + networkAddresses);
      }

      if (StringUtil.defined(uniqueOsIdentifier)) {
        if (isTraceEnabled()) {
          trace("Looking for machine/group with SID: " + uniqueOsIdentifier);
        }

        dm = (DomainMember) (entry.isGroup()
            ? getNodeGroupDao().getByUniqueOsIdentifier(uniqueOsIdentifier)
            : getNodeDao().getByUniqueOsIdentifier(uniqueOsIdentifier));

        // Rejects a DAO match whose OS id differs from the one searched for in more than letter
        // case.
        if ((dm != null)
            && !dm.getUniqueOsIdentifier().equalsIgnoreCase(uniqueOsIdentifier)) {
          throw new IllegalStateException("Searched for " + uniqueOsIdentifier
              + ", found " + dm.getUniqueOsIdentifier());
        }

        if (isTraceEnabled()) {
          trace("Found node/group " + dm + " by OSID");
        }
      }

      if (!entry.isGroup() && (dm == null) && StringUtil.defined(hostName)) {
        if (isTraceEnabled()) {
          trace("Looking for machine with FQMN: " + hostName);
        }

        nodes = removeNonDomainEntries(getNodeDao().getByFqmn(hostName));

        if (isTraceEnabled()) {
          trace("Found " + nodes.size() + " nodes with fqmn: " + hostName);
        }

        switch (nodes.size()) {
          case 0: // no action
            break;

          case 1:
            dm = nodes.iterator().next();
            break;

          default:
            throw new IllegalStateException(
                "More than one machine found with fqmn " + name);
        }
      }

      // Reached for groups and for machines not found by OS id or FQMN; a machine name search
      // passes null as the second argument.
      if (dm == null) {
        if (isTraceEnabled()) {
          trace("Looking for machine/group with name: " + name);
        }

        nodes = removeNonDomainEntries(
            entry.isGroup()
                ? getNodeGroupDao().getByName(name)
                : getNodeDao().getByName(name, null));

        if (isTraceEnabled()) {
          trace("Found " + nodes.size() + " nodes with name: " + name);
        }

        switch (nodes.size()) {
          case 0: // no action
            break;

          case 1:
            dm = nodes.iterator().next();
            break;

          default:
            throw new IllegalStateException(
                "More than one machine found with name " + name);
        }
      }
      return dm;
    }

    /**
     * Machines and machine groups use the OS id, FQMN and name search; users and groups use the DN
     * or name search.
     */
    private DomainMember getDomainMember(String dn, String name,
        String uniqueOsIdentifier, String hostName,
        List<InetAddress> networkAddresses, DomainMemberInfoQueueEntry entry) {
      if (isTraceEnabled()) {
        trace("Queue processor " + id
            + " search for domain member: " + dn + ", name = " + name
            + ", hostname = " + hostName
            + ", addresses = " + networkAddresses
            + ", isGroup: " + entry.isGroup() + ", isMachine: "
            + entry.isMachine() + "., os id: " + uniqueOsIdentifier);
      }

      DomainMember dm = null;

      if (entry.isMachine()) {
        dm = getNodeGroupDomainMember(dn, name, uniqueOsIdentifier, hostName,
            networkAddresses,
            entry);
      } else {
        dm = getUserGroupDomainMember(dn, name, uniqueOsIdentifier, entry);
      }

      return dm;
    }

    /**
     * Goes through the domain's controllers in order and returns the first attribute name it
     * finds. For each controller the expected name is controllerAttributeName when given,
     * otherwise the result of the named getter called reflectively; it is matched
     * case-insensitively against the entry's keys, then through altAttrMapping. For example an
     * expected "mail" against keys {"Mail","cn"} returns "Mail", the key's own spelling.
     */
    private String getDiscoveredAttributeName(
        String controllerAttributeName,
        String attributeSourceMethodName,
        final Set<String> attributes,
        final Map<String, String> altAttrMapping) {
      if (isDebugEnabled()) {
        debug("Getting attribute via method: " + attributeSourceMethodName);
      }
      String attributeName = null;

      for (final DomainController dc : domain.getControllers()) {
        Method getAttributeMethod = null;
        try {
          String expectedAttributeName = null;

          if (controllerAttributeName != null) {
            expectedAttributeName = controllerAttributeName;
          } else {
            getAttributeMethod = dc.getClass().getMethod(attributeSourceMethodName,
                (Class[]) null);
            expectedAttributeName = (String) getAttributeMethod.invoke(dc,
                (Object[]) null);
          }

          if (expectedAttributeName != null) {
            if (isDebugEnabled()) {
              debug("Searching for attribute " + expectedAttributeName
                  + " in set: " + attributes);
            }

            for (String attribute : attributes) {
              if (expectedAttributeName.equalsIgnoreCase(attribute)) {
                if (isDebugEnabled()) {
                  debug("Found attribute as: " + attribute);
                }

                attributeName = attribute;
                break;
              }

            }

            if ((attributeName == null) && (altAttrMapping != null)
                && altAttrMapping.containsKey(expectedAttributeName)) {
              String altAttribute = altAttrMapping.get(expectedAttributeName);
              if (isTraceEnabled()) {
                trace("Primary attribute " + expectedAttributeName
                    + " not found ,searching for alternate " + altAttribute);
              }
              for (String attribute : attributes) {
                if (altAttribute.equalsIgnoreCase(attribute)) {
                  if (isDebugEnabled()) {
                    debug("Found alterinate attribute as: " + attribute);
                  }

                  attributeName = attribute;
                  break;
                }

              }
            }
          }

          // No match moves on to the next controller, as do the reflection failures caught below;
          // the break is reached only once a name has been found, and null means no controller
          // produced a present attribute.
          if (attributeName == null) {
            continue;
          }
        } catch (NoSuchMethodException e) {
          error("No method found named: " + attributeSourceMethodName);
          continue;
        } catch (IllegalAccessException e) {
          error("Cannot access method named: " + attributeSourceMethodName);
          continue;
        } catch (InvocationTargetException e) {
          error("Failed to invoke method named: " + attributeSourceMethodName);
          continue;
        }

        break;
      }
      return attributeName;
    }

    /**
     * CSV uses a fixed column name; otherwise the name is discovered. Only a non-null result is
     * cached, so a failed discovery is retried for each later entry.
     */
    private String getEmailAttribute(final Set<String> attributes) {
      if (emailAttribute == null) {
        emailAttribute =
            localDomainImportType == LocalDomainImportType.CSV ?
                "csvUserEmail" :
                getDiscoveredAttributeName(null, "getMailAttribute", attributes,
                    null);
      }

      return emailAttribute;
    }

    private String getDefaultEmailAddress(final User user) {
      return user.getName() + "@" + domain.getDefaultDomain();
    }

    /**
     * For Active Directory, a controller that names "disabled" falls back to userAccountControl
     * when the entry has no "disabled" key, and isUserActive then tests the disabled bit.
     */
    private String getDisabledAttribute(final Set<String> attributes) {
      if (disabledAttribute == null) {
        final Map<String, String> altAttrMap = isAd ? Maps.newHashMap() : null;
        if (altAttrMap != null) {
          // maps userAccountControl to searching disabled for ad accounts.
          altAttrMap.put("disabled", "userAccountControl");
        }
        disabledAttribute =
            localDomainImportType == LocalDomainImportType.CSV ?
                "csvUserActive" :
                getDiscoveredAttributeName(null, "getDisabledAttribute",
                    attributes, altAttrMap);
      }

      return disabledAttribute;
    }

    /**
     * Names the attribute on a user or machine entry that lists its groups; CSV uses csvUserGroups
     * for both kinds. Each kind is cached separately once found.
     */
    private synchronized String getMemberGroupAttribute(
        final Set<String> attributes, final boolean isMachine) {
      if (!isMachine && (userGroupAttribute == null)) {
        userGroupAttribute =
            getLocalDomainImportType() == LocalDomainImportType.CSV ?
                "csvUserGroups" :
                getDiscoveredAttributeName(null, "getUserGroupAttribute",
                    attributes,
                    null);
      } else if (isMachine && (machineGroupAttribute == null)) {
        machineGroupAttribute =
            getLocalDomainImportType() == LocalDomainImportType.CSV ?
                "csvUserGroups" :
                getDiscoveredAttributeName(
                    null, "getMachineMachineGroupAttribute",
                    attributes, null);
      }

      return isMachine ? machineGroupAttribute : userGroupAttribute;
    }

    private String getUniqueOsIdentifierAttribute(final Set<String> attributes) {
      if (uniqueOsIdAttribute == null) {
        uniqueOsIdAttribute = getDiscoveredAttributeName(null,
            "getUniqueOsIdentifierAttribute",
            attributes, null);
      }

      return uniqueOsIdAttribute;
    }

    private String getMachineNameAttribute(final Set<String> attributes) {
      if (machineNameAttribute == null) {
        machineNameAttribute = getDiscoveredAttributeName(null,
            "getMachineNameAttribute",
            attributes, null);
      }

      return machineNameAttribute;
    }

    private String getMachineGroupNameAttribute(final Set<String> attributes) {
      if (machineGroupNameAttribute == null) {
        machineGroupNameAttribute =
            getDiscoveredAttributeName(null, "getMachineGroupNameAttribute",
                attributes, null);
      }

      return machineGroupNameAttribute;
    }

    private String getMachineHostNameAttribute(final Set<String> attributes) {
      if (machineHostNameAttribute == null) {
        machineHostNameAttribute = getDiscoveredAttributeName(null,
            "getMachineHostNameAttribute",
            attributes, null);
      }

      return machineHostNameAttribute;
    }

    private String getMachineNetworkAddressAttribute(
        final Set<String> attributes) {
      if (machineNetworkAddressAttribute == null) {
        machineNetworkAddressAttribute = getDiscoveredAttributeName(null,
            "getMachineIpAddressAttribute",
            attributes, null);
      }

      return machineNetworkAddressAttribute;
    }

    /**
     * Only a value Boolean.parseBoolean reads as true, such as "TRUE", makes the user active; null
     * and anything else give false.
     */
    private boolean isDefaultUserActive(String objString) {
      return (objString != null)
          ? Boolean.parseBoolean(objString.toString()) : false;
    }

    /**
     * A non-numeric value throws NumberFormatException, which fails the entry; for example "514"
     * gives 514 & 2 = 2 and so inactive.
     */
    private boolean isActiveDirectoryUserActive(String objString) {
      return ((Integer.parseInt(objString)
          & ACTIVE_DIRECTORY_DISABLED_BIT_VALUE) == 0);
    }

    /**
     * The bit test applies only to Active Directory when the resolved attribute is exactly
     * userAccountControl; every other case parses a boolean.
     */
    private boolean isUserActive(String attrName, String objString) {
      if (isTraceEnabled()) {
        trace("Checking user active, attribute " + attrName + ", value "
            + objString);
      }
      return (isAd && ((attrName != null)
          && attrName.equals("userAccountControl")))
              ? isActiveDirectoryUserActive(objString)
              : isDefaultUserActive(objString);
    }

    /**
     * The 0xff mask drops sign extension and short results are padded to two digits, so byte -1
     * gives "ff" and byte 10 gives "0a".
     */
    private String byte2hex(byte b) {
      // Returns hex String representation of byte b
      String ret = Integer.toHexString(b & 0xff);
      if (ret.length() < 2) {
        ret = "0" + ret;
      }

      return ret;
    }

    /**
     * Conversion failures are logged and give null, so the member is then looked up and stored
     * without an OS id.
     */
    private String translateActiveDirectorySid(byte[] sid) {
      // Returns the string form of an objectSID byte array, or null if
      // it cannot be converted
      String strSid = null;

      try {
        strSid = LdapUtils.convertBinarySidToString(sid);
      } catch (Exception e) {
        warn("Failed to convert SID, returning null", e);
      }

      return strSid;
    }

    /**
     * With the first controller of type 1 the bytes are treated as a binary SID and converted to
     * text; otherwise they are decoded with the platform's default charset. The domain must have
     * at least one controller.
     */
    private String translateUniqueOsIdentifier(final byte[] uuidValue) {
      String uuidString = null;
      // controller type 1 is Active Directory
      if (((DomainController) domain.getControllers().get(0))
          .getType() == 1) {
        uuidString = translateActiveDirectorySid(uuidValue);
      } else {
        uuidString = new String(uuidValue);
      }
      if (isDebugEnabled()) {
        debug("Unique OS ID is: " + uuidString);
      }

      return uuidString;
    }

    /**
     * Only the first value is used, and it must be a byte array; when the attribute is absent the
     * result is null.
     */
    private String getUniqueOsIdentifier(Map<String, List> info) {
      String uniqueOsIdentifier = null;

      if (info.containsKey(getUniqueOsIdentifierAttribute(info.keySet()))) {
        final byte[] uuidValue =
            (byte[]) info.get(getUniqueOsIdentifierAttribute(info.keySet()))
                .get(0);

        if (uuidValue != null) {
          uniqueOsIdentifier = translateUniqueOsIdentifier(uuidValue);
        }
      }

      return uniqueOsIdentifier;
    }

    /**
     * Uses the first value of the discovered host name attribute, or null when the entry lacks it.
     */
    private String getMachineHostName(Map<String, List> info) {
      String hostName = null;

      String hostNameAttribute = getMachineHostNameAttribute(info.keySet());
      if (info.containsKey(hostNameAttribute)) {
        hostName = info.get(hostNameAttribute).get(0).toString();
      }

      return hostName;
    }

    /**
     * Each value must be a String and is resolved with InetAddress.getByName, which may perform a
     * DNS lookup for a name that is not a literal address; values that fail are logged and
     * skipped. Returns null without the attribute and an empty list when every value fails.
     */
    private List<InetAddress> getMachineNetworkAddresses(
        final Map<String, List> info) {
      List<InetAddress> networkAddresses = null;

      String networkAddressAttribute =
          getMachineNetworkAddressAttribute(info.keySet());

      if (info.containsKey(networkAddressAttribute)) {
        List<String> addressStrList = info.get(networkAddressAttribute);
        networkAddresses = new ArrayList<InetAddress>(addressStrList.size());
        for (String strAddress : addressStrList) {
          try {
            networkAddresses.add(InetAddress.getByName(strAddress));
          } catch (UnknownHostException e) {
            warn("Bad IP address: " + strAddress, e);
          }
        }
      }

      return networkAddresses;
    }

    /**
     * Creates one interface per network address.
     * 
     * @param networkAddresses the network addresses
     * @return the set of interfaces
     */
    private Set<Interface> createInterfaceSet(List<InetAddress> networkAddresses) {
      // Callers check for a null or empty list first; a null list would throw here.
      Set<Interface> ifaces = new HashSet<Interface>(networkAddresses.size());

      for (InetAddress address : networkAddresses) {
        Interface iface = dataObjectFactory.createInterface();

        iface.setIpAddress(address);
        ifaces.add(iface);
      }

      return ifaces;
    }

    /**
     * Builds the node without saving it; call() later sets its import time and domain and saves
     * it.
     */
    private Node createNewMachine(Map<String, List> machineValues,
        String dn, String name,
        String uniqueOsIdentifier, String hostName,
        List<InetAddress> networkAddresses) {
      if (isTraceEnabled()) {
        trace("Creating new machine, dn = " + dn + ", name = " + name
            + ", osid = " + uniqueOsIdentifier + ", hostname = "
            + hostName + ", addresses = " + networkAddresses);
      }

      Node node = dataObjectFactory.createNode();
      node.setDN(dn);
      node.setName(name);
      node.setDomain(domain);
      // The FQMN falls back to the name and is lower-cased, so hostName null and name "WS01" give
      // "ws01".
      node.setFQMN(((hostName != null) ? hostName : name).toLowerCase());
      node.setUniqueOsIdentifier(uniqueOsIdentifier);

      // Interfaces are set only when at least one address resolved.
      if ((networkAddresses != null) && (networkAddresses.size() > 0)) {
        node.setInterfaces(createInterfaceSet(networkAddresses));
      }

      return node;
    }

    /**
     * Builds the group without saving it; the domain is not set here but by call() before the
     * save.
     */
    private NodeGroup createNewMachineGroup(Map<String, List> machineGroupValues,
        String dn, String name,
        String uniqueOsIdentifier) {
      if (isTraceEnabled()) {
        trace("Creating new machine gorup, dn = " + dn + ", name = " + name);
      }

      NodeGroup ng = dataObjectFactory.createNodeGroup();
      ng.setName(name);
      ng.setDN(dn);
      ng.setUniqueOsIdentifier(uniqueOsIdentifier);

      return ng;
    }

    /**
     * The name comes from the login attribute, privatized when enabled, and falls back to the
     * entry name. The e-mail comes from the mail attribute, else name@defaultDomain when the
     * domain defines one. A user without a readable disabled attribute starts inactive, and every
     * new user gets the user role, which role sets may later change.
     */
    private User createNewUser(Map<String, List> userValues,
        String dn, String name,
        String uniqueOsIdentifier) {
      User user = dataObjectFactory.createUser();

      String loginAttribute = getLoginAttribute(userValues.keySet());
      if ((loginAttribute != null) && userValues.containsKey(loginAttribute)) {
        user.setName(privatizeStringIfNecessary(
            userValues.get(loginAttribute).get(0).toString(), false,
            privatizeUserNames));
      } else {
        warn("No login name found for user: " + name
            + ", defaulting to: " + name);

        user.setName(name);
      }

      if (userValues.containsKey(
          getEmailAttribute(
              userValues.keySet()))) {
        user.setEmail(privatizeStringIfNecessary(userValues.get(
            getEmailAttribute(userValues.keySet())).get(0).toString(), false,
            privatizeUserNames));
      } else if (userValues.containsKey(getEmailAttribute(userValues.keySet()))) {
        user.setEmail(privatizeStringIfNecessary(userValues.get(
            getEmailAttribute(userValues.keySet())).get(0).toString(), false,
            privatizeUserNames));
      } else {
        // default email address for CSV import and LDAP servers which
        // don't have a mail attribute in schema
        if (StringUtil.defined(domain.getDefaultDomain())) {
          user.setEmail(privatizeStringIfNecessary(getDefaultEmailAddress(user),
              false,
              privatizeUserNames));
        }
      }

      if (StringUtil.defined(dn)) {
        // null user DN for imports from CSV files
        user.setDN(dn);
      }

      user.setDomain(domain);

      user.setUniqueOsIdentifier(uniqueOsIdentifier);

      // CSV imports read the fixed csvUserActive column through the same path.
      String disabledAttr = getDisabledAttribute(userValues.keySet());
      if ((disabledAttr != null) && userValues.containsKey(disabledAttr)) {
        user.setActive(
            isUserActive(disabledAttr, userValues.get(disabledAttr).get(0).toString()));
      } else {
        user.setActive(false);
      }

      // userPrincipalName is read by its fixed key rather than a discovered name.
      if (userValues.containsKey("userPrincipalName")) {
        user.setPrincipalName(userValues.get("userPrincipalName")
            .get(0).toString());
      }

      user.getName().toLowerCase();

      user.setRole(userRole);

      return user;
    }

    /**
     * The DN is left unset for CSV groups, which are later found by name instead.
     */
    private Group createNewGroup(Map<String, List> groupValues,
        String dn, String name,
        String uniqueOsIdentifier) {
      Group group = dataObjectFactory.createGroup();
      group.setName(name);

      if (StringUtil.defined(dn)) {
        group.setDN(dn);
      }

      group.setDomain(domain);

      group.setUniqueOsIdentifier(uniqueOsIdentifier);

      if (isTraceEnabled()) {
        trace("Created group: " + group);
      }
      return group;
    }

    /**
     * Falls back to "cn" when discovery finds nothing, and that fallback is cached, so the result
     * is never null and later entries do not retry discovery.
     */
    private String getLoginAttribute(final Set<String> attributes) {
      if (loginAttribute == null) {
        loginAttribute = getDiscoveredAttributeName(null, "getLoginAttribute",
            attributes, null);
      }

      if (loginAttribute == null) {
        warn("No login attribute defined or found in attribute set.  Default to cn");
        loginAttribute = "cn";
      }

      return loginAttribute;
    }

    /**
     * Updates the loaded user in place and reports whether anything differed; call() saves the
     * user either way. The DN is replaced only when a new one is given, so CSV rows keep the
     * stored DN. A missing mail value falls back to the default address, so a directory without
     * mail does not flag a change on every run. The role is not touched here.
     */
    private boolean hasUserChanged(User user, String dn,
        String uniqueOsIdentifier,
        Map<String, List> userValues) {
      boolean changed = false;

      if ((dn != null) && !ObjectUtil.equals(user.getDN(), dn)) {
        if (isDebugEnabled()) {
          debug("User DN changed from " + user.getDN() + " to " + dn);
        }
        user.setDN(dn);
        changed = true;
      }

      String loginAttribute = getLoginAttribute(userValues.keySet());
      if ((loginAttribute != null) && userValues.containsKey(loginAttribute)) {
        String newLogin = privatizeStringIfNecessary(
            userValues.get(loginAttribute).get(0).toString(),
            false, privatizeUserNames);
        if (!ObjectUtil.equals(user.getName(), newLogin)) {
          if (isDebugEnabled()) {
            debug("Username changed from " + user.getName() + " to " + newLogin);
          }
          user.setName(newLogin);
          changed = true;
        }
      }

      String emailAttribute = getEmailAttribute(userValues.keySet());
      String newEmail =
          privatizeStringIfNecessary(
              ((emailAttribute != null) && userValues.containsKey(emailAttribute))
                  ? userValues.get(emailAttribute).get(0).toString() : null,
              false,
              privatizeUserNames);

      if (!StringUtil.defined(newEmail)
          && StringUtil.defined(domain.getDefaultDomain())) {
        newEmail = getDefaultEmailAddress(user);
      }
      if (!ObjectUtil.equals(user.getEmail(), newEmail)) {
        if (isDebugEnabled()) {
          debug("Email changed from " + user.getEmail() + " to " + newEmail);
        }
        user.setEmail(newEmail);
        changed = true;
      }

      final String disabledAttribute = getDisabledAttribute(userValues.keySet());
      // The active flag changes only when the disabled attribute is present; without it the stored
      // flag is kept.
      if ((disabledAttribute != null)
          && userValues.containsKey(disabledAttribute)) {
        final boolean isActive =
            isUserActive(disabledAttribute, userValues.get(disabledAttribute).get(0).toString());
        if (isActive != user.isActive()) {
          if (isDebugEnabled()) {
            debug("Active state changed from " + user.isActive() + " to "
                + isActive);
          }
          user.setActive(isActive);
          changed = true;
        }
      }

      // A new OS id replaces the stored one only when it is non-empty, so a failed SID conversion
      // does not erase an existing id.
      if (StringUtils.isNotEmpty(uniqueOsIdentifier)
          && !Objects.equals(user.getUniqueOsIdentifier(),
              uniqueOsIdentifier)) {
        if (isDebugEnabled()) {
          debug("User now has a unique OS id of " + uniqueOsIdentifier);
        }
        user.setUniqueOsIdentifier(uniqueOsIdentifier);
        changed = true;
      }

      if (userValues.containsKey("userPrincipalName")
          && !StringUtils.equals(user.getPrincipalName(),
              userValues.get("userPrincipalName")
                  .get(0).toString())) {
        user.setPrincipalName(
            userValues.get("userPrincipalName")
                .get(0).toString());
        changed = true;
      }

      return changed;
    }

    /**
     * The name is compared ignoring case, so a rename that only changes case is not applied. The
     * OS id is filled in only when none is stored and is never replaced.
     */
    private boolean hasMachineGroupChanged(NodeGroup group,
        String uniqueOsIdentifier,
        Map<String, List> groupValues) {
      boolean changed = false;

      String newName = groupValues.get(getMachineGroupNameAttribute(
          groupValues.keySet())).get(0).toString();

      if (!group.getName().equalsIgnoreCase(newName)) {
        if (isDebugEnabled()) {
          debug("Group name changed from " + group.getName() + " to " + newName);
        }
        group.setName(newName);
        changed = true;
      }

      if (!StringUtil.defined(group.getUniqueOsIdentifier())
          && StringUtil.defined(uniqueOsIdentifier)) {
        if (isDebugEnabled()) {
          debug("Machine now has a unique OS id of " + uniqueOsIdentifier);
        }
        group.setUniqueOsIdentifier(uniqueOsIdentifier);
        changed = true;
      }

      return changed;
    }

    /**
     * The name is compared ignoring case, while DN and FQMN are compared exactly. The OS id is
     * only filled in when missing, and addresses are added only when the node has no interfaces
     * yet, so existing interfaces are never replaced.
     */
    private boolean hasMachineChanged(Node node, String dn, String name,
        String hostName, String uniqueOsIdentifier,
        List<InetAddress> networkAddresses, Map<String, List> machineValues) {
      boolean changed = false;

      if (isTraceEnabled()) {
        trace("Checking if machine changed, current " + node + ", new DN " + dn
            + ", new name " + name + ", new FQHN " + hostName + ", unique OS ID "
            + uniqueOsIdentifier + ", IP's " + networkAddresses + ", machine values "
            + machineValues);
      }
      if (!node.getName().equalsIgnoreCase(name)) {
        if (isDebugEnabled()) {
          debug("Machine name changed from " + node.getName() + " to " + name);
        }

        node.setName(name);
        changed = true;
      }

      if (!ObjectUtil.equals(node.getDN(), dn)) {
        if (isDebugEnabled()) {
          debug("Machine DN changed from " + node.getDN() + " to " + dn);
        }

        node.setDN(dn);
        changed = true;
      }

      // Falls back to the name when the entry has no host name, the same fallback createNewMachine
      // uses.
      String fqmn = (hostName != null) ? hostName : name;
      if (!ObjectUtil.equals(node.getFQMN(), fqmn)) {
        if (isDebugEnabled()) {
          debug("Machine FQHN changed from " + node.getFQMN() + " to " + fqmn);
        }

        node.setFQMN(fqmn);
        changed = true;
      }

      if (!StringUtil.defined(node.getUniqueOsIdentifier())
          && StringUtil.defined(uniqueOsIdentifier)) {
        if (isDebugEnabled()) {
          debug("Machine now has a unique OS id of " + uniqueOsIdentifier);
        }
        node.setUniqueOsIdentifier(uniqueOsIdentifier);
        changed = true;
      }

      if (((node.getInterfaces() == null) || (node.getInterfaces().size() == 0))
          && (networkAddresses != null)
          && (networkAddresses.size() > 0)) {

        if (isDebugEnabled()) {
          debug("Setting known IPs: "
              + networkAddresses);
        }

        Set<Interface> ifaces = createInterfaceSet(networkAddresses);

        if (node.getInterfaces() == null) {
          node.setInterfaces(ifaces);
        } else {
          node.getInterfaces().addAll(ifaces);
        }
        changed = true;
      }

      return changed;
    }

    /**
     * Takes the name from cn, the attribute call() reads for a group's name; unlike the machine
     * variants the comparison is case-sensitive. The OS id is only filled in when missing.
     */
    private boolean hasGroupChanged(Group group, String uniqueOsIdentifier,
        Map<String, List> groupValues) {
      boolean changed = false;

      String newName =
          groupValues.get("cn").get(0).toString();

      if (!ObjectUtil.equals(group.getName(), newName)) {
        if (isDebugEnabled()) {
          debug("Group name changed from " + group.getName() + " to " + newName);
        }

        group.setName(newName);
        changed = true;
      }

      if (!StringUtil.defined(group.getUniqueOsIdentifier())
          && StringUtil.defined(uniqueOsIdentifier)) {
        if (isDebugEnabled()) {
          debug("Machine now has a unique OS id of " + uniqueOsIdentifier);
        }

        group.setUniqueOsIdentifier(uniqueOsIdentifier);
        changed = true;
      }

      return changed;
    }

    /**
     * Names the attribute on a group entry that lists its members: a fixed column for CSV user
     * groups, pdcMembers for both kinds when the first controller is type 0, and a discovered name
     * otherwise. Each kind is cached once found.
     */
    private synchronized String getGroupMemberAttribute(
        final Set<String> attributes, final boolean isMachine) {
      if (!isMachine && (groupUserAttribute == null)) {
        groupUserAttribute =
            getLocalDomainImportType() == LocalDomainImportType.CSV ?
                "csvGroupUsers" :
                ((((DomainController) domain.getControllers().get(0))
                    .getType() == 0) ?
                        "pdcMembers" :
                        getDiscoveredAttributeName(null, "getGroupUserAttribute",
                            attributes, null));
      } else if (isMachine && (groupMachineAttribute == null)) {
        groupMachineAttribute =
            (((DomainController) domain.getControllers().get(0))
                .getType() == 0) ?
                    "pdcMembers" :
                    getDiscoveredAttributeName(null,
                        "getMachineGroupMachineAttribute", attributes, null);
      }

      return isMachine ? groupMachineAttribute : groupUserAttribute;
    }

    /**
     * Adds the group's member keys under the group's key, merging with keys already added from the
     * member side. The lookup, put and add run under the map's lock so that workers cannot create
     * two sets for one key. The privatize flag is only logged.
     */
    private void updateGroupDnMapForGroup(String rootDn, Collection members,
        Map<String, Set<String>> dnMap,
        boolean privatize) {
      if (isTraceEnabled()) {
        trace("Updating group DN map for group, root " + rootDn + ", member = "
            + members + ", map " + dnMap
            + ", privatize " + privatize);
      }
      // the group DN needs to be mapped to all of its users/machines
      synchronized (dnMap) {
        Set<String> memberDns = dnMap.get(rootDn);

        if (memberDns == null) {
          memberDns = new HashSet<String>();
          dnMap.put(rootDn, memberDns);
        }

        memberDns.addAll(members);
      }
    }

    /**
     * Reverse direction: for a member entry listing its groups, the member key is added under each
     * group key, so a group's set fills even when the group entry lacks a member attribute. When
     * the domain-wide group DN is known the member is added to it too; for example "cn=ann"
     * listing g1 and g2 ends up in the sets of g1, g2 and that group.
     */
    private void updateGroupDnMapForMember(String rootDn,
        Collection memberDn,
        Map<String, Set<String>> dnMap,
        AtomicReference<String> domainDnRef,
        boolean privatize) {
      if (isTraceEnabled()) {
        trace("Updating group DN map for member, root " + rootDn
            + ", member + " + memberDn + ", map " + dnMap + ", domain DN ref + "
            + domainDnRef + ", privatize " + privatize);
      }
      // each user/machine will need to map to the groups it belongs to
      synchronized (dnMap) {
        Set<String> memberDns;
        if (memberDn != null) {
          for (Object member : memberDn) {
            memberDns = dnMap.get(member.toString());

            if (memberDns == null) {
              memberDns = new HashSet<String>();
              dnMap.put(member.toString(), memberDns);
            }

            memberDns.add(rootDn);
          }
        }

        String domainUsersDn = domainDnRef.get();

        if (domainUsersDn != null) {
          if (isTraceEnabled()) {
            trace("Associating member with AD domain group");
          }
          memberDns = dnMap.get(domainUsersDn);

          if (memberDns == null) {
            memberDns = new HashSet<String>();
            dnMap.put(domainUsersDn, memberDns);
          }

          memberDns.add(rootDn);
        }
      }
    }

    /**
     * null passes through, which updateGroupDnMapForMember accepts for a member without a group
     * attribute that still joins the domain-wide group.
     */
    private List<String> transformCollection(final List<String> list) {
      if (list == null) {
        return null;
      }

      ArrayList<String> listTr = new ArrayList<String>(list.size());
      for (String value : list) {
        listTr.add((String) NORMALIZE_DN_TRANSFORMER.transform(value));
      }

      return listTr;
    }

    /**
     * Keys by DN for directory and LDIF imports, and by name for CSV or entries without a DN, the
     * same rule used when the relationship maps are read. Group entries contribute their member
     * lists, and member entries their group lists or at least the domain-wide group. Because run
     * finishes the group phase before the user phase, the domain users DN is already known when
     * users arrive.
     */
    private void updateGroupMapping(Map<String, List> info, String dn,
        String name, boolean isGroup, boolean isMachine) {

      if (isTraceEnabled()) {
        trace("Updating group mapping, info " + info
            + ", DN " + dn + ", name " + name + ", isGroup " + isGroup
            + ", isMachine " + isMachine);
      }
      Set<String> memberKeys = info.keySet();

      boolean useDn;

      if (StringUtil.defined(dn)
          && ((getLocalDomainImportType() == null)
              || (getLocalDomainImportType() == LocalDomainImportType.LDIF))) {
        useDn = true;
      } else {
        useDn = false;
      }

      // Only the first group seen with the configured name, while the reference is still null,
      // sets the domain-wide DN.
      if (isGroup) {
        if (isAd && !isMachine && StringUtil
            .defined(adDomainUsersGroupName)
            && (domainUsersDnRef.get() == null) &&
            adDomainUsersGroupName.equals(name)) {
          if (isTraceEnabled()) {
            trace("Setting Domain Users DN: " + dn);
          }

          domainUsersDnRef.set(dn);
        } else if (isAd && isMachine && StringUtil
            .defined(adDomainComputersGroupName)
            && (domainMachinesDnRef.get() == null)) {
          if (adDomainComputersGroupName.equals(name)) {
            if (isTraceEnabled()) {
              trace("Setting Domain Computers DN: " + dn);
            }
            domainMachinesDnRef.set(dn);
          }

        }

        String groupUserAttribute = getGroupMemberAttribute(memberKeys, isMachine);
        if (info.containsKey(groupUserAttribute)) {
          updateGroupDnMapForGroup(useDn ? dn : name,
              useDn ? transformCollection(info.get(groupUserAttribute))
                  : info.get(groupUserAttribute),
              isMachine ? groupDnMachineDnMap : groupDnUserDnMap,
              isMachine ? portal.isMachinePrivacyEnabled()
                  : portal.isUserPrivacyEnabled());
        }
      } else if (info.containsKey(getMemberGroupAttribute(memberKeys, isMachine))
          || (!isMachine && (domainUsersDnRef.get() != null))
          || (isMachine && (domainMachinesDnRef.get() != null))) {
        updateGroupDnMapForMember(useDn ? dn : name,
            useDn ? transformCollection(
                info.get(getMemberGroupAttribute(memberKeys, isMachine)))
                : info.get(getMemberGroupAttribute(memberKeys, isMachine)),
            isMachine ? groupDnMachineDnMap : groupDnUserDnMap,
            isMachine ? domainMachinesDnRef : domainUsersDnRef,
            isMachine ? portal.isMachinePrivacyEnabled()
                : portal.isUserPrivacyEnabled());
      }
    }

    /**
     * Loops until interrupted; a 30-second poll timeout only logs and polls again. A failure with
     * a single entry is logged and, where possible, recorded as failed, and the loop continues. An
     * exception escaping the loop is stored in status and ends this worker.
     */
    @Override
    public Integer call() {
      if (isDebugEnabled()) {
        debug("Queue processor " + id + " starting up");
      }

      try {
        try {
          for (;;) {
            DomainMemberInfoQueueEntry entry =
                queue.poll(30000, TimeUnit.MILLISECONDS);

            if (entry != null) {
              try {
                // Raised once the entry is in hand and lowered in finally, so importCommon keeps
                // waiting while this entry is processed.
                activeCount.incrementAndGet();
                final Map<String, List> info = entry.getInfo();

                if (isTraceEnabled()) {
                  trace("Read entry: " + info + ", isGroup: " + entry.isGroup()
                      + ", isMachine: " + entry.isMachine());
                }

                // dn comes from the "dn" key, normalized and then privatized for users and
                // machines; groups keep the normalized DN.
                final List<String> dnValues = info.get("dn");

                final String dn = privatizeStringIfNecessary(
                    (dnValues != null) && (dnValues.size() > 0)
                        ? NORMALIZE_DN_TRANSFORMER.transform(dnValues.get(0))
                            .toString() : null,
                    entry.isGroup(),
                    entry.isMachine() ? privatizeMachineNames : privatizeUserNames);

                // The name attribute is discovered for machines and machine groups and is cn for
                // users and groups; if the entry lacks it, the resulting exception is caught below
                // as an undeterminable entry and status is not updated.
                final String name = privatizeStringIfNecessary(
                    info.get(entry.isMachine ? (entry.isGroup
                        ? getMachineGroupNameAttribute(info.keySet())
                        : getMachineNameAttribute(info.keySet())) : "cn")
                        .get(0).toString(),
                    entry.isGroup(),
                    entry.isMachine() ? privatizeMachineNames : privatizeUserNames);

                final String uniqueOsIdentifier = getUniqueOsIdentifier(info);

                // Host name and addresses are gathered only for machines; groups and users get
                // null.
                final String hostName = (entry.isMachine && !entry.isGroup)
                    ? privatizeStringIfNecessary(getMachineHostName(info),
                        false,
                        privatizeMachineNames) : null;

                final List<InetAddress> networkAddresses =
                    (entry.isMachine && !entry.isGroup)
                        ? getMachineNetworkAddresses(info) : null;

                if (isDebugEnabled()) {
                  debug(
                      "Queue processor " + id + " handling DN: " + dn + ", name = "
                          + name + ", hostname: " + hostName + ", network addresses: "
                          + networkAddresses + ", isGroup: " + entry.isGroup()
                          + ", isMachine: " + entry.isMachine);
                }

                // Each entry is looked up and saved in its own new transaction, independent of the
                // others and of any caller transaction.
                try {
                  TransactionTemplate tt =
                      createTransactionTemplate(false);
                  tt.execute(new TransactionCallback() {
                    @Override
                    public Object doInTransaction(
                        TransactionStatus txStatus) {
                      boolean isNew = false;
                      boolean isChanged = false;
                      boolean isFailed = false;

                      DomainMember dm = null;

                      // look for an existing member

                      try {
                        dm = (DomainMember) getDomainMember(dn,
                            name,
                            uniqueOsIdentifier,
                            hostName,
                            networkAddresses,
                            entry);

                        if (dm != null) {
                          if (isTraceEnabled()) {
                            trace("Queue processor " + id
                                + " found domain member: " + dm.getName());
                          }
                          // move user if necessary
                          if ((dm instanceof User)
                              && (manualDomain.getId() == dm.getDomain()
                                  .getId())) {
                            // A user still owned by the manual domain is either moved into this
                            // domain and counted as changed, or, without moveManual, left where it
                            // is; for directory and LDIF imports that refusal is audited and the
                            // entry marked failed.
                            if (moveManual) {
                              if (isTraceEnabled()) {
                                trace("Moving user " + name + " from manual domain");
                              }

                              dm.setDomain(domain);
                              synchronized (status) {
                                status.setManualUsersMovedCount(
                                    status.getManualUsersMovedCount() + 1);
                                isChanged = true;
                              }
                            } else {
                              if ((getLocalDomainImportType() == null)
                                  || (getLocalDomainImportType() == LocalDomainImportType.LDIF)) {
                                // Passed false, so the audit record joins this entry's
                                // transaction.
                                writeAuditMessage(1,
                                    "User " + name
                                        + " found in the domain " + manualDomain
                                            .getName()
                                        + " but move not enabled.",
                                    false);
                                isFailed = true;
                              }
                            }
                          }

                          // Change detection updates the loaded member in place; isChanged keeps a
                          // true value already set by a move.
                          if (!isFailed) {
                            if (entry.isMachine()) {
                              isChanged |= entry.isGroup
                                  ? hasMachineGroupChanged(
                                      (NodeGroup) dm, uniqueOsIdentifier, info)
                                  : hasMachineChanged((Node) dm, dn, name, hostName,
                                      uniqueOsIdentifier,
                                      networkAddresses, info);
                            } else {
                              isChanged |= entry.isGroup
                                  ? hasGroupChanged((Group) dm, uniqueOsIdentifier,
                                      info)
                                  : hasUserChanged((User) dm, dn, uniqueOsIdentifier,
                                      info);
                            }
                          }
                        } else {
                          if (entry.isMachine()) {
                            if (isTraceEnabled()) {
                              trace("Creating new "
                                  + (entry.isGroup ? "machine group" : "machine"));
                            }

                            dm = entry.isGroup
                                ? createNewMachineGroup(info, dn, name,
                                    uniqueOsIdentifier)
                                : createNewMachine(info, dn, name,
                                    uniqueOsIdentifier,
                                    hostName,
                                    networkAddresses);
                            isNew = true;
                          } else {
                            if (isTraceEnabled()) {
                              trace("Creating new "
                                  + (entry.isGroup() ? "group" : "user"));
                            }

                            dm = entry.isGroup ? createNewGroup(info, dn, name,
                                uniqueOsIdentifier)
                                : createNewUser(info, dn, name,
                                    uniqueOsIdentifier);
                            isNew = true;
                          }
                        }

                        // Failed entries are neither mapped into groups nor saved; successful ones
                        // get a fresh import time and this domain before being saved through the
                        // DAO matching their kind.
                        if (!isFailed) {
                          updateGroupMapping(info, dn, name, entry.isGroup,
                              entry.isMachine());

                          dm.setImportTime(new Date());
                          dm.setDomain(domain);

                          if (isTraceEnabled()) {
                            trace("Saving: " + dm);
                          }

                          if (entry.isMachine) {
                            if (entry.isGroup()) {
                              nodeGroupDao.save((NodeGroup) dm);
                            } else {
                              nodeDao.save((Node) dm);
                            }
                          } else {
                            if (entry.isGroup) {
                              groupDao.save((Group) dm);
                            } else {
                              userDao.save((User) dm);
                            }
                          }
                        }
                      } catch (Exception e) {
                        // Any exception from lookup, change detection, mapping or saving marks the
                        // entry failed; the finally block records status whether or not the entry
                        // failed.
                        error("Error encountered processing domain member", e);
                        isFailed = true;
                      } finally {
                        updateStatus(dn, name, entry.isGroup(), entry.isMachine(),
                            isNew, isChanged, isFailed);
                      }

                      return null;
                    }
                  });
                } catch (Exception e) {
                  // Catches failures of the template itself, such as starting or committing the
                  // transaction, and records the entry as failed.
                  error("Error processing DN: " + dn + ", name: " + name, e);
                  updateStatus(dn, name, entry.isGroup(), entry.isMachine(), false,
                      false, true);
                }
              } catch (Exception e) {
                // Reached when the DN or name cannot be derived, for example when privacy is on
                // without a transformer; the entry is logged only and not counted.
                error("Error processing undeterminable entry", e);
              } finally {
                // Lowered even after a failure, so importCommon is not left waiting on this
                // worker.
                activeCount.decrementAndGet();
              }
            } else {
              // A timeout is normal between phases when no records arrive; the worker simply polls
              // again.
              warn("Worker " + id + " timeod out waiting for queue");
            }
          }
        } catch (InterruptedException e) {
          // Cancellation from stopDmiQueueWorkers arrives here and ends the worker normally.
          if (isDebugEnabled()) {
            debug("Queue processor " + id + " stopping.  " + processedCount
                + " entries processed");
          }
        } catch (Exception e) {
          // Stored in status so importCommon rethrows it at the end of the current phase.
          error("Queue processor encountered error", e);
          synchronized (status) {
            status.setError(e);
          }
        }
      } catch (Throwable t) {
        // ignored
      }

      // Returned as the future's value, though stopDmiQueueWorkers cancels the futures without
      // reading it.
      return processedCount;
    }
  }

  public ExecutorService getExecutorService() {
    return executorService;
  }

  public void setExecutorService(ExecutorService executorService) {
    this.executorService = executorService;
  }
}
