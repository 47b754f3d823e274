package com.bellator.identity.common.data;

/**
 * A factory used for instantiating both ORM entities
 * and interface data objects.
 */
public interface DataObjectFactory {
	
	/**
	 * Creates a new ReportFilter. There is no copying overload for this type.
	 */
	public ReportFilter createReportFilter();
	
	/**
	 * Creates a new {@link Gateway} data object.
	 * 
	 * @return  The created object.
	 */
	public Gateway createGateway();
	
	/**
	 * Creates a new {@link Gateway} data object,
	 * from the supplied data object.
	 * 
	 * @param asset  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public Gateway createGateway(Asset asset);
	
	/**
	 * Creates a new {@link Gateway} data object,
	 * from the supplied data object.
	 * 
	 * @param asset  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @param lightweight  True if the object should be lightweight.
	 * @return  The created object.
	 */
	public Gateway createGateway(Asset asset, boolean lightweight);
	
	/**
	 * Creates a new {@link Node} data object.
	 * 
	 * @return  The created object.
	 */
	public Node createNode();
	
	/**
	 * Creates a new {@link Node} data object,
	 * from the supplied data object.
	 * 
	 * @param asset  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public Node createNode(Asset asset);
	
	/**
	 * Creates a new {@link Node} data object,
	 * from the supplied data object.
	 * 
	 * @param asset  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @param lightweight  True if the object should be lightweight.
	 * @return  The created object.
	 */
	public Node createNode(Asset asset, boolean lightweight);
	
	/**
	 * Creates a new {@link Network} data object.
	 * 
	 * @return  The created object.
	 */
	public Network createNetwork();
	
	/**
	 * Creates a new {@link Network} data object,
	 * from the supplied data object.
	 * 
	 * @param asset  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public Network createNetwork(Asset asset);
	
	/**
	 * Creates a new {@link Domain} data object.
	 * 
	 * @return  The created object.
	 */
	public Domain createDomain();
	
	/**
	 * Creates a new {@link Domain} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public Domain createDomain(Domain original);
	
	/**
	 * Creates a new {@link Policy} data object.
	 * 
	 * @return  The created object.
	 */
	public Policy createPolicy();
	
	/**
	 * Creates a new {@link Policy} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public Policy createPolicy(Policy original);
	
	/**
	 * Creates a new {@link SimplePolicy} data object.
	 * 
	 * @return  The created object.
	 */
	public SimplePolicy createSimplePolicy();
	
	/**
	 * Creates a new {@link SimplePolicy} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public SimplePolicy createSimplePolicy(SimplePolicy original);
	
	/**
	 * Builds a SimplePolicy from a general Policy. Java picks between this and the SimplePolicy
	 * overload by the argument's declared type. A SimplePolicy held in a Policy variable therefore
	 * comes here.
	 */
	public SimplePolicy createSimplePolicy(Policy original);
	
	/**
	 * Creates a new {@link Role} data object.
	 * 
	 * @return  The created object.
	 */
	public Role createRole();
	
	/**
	 * Creates a new {@link Role} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public Role createRole(Role original);
	
	/**
	 * Creates a new {@link Application} data object.
	 * 
	 * @return  The created object.
	 */
	public Application createApplication();
	
	/**
	 * Creates a new {@link Application} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public Application createApplication(Application original);
	
	/**
	 * Creates a new, empty ApplicationInstance. The copying form follows.
	 */
	public ApplicationInstance createApplicationInstance();
	
	/**
	 * Creates a new {@link ApplicationInstance} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public ApplicationInstance createApplicationInstance(ApplicationInstance original);
	
	/**
	 * Creates a new {@link User} data object.
	 * 
	 * @return  The created object.
	 */
	public User createUser();
	
	/**
	 * Creates a new {@link User} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public User createUser(User original);
	
	/**
	 * Creates a new {@link Group} data object.
	 * 
	 * @return  The created object.
	 */
	public Group createGroup();
	
	/**
	 * Creates a new {@link Group} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public Group createGroup(Group original);
	
	/**
	 * Creates a new {@link TrustedNetwork} data object.
	 * 
	 * @return  The created object.
	 */
	public TrustedNetwork createTrustedNetwork();
	
	/**
	 * Creates a new {@link TrustedNetwork} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public TrustedNetwork createTrustedNetwork(TrustedNetwork original);
	
	/**
	 * Creates a new {@link Key} data object.
	 * 
	 * @return  The created object.
	 */
	public Key createKey();
	
	/**
	 * Creates a new {@link Key} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public Key createKey(Key original);
	
	/**
	 * Creates a new {@link Protocol} data object.
	 * 
	 * @return  The created object.
	 */
	public Protocol createProtocol();
	
