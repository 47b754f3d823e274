/*
 * Declares the data operations for summary reports. These cover adding a report with its desktop
 * applications, instances and application services; updating a node's application instances;
 * fetching reports for a node or the latest ones under a policy node; counting; deleting by
 * report, node, datastore or day; and reading datastore statistics. Every method except
 * getDatastoreSummaryDate declares Spring's DataAccessException.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.DomainMember;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.DatastoreStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.reporting.QueryResult;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.springframework.dao.DataAccessException;

public interface SummaryReportDao {
    SummaryReport add(SummaryReport report,
        Collection<DesktopApplication> desktopApplications,
        Collection<DesktopApplicationInstance> desktopInstances,
        Collection<ApplicationService> applicationServices,
        InetAddress remoteAddress)
    throws DataAccessException;

    /**
     * deleteApplicationInstanceIds is a set, so no id can be passed twice.
     */
    void updateApplicationInstances(Node node,
        Collection<DesktopApplication> desktopApplications,
        Collection<DesktopApplicationInstance> desktopInstances,
        Set<Integer> deleteApplicationInstanceIds,
        Date summaryDate)
    throws DataAccessException;

    void delete(SummaryReport report)
    throws DataAccessException;

    /**
     * The three boolean flags select which related collections are fetched with each report.
     */
    Collection<SummaryReport> getForNode(Node node,
        Date start, Date end,
        boolean fetchApplications,
        boolean fetchApplicationInstances,
        boolean fetchApplicationServices)
    throws DataAccessException;

    /**
     * Offset and limit page the results; getLatestCount takes the same filters without paging or
     * fetch flags, giving a total to pair with each page.
     */
    QueryResult<Collection<SummaryReport>> getLatest(PolicyNode policyNode,
        DomainMember user,
        DesktopApplication application,
        boolean includePolicyNodeChildren,
        Date start, Date end,
        int offset, int limit,
        boolean fetchApplications,
        boolean fetchApplicationInstances,
        boolean fetchApplicationServices)
    throws DataAccessException;

    int getLatestCount(PolicyNode policyNode,
        DomainMember user,
        DesktopApplication application,
        boolean policyNodeChildrenFlag,
        Date start, Date end)
    throws DataAccessException;

    /**
     * Each bulk delete returns an int count rather than nothing.
     */
    int deleteForNode(Node node)
    throws DataAccessException;

    int deleteForDatastore(Datastore datastore)
    throws DataAccessException;

    int deleteForDay(Date aDate) throws DataAccessException;

    Collection<Node> getNodesWithReportsForUser(User user, Date start, Date end,
        boolean includeDescendants)
    throws DataAccessException;

    Collection<DatastoreStatistics> getDatastoreStatistcs(Datastore datastore,
            Date start, Date end)
    throws DataAccessException;

    Date getDatastoreSummaryDate(Date aDate);

    SummaryReport recalculateVdiRatings(SummaryReport summary)
    throws DataAccessException;

    boolean exists(Integer id, Date start, Date end)
    throws DataAccessException;
}
