/*
 * Keeps node groups in the database and works out which nodes belong to them. Deleting a group
 * that a policy still uses only marks it dirty (status 3) and saves it. cleanupDirtyStatus later
 * clears status 1 and 2 and removes status-3 groups once no policy with status 1, 2 or 3 refers to
 * them. rebuildAutoGroups reads each group's stored criteria tree and tests every node against it
 * through the two nodeMatches overloads. It then writes the matching nodes into
 * tnt_config.nodegroup_node through setMembers or addMembers. The two caches and the injected
 * pattern strings are shared by all of these calls, and getSmartGroupOptions gathers, in one SQL
 * query, the values offered for building such criteria.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.bellator.common.net.CidrBlock;
import com.bellator.common.net.IPUtil;
import com.bellator.identity.common.data.DefaultNode;
import com.bellator.identity.common.data.DefaultNodeGroup;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.Interface;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.OptimizationProfile;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.SmartGroupOptions;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VmType;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.ReportParameter;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterGroupingOperator;
import com.bellator.identity.imanager.backend.dao.data.DirtyStatusDao;
import com.bellator.identity.imanager.backend.dao.data.HostedApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.impl.hibernate.expression.NoWildcardLikeExpression;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.jdbc.Work;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;

/**
 * Binds the generic policy-node DAO to NodeGroup, so inherited helpers such as
 * createBasicCriteria, deleteCascade, isInPolicy and save act on node groups here.
 */
public class HibernateNodeGroupDaoImpl extends AbstractHibernatePolicyNodeDaoImpl<NodeGroup> implements NodeGroupDao, DirtyStatusDao {

    /**
     * Aggregate query with no GROUP BY, so it yields one row. Each array_agg gives a distinct
     * array, or NULL when its FILTER lets no row through. The vm, hardware, make, OS and
     * cidversions values come only from nodes where the global collect_station_stat option is true
     * or the policy node type is at most 2. Rows whose policy node has a delete_time are skipped.
     * vmsidnames values are built as "id|name", the form parsed by the
     * SUMMARY_REPORT_MACHINE_VMS_NAME case of nodeMatches.
     */
    private static final String SMART_GROUP_OPTIONS_QUERY = "select array_agg(distinct nd.vmtype) FILTER (where nd.vmtype is not null and (go.collect_station_stat is true or pn.type <= 2)) as vmtypes,array_agg(distinct nd.hwtype) FILTER (where nd.hwtype is not null and (go.collect_station_stat is true or pn.type <= 2)) as hwtypes,array_agg(distinct ndhw.make) FILTER (where ndhw.make is not null and (go.collect_station_stat is true or pn.type <= 2)) as makes,array_agg(distinct os.name) FILTER (where os.name is not null and (go.collect_station_stat is true or pn.type <= 2)) as platforms,array_agg(distinct os.description) FILTER (where os.description is not null and (go.collect_station_stat is true or pn.type <= 2)) as oses,array_agg(distinct os.buildversion) FILTER (where os.buildversion is not null and (go.collect_station_stat is true or pn.type <= 2)) as osbuilds,array_agg(distinct regexp_replace(regexp_replace(ihostversion,'((ubuntu|rhel|centos|suse|osx)(\\d)?s)_(\\d+)-(.*)', 'cid\\4-\\5'), '((ubuntu|rhel|centos|suse|osx)(\\d)?)_(\\d+)-(.*)', 'w\\4tdi-\\5'))  FILTER (where nd.ihostversion is not null and (go.collect_station_stat is true or pn.type <= 2)) as cidversions,array_agg(distinct vms.id || '|' || vms.name) FILTER (where pn.vmsid is not null) as vmsidnames, array_agg(distinct sr.description) FILTER (where sr.description is not null) as srnames from tnt_config.node nd join tnt_config.policynode pn on (pn.id = nd.id) left outer join tnt_config.node_hardware ndhw on (ndhw.id = nd.hardware_id) left outer join tnt_config.os os on (os.id = nd.os_id) left outer join tnt_config.virtualmanagementsystem vms on (vms.id = pn.vmsid) left outer join tnt_config.node_server_role nsr on (nsr.node_id = pn.id) left outer join tnt_config.server_role sr on (nsr.role_id = sr.id) join tnt_config.globaloptions go on (true) where pn.delete_time is null";

    private HostedApplicationDao hostedApplicationDao;

    private PlatformTransactionManager transactionManager;

    /**
     * Injected cache keyed by regex text. It serves both the regexes built by globToRegex and the
     * standard and advanced driver-version match patterns.
     */
    private LoadingCache<String, Pattern> patternCache;
    /**
     * Regex and replacement pairs used by the ASSET_DRIVER_VERSION case to rewrite a node's
     * version string, the standard pair first and then the advanced pair, before comparing it.
     */
    private String standardCidPatternMatch;
    private String standardCidPatternReplace;
    private String advancedCidPatternMatch;
    private String advancedCidPatternReplace;

    public String getStandardCidPatternMatch() {
        return standardCidPatternMatch;
    }

    public void setStandardCidPatternMatch(String standardCidPatternMatch) {
        this.standardCidPatternMatch = standardCidPatternMatch;
    }

    public String getStandardCidPatternReplace() {
        return standardCidPatternReplace;
    }

    public void setStandardCidPatternReplace(String standardCidPatternReplace) {
        this.standardCidPatternReplace = standardCidPatternReplace;
    }

    public String getAdvancedCidPatternMatch() {
        return advancedCidPatternMatch;
    }

    public void setAdvancedCidPatternMatch(String advancedCidPatternMatch) {
        this.advancedCidPatternMatch = advancedCidPatternMatch;
    }

    public String getAdvancedCidPatternReplace() {
        return advancedCidPatternReplace;
    }

    public void setAdvancedCidPatternReplace(String advancedCidPatternReplace) {
        this.advancedCidPatternReplace = advancedCidPatternReplace;
    }

    public LoadingCache<String, Pattern> getPatternCache() {
        return patternCache;
    }

