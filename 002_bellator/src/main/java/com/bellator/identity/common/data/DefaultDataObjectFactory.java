/*
 * Maps each data interface of this package to its Default implementation, so callers depend on
 * DataObjectFactory rather than on concrete classes. Each method only calls one constructor, or
 * another method of this factory, and returns the new object. The factory declares no fields,
 * caches nothing and needs no call order, so one instance can serve any number of callers. Most
 * types come in pairs: a no-argument method for a fresh object, and a one-argument method that
 * passes an existing object to the implementation's constructor to build a new one from it. A few
 * methods instead convert between versions, accept a general Asset or take an extra flag.
 */
package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;

/**
 *
 * Default implementation of the DataObjectFactory for the data classes of this package.
 *
 */
public class DefaultDataObjectFactory extends LoggingObject implements DataObjectFactory {

    /**
     * Returns a new DefaultReportFilter on every call. No instance is shared between callers, so
     * changes made to one filter cannot show up in another.
     */
    @Override
    public ReportFilter createReportFilter() {
        return new DefaultReportFilter();
    }

    @Override
    public OsPatchHealthCheckComponent createOsPatchHealthCheckComponent() {
        return new DefaultOsPatchHealthCheckComponent();
    }

    /**
     * The source component goes straight to the DefaultOsPatchHealthCheckComponent constructor.
     * That constructor, not this method, decides what is copied and what a null argument does. The
     * copy overloads below follow the same pattern.
     */
    @Override
    public OsPatchHealthCheckComponent createOsPatchHealthCheckComponent(OsPatchHealthCheckComponent osPatchConfig) {
        return new DefaultOsPatchHealthCheckComponent(osPatchConfig);
    }

    @Override
    public AntiSpywareHealthCheckComponent createAntiSpywareHealthCheckComponent() {
        return new DefaultAntiSpywareHealthCheckComponent();
    }

    @Override
    public AntiSpywareHealthCheckComponent createAntiSpywareHealthCheckComponent(AntiSpywareHealthCheckComponent ashcComponent) {
        return new DefaultAntiSpywareHealthCheckComponent(ashcComponent);
    }

    @Override
    public AntiVirusHealthCheckComponent createAntiVirusHealthCheckComponent() {
        return new DefaultAntiVirusHealthCheckComponent();
    }

    @Override
    public AntiVirusHealthCheckComponent createAntiVirusHealthCheckComponent(AntiVirusHealthCheckComponent avhcComponent) {
        return new DefaultAntiVirusHealthCheckComponent(avhcComponent);
    }

    /**
     * Builds the version 2 appliance from an information object and an ApplianceStatusV2. The
     * version 1 method at 53 takes the same information type but the older ApplianceStatus, so
     * each version's status stays paired with its own appliance class.
     */
    @Override
    public ApplianceV2 createApplianceV2(ApplianceInformation applianceInfo, ApplianceStatusV2 applianceStatus) {
        return new DefaultApplianceV2(applianceInfo, applianceStatus);
    }

    @Override
    public Appliance createAppliance(ApplianceInformation applianceInfo, ApplianceStatus applianceStatus) {
        return new DefaultAppliance(applianceInfo, applianceStatus);
    }

    /**
     * Version 2 component statuses carry a name and a String statusType. The version 1 method at
     * 70 uses the ApplianceComponentStatus.StatusType enum and takes no name.
     */
    @Override
    public ApplianceComponentStatusV2 createApplianceComponentStatusV2(String name, String statusType,
            String details) {
        return new DefaultApplianceComponentStatusV2(name, statusType, details);
    }

    /**
     * Converts a version 1 component status into version 2. The name is passed separately because
     * the version 1 factory method never receives one, so the old object has no name to carry
     * over.
     */
    @Override
    public ApplianceComponentStatusV2 createApplianceComponentStatusV2(ApplianceComponentStatus componentStatusV1,
            String name) {
        return new DefaultApplianceComponentStatusV2(componentStatusV1, name);
    }

    /**
     * The arguments are the enum status type, a details string and an error string, passed in that
     * order to the constructor. The version 2 form has no error argument.
     */
    @Override
    public ApplianceComponentStatus createApplianceComponentStatus(ApplianceComponentStatus.StatusType statusType,
            String details, String error) {
        return new DefaultApplianceComponentStatus(statusType, details, error);
    }

    @Override
    public ApplianceConfiguration createApplianceConfiguration() {
        return new DefaultApplianceConfiguration();
    }

    @Override
    public ApplianceInformation createApplianceInformation(String version) {
        return new DefaultApplianceInformation(version);
    }