	/**
	 * Creates a new {@link Protocol} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public Protocol createProtocol(Protocol original);
	
	/**
	 * Creates a new {@link Portal} data object.
	 * 
	 * @return  The created object.
	 */
	public Portal createPortal();
	
	/**
	 * Creates a new {@link Portal} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public Portal createPortal(Portal original);
	
	/**
	 * Creates a new, empty TimeWindow. The copying form follows.
	 */
	public TimeWindow createTimeWindow();
	
	/**
	 * Creates a new {@link TimeWindow} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public TimeWindow createTimeWindow(TimeWindow original);
	
	/**
	 * Creates a new {@link Interface} data object.
	 * 
	 * @return  The created object.
	 */
	public Interface createInterface();
	
	/**
	 * Creates a new {@link Interface} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public Interface createInterface(Interface original);
	
	/**
	 * Creates a new {@link LogRecord} data object.
	 * 
	 * @return  The created object.
	 */
	public LogRecord createLogRecord();
	
	/**
	 * Creates a new {@link LogRecord} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public LogRecord createLogRecord(LogRecord original);
	
	/**
	 * Creates a new {@link NodeGroup} data object.
	 * 
	 * @return  The created object.
	 */
	public NodeGroup createNodeGroup();
	
	/**
	 * Creates a new {@link NodeGroup} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public NodeGroup createNodeGroup(Asset original);
	
	/**
	 * Creates a new {@link DomainController} data object.
	 * 
	 * @return  The created object.
	 */
	public DomainController createDomainController();
	
	/**
	 * Creates a new {@link DomainController} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public DomainController createDomainController(DomainController original);
	
	
	/**
	 * Assembles an Appliance from its information and status. There is no empty or copying form.
	 */
	public Appliance createAppliance(ApplianceInformation applianceInformation, ApplianceStatus applianceStatus);
	
	/**
	 * Creates a new ApplianceConfiguration. There is no copying form.
	 */
	public ApplianceConfiguration createApplianceConfiguration();
	
	
	/**
	 * Creates appliance information for the given identifier.
	 */
	public ApplianceInformation createApplianceInformation(String applianceIdentifier);
	
	/**
	 * The ten component statuses are positional and all share one type, so the compiler cannot
	 * catch two swapped arguments. Call sites must keep this exact order.
	 */
	public ApplianceStatus createApplianceStatus(ApplianceComponentStatus toolsStatus, 
		ApplianceComponentStatus appStatus, ApplianceComponentStatus updateDaemonStatus, 
		ApplianceComponentStatus systemUpdateStatus, ApplianceComponentStatus appUpdateStatus, 
		ApplianceComponentStatus hardwareStatus, ApplianceComponentStatus networkingStatus,
		ApplianceComponentStatus hostnameStatus, ApplianceComponentStatus lastChangeStatus,
		ApplianceComponentStatus componentStatuses);
		
	/**
	 * Builds a single component status from a status type, a component identifier and a message.
	 */
	public ApplianceComponentStatus createApplianceComponentStatus(ApplianceComponentStatus.StatusType normalStatus, String componentIdentifier, String statusMessage);
	
	/**
	 * The V2 appliance pairs the same ApplianceInformation with an ApplianceStatusV2.
	 */
	public ApplianceV2 createApplianceV2(ApplianceInformation applianceInformation, ApplianceStatusV2 applianceStatus);
	
	/**
	 * Takes the same positional order as createApplianceStatus, with the V2 component type.
	 */
	public ApplianceStatusV2 createApplianceStatusV2(ApplianceComponentStatusV2 toolsStatus, 
		ApplianceComponentStatusV2 appStatus, ApplianceComponentStatusV2 updateDaemonStatus, 
		ApplianceComponentStatusV2 systemUpdateStatus, ApplianceComponentStatusV2 appUpdateStatus, 
		ApplianceComponentStatusV2 hardwareStatus, ApplianceComponentStatusV2 networkingStatus,
		ApplianceComponentStatusV2 hostnameStatus, ApplianceComponentStatusV2 lastChangeStatus,
		ApplianceComponentStatusV2 componentStatuses);
	
	/**
	 * Converts a first-version ApplianceStatus into the V2 form.
	 */
	public ApplianceStatusV2 createApplianceStatusV2(ApplianceStatus applianceStatus);
	
	/**
	 * The V2 component status takes its status as a String rather than a StatusType.
	 */
	public ApplianceComponentStatusV2 createApplianceComponentStatusV2(String statusName, String status, String statusMessage);
	