    public void setPatternCache(LoadingCache<String, Pattern> patternCache) {
        this.patternCache = patternCache;
    }

    /**
     * Glob to Pattern cache keyed by the lowercased glob text; each entry expires ten minutes
     * after it is written and is rebuilt through globToRegex.
     */
    private LoadingCache<String, Pattern> globRegexPatternCache =  CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build(
            new CacheLoader<String, Pattern>() {
                @Override
                public Pattern load(String glob) throws Exception {
                    return globToRegex(glob);
                }
            });

    private LoadingCache<String, CidrBlock> cidrCache =  CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build(
            new CacheLoader<String, CidrBlock>() {
                @Override
                public CidrBlock load(String cidrText) throws Exception {
                    return new CidrBlock(cidrText);
                }
            });

    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    /**
     * Entity class the inherited query helpers and createCombinedMatchQuery build their HQL and
     * criteria from.
     */
    @Override
    protected Class getDataObjectClass() {
        return DefaultNodeGroup.class;
    }

    @Override
    @Transactional
    public void cleanupDirtyStatus() throws DataAccessException {
        // When dirty-status tracking is off, delete removes groups at once, so nothing here is
        // ever left pending.
        if (!isDoDirtyStatus()) return;

        DetachedCriteria criteria;

        // Get a list of the destinations that are part of any pending policy
        // changes
        criteria = DetachedCriteria.forClass(DefaultPolicy.class);
        // Status values 1, 2 and 3 count as pending here; the groupProperty projection below
        // reduces the matching policies to distinct destination ids.
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.eq("dirtyStatusId", 1));
        temp.add(Restrictions.eq("dirtyStatusId", 2));
        temp.add(Restrictions.eq("dirtyStatusId", 3));
        criteria.add(temp);
        criteria.setProjection(Projections.groupProperty("destination.id"));
        final List destinations = getHibernateTemplate().findByCriteria(criteria);

        // Get a list of the sources that are part of any pending policy changes
        criteria = DetachedCriteria.forClass(DefaultPolicy.class);
        temp = Restrictions.disjunction();
        temp.add(Restrictions.eq("dirtyStatusId", 1));
        temp.add(Restrictions.eq("dirtyStatusId", 2));
        temp.add(Restrictions.eq("dirtyStatusId", 3));
        criteria.add(temp);
        criteria.setProjection(Projections.groupProperty("source.id"));
        // Same filter again, this time collecting the distinct source ids; together the two lists
        // are the groups that pending policies still reference and that must stay dirty.
        final List sources = getHibernateTemplate().findByCriteria(criteria);

        // Find all the dirty node groups not in pending policy, and clear the flags
        final DetachedCriteria updateCriteria = createBasicCriteria(true, false);
        // An exclusion is added only when a list is non-empty and its first entry is not null.
        // With both lists empty, every dirty group qualifies. Example: destinations [4] and
        // sources [7] exclude ids 4 and 7 through their union.
        if (!destinations.isEmpty() && destinations.get(0) != null && !sources.isEmpty() && sources.get(0) != null) {
            updateCriteria.add(Restrictions.not(Restrictions.in("id", CollectionUtils.union(destinations, sources))));
        } else if (!destinations.isEmpty() && destinations.get(0) != null) {
            updateCriteria.add(Restrictions.not(Restrictions.in("id", destinations)));
        } else if (!sources.isEmpty() && sources.get(0) != null) {
           updateCriteria.add(Restrictions.not(Restrictions.in("id", sources)));
        }
        // Only statuses 1 and 2 are reset here; status 3 (dirty deleted) is handled by the second
        // pass below.
        updateCriteria.add(Restrictions.or(Restrictions.eq("dirtyStatusId", 2), Restrictions.eq("dirtyStatusId", 1)));

