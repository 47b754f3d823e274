/*
 * Adds the hosts seen in each application's connection records to that application's default node
 * group, creating nodes for addresses that match none. executeImpl sets a time window and passes
 * each application to processApplication. processApplication gathers addresses through
 * getAddressesForApplication and updateAddressCollection, which run a report built by
 * createReport, createReportParameterGroup and addApplicationReportParameters. associateNodes then
 * maps each address to a node, with createNode and updateGroupAssociations each committing in a
 * new transaction. The end of each window is kept in the storable job's attributes, so the next
 * run starts where this one stopped.
 */
package com.bellator.identity.imanager.backend.job;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.Application;
import com.bellator.identity.common.data.ApplicationAttribute;
import com.bellator.identity.common.data.IcmpTypeCode;
import com.bellator.identity.common.data.Interface;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.PortRange;
import com.bellator.identity.common.reporting.DefaultReport;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportParameterFactory;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterGroupingOperator;
import com.bellator.identity.common.reporting.ReportResult;
import com.bellator.identity.common.reporting.ReportType;
import com.bellator.identity.imanager.backend.dao.data.ApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.reporting.ReportDao;
import com.bellator.identity.imanager.backend.i18n.Strings;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.quartz.StatefulJob;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 
 * Job which adds the nodes seen in an application's traffic to the application's default node group
 *
 */