    /**
     * All ten arguments have the same type and are forwarded by position. Swapping two of them
     * still compiles and runs. For example, putting bridgeStatus in the passwordStatus slot would
     * make the result report the bridge state as the password state, so callers must keep the
     * order of this parameter list.
     */
    @Override
    public ApplianceStatusV2 createApplianceStatusV2(ApplianceComponentStatusV2 softwareUpgradeStatus,
            ApplianceComponentStatusV2 passwordStatus,
            ApplianceComponentStatusV2 bridgeStatus, ApplianceComponentStatusV2 grdFileStatus,
            ApplianceComponentStatusV2 hardDriveStatus,
            ApplianceComponentStatusV2 identityCaptureStatus, ApplianceComponentStatusV2 policyStatus,
            ApplianceComponentStatusV2 servicesStaus,
            ApplianceComponentStatusV2 systemIdentityStatus, ApplianceComponentStatusV2 systemModuleStatus) {
        return new DefaultApplianceStatusV2(softwareUpgradeStatus, passwordStatus,
                bridgeStatus, grdFileStatus, hardDriveStatus, identityCaptureStatus,
                policyStatus, servicesStaus, systemIdentityStatus, systemModuleStatus);
    }

    /**
     * Upgrades a whole version 1 ApplianceStatus in one call. This lets code that only holds the
     * older status still obtain an ApplianceStatusV2 without building ten component statuses by
     * hand.
     */
    @Override
    public ApplianceStatusV2 createApplianceStatusV2(ApplianceStatus statusV1) {
        return new DefaultApplianceStatusV2(statusV1);
    }

    /**
     * Same positional rule as the version 2 method above. The ten ApplianceComponentStatus
     * arguments go to DefaultApplianceStatus in exactly this order, and a mix-up is not caught by
     * the compiler.
     */
    @Override
    public ApplianceStatus createApplianceStatus(ApplianceComponentStatus softwareUpgradeStatus,
            ApplianceComponentStatus passwordStatus,
            ApplianceComponentStatus bridgeStatus, ApplianceComponentStatus grdFileStatus,
            ApplianceComponentStatus hardDriveStatus,
            ApplianceComponentStatus identityCaptureStatus, ApplianceComponentStatus policyStatus,
            ApplianceComponentStatus servicesStaus,
            ApplianceComponentStatus systemIdentityStatus, ApplianceComponentStatus systemModuleStatus) {
        return new DefaultApplianceStatus(softwareUpgradeStatus, passwordStatus,
                bridgeStatus, grdFileStatus, hardDriveStatus, identityCaptureStatus,
                policyStatus, servicesStaus, systemIdentityStatus, systemModuleStatus);
    }

    @Override
    public Application createApplication() {
        return new DefaultApplication();
    }

    @Override
    public Application createApplication(Application app) {
        return new DefaultApplication(app);
    }

    @Override
    public ApplicationInstance createApplicationInstance() {
        return new DefaultApplicationInstance();
    }

    @Override
    public ApplicationInstance createApplicationInstance(ApplicationInstance app) {
        return new DefaultApplicationInstance(app);
    }

    /**
     * Creates a backup/restore job without the isRestore flag, leaving its initial value to the
     * no-argument constructor.
     */
    @Override
    public BackupRestoreJob createBackupRestoreJob() {
        return new DefaultBackupRestoreJob();
    }

    /**
     * Passes isRestore unchanged to the constructor. This is the only overload here that lets the
     * caller set that flag at creation time.
     */
    @Override
    public BackupRestoreJob createBackupRestoreJob(boolean isRestore) {
        return new DefaultBackupRestoreJob(isRestore);
    }

    /**
     * Builds a new job from an existing BackupRestoreJob rather than returning the argument
     * itself.
     */
    @Override
    public BackupRestoreJob createBackupRestoreJob(BackupRestoreJob backupJob) {
        return new DefaultBackupRestoreJob(backupJob);
    }

    @Override
    public DataExportJob createDataExportJob() {
        return new DefaultDataExportJob();
    }

    @Override
    public DataExportJob createDataExportJob(DataExportJob exportJob) {
        return new DefaultDataExportJob(exportJob);
    }

    @Override
    public Domain createDomain() {
        return new DefaultDomain();
    }

    @Override
    public Domain createDomain(Domain domain) {
        return new DefaultDomain(domain);
    }

    @Override
    public DomainController createDomainController() {
        return new DefaultDomainController();
    }

    @Override
    public DomainController createDomainController(DomainController domainController) {
        return new DefaultDomainController(domainController);
    }