        List updates = (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria executable = updateCriteria.getExecutableCriteria(session);
                // UPGRADE locks the selected rows for update, so that another transaction running
                // the same cleanup has to wait before it can clear the same groups.
                executable.setLockMode(LockMode.UPGRADE);
                return executable.list();
            }
        });
        Collection updateIds = new ArrayList();
        // Each group is reset to status 0 and saved through the superclass, and its id is kept for
        // the membership queries that follow.
        for (Iterator updateIterator = updates.iterator(); updateIterator.hasNext();) {
            Object node = updateIterator.next();
            if (node instanceof NodeGroup) {
                if (log.isDebugEnabled())
                    log.debug("Clearing dirty status for node group with id: " + ((NodeGroup) node).getId());
                updateIds.add(((NodeGroup) node).getId());
                ((NodeGroup) node).setDirtyStatusId(0);
                super.save((NodeGroup) node);
            }
        }
        // The named queries take the id list as a parameter list, so they run only when at least
        // one group was cleared.
        if (!updateIds.isEmpty()) {
            // Clean up any cached memberships
            getHibernateTemplate().execute(new HibernateCallback() {
                @Override
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    Query query = session.getNamedQuery("cleanDirtyNodeGroupMemberships");
                    query.setParameterList("nodegroupid_list", updateIds);
                    return query.executeUpdate();
                }
            });
            getHibernateTemplate().execute(new HibernateCallback() {
                @Override
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    Query query = session.getNamedQuery("setDeletedNodeGroupMemberships");
                    query.setParameterList("nodegroupid_list", updateIds);
                    return query.executeUpdate();
                }
            });
        }

        // All dirty deletes are no longer pending policy, so delete the record
        Collection deleteIds = new ArrayList();
        // Second pass with the same exclusion rules, now over groups marked 3 by delete, which can
        // be removed for good once no pending policy references them.
        final DetachedCriteria deleteCriteria = createBasicCriteria(true, false);
        if (!destinations.isEmpty() && destinations.get(0) != null && !sources.isEmpty() && sources.get(0) != null) {
            deleteCriteria.add(Restrictions.not(Restrictions.in("id", CollectionUtils.union(destinations, sources))));
        } else if (!destinations.isEmpty() && destinations.get(0) != null) {
            deleteCriteria.add(Restrictions.not(Restrictions.in("id", destinations)));
        } else if (!sources.isEmpty() && sources.get(0) != null) {
           deleteCriteria.add(Restrictions.not(Restrictions.in("id", sources)));
        }
        deleteCriteria.add(Restrictions.eq("dirtyStatusId", 3));

        List deletes = (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria executable = deleteCriteria.getExecutableCriteria(session);
                executable.setLockMode(LockMode.UPGRADE);
                return executable.list();
            }
        });

        for (Iterator deleteIterator = deletes.iterator(); deleteIterator.hasNext();) {
            Object node = deleteIterator.next();
            if (node instanceof NodeGroup) {
                if (log.isDebugEnabled())
                    log.debug("Removing dirty deleted node group with id: " + ((NodeGroup) node).getId());
                deleteIds.add(((NodeGroup) node).getId());
                // Removes the group along with whatever the inherited deleteCascade handles for
                // the "source" and "destination" policy properties.
                deleteCascade(new String[] { "source", "destination" }, (NodeGroup) node);
            }
        }
        // Membership rows of the removed groups go through the same named membership query as the
        // cleared groups above.
        if (!deleteIds.isEmpty()) {
            // Clean up any cached memberships
            getHibernateTemplate().execute(new HibernateCallback() {
                @Override
                public Object doInHibernate(Session session) throws HibernateException, SQLException {
                    Query query = session.getNamedQuery("setDeletedNodeGroupMemberships");
                    query.setParameterList("nodegroupid_list", deleteIds);
                    return query.executeUpdate();
                }
            });
        }
    }

    /**
     * Turns a shell-style glob into a regex one character at a time. Example: "db{1,2}?.*" becomes
     * "db(1|2).\..*", and "[!a-c]" becomes "[^a-c]". Braces open groups in which commas become
     * alternation, while the class depth decides whether "*" and "?" are wildcards or literals.
     * The result is fetched from the injected patternCache keyed by the regex text. Callers pass
     * lowercased globs, and an unbalanced brace or bracket is copied through as is.
     */
    private Pattern globToRegex(final String pattern) throws ExecutionException {
        if (getLog().isDebugEnabled()) getLog().debug("Converting glob pattern {} to regex", pattern);

        StringBuilder sb = new StringBuilder(pattern.length());
        int inGroup = 0;
        int inClass = 0;
        // Index just after the most recent '[', used to spot a leading '!' (negation) or '^' in a
        // character class.
        int firstIndexInClass = -1;
        char[] arr = pattern.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            char ch = arr[i];
            switch (ch) {
                case '\\':
                    // A trailing lone backslash is kept as a literal backslash.
                    if (++i >= arr.length) {
                        sb.append('\\');
                    } else {
                        char next = arr[i];
                        switch (next) {
                            // "\," yields a plain comma, so an escaped comma inside braces stays a
                            // literal comma instead of becoming '|'.
                            case ',':
                                // Escape not needed
                                break;
                            // Q and E fall through to the default case, so two backslashes come
                            // before the letter, which keeps the letter from reaching the regex as
                            // \Q or \E.
                            case 'Q':
                            case 'E':
                                // Extra escape needed
                                sb.append('\\');
                            default:
                                sb.append('\\');
                        }
                        sb.append(next);
                    }
                    break;
                case '*':
                    // Outside a class "*" means any run of characters; inside "[...]" it stays a
                    // literal star.
                    if (inClass == 0)
                        sb.append(".*");
                    else
                        sb.append('*');
                    break;
                case '?':
                    if (inClass == 0)
                        sb.append('.');
                    else
                        sb.append('?');
                    break;
                case '[':
                    inClass++;
                    // i + 1 is the position of the first character inside the class, checked by
                    // the '!' and '^' cases below.
                    firstIndexInClass = i + 1;
                    sb.append('[');
                    break;
                case ']':
                    inClass--;
                    sb.append(']');
                    break;
                case '.':
                case '$':
                case '(':
                case ')':
                case '|':
                case '+':
                case '@':
                case '%':
                case '^':
                    // Regex metacharacters are escaped outside classes. Inside a class only a '^'
                    // in first position is escaped, so a glob "[^x]" matches a literal caret or x
                    // instead of negating.
                    if (inClass == 0 || (firstIndexInClass == i && ch == '^'))
                        sb.append('\\');
                    sb.append(ch);
                    break;
                case '!':
                    // Glob negation "[!...]" becomes regex "[^...]", but only right after the
                    // opening bracket; anywhere else '!' is literal.
                    if (firstIndexInClass == i)
                        sb.append('^');
                    else
                        sb.append('!');
                    break;
                case '{':
                    // Braces map to a capturing regex group; inGroup counts nesting so that commas
                    // anywhere inside become '|'.
                    inGroup++;
                    sb.append('(');
                    break;
                case '}':
                    inGroup--;
                    sb.append(')');
                    break;
                case ',':
                    if (inGroup > 0)
                        sb.append('|');
                    else
                        sb.append(',');
                    break;
                default:
                    sb.append(ch);
            }
            if (getLog().isDebugEnabled()) getLog().debug("Converted pattern is: {}", sb);
        }
        // Lookup by the final regex text, so globs that build the same regex share one Pattern.
        return patternCache.get(sb.toString());
    }

    /**
     * Tests one criterion against one node by switching on its field; the value's type depends on
     * the field, such as a Boolean for IS_VM and IS_DESKTOP and text for the others. For the list
     * fields (names, models, CIDRs), items are comma-separated, and an item starting with "-"
     * excludes. A node matches when some item hits and no excluding item hits. A list with only
     * exclusions therefore never matches. Any field not handled raises IllegalArgumentException.
     */
    private boolean nodeMatches(ReportParameter rp, Node node) {
        boolean matches = false;
        boolean submatch = false;
        boolean isExcludes = false;
        boolean excluded = false;

        // Gateways are rejected before any field is examined, whatever the criterion.
        if (node.getType() == PolicyNodeType.GATEWAY) {
            // Gateways never match auto membership criteria
            return matches;
        }

        if (getLog().isTraceEnabled()) getLog().trace("Checking " + rp.getField() + "=" + rp.getValue() + " against node " + node);

        // Both strings are lowercased once here so the substring tests below are case-insensitive;
        // both are null when the node has no OS information.
        String osName = node.getOsInformation() != null ? node.getOsInformation().getName().toLowerCase() : null;
        String osDesc = node.getOsInformation() != null ? node.getOsInformation().getDescription().toLowerCase() : null;
        switch(rp.getField()) {
        case IS_VM:
            // True asks for nodes with any VM type, false for nodes without one.
            matches = (((Boolean) rp.getValue()) ? node.getVmType() != null : node.getVmType() == null);
            break;
        case VM_TYPE:
            matches = (node.getVmType() != null && (node.getVmType().toString().equalsIgnoreCase(rp.getValue().toString())));
            break;
        case IS_DESKTOP:
            // A node counts as a desktop when its OS name mentions windows or os x and its
            // description lacks "server", or when the name contains one of the listed thin-client
            // OS names. A null OS name is never a desktop, so such nodes match only when the
            // criterion value is false.
            boolean isDesktop = osName != null && (((osName.contains("windows") || osName.contains("os x")) && !osDesc.contains("server")) || osName.contains("10zig") || osName.contains("igel") || osName.contains("letos") || osName.contains("stratodesk"));
            if ((Boolean) rp.getValue())
                matches = isDesktop;
            else
                matches = !isDesktop;
            break;
        case HARDWARE_TYPE:
            // Exact, case-sensitive comparison; Objects.equals also makes a null hardware type
            // never equal the value's text.
            matches = Objects.equals(node.getHardwareType(), rp.getValue().toString());
            break;
        case OS_DESCRIPTION:
            matches = osDesc != null && osDesc.contains(rp.getValue().toString().toLowerCase());
            break;
        case OS_NAME:
            matches = osName != null && osName.contains(rp.getValue().toString().toLowerCase());
            break;
        case OS_BUILD_VERSION:
            matches = node.getOsInformation() != null && node.getOsInformation().getBuildVersion() != null && node.getOsInformation().getBuildVersion().toLowerCase().contains(rp.getValue().toString().toLowerCase());
            break;
        case MACHINE_MAKE:
            matches = node.getHardwareInformation() != null && node.getHardwareInformation().getMake() != null &&
                    node.getHardwareInformation().getMake().equalsIgnoreCase(rp.getValue().toString());
            break;
        case ASSET_NAME:
            // Each name is tested as a full-string glob against the lowercased node name. Example:
            // value "web*, -webtest" on node "webtest": "web*" matches, then "-webtest" matches as
            // an exclusion and the loop stops, so the result is false. Node "web01" matches only
            // the first item and gives true.
            String[] nameList = rp.getValue().toString().split("\\,");
            for (String nameItem : nameList) {
                nameItem = StringUtils.trim(nameItem);
                // Trimming comes first so that " -foo" after a comma is still read as an
                // exclusion.
                isExcludes = nameItem.startsWith("-");
                if (isExcludes) {
                    nameItem = nameItem.substring(1, nameItem.length());
                }
                try {
                    submatch = globRegexPatternCache.get(nameItem.toLowerCase()).matcher(node.getName().toLowerCase()).matches();
                } catch (ExecutionException e) {
                    throw new DataAccessResourceFailureException("Failed to convert glob to regex", e);
                }
                if (submatch) {
                    matches = true;
                    if (isExcludes) {
                        excluded = true;
                        break;
                    }
                }
            }
            // Unless we found explicitly excluded, use matches state
            matches = matches && !excluded;
            break;
        case MACHINE_MODEL:
            // Nodes without hardware model information never match a model criterion, whatever the
            // exclusions.
            if (node.getHardwareInformation() != null && node.getHardwareInformation().getModel() != null) {
                String[] modelList = rp.getValue().toString().split("\\,");
                for (String model : modelList) {
                    model = StringUtils.trim(model);
                    isExcludes = model.startsWith("-");
                    if (isExcludes) {
                        model = model.substring(1, model.length());
                    }

                    if (getLog().isTraceEnabled()) getLog().trace("Checking " + model + " against " + node.getHardwareInformation().getModel() + ", excludes " + isExcludes);

                    try {
                        submatch = globRegexPatternCache.get(model.toLowerCase()).matcher(node.getHardwareInformation().getModel().toLowerCase()).matches();
                    } catch (ExecutionException e) {
                        throw new DataAccessResourceFailureException("Failed to convert glob to regex", e);
                    }

                    if (getLog().isTraceEnabled()) getLog().trace("Matches: " + submatch + ", forces exclude: " + isExcludes);

                    if (submatch) {
                        matches = true;
                        if (isExcludes) {
                            excluded = true;
                            break;
                        }
                    }
                }
            }

            // Unless we found explicitly excluded, use matches state
            matches = matches && !excluded;

            if (getLog().isTraceEnabled()) getLog().trace("Node matched: " + matches);
            break;
        case ASSET_DRIVER_VERSION:
            if (node.getIHostVersion() != null) {
                try {
                    String nodeVersion = node.getIHostVersion();

                    // The two rewrites run in order, each only when its pattern matches the whole
                    // version string. The advanced pattern therefore sees the output of the
                    // standard one.
                    Pattern matcher = patternCache.get(getStandardCidPatternMatch());
                    Matcher m = matcher.matcher(nodeVersion);
                    if (m.matches()) {
                        nodeVersion = m.replaceAll(getStandardCidPatternReplace());
                    }

                    matcher = patternCache.get(getAdvancedCidPatternMatch());
                    m = matcher.matcher(nodeVersion);
                    if (m.matches()) {
                        nodeVersion = m.replaceAll(getAdvancedCidPatternReplace());
                    }
                    getLog().trace("Node raw version {}, adjusted {}, compare {}", node.getIHostVersion(), nodeVersion, rp.getValue());

                    // Exact, case-sensitive equality between the rewritten version and the
                    // criterion text.
                    matches = rp.getValue().toString().equals(nodeVersion);
                } catch (ExecutionException e) {
                    // A failed pattern lookup is logged and the criterion is treated as not
                    // matched, unlike the glob and CIDR cases, which throw.
                    getLog().error("Failed to determine if CID version " + node.getIHostVersion() + " matches group pattern " + rp.getValue(), e);
                }
            }
            break;
        case ASSET_SERVER_ROLES:
            // A node matches when any of its server roles has a description equal, ignoring case,
            // to the value.
            matches = node.getServerRoles() != null && node.getServerRoles().stream().anyMatch(r -> r.getDescription().equalsIgnoreCase(rp.getValue().toString()));
            break;
        case SUMMARY_REPORT_MACHINE_VMS_NAME:
            try {
                // Value text is "id|name" as produced by the vmsidnames column; only the part
                // before the first '|' is parsed. Example: "12|Lab" compares the node's VMS id
                // with 12. Text that does not parse is logged and counts as no match.
                matches = node.getVirtualManagementSystem() != null && node.getVirtualManagementSystem().getId() == Integer.parseInt(rp.getValue().toString().split("\\|")[0]);
            } catch (NumberFormatException e) {
                getLog().warn("Invalid VMS ID: " + rp.getValue());
                matches = false;
            }
            break;
        case ASSET_IP_ADDRESSES:
            // Only consider IPv4 addresses
            Collection<Interface> interfaces = node.getInterfaces().stream().filter(i -> i.getIpAddress() instanceof Inet4Address).collect(Collectors.toList());
            if (interfaces != null && !interfaces.isEmpty()) {
                String[] cidrList = rp.getValue().toString().split("\\,");
                for (Interface iface : interfaces) {
                    for (String cidr : cidrList) {
                        cidr = StringUtils.trim(cidr);
                        isExcludes = cidr.startsWith("-");
                        if (isExcludes) {
                            cidr = cidr.substring(1, cidr.length());
                        }
                        try {
                            submatch = cidrCache.get(cidr).contains(IPUtil.toLong(iface.getIpAddress()));
                        } catch (ExecutionException e) {
                            throw new DataAccessResourceFailureException("Failed to convert CIDR text to CidrBlock", e);
                        }
                        if (submatch) {
                            matches = true;
                            if (isExcludes) {
                                excluded = true;
                                break;
                            }
                        }
                    }
                }
            }
            matches = matches && !excluded;
            break;
        case ASSET_LAST_LOGIN_IP_ADDRESS:
            // Same include and exclude rules as for interfaces, applied to the single last remote
            // connection source; a node with no recorded source never matches.
            if (node.getLastRemoteConnectionSource() != null) {
                String[] cidrList = rp.getValue().toString().split("\\,");
                for (String cidr : cidrList) {
                    cidr = StringUtils.trim(cidr);
                    isExcludes = cidr.startsWith("-");
                    if (isExcludes) {
                        cidr = cidr.substring(1, cidr.length());
                    }
                    try {
                        submatch = cidrCache.get(cidr).contains(IPUtil.toLong(node.getLastRemoteConnectionSource()));
                    } catch (ExecutionException e) {
                        throw new DataAccessResourceFailureException("Failed to convert CIDR text to CidrBlock", e);
                    }
                    if (submatch) {
                        matches = true;
                        if (isExcludes) {
                            excluded = true;
                            break;
                        }
                    }
                }
            }
            matches = matches && !excluded;
            break;
        default:
            throw new IllegalArgumentException("Unsupported parameter: " + rp.getField());
        }

        if (getLog().isTraceEnabled()) getLog().trace("Node matches: " + matches);

        return matches;
    }

    /**
     * Evaluates a criteria tree by recursing into nested groups. AND starts from true and OR from
     * false, so an empty AND group matches every node and an empty OR group matches none. The loop
     * stops at the first result that settles the outcome.
     */
    private boolean nodeMatches(ReportParameterGroup rpg, Node node) {
        boolean matchAll = rpg.getGroupingOperator() == ReportParameterGroupingOperator.AND;
        boolean matches = matchAll;
        for (Groupable param : rpg.getParameters()) {
            if (param instanceof ReportParameterGroup) {
                if (matchAll)
                    matches &= nodeMatches((ReportParameterGroup) param, node);
                else
                    matches |= nodeMatches((ReportParameterGroup) param, node);
            } else {
                if (matchAll)
                    matches &= nodeMatches((ReportParameter) param, node);
                else
                    matches |= nodeMatches((ReportParameter) param, node);
            }
            // Short-circuit: once an AND is false or an OR is true, later parameters cannot change
            // the result.
            if ((matchAll && !matches) || (!matchAll && matches)) break;
        }
        return matches;
    }

    @Override
    @Transactional
    public void rebuildAutoGroups() throws DataAccessException {
        // Null means a full rebuild over every node.
        rebuildAutoGroups(null);
    }

    @Override
    @Transactional
    public void rebuildAutoGroups(Node forNode) throws DataAccessException {
        // With a node given, membership is only added for that node; with null, each auto group's
        // membership is replaced by exactly the nodes that match.
        if (getLog().isDebugEnabled()) getLog().debug("rebuilding auto groups, only node: {}", forNode);

        // Find all auto groups and process them
        DetachedCriteria criteria = createBasicCriteria(true, true);
        // Only groups with stored auto-member criteria are auto groups.
        criteria.add(Restrictions.isNotNull("autoMemberCriteria"));
        Collection<NodeGroup> autoGroups = getHibernateTemplate().findByCriteria(criteria);
        // Loaded once and reused for every group, so a full rebuild reads all nodes a single time.
        Collection<Node> allNodes = forNode != null ? Lists.newArrayList(forNode) : getNodeDao().getAll();
        for (NodeGroup ng : autoGroups) {
            long now = System.currentTimeMillis();
            if (getLog().isTraceEnabled()) getLog().trace("Processing group: " + ng.getName() + ", criteria: " + ng.getAutoMemberCriteria());

            // The stored criteria are Base64 text of a Java-serialized ReportParameterGroup,
            // decoded and deserialized again for each group.
            ReportParameterGroup rpg = SerializationUtils.deserialize(Base64.decodeBase64(ng.getAutoMemberCriteria()));

            // Find the matching nodes and add them to the group
            if (forNode != null) {
                // For a single node, addMembers only adds, so a node that no longer matches keeps
                // its existing membership.
                addMembers(ng, allNodes.stream().filter(node -> nodeMatches(rpg, node)).collect(Collectors.toList()));
            } else {
                // A full rebuild uses soft deletion, so nodes that no longer match get a
                // delete_time instead of having their rows removed.
                setMembers(ng, allNodes.stream().filter(node -> nodeMatches(rpg, node)).collect(Collectors.toList()), true);
            }

            if (getLog().isTraceEnabled()) getLog().trace("Members for group " + ng.getName() + " processed in " + (System.currentTimeMillis() - now) + " ms");
        }
    }

    @Override
    @Transactional
    public void delete(final NodeGroup dataObject) throws DataAccessException {
        // A group is marked rather than removed only when tracking is on, its status is 0 or 2,
        // and isInPolicy finds it as a source or destination. Status 3 on the group, its
        // memberships and its policies leaves the final removal to cleanupDirtyStatus.
        if (isDoDirtyStatus() && (dataObject.getDirtyStatusId() == 0 || dataObject.getDirtyStatusId() == 2) && isInPolicy(new String[] { "source", "destination" }, dataObject, true)) {
            if (log.isDebugEnabled()) log.debug("Marking node group dirty deleted");
            markMembershipsDirty(dataObject, 3);
            markPolicyDirty(new String[] { "source", "destination" }, dataObject, 3);
            dataObject.setDirtyStatusId(3);
            save(dataObject);
        } else {
            if (log.isDebugEnabled()) log.debug("Fully deleting node group object");
            // Groups already dirty-deleted, or not referenced by any policy, are removed straight
            // away through deleteCascade.
            deleteCascade(new String[] { "source", "destination" }, dataObject);
        }
    }

    /**
     * Runs the named setDirtyNodeGroupMemberships update for one group; the status and the group
     * id are bound to positional parameters 0 and 1.
     */
    private void markMembershipsDirty(final NodeGroup dataObject, final int dirtyStatus) throws DataAccessException {
        getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Query query = session.getNamedQuery("setDirtyNodeGroupMemberships");
                query.setInteger(0, dirtyStatus);
                query.setInteger(1, dataObject.getId());
                return query.executeUpdate();
            }
        });
    }

    @Override
    protected String createCombinedMatchQuery(boolean checkDirtyDeleted) {
        // HQL for case-insensitive LIKE matching on name, with the caller binding :match; groups
        // with a deleteTime are always left out.
        String query = "from " + getDataObjectClass().getName() +
                " as nodeGroup where deleteTime is null and lower(nodeGroup.name) like lower(:match)";
        // Dirty-deleted groups (status 3) are also hidden, while a null status is kept so that
        // groups never marked dirty still appear.
        if (checkDirtyDeleted)
            query += " and (dirtyStatusId is null or dirtyStatusId != 3)";
        query += " order by nodeGroup.name";
        return query;
    }

    public HostedApplicationDao getHostedApplicationDao() {
        return hostedApplicationDao;
    }

    public void setHostedApplicationDao(HostedApplicationDao hostedApplicationDao) {
        this.hostedApplicationDao = hostedApplicationDao;
    }

    @Override
    @Transactional
    public NodeGroup getByNameAndVirtualManagementSystem(String name,
            VirtualManagementSystem vms) throws DataAccessException {
        // A null VMS restricts the search to groups with no virtual management system, not to any
        // VMS.
        DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(NoWildcardLikeExpression.ilike("name", name));
        if (vms != null)
            criteria.add(Restrictions.eq("virtualManagementSystem", vms));
        else
            criteria.add(Restrictions.isNull("virtualManagementSystem"));

        Collection<NodeGroup> results = getHibernateTemplate().findByCriteria(criteria);
        // More than one hit raises IncorrectResultSizeDataAccessException; no hit returns null.
        if (results.size() > 1)
            throw new IncorrectResultSizeDataAccessException("More than one NodeGroup found with name " + name,
                    1, results.size());
        return results.size() > 0 ? results.iterator().next() : null;
    }

    @Override
    @Transactional
    public Collection<NodeGroup> getByName(String name) throws DataAccessException {
        // Unlike the lookup above, this ignores the virtual management system and may return
        // several groups.
        DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(NoWildcardLikeExpression.ilike("name", name));

        return getHibernateTemplate().findByCriteria(criteria);
    }

    @Override
    public boolean isMember(final NodeGroup ng, final Node node) throws DataAccessException {
        // Counts live membership rows (no delete_time) for the pair with a native query.
        if (log.isDebugEnabled()) log.debug("Checking if node " + node.getName() + " is a member of " + ng.getName());

        int memberCount = ((BigInteger) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Query sqlQuery = session.createSQLQuery("select count(*) from tnt_config.nodegroup_node where nodegroupid = ? and nodeid = ? and delete_time is null");
                sqlQuery.setInteger(0, ng.getId());
                sqlQuery.setInteger(1, node.getId());
                return sqlQuery.uniqueResult();
            }
        })).intValue();

        if (log.isDebugEnabled()) log.debug("Result is: " + (memberCount == 1));

        // True only for exactly one live row, so zero rows, or two for the same pair, give false.
        return memberCount == 1;
    }

    @Override
    public List<Node> getMembers(NodeGroup ng) throws DataAccessException {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int getMemberCount(NodeGroup ng) throws DataAccessException {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int addMembers(final NodeGroup ng, final Collection<Node> members) throws DataAccessException {
        // Adds memberships without removing any and returns how many new rows were inserted. Nodes
        // that already have a live row are skipped, so listing the same node twice inserts it only
        // once.
        if (ng == null) throw new IllegalArgumentException("Group cannot be null");
        if (members == null) throw new IllegalArgumentException("Members cannot be null");

        if (log.isDebugEnabled()) log.debug("Adding " + members.size() + " members to group " + ng.getName());

        int addedCount = ((Number) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                int count = 0;
                // Both native queries are prepared once and rebound for each node inside the same
                // session.
                Query checkQuery = session.createSQLQuery("select count(*) from tnt_config.nodegroup_node where nodegroupid = ? and nodeid = ? and delete_time is null");
                // The insert sets only the group and node ids, so these rows carry no update_time
                // of their own, which setMembers's stale-row cleanup takes into account.
                Query updateQuery = session.createSQLQuery("insert into tnt_config.nodegroup_node (nodegroupid, nodeid) values (?, ?)");
                for (Node node : members) {
                    if (log.isDebugEnabled()) log.debug("Checking to see if node " + node.getName() + " is already a member of group " + ng.getName());

                    checkQuery.setInteger(0, ng.getId());
                    checkQuery.setInteger(1, node.getId());
                    // Native count(*) arrives as BigInteger here, hence the cast.
                    if (((BigInteger) checkQuery.uniqueResult()).intValue() == 0) {
                        if (log.isDebugEnabled()) log.debug("Machine is not a member.  Will associate");
                        updateQuery.setInteger(0, ng.getId());
                        updateQuery.setInteger(1, node.getId());
                        if (updateQuery.executeUpdate() == 1) {
                            if (log.isDebugEnabled()) log.debug("Machine " + node.getName() + " associated with " + ng.getName());
                            // The node's entry is evicted from the second-level cache so that a
                            // cached copy of the node is not served after the change.
                            getHibernateTemplate().getSessionFactory().evict(DefaultNode.class,
                                    node.getId());
                            count++;
                        } else {
                            throw new DataAccessResourceFailureException("Failed to associate machine "
                                    + node.getName() + " with group " + ng.getName());
                        }
                    } else {
                      if (log.isDebugEnabled()) log.debug("Machine is already a member");
                    }
                }
                return count;
            }
        })).intValue();
        // The group's cached copy is evicted too, after all inserts.
        getHibernateTemplate().getSessionFactory().evict(DefaultNodeGroup.class, ng.getId());
        return addedCount;
    }

    @Override
    public int setMembers(NodeGroup ng, Collection<Node> members) throws DataAccessException {
        // The public form always soft-deletes rows that are dropped.
        return setMembers(ng, members, true);
    }

    /**
     * Replaces a group's membership in two steps tied together by one timestamp. Every given node
     * is upserted with update_time = now, and then any row for the group with a null or older
     * update_time is soft-deleted or deleted. Example: group has A and B, members [B, C]. B is
     * restamped, C is inserted and A is dropped. The return value counts the nodes passed in, not
     * the rows newly created.
     */
    private int setMembers(final NodeGroup ng, final Collection<Node> members, final boolean softDelete) throws DataAccessException {
        if (ng == null) throw new IllegalArgumentException("Group cannot be null");
        if (members == null) throw new IllegalArgumentException("Members cannot be null");

        if (log.isDebugEnabled()) log.debug("Setting " + members.size() + " members to group " + ng.getName());

        // Captured once so every upserted row gets the same instant, which the cleanup compares
        // against with "update_time < ?".
        final Timestamp now = new Timestamp(System.currentTimeMillis());
        int addedCount = ((Number) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                final AtomicInteger addedCount = new AtomicInteger();
                session.doWork(connection -> {
                    // PostgreSQL ON CONFLICT with a WHERE clause targets a unique index on
                    // (nodeid, nodegroupid) limited to live rows. An existing live membership
                    // therefore only gets its update_time refreshed, while a soft-deleted one
                    // leads to a new row.
                    try (PreparedStatement preparedStatement = connection.prepareStatement("insert into tnt_config.nodegroup_node (nodegroupid, nodeid, update_time) values (?, ?, ?) on conflict (nodeid, nodegroupid) " +
                            " where delete_time is null do update set update_time = excluded.update_time")) {
                        for (Node node : members) {
                            preparedStatement.setInt(1, ng.getId());
                            preparedStatement.setInt(2, node.getId());
                            preparedStatement.setTimestamp(3, now);
                            preparedStatement.addBatch();
                            // The counter is read before it is incremented, so batches go out
                            // after the 1st, 101st, 201st and later nodes; the final executeBatch
                            // sends whatever is left.
                            if (addedCount.get() % 100 == 0) { // Send a batch of every 100
                                preparedStatement.executeBatch();
                            }
                            addedCount.incrementAndGet();
                        }
                        preparedStatement.executeBatch();
                    } catch (SQLException e) {
                        log.error("An exception occurred in SampleNativeQueryRepository.bulkInsertName: {}", e);
                    }
                });
                // Must run after the upsert: rows it just stamped with now are not older than now
                // and survive, and only unstamped or older rows are removed.
                Query deleteQuery = session.createSQLQuery(softDelete ?
                        "update tnt_config.nodegroup_node set delete_time = now() where nodegroupid = ? and delete_time is null and (update_time is null or update_time < ?)" :
                        "delete from tnt_config.nodegroup_node where nodegroupid = ? and (update_time is null or update_time < ?)");
                deleteQuery.setInteger(0, ng.getId());
                deleteQuery.setTimestamp(1, now);
                deleteQuery.executeUpdate();
                // Equals the number of members iterated, including nodes that were already
                // members.
                return addedCount.get();
            }
        })).intValue();
        // Evicts the group from the second-level cache after its membership changes.
        getHibernateTemplate().getSessionFactory().evict(DefaultNodeGroup.class, ng.getId());
        return addedCount;
    }

    @Override
    public int removeMembers(NodeGroup ng, Collection<Node> members) throws DataAccessException {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    @Transactional
    public int applyDriverOptions(int options, int updateInterval,
            int statsCollectionInterval, int numAutoDeleteDays,
            List<String> networkTestServers, Set<String> appProcessFilter,
            Set<String> remotePortFilter, Set<String> ipAddressFilter,
            Set<String> subnetFilter, Set<String> domainFilter,
            List<String> fileFolders, List<String> fileTypes,
            int statsNumberOfProceses, List<CidrBlock> advancedWhitelist,
            int retentionPeriodDays, int maxUploadCount, int statOptions,
            boolean overrideValues, Set<Integer> traceroutePorts, Integer collectorGroupId,
            OptimizationProfile optimizationProfile, Set<String> optimizationProfileExcludePaths, Set<String> optimizationProfileExcludeProcs,
            boolean optimizationProfileActivityLogging, boolean optimizationProfileMemoryTrimming,
            Set<String> eventLogLogs, Set<String> eventLogLevels, Set<String> eventLogIds, Integer nodeGroupId,
            Set<String> optimizationProfileRaiseList, Set<String> optimizationProfileLowerList, Set<String> optimizationProfileTerminateList) throws DataAccessException {
        // Forwards all arguments unchanged to the inherited applyDriverOptionsToAllTypes, adding
        // the literal fragments "= 5" and "id = ?" along with nodeGroupId, and returns that call's
        // result.
        return applyDriverOptionsToAllTypes(options, updateInterval, statsCollectionInterval, numAutoDeleteDays,
                networkTestServers, appProcessFilter, remotePortFilter, ipAddressFilter,
                subnetFilter, domainFilter, fileFolders, fileTypes,
                statsNumberOfProceses, advancedWhitelist, retentionPeriodDays, maxUploadCount, statOptions,
                overrideValues, "= 5", traceroutePorts, collectorGroupId,
                optimizationProfile, optimizationProfileExcludePaths, optimizationProfileExcludeProcs,
                optimizationProfileActivityLogging, optimizationProfileMemoryTrimming,
                eventLogLogs, eventLogLevels, eventLogIds, "id = ?", nodeGroupId,
                optimizationProfileRaiseList, optimizationProfileLowerList, optimizationProfileTerminateList);
    }

    @Override
    public NodeGroupDao getNodeGroupDao() {
        // Supplies the inherited code with a NodeGroupDao; this object is one.
        return this;
    }

    @Override
    @Transactional(readOnly = true)
    public SmartGroupOptions getSmartGroupOptions() throws DataAccessException {
        // Every set is created up front, so callers get empty sets rather than nulls when the
        // query yields no values.
        final SmartGroupOptions options = new SmartGroupOptions();
        options.setChassisTypes(new HashSet<>());
        options.setMachineTypes(new HashSet<>());
        options.setMakeTypes(new HashSet<>());
        options.setOsNames(new HashSet<>());
        options.setPlatformNames(new HashSet<>());
        options.setCidVersions(new HashSet<>());
        options.setVmDirectories(new HashSet<>());
        options.setServerRoles(new HashSet<>());
        options.setOsBuildVersions(new HashSet<>());
        
        getHibernateTemplate().execute(new HibernateCallback<Boolean>() {
            @Override
            public Boolean doInHibernate(Session session) throws HibernateException, SQLException {
                session.doWork(new Work() {
                    @Override
                    public void execute(Connection connection) throws SQLException {
                        Statement st = connection.createStatement();
                        // One aggregate row is expected, but the loop handles any number of rows
                        // by merging into the sets.
                        ResultSet rs = st.executeQuery(SMART_GROUP_OPTIONS_QUERY);
                        while (rs.next()) {
                            Array values = rs.getArray("vmtypes");
                            if (values != null) {
                                // vmtype holds an index into VmType.values(), so an id at or past
                                // the enum's length is logged and skipped instead of failing the
                                // whole call.
                                Number[] vmTypeIds = (Number[]) values.getArray();
                                if (vmTypeIds != null) {
                                    VmType[] vmTypes = VmType.values();
                                    for (Number vmTypeId : vmTypeIds) {
                                        try {
                                            // Lowercasing and then capitalizing turns an enum text
                                            // such as "SOME_TYPE" into "Some_type";
                                            // WordUtils.capitalize only capitalizes after
                                            // whitespace.
                                            options.getMachineTypes().add(WordUtils.capitalize(vmTypes[vmTypeId.intValue()].toString().toLowerCase()));
                                        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                                            getLog().warn("Missing VmType for ID: " + vmTypeId);
                                        }
                                    }
                                }
                            }
                            values = rs.getArray("hwtypes");
                            // Each text array column is merged as is; a NULL array, meaning no row
                            // passed that column's FILTER, leaves the set unchanged.
                            if (values != null) options.getChassisTypes().addAll(Sets.newHashSet((String[]) values.getArray()));
                            values = rs.getArray("makes");
                            if (values != null) options.getMakeTypes().addAll(Sets.newHashSet((String[]) values.getArray()));
                            values = rs.getArray("platforms");
                            if (values != null) options.getPlatformNames().addAll(Sets.newHashSet((String[]) values.getArray()));
                            values = rs.getArray("oses");
                            if (values != null) options.getOsNames().addAll(Sets.newHashSet((String[]) values.getArray()));
                            values = rs.getArray("osbuilds");
                            if (values != null) options.getOsBuildVersions().addAll(Sets.newHashSet((String[]) values.getArray()));
                            values = rs.getArray("cidversions");
                            if (values != null) options.getCidVersions().addAll(Sets.newHashSet((String[]) values.getArray()));
                            // Entries keep the "id|name" form, so a chosen entry can be stored
                            // directly as a SUMMARY_REPORT_MACHINE_VMS_NAME criterion value.
                            values = rs.getArray("vmsidnames");
                            if (values != null) options.getVmDirectories().addAll(Sets.newHashSet((String[]) values.getArray()));
                            values = rs.getArray("srnames");
                            if (values != null) options.getServerRoles().addAll(Sets.newHashSet((String[]) values.getArray()));
                        }
                        JdbcUtils.closeResultSet(rs);
                        JdbcUtils.closeStatement(st);
                    }
                });
                return Boolean.TRUE;
            }
        });
        return options;
    }
}