public class QuartzApplicationNodeGroupAssociationJob extends AbstractQuartzStorableJobExecutionAction
									implements StatefulJob
{
	/**
	 * Key in the storable job's attribute map. Its value is the previous window's end time in
	 * epoch milliseconds, stored as a string; executeImpl reads it first and writes it back last.
	 */
	private static final String LAST_EXECUTION_TIME_MS_PROPERTY_NAME = "lastExecutionTime";
	private NodeDao<Node> nodeDao;
	private ApplicationDao applicationDao;
	private ReportDao reportDao;
	/**
	 * When true, associateNodes asks for each address's canonical host name and tries to match a
	 * node by that name first. When false, nodes are matched by IP only and created nodes get the
	 * IP text as their FQMN.
	 */
	private boolean useReverseDns;
	private NodeGroupDao nodeGroupDao;
	
	/**
	 * @return the nodeGroupDao
	 */
	public NodeGroupDao getNodeGroupDao()
	{
		return nodeGroupDao;
	}

	/**
	 * @param nodeGroupDao the nodeGroupDao to set
	 */
	public void setNodeGroupDao(NodeGroupDao nodeGroupDao)
	{
		this.nodeGroupDao = nodeGroupDao;
	}

	/**
	 * @return the useReverseDns
	 */
	public boolean isUseReverseDns()
	{
		return useReverseDns;
	}

	/**
	 * @param useReverseDns the useReverseDns to set
	 */
	public void setUseReverseDns(boolean useReverseDns)
	{
		this.useReverseDns = useReverseDns;
	}

	/**
	 * 
	 * @return Machine data provider
	 */
	public NodeDao<Node> getNodeDao()
	{
		return nodeDao;
	}

	/**
	 * 
	 * @param nodeDao Machine data provider
	 */
	public void setNodeDao(NodeDao<Node> nodeDao)
	{
		this.nodeDao = nodeDao;
	}
	
	/**
	 * 
	 * @return Application data provided
	 */
	public ApplicationDao getApplicationDao()
	{
		return applicationDao;
	}

	/**
	 * 
	 * @param applicationDao Application data provider to set
	 */
	public void setApplicationDao(ApplicationDao applicationDao)
	{
		this.applicationDao = applicationDao;
	}
	
	public ReportDao getReportDao()
	{
		return reportDao;
	}
	public void setReportDao(ReportDao reportDao)
	{
		this.reportDao = reportDao;
	}
	
	/**
	 * Adds filters that depend on the attribute's kind. A PortRange with min 8080 and max 8090
	 * gives a between filter on the destination port field, while min = max = 443 gives an equals
	 * filter on 443. An IcmpTypeCode matches its type against the source port field and its code
	 * against the destination port field. Any other attribute, or null, adds nothing, so only the
	 * time and protocol filters apply.
	 */
	private void addApplicationReportParameters(Application app, Collection<Groupable> reportParams)
	{
		ApplicationAttribute attr = app.getAttribute();
		
		if (attr instanceof PortRange)
		{
			PortRange pr = (PortRange) attr;
			
			if (pr.getMax() != pr.getMin())
			{
				reportParams.add(ReportParameterFactory.createBetweenReportParameter(ReportField.DESTINATION_PORT_ICMP_CODE, new Integer[] { pr.getMin(), pr.getMax() }));
			}
			
			else
			{
				reportParams.add(ReportParameterFactory.createEqualsReportParameter(ReportField.DESTINATION_PORT_ICMP_CODE, pr.getMin()));
			}
		}
		
		else if (attr instanceof IcmpTypeCode)
		{
			IcmpTypeCode itc = (IcmpTypeCode) attr;
			reportParams.add(ReportParameterFactory.createEqualsReportParameter(ReportField.SOURCE_PORT_ICMP_TYPE, itc.getType()));
			reportParams.add(ReportParameterFactory.createEqualsReportParameter(ReportField.DESTINATION_PORT_ICMP_CODE, itc.getCode()));
		}
	}
	
	//Matches the application's traffic between the start and end time
	private ReportParameterGroup createReportParameterGroup(Application app, Date startTime, Date endTime)
	{
		ReportParameterGroup rpg = new ReportParameterGroup();
		// AND means a record must satisfy the time, protocol and attribute filters together.
		rpg.setGroupingOperator(ReportParameterGroupingOperator.AND);
		
		Collection<Groupable> reportParams = new ArrayList<>();
		rpg.setParameters(reportParams);
		
		// Limits the query to the job's current window.
		reportParams.add(ReportParameterFactory.createBetweenReportParameter(ReportField.TIME, new Date[] { startTime, endTime }));
		reportParams.add(ReportParameterFactory.createEqualsReportParameter(ReportField.PROTOCOL_ID, app.getProtocol().getId()));
		addApplicationReportParameters(app, reportParams);
		
		if (getLogger().isTraceEnabled())
		{
			getLogger().trace("Created report with params: " + reportParams);
		}
		
		return rpg;
	}
	
	/**
	 * Builds a connection-records report for one application. The column order matters because
	 * updateAddressCollection reads the source address at index 0 and the destination at index 1.
	 * The total count is not requested because only the rows are used.
	 */
	private Report createReport(Application app, Date startTime, Date endTime)
	{
		Report report = new DefaultReport();
		report.setType(ReportType.CONNECTION_RECORDS);
		report.setWantTotalCount(false);
		report.setColumns(new ReportField[] { ReportField.SOURCE_IP_ADDRESS, ReportField.DESTINATION_IP_ADDRESS, ReportField.CONNECTION_COUNT });
		report.setParameters(createReportParameterGroup(app, startTime, endTime));
		
		return report;
	}
	
	/**
	 * Runs the report and adds the chosen ends of every row to the caller's set. Because the set
	 * is a HashSet, an address seen in many rows, or as both source and destination, is kept once.
	 */
	private void updateAddressCollection(Application app, Date startTime, Date endTime, Set<InetAddress> addresses, boolean includeSource, boolean includeDest)
	{
		if (getLogger().isTraceEnabled())
		{
			getLogger().trace("Getting unique addresses for app: " + app.getName() + ", start: " + startTime + ", end: " + endTime + ", use source: " + includeSource);
		}
		
		Report appActivityReport = createReport(app, startTime, endTime);
		ReportResult result = getReportDao().runReport(appActivityReport);
		
		// The double cast views the result as rows of values; each row is expected to follow the
		// column order set in createReport.
		for (List<?> row : (List<List<?>>) (List<?>) result.getResult())
		{
			if (getLogger().isTraceEnabled())
			{
				getLogger().trace("Processing result row: " + row);
			}
			
			if (includeSource)
			{
				addresses.add((InetAddress) row.get(0));	
			}
			
			if (includeDest)
			{
				addresses.add((InetAddress) row.get(1));
			}
		}
	}
	
	/**
	 * Chooses which ends of the traffic to collect. INCOMING keeps only destinations and OUTGOING
	 * keeps only sources. A null filter or any other value keeps both. OUTGOING has no break and
	 * runs on into default, which only breaks, so the outcome is the same.
	 */
	private Set<InetAddress> getAddressesForApplication(Application app, Date startTime, Date endTime)
	{
		Set<InetAddress> addresses = new HashSet<>();
		boolean checkSource = true;
		boolean checkDest = true;
		
		//The traffic direction filter decides whether source, destination or both addresses are used
		if (app.getDefaultNodeGroupTrafficDirectionFilter() != null)
		{
			switch (app.getDefaultNodeGroupTrafficDirectionFilter())
			{
				case INCOMING:
				{
					checkSource = false;
					break;
				}
				
				case OUTGOING:
				{
					checkDest = false;
				}
				
				default:
				{
					break;
				}
			}
		}
		
		updateAddressCollection(app, startTime, endTime, addresses, checkSource, checkDest);
		
		return addresses;
	}
	
	private int createNode(final InetAddress ip, final String reverseDns)
	{
		if (getLogger().isDebugEnabled())
		{
			getLogger().debug("Creating new node for IP " + ip.getHostAddress() + ", reverse dns: " + reverseDns);	
		}
		
		int nodeId = -1;
		
		// REQUIRES_NEW commits the node in its own transaction, apart from any transaction the
		// caller holds.
		TransactionTemplate tt = new TransactionTemplate(getTransactionManager(), new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
		
		try
		{
			nodeId = (Integer) tt.execute(new TransactionCallback()
			{

				@Override
				public Object doInTransaction(TransactionStatus status)
				{
					Node node = getDataObjectFactory().createNode();
					String name = ip.getHostAddress();
					String fqmn = (StringUtil.defined(reverseDns) ? reverseDns : name);
					
					node.setName(name);
					node.setFQMN(fqmn);
					
					Interface iface = getDataObjectFactory().createInterface();
					iface.setIpAddress(ip);
					
					node.setInterfaces(new HashSet<Interface>(Arrays.asList(new Interface[] { iface } )));
					
					return getNodeDao().save(node).getId();
				}
				
			});
		}
		
		catch (Exception e)
		{
			getLogger().error("Error creating new machine for IP " + ip, e);
		}
		
		return nodeId;
	}
	
	//Returns the number of newly created nodes and then the number of new group members
	private int[] associateNodes(Collection<InetAddress> addresses, NodeGroup group)
	{
		int[] new_updated_count = new int[] { 0, 0 };
		
		//Get old group associations
		Set<Integer> currentMemberIds = new HashSet<>();
		
		// A null member list is treated as an empty group.
		if (group.getMembers() != null)
		{
			for (Node member : group.getMembers())
			{
				currentMemberIds.add(member.getId());
			}
		}
		
		Set<Integer> newMemberIds = new HashSet<>(addresses.size());
		
		if (getLogger().isDebugEnabled())
		{
			getLogger().debug("Processing " + addresses.size() + " addresses for group " + group.getName());
		}
		
		Collection<Node> nodesWithFqhnOrIp = null;
		
		for (InetAddress address : addresses)
		{
			nodesWithFqhnOrIp = null;
			String dnsName = null;
			
			if (isUseReverseDns())
			{
				// If the lookup fails, Java returns the address's literal text, which is then
				// tried as an FQMN.
				dnsName = address.getCanonicalHostName();
			}
			
			int nodeId = -1;
			boolean newNode = false;
			
			if (getLogger().isTraceEnabled())
			{
				getLogger().trace("Processing address: " + address + ", rdns: " + dnsName);
			}
			
			if (StringUtil.defined(dnsName))
			{
				nodesWithFqhnOrIp = getNodeDao().getByFqmn(dnsName);
				
				if (getLogger().isTraceEnabled())
				{
					getLogger().trace("Found " + nodesWithFqhnOrIp.size() + " machines with fqhn " + dnsName);
				}
			}
			
			// Falls back to the IP lookup when there is no DNS name or no node has that FQMN.
			if (nodesWithFqhnOrIp == null || nodesWithFqhnOrIp.size() == 0)
			{
				nodesWithFqhnOrIp = getNodeDao().getByIp(address);
				
				if (getLogger().isTraceEnabled())
				{
					getLogger().trace("Found " + nodesWithFqhnOrIp.size() + " machines with ip " + address.getHostAddress());
				}
			}
			
			if (getLogger().isTraceEnabled())
			{
				getLogger().trace("Found " + (nodesWithFqhnOrIp != null ? nodesWithFqhnOrIp.size() : 0) + " nodes with ip address or reverse-dns name");
			}
			
			switch (nodesWithFqhnOrIp.size())
			{
				//Node not found, so create it.
				case 0:
				{
					nodeId = createNode(address, dnsName);
					new_updated_count[0]++;
					newNode = true;
					
					break;
				}
				
				case 1:
				{
					nodeId = nodesWithFqhnOrIp.iterator().next().getId();
					break;
				}
				
				//More than one match is ambiguous, so no association is made
				default:
				{
					if (getLogger().isDebugEnabled())
					{
						getLogger().debug("More than one node found with IP.  Cannot do association");
					}
					
					break;
				}
			}
			
			//A node id of -1 means no single node could be found or created
			if (nodeId != -1)
			{
				if (getLogger().isDebugEnabled())
				{
					getLogger().debug("Found node: " + nodeId);
				}
				
				// Current members are skipped, so only real additions are saved and counted.
				if (!currentMemberIds.contains(nodeId))
				{
					newMemberIds.add(nodeId);
					new_updated_count[1]++;
				}
			}
		}
		
		// The group is saved only when at least one member is new.
		if (newMemberIds.size() > 0)
		{
			if (getLogger().isDebugEnabled())
			{
				getLogger().debug("Group association updated.  Will save");
			}
			
			updateGroupAssociations(group, newMemberIds);
		}
		
		return new_updated_count;
	}
	
	/**
	 * Adds the new members inside a new transaction. The group is reloaded by id and each node is
	 * loaded by id there, instead of using the caller's objects. A failure is logged and
	 * swallowed, so the job goes on to the next application.
	 */
	private void updateGroupAssociations(final NodeGroup group, final Set<Integer> newMemberIds)
	{
		if (getLogger().isDebugEnabled())
		{
			getLogger().debug("Adding " + newMemberIds.size() + " new members to group " + group.getName());
		}
		
		TransactionTemplate tt = new TransactionTemplate(getTransactionManager(), new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
		
		try
		{
			tt.execute(new TransactionCallback()
			{

				@Override
				public Object doInTransaction(TransactionStatus status)
				{
					NodeGroup transactionGroup = getNodeGroupDao().getById(group.getId());
					
					// A group with no member set gets an empty one before nodes are added.
					if (transactionGroup.getMembers() == null)
					{
						transactionGroup.setMembers(new HashSet<Node>(newMemberIds.size()));
					}
					
					Node memberNode = null;
					
					for (Integer memberId : newMemberIds)
					{
						memberNode = getNodeDao().getById(memberId);
						
						if (getLogger().isTraceEnabled())
						{
							getLogger().trace("Adding: " + memberNode.getName());
						}
						
						transactionGroup.getMembers().add(memberNode);
					}
					
					return getNodeGroupDao().save(transactionGroup);
				}
				
			});
		}
		
		catch (Exception e)
		{
			getLogger().error("Error updating group associations for group: " + group.getName(), e);
		}
	}
	
	//Returns the number of newly created nodes and then the number of new group members
	private int[] processApplication(Application app, Date startTime, Date endTime)
	{
		if (getLogger().isTraceEnabled())
		{
			getLogger().trace("Processing app: " + app.getName());
		}
		
		int[] app_status_counts = new int[] { 0, 0 };
		
		if (app.getDefaultNodeGroup() != null)
		{
			if (getLogger().isDebugEnabled())
			{
				getLogger().debug("Application " + app.getName() + " is associated with group " + app.getDefaultNodeGroup().getName() + ".  Will query for " + app.getAttribute() + ", protocol " + app.getProtocol().getName()); 
			}
			
			Collection<InetAddress> appAddresses = getAddressesForApplication(app, startTime, endTime);
			
			if (appAddresses.size() > 0)
			{
				app_status_counts = associateNodes(appAddresses, app.getDefaultNodeGroup());			
			}
			
			if (getLogger().isDebugEnabled())
			{
				getLogger().debug("Found " + appAddresses.size() + " addresses for app");
			}
		}
		
		else
		{
			if (getLogger().isTraceEnabled())
			{
				getLogger().trace("App not associated with node group.  Ignoring");
			}
		}
		
		return app_status_counts;
	}
	
	@Override
	protected Object executeImpl() throws Exception
	{
		String lastExecutionTimeString = (String) getStorableJob().getAttributes().get(LAST_EXECUTION_TIME_MS_PROPERTY_NAME);
		Date startTime = null;
		Date endTime = new Date();
		
		if (StringUtil.defined(lastExecutionTimeString))
		{
			//Continue from where the previous run ended
			startTime = new Date(Long.parseLong(lastExecutionTimeString));
		}
		
		else
		{
			if (getLogger().isDebugEnabled())
			{
				getLogger().debug("No previous execution time.  Will use job period");
			}
			
			startTime = new Date(System.currentTimeMillis() - getJobPeriodMs());
		}
		
		if (getLogger().isDebugEnabled())
		{
			getLogger().debug("Will query records from " + startTime + " to " + endTime);
		}
		
		int[] status_counts = new int[] { 0, 0 };
		int[] app_status_counts = null;
		
		for (Application app : getApplicationDao().getAll())
		{
			app_status_counts = processApplication(app, startTime, endTime);
			
			status_counts[0] += app_status_counts[0];
			status_counts[1] += app_status_counts[1];
		}
		
		// Reached only after every application is processed. If an exception escapes first, the
		// stored time is not advanced.
		getStorableJob().getAttributes().put(LAST_EXECUTION_TIME_MS_PROPERTY_NAME, Long.toString(endTime.getTime()));
		
		// Reports the totals summed over all applications: nodes created, then new group members.
		return (Strings.getString("QuartzApplicationNodeGroupAssociationJob.Status.Format", new Object[] { status_counts[0], status_counts[1] }));
	}
}