    public DomainImportJob createDomainImportJob() {
        return new DefaultDomainImportJob();
    }

    public DomainImportJob createDomainImportJob(DomainImportJob domainImportJob) {
        return new DefaultDomainImportJob(domainImportJob);
    }

    @Override
    public FirewallHealthCheckComponent createFirewallHealthCheckComponent() {
        return new DefaultFirewallHealthCheckComponent();
    }

    @Override
    public FirewallHealthCheckComponent createFirewallHealthCheckComponent(FirewallHealthCheckComponent firewallHealthCheckComponent) {
        return new DefaultFirewallHealthCheckComponent(firewallHealthCheckComponent);
    }

    @Override
    public com.bellator.identity.common.data.Gateway createGateway() {
        return new DefaultGateway();
    }

    /**
     * Accepts any Asset, not only a Gateway, and delegates with resetOwnedChildren set to false.
     * Both overloads therefore construct through the two-argument method, so a subclass that
     * overrides that method also changes what this one returns.
     */
    @Override
    public com.bellator.identity.common.data.Gateway createGateway(Asset g) {
        return createGateway(g, false);
    }

    /**
     * The resetOwnedChildren flag is forwarded untouched to DefaultGateway. The one-argument
     * overload always supplies false.
     */
    @Override
    public com.bellator.identity.common.data.Gateway createGateway(Asset g,
            boolean resetOwnedChildren) {
        return new DefaultGateway(g, resetOwnedChildren);
    }

    @Override
    public com.bellator.identity.common.data.Group createGroup() {
        return new DefaultGroup();
    }

    /**
     * Builds a new DefaultGroup from an existing Group. Like Gateway and Network, the return type
     * is written fully qualified.
     */
    @Override
    public com.bellator.identity.common.data.Group createGroup(Group g) {
        return new DefaultGroup(g);
    }

    @Override
    public HealthCheckResult createHealthCheckResult() {
        return new DefaultHealthCheckResult();
    }

    @Override
    public HealthCheckResult createHealthCheckResult(HealthCheckResult hcr) {
        return new DefaultHealthCheckResult(hcr);
    }

    @Override
    public HealthLevelConfiguration createHealthLevelConfiguration() {
        return new DefaultHealthLevelConfiguration();
    }

    @Override
    public HealthLevelConfiguration createHealthLevelConfiguration(HealthLevelConfiguration healthLevelConfiguration) {
        return new DefaultHealthLevelConfiguration(healthLevelConfiguration);
    }

    @Override
    public HealthProductDefinition createHealthProductDefinition() {
        return new DefaultHealthProductDefinition();
    }

    @Override
    public HealthProductDefinition createHealthProductDefinition(HealthProductDefinition definition) {
        return new DefaultHealthProductDefinition(definition);
    }

    @Override
    public HealthResultFactor createHealthResultFactor() {
        return new DefaultHealthResultFactor();
    }

    @Override
    public HealthResultFactor createHealthResultFactor(HealthResultFactor hrf) {
        return new DefaultHealthResultFactor(hrf);
    }

    @Override
    public HealthResultFactorComponent createHealthResultFactorComponent() {
        return new DefaultHealthResultFactorComponent();
    }

    @Override
    public HealthResultFactorComponent createHealthResultFactorComponent(HealthResultFactorComponent hrfc) {
        return new DefaultHealthResultFactorComponent(hrfc);
    }

    @Override
    public HealthResultLevelDescriptor createHealthResultLevelDescriptor() {
        return new DefaultHealthResultLevelDescriptor();
    }

    @Override
    public HealthResultLevelDescriptor createHealthResultLevelDescriptor(HealthResultLevelDescriptor hrld) {
        return new DefaultHealthResultLevelDescriptor(hrld);
    }

    @Override
    public Interface createInterface() {
        return new DefaultInterface();
    }

    @Override
    public Interface createInterface(Interface i) {
        return new DefaultInterface(i);
    }

    @Override
    public Key createKey() {
        return new DefaultKey();
    }

    @Override
    public Key createKey(Key key) {
        return new DefaultKey(key);
    }

    @Override
    public LogRecord createLogRecord() {
        return new DefaultLogRecord();
    }

    @Override
    public LogRecord createLogRecord(LogRecord record) {
        return new DefaultLogRecord(record);
    }

    @Override
    public com.bellator.identity.common.data.Network createNetwork() {
        return new DefaultNetwork();
    }

    /**
     * Takes a general Asset rather than a Network, so any asset can be passed as the source of the
     * new DefaultNetwork.
     */
    @Override
    public com.bellator.identity.common.data.Network createNetwork(Asset n) {
        return new DefaultNetwork(n);
    }