	/**
	 * Converts a first-version component status, with the V2 status string given separately.
	 */
	public ApplianceComponentStatusV2 createApplianceComponentStatusV2(ApplianceComponentStatus componentStatus, String status);
	
	/**
	 * Creates a new {@link FirewallHealthCheckComponent} data object.
	 * 
	 * @return  The created object.
	 */
	public FirewallHealthCheckComponent createFirewallHealthCheckComponent();

	/**
	 * Creates a new {@link FirewallHealthCheckComponent} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public FirewallHealthCheckComponent createFirewallHealthCheckComponent(FirewallHealthCheckComponent original);
	
	/**
	 * Creates a new {@link AntiSpywareHealthCheckComponent} data object.
	 * 
	 * @return  The created object.
	 */
	public AntiSpywareHealthCheckComponent createAntiSpywareHealthCheckComponent();
	
	/**
	 * Creates a new {@link AntiSpywareHealthCheckComponent} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public AntiSpywareHealthCheckComponent createAntiSpywareHealthCheckComponent(AntiSpywareHealthCheckComponent original);
	
	/**
	 * Creates a new {@link AntiVirusHealthCheckComponent} data object.
	 * 
	 * @return  The created object.
	 */
	public AntiVirusHealthCheckComponent createAntiVirusHealthCheckComponent();
	
	/**
	 * Creates a new {@link AntiVirusHealthCheckComponent} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public AntiVirusHealthCheckComponent createAntiVirusHealthCheckComponent(AntiVirusHealthCheckComponent original);
	
	/**
	 * Creates a new {@link OsPatchHealthCheckComponent} data object.
	 * 
	 * @return  The created object.
	 */
	public OsPatchHealthCheckComponent createOsPatchHealthCheckComponent();
	
	/**
	 * Creates a new {@link OsPatchHealthCheckComponent} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public OsPatchHealthCheckComponent createOsPatchHealthCheckComponent(OsPatchHealthCheckComponent original);
	
	/**
	 * Creates a new {@link RemediationHealthCheckComponent} data object.
	 * 
	 * @return  The created object.
	 */
	public RemediationHealthCheckComponent createRemediationHealthCheckComponent();
	
	/**
	 * Creates a new {@link RemediationHealthCheckComponent} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public RemediationHealthCheckComponent createRemediationHealthCheckComponent(RemediationHealthCheckComponent original);
	
	/**
	 * Creates a new {@link HealthCheckResult} data object.
	 * 
	 * @return  The created object.
	 */
	public HealthCheckResult createHealthCheckResult();
	
	/**
	 * Creates a new {@link HealthResultSummary} data object.
	 * @return The created object.
	 */
	public HealthResultSummary createHealthResultSummary();
	
	/**
	 * Creates a new {@link HealthResultSummary} data object.
	 *
	 * @param original  The data object to copy, or null to create a
	 * new, empty instance
	 * @return The created object.
	 */
	public HealthResultSummary createHealthResultSummary(HealthResultSummary original);
	
	/**
	 * Creates a new {@link HealthCheckResult} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public HealthCheckResult createHealthCheckResult(HealthCheckResult original);
	
	/**
	 * Creates a new {@link HealthResultFactor} data object.
	 * 
	 * @return  The created object.
	 */
	public HealthResultFactor createHealthResultFactor();
	
	/**
	 * Creates a new {@link HealthResultFactor} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public HealthResultFactor createHealthResultFactor(HealthResultFactor original);
	
	/**
	 * Creates a new {@link HealthResultFactorComponent} data object.
	 * 
	 * @return  The created object.
	 */
	public HealthResultFactorComponent createHealthResultFactorComponent();
	
	/**
	 * Creates a new {@link HealthResultFactorComponent} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public HealthResultFactorComponent createHealthResultFactorComponent(HealthResultFactorComponent original);
	
	/**
	 * Creates a new {@link HealthResultLevelDescriptor} data object.
	 * 
	 * @return  The created object.
	 */
	public HealthResultLevelDescriptor createHealthResultLevelDescriptor();
	
	/**
	 * Creates a new {@link HealthResultLevelDescriptor} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public HealthResultLevelDescriptor createHealthResultLevelDescriptor(HealthResultLevelDescriptor original);
	
	/**
	 * Creates a new {@link HealthProductDefinition} data object.
	 * 
	 * @return  The created object.
	 */
	public HealthProductDefinition createHealthProductDefinition();
	
	/**
	 * Creates a new {@link HealthProductDefinition} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public HealthProductDefinition createHealthProductDefinition(HealthProductDefinition original);
	
	/**
	 * Creates a new {@link HealthLevelConfiguration} data object.
	 * 
	 * @return  The created object.
	 */
	public HealthLevelConfiguration createHealthLevelConfiguration();
	
