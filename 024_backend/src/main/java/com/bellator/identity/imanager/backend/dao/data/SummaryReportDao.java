/*
 * Declares the persistence contract for summary reports. It covers storing a report with its
 * desktop applications, instances and services, updating a node's application instances, reading
 * reports by node or by policy node, domain member and application filters, counting, bulk
 * deletes, and datastore statistics. Spring's DataAccessException is unchecked, so callers are not
 * forced to catch it.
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

/**
 * Database access for SummaryReport objects
 *
 */
public interface SummaryReportDao {

    /**
     * The applications, instances and services go in as separate collections next to the report,
     * and a SummaryReport comes back, so callers should keep the returned object.
     */
    SummaryReport add(SummaryReport sumReport, Collection<DesktopApplication> applications,
                      Collection<DesktopApplicationInstance> instances,
                      Collection<ApplicationService> services,
                      InetAddress clientAddress) throws DataAccessException;

    /**
     * Because instanceIds is a Set, any duplicate ids collapse before the call; startDate is
     * passed as one Date next to the node.
     */
    void updateApplicationInstances(Node node, Collection<DesktopApplication> applications,
                                    Collection<DesktopApplicationInstance> applicationInstances,
                                    Set<Integer> instanceIds, Date startDate) throws DataAccessException;

    void delete(SummaryReport sumReport) throws DataAccessException;

    Collection<SummaryReport> getForNode(Node node, Date startTime, Date endTime,
                                         boolean getLinkedApplicationInstances,
                                         boolean getFilteredApplicationInstances,
                                         boolean getApplicationServices) throws DataAccessException;

    /**
     * The offset and limit arguments page the result, and the QueryResult wraps that page. The
     * three boolean fetch flags match those of getForNode.
     */
    QueryResult<Collection<SummaryReport>> getLatest(PolicyNode policyNode, DomainMember domainMember, DesktopApplication application,
                                                     boolean includeInactive,
                                                     Date startTime, Date endTime,
                                                     int offset, int limit,
                                                     boolean getLinkedApplicationInstances,
                                                     boolean getFilteredApplicationInstances,
                                                     boolean getApplicationServices) throws DataAccessException;

    /**
     * This overload has the same parameters as the one above plus one trailing flag. Callers of
     * the shorter form cannot set that flag themselves.
     */
    QueryResult<Collection<SummaryReport>> getLatest(PolicyNode policyNode, DomainMember domainMember, DesktopApplication application,
                                                     boolean includeInactive,
                                                     Date startTime, Date endTime,
                                                     int offset, int limit,
                                                     boolean getLinkedApplicationInstances,
                                                     boolean getFilteredApplicationInstances,
                                                     boolean getApplicationServices,
                                                     boolean ignoreDetailedAllDaySummariesOnReportingDate) throws DataAccessException;


    /**
     * Takes the same filter arguments as getLatest but no paging or fetch flags, so its count can
     * size a result paged through getLatest with matching filters.
     */
    int getLatestCount(PolicyNode policyNode, DomainMember domainMember, DesktopApplication application, boolean includeInactive, Date startTime, Date endTime) throws DataAccessException;

    /**
     * Each of the three bulk deletes returns an int, unlike delete, which returns void.
     */
    int deleteForNode(Node node) throws DataAccessException;

    int deleteForDatastore(Datastore datastore) throws DataAccessException;

    int deleteForDay(Date day) throws DataAccessException;

    Collection<Node> getNodesWithReportsForUser(User user, Date fromDate, Date toDate,
                                                boolean allDayReports) throws DataAccessException;

    Collection<DatastoreStatistics> getDatastoreStatistcs(Datastore datastore, Date fromTime, Date toTime)
            throws DataAccessException;

    /**
     * This is the only method here that does not declare DataAccessException in its throws clause.
     */
    Date getDatastoreSummaryDate(Date day);

    SummaryReport recalculateVdiRatings(SummaryReport summaryReport) throws DataAccessException;

    /**
     * Takes an id and a start and end time and answers with a boolean instead of loading a report.
     */
    boolean exists(Integer summaryId, Date startTime, Date endTime) throws DataAccessException;
}