    @Override
    public Node createNode() {
        return new DefaultNode();
    }

    /**
     * Mirrors createGateway: delegates with resetOwnedObjects false, so every Node built from an
     * Asset goes through the two-argument overload.
     */
    @Override
    public Node createNode(Asset n) {
        return createNode(n, false);
    }

    /**
     * resetOwnedObjects goes to DefaultNode as given. Passing true is only possible through this
     * overload.
     */
    @Override
    public Node createNode(Asset n, boolean resetOwnedObjects) {
        return new DefaultNode(n, resetOwnedObjects);
    }

    @Override
    public NodeGroup createNodeGroup() {
        return new DefaultNodeGroup();
    }

    /**
     * Like createNetwork, this builds from any Asset, not a NodeGroup.
     */
    @Override
    public NodeGroup createNodeGroup(Asset ng) {
        return new DefaultNodeGroup(ng);
    }

    @Override
    public OsHealthCheckConfiguration createOsHealthCheckConfiguration() {
        return new DefaultOsHealthCheckConfiguration();
    }

    @Override
    public OsHealthCheckConfiguration createOsHealthCheckConfiguration(OsHealthCheckConfiguration config) {
        return new DefaultOsHealthCheckConfiguration(config);
    }

    @Override
    public Policy createPolicy() {
        return new DefaultPolicy();
    }

    @Override
    public Policy createPolicy(Policy p) {
        return new DefaultPolicy(p);
    }

    @Override
    public Portal createPortal() {
        return new DefaultPortal();
    }

    @Override
    public Portal createPortal(Portal p) {
        return new DefaultPortal(p);
    }

    @Override
    public Protocol createProtocol() {
        return new DefaultProtocol();
    }

    @Override
    public Protocol createProtocol(Protocol protocol) {
        return new DefaultProtocol(protocol);
    }

    @Override
    public RemediationHealthCheckComponent createRemediationHealthCheckComponent() {
        return new DefaultRemediationHealthCheckComponent();
    }

    @Override
    public RemediationHealthCheckComponent createRemediationHealthCheckComponent(RemediationHealthCheckComponent rhcComp) {
        return new DefaultRemediationHealthCheckComponent(rhcComp);
    }

    @Override
    public RemoteCopyMethod createRemoteCopyMethod() {
        return new DefaultRemoteCopyMethod();
    }

    @Override
    public RemoteCopyMethod createRemoteCopyMethod(RemoteCopyMethod method) {
        return new DefaultRemoteCopyMethod(method);
    }

    @Override
    public Role createRole() {
        return new DefaultRole();
    }

    @Override
    public Role createRole(Role role) {
        return new DefaultRole(role);
    }

    @Override
    public SimplePolicy createSimplePolicy() {
        return new DefaultSimplePolicy();
    }

    /**
     * There are two copy overloads, one taking a SimplePolicy and one taking a Policy. Java picks
     * between them by the argument's declared type at compile time, not by its runtime class, so a
     * reference declared as Policy always reaches the overload at 431.
     */
    @Override
    public SimplePolicy createSimplePolicy(SimplePolicy p) {
        return new DefaultSimplePolicy(p);
    }

    /**
     * Lets a general Policy be turned into a DefaultSimplePolicy. What is kept from the source is
     * decided by the DefaultSimplePolicy constructor.
     */
    @Override
    public SimplePolicy createSimplePolicy(Policy p) {
        return new DefaultSimplePolicy(p);
    }

    @Override
    public StorableJob createStorableJob() {
        return new DefaultStorableJob();
    }

    /**
     * Builds a new DefaultStorableJob from any StorableJob. The method at 511 accepts the same
     * argument type but produces an AlertJob instead.
     */
    @Override
    public StorableJob createStorableJob(StorableJob job) {
        return new DefaultStorableJob(job);
    }

    @Override
    public SystemHealthCheckConfiguration createSystemHealthCheckConfiguration() {
        return new DefaultSystemHealthCheckConfiguration();
    }

    @Override
    public SystemHealthCheckConfiguration createSystemHealthCheckConfiguration(SystemHealthCheckConfiguration config) {
        return new DefaultSystemHealthCheckConfiguration(config);
    }

    @Override
    public TrustedNetwork createTrustedNetwork() {
        return new DefaultTrustedNetwork();
    }

    /**
     * Builds a new DefaultTrustedNetwork from the given one. Like the other copy methods, it never
     * hands back the argument itself.
     */
    @Override
    public TrustedNetwork createTrustedNetwork(TrustedNetwork tn) {
        return new DefaultTrustedNetwork(tn);
    }