	/**
	 * Creates a new {@link HealthLevelConfiguration} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public HealthLevelConfiguration createHealthLevelConfiguration(HealthLevelConfiguration original);
	
	/**
	 * Creates a new {@link SystemHealthCheckConfiguration} data object.
	 * 
	 * @return  The created object.
	 */
	public SystemHealthCheckConfiguration createSystemHealthCheckConfiguration();
	
	/**
	 * Creates a new {@link SystemHealthCheckConfiguration} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public SystemHealthCheckConfiguration createSystemHealthCheckConfiguration(SystemHealthCheckConfiguration original);
	
	/**
	 * Creates a new {@link OsHealthCheckConfiguration} data object.
	 * 
	 * @return  The created object.
	 */
	public OsHealthCheckConfiguration createOsHealthCheckConfiguration();
	
	/**
	 * Creates a new {@link OsHealthCheckConfiguration} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public OsHealthCheckConfiguration createOsHealthCheckConfiguration(OsHealthCheckConfiguration original);
	
	/**
	 * Creates a new {@link DataExportJob} data object.
	 * 
	 * @return  The created object.
	 */
	public DataExportJob createDataExportJob();
	
	/**
	 * Creates a new {@link DataExportJob} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public DataExportJob createDataExportJob(DataExportJob original);
	
	/**
	 * Creates a new {@link RemoteCopyMethod} data object.
	 * 
	 * @return  The created object.
	 */
	public RemoteCopyMethod createRemoteCopyMethod();
	
	/**
	 * Creates a new {@link RemoteCopyMethod} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public RemoteCopyMethod createRemoteCopyMethod(RemoteCopyMethod original);
	
	/**
	 * Creates a new {@link StorableJob} data object.
	 * 
	 * @return  The created object.
	 */
	public StorableJob createStorableJob();
	
	/**
	 * Creates a new {@link StorableJob} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public StorableJob createStorableJob(StorableJob original);
	
	/**
	 * Creates a new, empty AlertJob.
	 */
	public AlertJob createAlertJob();
	
	/**
	 * The source is a generic StorableJob rather than an AlertJob.
	 */
	public AlertJob createAlertJob(StorableJob original);
	
	/**
	 * Creates a new, empty BackupRestoreJob.
	 */
	public BackupRestoreJob createBackupRestoreJob();
	
	/**
	 * Creates a BackupRestoreJob with the archive flag set as given.
	 */
	public BackupRestoreJob createBackupRestoreJob(boolean isArchive);
	
	/**
	 * Copying form for BackupRestoreJob.
	 */
	public BackupRestoreJob createBackupRestoreJob(BackupRestoreJob original);
	
	/**
	 * Creates a new, empty HostedApplication. The copying form follows.
	 */
	public HostedApplication createHostedApplication();
	
	public HostedApplication createHostedApplication(HostedApplication original);
	
	/**
	 * Creates a new {@link ReportCategory} data object.
	 * 
	 * @return  The created object.
	 */
	public ReportCategory createReportCategory();
	
	/**
	 * Creates a new {@link ReportCategory} data object,
	 * from the supplied data object.
	 * 
	 * @param original  The data object to copy, or null to create a 
	 * new, empty instance.
	 * @return  The created object.
	 */
	public ReportCategory createReportCategory(ReportCategory original);

	/**
	 * From here on, each type has an empty form and a copying form taking an instance of the same
	 * type.
	 */
	public CustomReport createCustomReport();
	
	public CustomReport createCustomReport(CustomReport original);
	
	public ReportApprover createReportApprover();
	
	public ReportApprover createReportApprover(ReportApprover original);
	
	public ArchivedReport createArchivedReport();
	
	public ArchivedReport createArchivedReport(ArchivedReport original);
	
	public ReportApproval createReportApproval();
	
	public ReportApproval createReportApproval(ReportApproval original);
	
	public ServiceLevel createServiceLevel();
	
	public ServiceLevel createServiceLevel(ServiceLevel original);
	
	public ChargePlan createChargePlan();
	
	public ChargePlan createChargePlan(ChargePlan original);
	
	public ApplicationGroup createApplicationGroup();
	
	public ApplicationGroup createApplicationGroup(ApplicationGroup original);
	
	public Alert createAlert();
	
	public Alert createAlert(Alert original);

	/**
	 * Creates a new, empty DesktopApplication. The copying form follows.
	 */
	public DesktopApplication createDesktopApplication();
	
	public DesktopApplication createDesktopApplication(DesktopApplication original);

}