    @Override
    public TimeWindow createTimeWindow() {
        return new DefaultTimeWindow();
    }

    @Override
    public TimeWindow createTimeWindow(TimeWindow window) {
        return new DefaultTimeWindow(window);
    }

    @Override
    public User createUser() {
        return new DefaultUser();
    }

    /**
     * Builds a new DefaultUser from an existing User, so edits to the result do not replace the
     * caller's reference.
     */
    @Override
    public User createUser(User user) {
        return new DefaultUser(user);
    }

    @Override
    public HostedApplication createHostedApplication() {
        return new DefaultHostedApplication();
    }

    @Override
    public HostedApplication createHostedApplication(HostedApplication app) {
        return new DefaultHostedApplication(app);
    }

    @Override
    public HealthResultSummary createHealthResultSummary() {
        return new DefaultHealthResultSummary();
    }

    /**
     * Builds a new summary from an existing HealthResultSummary, passing it to the
     * DefaultHealthResultSummary constructor.
     */
    @Override
    public HealthResultSummary createHealthResultSummary(HealthResultSummary summary) {
        return new DefaultHealthResultSummary(summary);
    }

    @Override
    public AlertJob createAlertJob() {
        return new DefaultAlertJob();
    }

    /**
     * The parameter type is StorableJob, not AlertJob. Any stored job, of whatever kind, can
     * therefore be turned into a DefaultAlertJob through this overload.
     */
    @Override
    public AlertJob createAlertJob(StorableJob job) {
        return new DefaultAlertJob(job);
    }

    @Override
    public ReportCategory createReportCategory() {
        return new DefaultReportCategory();
    }

    @Override
    public ReportCategory createReportCategory(ReportCategory category) {
        return new DefaultReportCategory(category);
    }

    @Override
    public CustomReport createCustomReport() {
        return new DefaultCustomReport();
    }

    /**
     * Builds a new DefaultCustomReport from the given report. The report pairs from 516 to 563 all
     * follow this one-constructor pattern.
     */
    @Override
    public CustomReport createCustomReport(CustomReport report) {
        return new DefaultCustomReport(report);
    }

    @Override
    public ReportApprover createReportApprover() {
        return new DefaultReportApprover();
    }

    @Override
    public ReportApprover createReportApprover(ReportApprover approver) {
        return new DefaultReportApprover(approver);
    }

    @Override
    public ArchivedReport createArchivedReport() {
        return new DefaultArchivedReport();
    }

    @Override
    public ArchivedReport createArchivedReport(ArchivedReport report) {
        return new DefaultArchivedReport(report);
    }

    @Override
    public ReportApproval createReportApproval() {
        return new DefaultReportApproval();
    }

    @Override
    public ReportApproval createReportApproval(ReportApproval approval) {
        return new DefaultReportApproval(approval);
    }

    @Override
    public ServiceLevel createServiceLevel() {
        return new DefaultServiceLevel();
    }

    /**
     * Builds a new DefaultServiceLevel from the given level. The factory does no checks of its
     * own, so a null argument gets whatever the constructor does with it.
     */
    @Override
    public ServiceLevel createServiceLevel(ServiceLevel level) {
        return new DefaultServiceLevel(level);
    }

    @Override
    public ChargePlan createChargePlan() {
        return new DefaultChargePlan();
    }

    @Override
    public ChargePlan createChargePlan(ChargePlan plan) {
        return new DefaultChargePlan(plan);
    }

    @Override
    public ApplicationGroup createApplicationGroup() {
        return new DefaultApplicationGroup();
    }

    /**
     * Builds a new DefaultApplicationGroup from an existing ApplicationGroup, again through a
     * single constructor call with no extra logic.
     */
    @Override
    public ApplicationGroup createApplicationGroup(ApplicationGroup appGroup) {
        return new DefaultApplicationGroup(appGroup);
    }

    @Override
    public Alert createAlert() {
        return new DefaultAlert();
    }

    /**
     * Builds a new DefaultAlert from the given alert instead of returning the argument, so callers
     * that change the result work on a separate object.
     */
    @Override
    public Alert createAlert(Alert alert) {
        return new DefaultAlert(alert);
    }

    @Override
    public DesktopApplication createDesktopApplication() {
        return new DefaultDesktopApplication();
    }

    /**
     * The last pair follows the same pattern: a fresh DefaultDesktopApplication built from
     * deskApp, with all copying left to that constructor.
     */
    @Override
    public DesktopApplication createDesktopApplication(DesktopApplication deskApp) {
        return new DefaultDesktopApplication(deskApp);
    }

}
