-- The plainest PostgreSQL schema for the 027 persistence layer: the first numbered schema file,
-- which DatabaseUpgradeStartupAction runs on an empty database (see ../README). It creates:
--   * the schemas tnt_config, tnt_audit, lwl_rollup and the hstore extension;
--   * the tables, columns and sequences the Hibernate mappings (hibernate/*.hbm.xml) use
--     (column types: text for strings, hstore for option maps, inet for addresses; primitive
--     Java properties get NOT NULL DEFAULT 0/false because native SQL inserts leave them out);
--   * the tables the JPA unit "VMS" maps (META-INF/persistence.xml);
--   * the tables, views and functions the JDBC/PostgreSQL DAOs and the named queries use;
--   * the single appliance row (tnt_config.portalbase + tnt_config.globaloptions) that
--     HibernatePortalDaoImpl and the upgrade action's schemaversion bookkeeping expect.
-- No foreign keys (the DAOs soft-delete and clean up by their own SQL).

create extension if not exists hstore;
create schema if not exists tnt_config;
create schema if not exists tnt_audit;
create schema if not exists lwl_rollup;

-- ------------------------------------------------------------------ sequences
create sequence tnt_config.alert_id_seq;
create sequence tnt_config.application_id_seq;
create sequence tnt_config.applicationgroup_id_seq;
create sequence tnt_config.archivedreport_id_seq;
create sequence tnt_config.chargeplan_discountrate_id_seq;
create sequence tnt_config.chargeplan_id_seq;
create sequence tnt_config.customreport_id_seq;
create sequence tnt_config.datastore_id_seq;
create sequence tnt_config.domain_id_seq;
create sequence tnt_config.domaincontroller_id_seq;
create sequence tnt_config.hostedapplication_id_seq;
create sequence tnt_config.interface_id_seq;
create sequence tnt_config.key_id_seq;
create sequence tnt_config.logrecord_id_seq;
create sequence tnt_config.node_hardware_id_seq;
create sequence tnt_config.os_id_seq;
create sequence tnt_config.policy_id_seq;
create sequence tnt_config.policyidentity_id_seq;
create sequence tnt_config.policynode_id_seq;
create sequence tnt_config.portalbase_id_seq;
create sequence tnt_config.protocol_id_seq;
create sequence tnt_config.reportapproval_id_seq;
create sequence tnt_config.reportapprover_id_seq;
create sequence tnt_config.reportcategory_id_seq;
create sequence tnt_config.reportfilter_id_seq;
create sequence tnt_config.role_id_seq;
create sequence tnt_config.server_role_id_seq;
create sequence tnt_config.servicelevel_id_seq;
create sequence tnt_config.snapshotedpolicy_id_seq;
create sequence tnt_config.storablejob_id_seq;
create sequence tnt_config.timewindow_id_seq;
create sequence tnt_config.trustednetwork_id_seq;
create sequence tnt_config.virtualmanagementsystem_id_seq;
create sequence tnt_config.vmhost_id_seq;
create sequence tnt_config.application_service_id_seq;
create sequence tnt_config.desktop_app_id_seq;
create sequence tnt_config.passwords_id_seq;
create sequence tnt_config.vdi_rating_profile_components_id_seq;
create sequence tnt_config.vdi_rating_profile_id_seq;
create sequence tnt_config.custom_field_id_seq;
create sequence tnt_config.optimization_profiles_id_seq;
create sequence tnt_config.password_policy_id_seq;


-- ------------------------------------------------------------------ tables of the Hibernate mappings
create table tnt_audit.logrecord (
    id int4 not null default nextval('tnt_config.logrecord_id_seq'),
    system_object bool not null default false,
    level int4 not null default 0,
    message text,
    log_time timestamp,
    type int4 not null default 0,
    userid int4,
    primary key (id)
);

create table tnt_config.alert (
    id int4 not null default nextval('tnt_config.alert_id_seq'),
    system_object bool not null default false,
    alert_date timestamp,
    message text,
    reporturl text,
    source text,
    category text,
    type text,
    primary key (id)
);

create table tnt_config.application (
    id int4 not null default nextval('tnt_config.application_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    defaultnodegroupdirection int4,
    dirtystatusid int4 not null default 0,
    name text,
    reportid text,
    defaultportmin int4,
    defaultportmax int4,
    type int2,
    code int2,
    protocolid int4,
    defaultnodegroupid int4,
    primary key (id)
);

create table tnt_config.applicationgroup (
    id int4 not null default nextval('tnt_config.applicationgroup_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    name text,
    primary key (id)
);

create table tnt_config.applicationgroup_application (
    applicationgroupid int4 not null,
    applicationid int4 not null
);

create table tnt_config.archivedreport (
    id int4 not null default nextval('tnt_config.archivedreport_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    completiontime timestamp,
    detailedstatus text,
    discardonemptyoverride bool,
    filteroverride text,
    filterstring text,
    formatoverride text,
    reportstatus int4 not null default 0,
    reporturl text,
    resultsfilename text,
    resultssize int8 not null default 0,
    starttime timestamp,
    customreportid int4,
    userid int4,
    reminderscheduleid int4,
    primary key (id)
);

create table tnt_config.chargeplan (
    id int4 not null default nextval('tnt_config.chargeplan_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    dirtystatusid int4 not null default 0,
    name text,
    unitcost real not null default 0,
    unitcurrencycode text,
    unitmeter int4,
    unitquantity int4 not null default 0,
    primary key (id)
);

create table tnt_config.chargeplan_discountrate (
    id int4 not null default nextval('tnt_config.chargeplan_discountrate_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    chargeplanid int4 not null default 0,
    discountpercent int4 not null default 0,
    minimumunitquantity int4 not null default 0,
    primary key (id)
);

create table tnt_config.customreport (
    id int4 not null default nextval('tnt_config.customreport_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    additional_filters text,
    doalert bool not null default false,
    alert_msg text,
    api_query text,
    approvalwaitinterval int4 not null default 0,
    description text,
    discardempty bool not null default false,
    emailaddresses text,
    exportformat int4,
    minimum_hub_version real,
    name text,
    num_archived_reports int4 not null default 0,
    replytoaddress text,
    supports_net_filter bool not null default false,
    required_parameters text,
    sendreminders bool not null default false,
    supported_formats text,
    templatefilename text,
    templatesize int8 not null default 0,
    supports_time_filter bool not null default false,
    supports_tn_filter bool not null default false,
    categoryid int4,
    reportfilterid int4,
    scheduleid int4,
    primary key (id)
);

create table tnt_config.datastore (
    id int4 not null default nextval('tnt_config.datastore_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    accessedbymultiplehosts bool not null default false,
    available bool not null default false,
    capacity int8,
    disknames text,
    freespace int8,
    import_time timestamp,
    name text,
    type text,
    uri text,
    vmsid int4,
    primary key (id)
);

create table tnt_config.domain (
    id int4 not null default nextval('tnt_config.domain_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    adminrolegroupnames text,
    adminroleusernames text,
    dashboardrolegroupnames text,
    dashboardroleusernames text,
    defaultdomain text,
    dirtystatusid int4 not null default 0,
    importinterval int4 not null default 0,
    lastautheventimportdate timestamp,
    lastautheventimportstatus text,
    lastimportdate timestamp,
    lastimportstatus text,
    machineimportenabled bool not null default false,
    name text,
    scheduleactive bool not null default false,
    startdate timestamp,
    userimportenabled bool not null default false,
    importschedulejobid int4,
    autheventimportjobid int4,
    primary key (id)
);

create table tnt_config.domaincontroller (
    id int4 not null default nextval('tnt_config.domaincontroller_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    adminname text,
    adminpassword text,
    basedn text,
    disabledattribute text,
    domainid int4 not null default 0,
    encrypted bool not null default false,
    groupnameattribute text,
    groupsearchbase text,
    groupsearchfilter text,
    groupuserattribute text,
    hostname text,
    loginattribute text,
    machinegroupmachineattribute text,
    machinegroupnameattribute text,
    machinegroupsearchbase text,
    machinegroupsearchfilter text,
    machinehostnameattribute text,
    machineipaddressattribute text,
    machinemachinegroupattribute text,
    machinenameattribute text,
    machinesearchbase text,
    machinesearchfilter text,
    mailattribute text,
    port int4 not null default 0,
    type int4 not null default 0,
    uniqueosidentifierattribute text,
    usergroupattribute text,
    usersearchbase text,
    usersearchfilter text,
    primary key (id)
);

create table tnt_config.gatekeeperbase (
    nodeid int4 not null,
    cidcallbackaddress text,
    collectciddata bool not null default false,
    collectnetworkdata bool not null default false,
    dbpass text,
    dbport int4 not null default 0,
    dnsserveraddress text,
    highavailability bool not null default false,
    lastauditrecordtime timestamp,
    laststatusupdatedetails text,
    laststatusupdatesummary text,
    laststatusupdatetime timestamp,
    networkdomain text,
    ntpserver text,
    policylastupdate timestamp,
    snmpcommunitystring text,
    snmpcontactinformation text,
    snmpenabled bool not null default false,
    snmplocation text,
    snmpport int4 not null default 0,
    snmpprotocol int4 not null default 0,
    softwareversion text,
    trustednetworkid int4,
    primary key (nodeid)
);

create table tnt_config.globaloptions (
    id int4 not null,
    options hstore default ''::hstore,
    default_driver_options hstore default ''::hstore,
    collect_station_stat bool not null default false,
    primary key (id)
);

create table tnt_config.hostedapplication (
    id int4 not null default nextval('tnt_config.hostedapplication_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    applicationid int4,
    nodeid int4,
    primary key (id)
);

create table tnt_config.identity (
    id int4 not null,
    email text,
    failedlogincount int4 not null default 0,
    lastfailedlogintime timestamp,
    lastlogintime timestamp,
    principalname text,
    status int4 not null default 0,
    uid int4,
    roleid int4,
    lastloginnodeid int4,
    lastloginnetworkid int4,
    primary key (id)
);

create table tnt_config.identitygroup (
    id int4 not null,
    automembercriteria text,
    vcopsmonitoringenabled bool not null default false,
    primary key (id)
);

create table tnt_config.identitygroup_identity (
    uid int4 not null,
    groupid int4 not null,
    update_time timestamp,
    delete_time timestamp,
    dirtystatusid int4 not null default 0
);

create table tnt_config.interface (
    id int4 not null default nextval('tnt_config.interface_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    autonegotiate bool not null default false,
    broadcastaddress text,
    dnsname text,
    fullduplex bool not null default false,
    gatewayaddress text,
    hardwarename text,
    ip inet,
    macaddress text,
    management bool not null default false,
    name text,
    netmaskaddress text,
    nodeid int4 not null default 0,
    speed int2 not null default 0,
    status int4 not null default 0,
    primary key (id)
);

create table tnt_config.key (
    id int4 not null default nextval('tnt_config.key_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    nodecount int4 not null default 0,
    type int4,
    seed text,
    primary key (id)
);

create table tnt_config.network (
    id int4 not null,
    description text,
    primary key (id)
);

create table tnt_config.network_addresses (
    network_id int4 not null,
    address_space text not null,
    primary key (network_id, address_space)
);

create table tnt_config.node (
    id int4 not null,
    activationcode text,
    biosdate timestamp,
    description text,
    fqmn text,
    hwtype text,
    healthcheckresult text,
    ihostcertificate text,
    ihostcertificaterequest text,
    ihostconfigupdatetime timestamp,
    ihostversion text,
    lastboottime timestamp,
    lastcontact timestamp,
    lastknownhealth int4 not null default 0,
    lastremoteconnectionsource inet,
    lastreportseenenddate timestamp,
    lastreportseenstartdate timestamp,
    managementip inet,
    pendinginspectionreportcount int4,
    registrationtime timestamp,
    sid int4,
    systemhealthcheckconfiguration text,
    typedetails text,
    uptime int8,
    vmhostname text,
    vmtype int4,
    windows11imageupgradecompatibility int4,
    windows11inplaceupgradecompatibility int4,
    keyid int4,
    os_id int4,
    hardware_id int4,
    driver_options_group_id int4,
    primary key (id)
);

create table tnt_config.node_hardware (
    id int4 not null default nextval('tnt_config.node_hardware_id_seq'),
    bios hstore,
    keyboardtype text,
    make text,
    memorymb int4,
    model text,
    mousetype text,
    serialnumber text,
    tpm hstore,
    primary key (id)
);

create table tnt_config.node_server_role (
    node_id int4 not null,
    role_id int4 not null,
    primary key (node_id, role_id)
);

create table tnt_config.node_vmhost (
    nodeid int4 not null,
    vmhostid int4 not null,
    primary key (nodeid, vmhostid)
);

create table tnt_config.nodegroup (
    id int4 not null,
    automembercriteria text,
    description text,
    vcopsmonitoringenabled bool not null default false,
    trustednetworkid int4,
    primary key (id)
);

create table tnt_config.nodegroup_node (
    nodeid int4 not null,
    nodegroupid int4 not null,
    update_time timestamp,
    delete_time timestamp,
    dirtystatusid int4 not null default 0
);

create table tnt_config.os (
    id int4 not null default nextval('tnt_config.os_id_seq'),
    buildversion text,
    description text,
    details text,
    name text,
    patchlevel text,
    primary key (id)
);

create table tnt_config.policy (
    id int4 not null default nextval('tnt_config.policy_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    action int4 not null default 0,
    direction int4 not null default 0,
    identified int4 not null default 0,
    logging int4 not null default 0,
    notapplication bool not null default false,
    notdestination bool not null default false,
    notsource bool not null default false,
    notsourceapplication bool not null default false,
    nottimewindow bool not null default false,
    notuser bool not null default false,
    requiredhealthlevel int4 not null default 0,
    ruleorder int4 not null default 0,
    trustednetworkid int4,
    sourceid int4,
    destinationid int4,
    applicationid int4,
    sourceapplicationid int4,
    userid int4,
    timewindowid int4,
    servicelevelid int4,
    chargeplanid int4,
    dirtystatusid int4 not null default 0,
    primary key (id)
);

create table tnt_config.policyidentity (
    id int4 not null default nextval('tnt_config.policyidentity_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    import_time timestamp,
    domainid int4,
    dn text,
    name text,
    domainobjecttype int4 not null default 0,
    dirtystatusid int4 not null default 0,
    uniqueosid text,
    primary key (id)
);

create table tnt_config.policynode (
    id int4 not null default nextval('tnt_config.policynode_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    import_time timestamp,
    domainid int4,
    dn text,
    name text,
    domainobjecttype int4 not null default 0,
    dirtystatusid int4 not null default 0,
    uniqueosid text,
    ignoreglobaldriverchanges bool not null default false,
    priority int4 not null default 0,
    statscollectioninterval int4,
    statsprocesscount int4,
    status int4 not null default 0,
    type int4,
    user_doc_exts text,
    user_doc_dirs text,
    vmsid int4,
    ihostconfig int4,
    idriverupdateinterval int4,
    driver_options hstore default ''::hstore,
    primary key (id)
);

create table tnt_config.portalbase (
    schemaversion int4 not null default 0,
    id int4 not null default nextval('tnt_config.portalbase_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    activationcertificate text,
    activationcode text,
    activationkey text,
    activationrequest text,
    apicertificate text,
    archivedreportdayretentionperiod int4 not null default 0,
    auditdatadayretentionperiod int4 not null default 0,
    auditdatapurgethreshold int4 not null default 0,
    autoregistrationon bool not null default false,
    awsmeteringactive bool,
    clientaddressupdateon bool not null default false,
    dailyrollupdataretentionperioddays int4 not null default 0,
    defaultadvancedwhitelist text,
    defaultapplicationprocessfilter text,
    defaultcidmaxuploadcount int4 not null default 0,
    defaultcidretentionperioddays int4 not null default 0,
    defaultcollectorgroupid int4,
    defaultdomainfilter text,
    defaultdriverstatisticsoptions int4 not null default 0,
    defaulteventlogids text,
    defaulteventloglevels text,
    defaulteventloglogs text,
    defaultfromemail text,
    defaultfromname text,
    defaulthardwarematchpercentage int2,
    defaultidriverupdateinterval int4 not null default 0,
    defaultihostconfig int4 not null default 0,
    defaultipaddressfilter text,
    defaultnetworktestservers text,
    defaultnumautodeletedays int4 not null default 0,
    defaultoptimizationprofileactivitylogging bool not null default false,
    defaultoptimizationprofileexcludepaths text,
    defaultoptimizationprofileexcludeprocs text,
    defaultoptimizationprofileid int4,
    defaultoptimizationprofilelowerlist text,
    defaultoptimizationprofilememorytrimming bool not null default false,
    defaultoptimizationprofileraiselist text,
    defaultoptimizationprofileterminatelist text,
    defaultprocessfilewritedetailcallbackafterlogin bool,
    defaultprocessfilewritedetailcallbackcount int4,
    defaultprocessfilewritedetaildepth int4,
    defaultprocessfilewritedetailfolders text,
    defaultprocessfilewritedetailonlywhenloggedin bool,
    defaultprocessfilewritedetailprocesses text,
    defaultremoteportfilter text,
    defaultspeedtestdaystartoffsetmin int4,
    defaultspeedtestdaystopoffsetmin int4,
    defaultspeedtestdaysofweek text,
    defaultspeedtestfrequencyhours int4,
    defaultspeedtestnetworkaddresses text,
    defaultstatisticscollectioninterval int4,
    defaultstatisticsnumberofprocesses int4 not null default 0,
    defaultsubnetfilter text,
    defaultsystemhealthcheckconfiguration text,
    defaulttoemail text,
    defaulttracerouteports text,
    defaultuserdocextensions text,
    defaultuserdocfolders text,
    emailalerts bool not null default false,
    emailschedreports bool not null default false,
    expandstattrends bool not null default false,
    hourlyrollupdataretentionperioddays int4 not null default 0,
    ignoresignaturefailures bool not null default false,
    inviteurl text,
    lastawsbillingtime int8,
    legacylicensedate timestamp,
    licensestring text,
    locationdatainitialized bool not null default false,
    lockedaccountretryperiodminutes int4 not null default 0,
    machinelicensereclaimdays int4 not null default 0,
    machineprivacyenabled bool not null default false,
    mailrelay text,
    masterhub bool not null default false,
    maximumnumberfailedlogins int4 not null default 0,
    monthlyrollupdataretentionperioddays int4 not null default 0,
    profileunityactivedirectorygroup text,
    purgesoftdeleteditems bool not null default false,
    realmid int4 not null default 0,
    realtimedrilldownenabled bool not null default false,
    realtimedrilldownurl text,
    rollupactive bool not null default false,
    sessiontimeoutminutes int4 not null default 0,
    smtpport int4 not null default 0,
    smtpserver text,
    smtpuser text,
    snmptrapcommunitystring text,
    snmptrapdestination text,
    snmptrapenabled bool not null default false,
    snmptrapport int4 not null default 0,
    snmptrapprotocol int4 not null default 0,
    snmptrapversion int4 not null default 0,
    supportcenterpassword text,
    supportcenterserver text,
    updateshortnames bool not null default false,
    userlicensereclaimdays int4 not null default 0,
    userprivacyenabled bool not null default false,
    usingvmwareviewnonpersistentdesktops bool not null default false,
    vcopsexportapplications bool not null default false,
    vcopsexportmachines bool not null default false,
    vcopsexportusers bool not null default false,
    vcopsinterfaceactive bool not null default false,
    vcopsmonitoringenabled bool not null default false,
    vcopsusermachineintersection bool not null default false,
    weeklyrollupdataretentionperioddays int4 not null default 0,
    yearlyrollupdataretentionperioddays int4 not null default 0,
    dataexportjobid int4,
    primary key (id)
);

create table tnt_config.protocol (
    id int4 not null default nextval('tnt_config.protocol_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    description text,
    enabledbydefault bool not null default false,
    layer int4 not null default 0,
    name text,
    primary key (id)
);

create table tnt_config.reportapproval (
    id int4 not null default nextval('tnt_config.reportapproval_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    approvalstatus int4 not null default 0,
    approvaltime timestamp,
    approval_level int4 not null default 0,
    note text,
    userid int4,
    archivedreportid int4,
    primary key (id)
);

create table tnt_config.reportapprover (
    id int4 not null default nextval('tnt_config.reportapprover_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    approval_level int4 not null default 0,
    domainmemberid int4,
    customreportid int4,
    primary key (id)
);

create table tnt_config.reportcategory (
    id int4 not null default nextval('tnt_config.reportcategory_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    description text,
    name text,
    primary key (id)
);

create table tnt_config.reportfilter (
    id int4 not null default nextval('tnt_config.reportfilter_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    description text,
    filter_text text,
    name text,
    primary key (id)
);

create table tnt_config.role (
    id int4 not null default nextval('tnt_config.role_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    name text,
    primary key (id)
);

create table tnt_config.server_role (
    id int4 not null default nextval('tnt_config.server_role_id_seq'),
    description text,
    primary key (id)
);

create table tnt_config.servicelevel (
    id int4 not null default nextval('tnt_config.servicelevel_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    applicationresponsetime int4 not null default 0,
    applicationresponseunit int4,
    dirtystatusid int4 not null default 0,
    name text,
    roundtriptransittime int4 not null default 0,
    roundtriptransitunit int4,
    primary key (id)
);

create table tnt_config.snapshotedpolicy (
    id int4 not null default nextval('tnt_config.snapshotedpolicy_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    action int4 not null default 0,
    direction int4 not null default 0,
    identified int4 not null default 0,
    logging int4 not null default 0,
    notapplication bool not null default false,
    notdestination bool not null default false,
    notsource bool not null default false,
    notsourceapplication bool not null default false,
    nottimewindow bool not null default false,
    notuser bool not null default false,
    requiredhealthlevel int4 not null default 0,
    ruleorder int4 not null default 0,
    trustednetworkid int4,
    sourceid int4,
    destinationid int4,
    applicationid int4,
    sourceapplicationid int4,
    userid int4,
    timewindowid int4,
    servicelevelid int4,
    chargeplanid int4,
    snapshot_time timestamp,
    primary key (id)
);

create table tnt_config.storablejob (
    id int4 not null default nextval('tnt_config.storablejob_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    active bool not null default false,
    command text,
    lastexecutiontime timestamp,
    laststatus text,
    lastupdate timestamp,
    name text,
    usescron bool not null default false,
    schedule text,
    schedule_start timestamp,
    attributes hstore,
    primary key (id)
);

create table tnt_config.timewindow (
    id int4 not null default nextval('tnt_config.timewindow_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    daysofweek int4 not null default 0,
    dirtystatusid int4 not null default 0,
    endtime text,
    name text,
    starttime text,
    timezone text,
    primary key (id)
);

create table tnt_config.trustednetwork (
    id int4 not null default nextval('tnt_config.trustednetwork_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    connectionstracked bool not null default false,
    description text,
    dirtystatusid int4 not null default 0,
    highavailability bool not null default false,
    inline bool not null default false,
    loggingon bool not null default false,
    name text,
    policyactive bool not null default false,
    policylastupdate timestamp,
    rejectslogged int4 not null default 0,
    rejectsloggedinbound bool not null default false,
    rejectsloggedoutbound bool not null default false,
    primary key (id)
);

create table tnt_config.virtualmanagementsystem (
    id int4 not null default nextval('tnt_config.virtualmanagementsystem_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    administratorname text,
    administratorpassword text,
    datastorestatpattern text,
    deletemissing bool not null default false,
    dirtystatusid int4 not null default 0,
    encrypted bool,
    hoststatpattern text,
    iphostname text,
    lastimportstatus text,
    lastimporttime timestamp,
    name text,
    port int4,
    statisticsinterval int4 not null default 0,
    type int4,
    virtualmachineignorepatterns text,
    virtualmachinestatpattern text,
    importschedulejobid int4,
    hoststatimportjobid int4,
    primary key (id)
);

create table tnt_config.vmhost (
    id int4 not null default nextval('tnt_config.vmhost_id_seq'),
    version int4 not null default 0,
    creation_time timestamp,
    update_time timestamp,
    system_object bool not null default false,
    delete_time timestamp,
    import_time timestamp,
    name text,
    vmid text,
    hardware_information hstore,
    vmsid int4,
    membergroupid int4,
    primary key (id)
);

-- ------------------------------------------------------------------ tables of the JPA unit VMS
create table tnt_config.application_service (
    id int4 not null default nextval('tnt_config.application_service_id_seq'),
    description text,
    name text not null unique,
    type text not null,
    version int4 not null default 0,
    primary key (id)
);

create table tnt_config.desktop_app (
    id int4 not null default nextval('tnt_config.desktop_app_id_seq'),
    app_version text not null,
    creation_time timestamp not null,
    description text,
    last_seen timestamp,
    last_used timestamp,
    name text not null,
    process_names text,
    publisher text,
    status int4,
    type text,
    version int4 not null default 0,
    parent_app_id int4,
    primary key (id)
);

create table tnt_config.passwords (
    id int4 not null default nextval('tnt_config.passwords_id_seq'),
    associated_object_id int4 not null,
    creation_time timestamp not null,
    deletion_time timestamp,
    expiration_time timestamp,
    password text not null,
    type text not null,
    primary key (id)
);

create table tnt_config.rollup_rules (
    tableName text not null,
    columnName text not null,
    applyTo text not null,
    applicationTime timestamp,
    columnDescription text,
    columnType text not null,
    countExpression text,
    language text not null,
    recordCount bool not null,
    ruleExpression text not null,
    tablesAppliedTo text,
    primary key (tableName, columnName, applyTo)
);

create table tnt_config.system_properties (
    propname text not null,
    propgroup text not null,
    propvalue text not null,
    primary key (propname, propgroup)
);

create table tnt_config.vdi_rating_profile (
    id int4 not null default nextval('tnt_config.vdi_rating_profile_id_seq'),
    add_info text,
    creation_time timestamp not null,
    name text not null unique,
    version int4 not null default 0,
    primary key (id)
);

create table tnt_config.vdi_rating_profile_components (
    id int4 not null default nextval('tnt_config.vdi_rating_profile_components_id_seq'),
    add_info text,
    axis text,
    calculator_classname text not null,
    comparison text,
    fair_threshold double precision,
    poor_threshold double precision,
    version int4 not null default 0,
    weight real,
    rating_profile_id int4 not null,
    primary key (id)
);

-- ------------------------------------------------------------------ tables of the JDBC DAOs
-- used by HibernateNodeDaoImpl (custom fields) and JdbcCustomFieldDaoImpl
create table tnt_config.custom_field (
    id int4 not null default nextval('tnt_config.custom_field_id_seq'),
    name text not null,
    primary key (id)
);

create table tnt_config.node_custom_field (
    node_id int4 not null,
    custom_field_id int4 not null,
    value text,
    primary key (node_id, custom_field_id)
);

-- JdbcOptimizationProfileDaoImpl: a profile is its JSON definition
create table tnt_config.optimization_profiles (
    id int4 not null default nextval('tnt_config.optimization_profiles_id_seq'),
    definition text not null,
    primary key (id)
);

-- JdbcPasswordPolicyDaoImpl
create table tnt_config.password_policy (
    id int4 not null default nextval('tnt_config.password_policy_id_seq'),
    name text not null,
    sys_default bool not null default false,
    min_len int4 not null default 0,
    min_uc_char int4 not null default 0,
    min_lc_char int4 not null default 0,
    min_num_char int4 not null default 0,
    min_spec_char int4 not null default 0,
    max_char_repeat int4 not null default 0,
    max_pass_age int4 not null default 0,
    min_pass_age int4 not null default 0,
    history_size int4 not null default 0,
    primary key (id)
);

-- DefaultHealthProductDaoImpl
create table tnt_config.healthproductinfo (
    nodeid int4 not null,
    name text,
    vendor text,
    version text,
    type int4,
    active bool,
    rtpactive bool
);

-- PostgresqlTrustedNetworkProtocolDaoImpl
create table tnt_config.trustednetwork_protocol (
    trustednetworkid int4 not null,
    protocolid int4 not null,
    allowed bool not null default false,
    loggingon bool not null default false,
    delete_time timestamp
);

-- JpaDesktopApplicationDaoImpl (node_id -> desktop_app_id); the columns after node_id are the
-- ones JdbcSummaryReportDaoImpl (024) writes
create table tnt_config.node_application (
    desktop_app_id int4 not null,
    node_id int4 not null,
    install_date timestamp,
    size int8,
    svc_provided int4,
    svc_required int4,
    drv_provided int4,
    minor_version_details text,
    process_paths text,
    last_seen timestamp,
    arch text,
    primary key (desktop_app_id, node_id)
);

-- AbstractPostgresqlDataObjectDao (no concrete DAO uses it yet)
create table tnt_config.tableversion (
    tablename text not null,
    version int4 not null default 1,
    primary key (tablename)
);

-- AbstractJdbcLicenseDaoImpl (concurrent-user licences)
create table tnt_audit.activeusers (
    hour timestamp not null,
    activeusers int4 not null default 0,
    primary key (hour)
);

create table tnt_audit.login_violations (
    id serial not null,
    violation_time timestamp not null default now(),
    activeusers int4,
    acked bool not null default false,
    primary key (id)
);

-- JdbcUrlDetailsDaoImpl
create table tnt_audit.urls (
    id bigserial not null,
    url text not null,
    details hstore,
    times_seen int8 not null default 0,
    creation_time timestamp not null default now(),
    last_seen timestamp,
    primary key (id)
);
create unique index urls_url_idx on tnt_audit.urls (url);


-- ------------------------------------------------------------------ views and functions
-- JpaDesktopApplicationInstanceDetails reads this (insertable=false columns); the DAO's
-- refreshViewSql setting refreshes it: "refresh materialized view tnt_config.desktop_app_instance_details"
create materialized view tnt_config.desktop_app_instance_details as
    select da.id, da.app_version, da.creation_time, da.description, da.last_seen, da.last_used, da.name,
           da.process_names, da.publisher, da.status, da.type, da.version,
           count(distinct na.node_id)::int4 as node_count,
           avg(na.size)::real as avg_size,
           avg(na.svc_provided)::real as avg_svc_provided,
           avg(na.svc_required)::real as avg_svc_required,
           avg(na.drv_provided)::real as avg_drv_provided,
           min(na.install_date) as min_install_date,
           max(na.install_date) as max_install_date,
           string_agg(distinct na.minor_version_details, ',') as minor_version_details
    from tnt_config.desktop_app da left outer join tnt_config.node_application na on (na.desktop_app_id = da.id)
    group by da.id;

-- named query addDefaultLoggingPolicy: a new trusted network gets one inbound rule that matches
-- all traffic and turns on application logging (logging bit 8); returns the rules added
create function tnt_config.add_default_logging_policy(tn_id int4) returns int4 as $$
begin
    insert into tnt_config.policy (trustednetworkid, direction, action, identified, logging, ruleorder,
                                   dirtystatusid, creation_time, update_time)
    values (tn_id, 0, 0, 2, 10, 1, 1, now(), now());
    return 1;
end;
$$ language plpgsql;


-- ------------------------------------------------------------------ indexes
-- memberships are soft-deleted; HibernateNodeGroupDaoImpl upserts on (nodeid, nodegroupid) of the live row
create unique index nodegroup_node_live_idx on tnt_config.nodegroup_node (nodeid, nodegroupid) where delete_time is null;
create unique index identitygroup_identity_live_idx on tnt_config.identitygroup_identity (uid, groupid) where delete_time is null;
create index interface_nodeid_idx on tnt_config.interface (nodeid);
create index policynode_vmsid_idx on tnt_config.policynode (vmsid);
create index policyidentity_domainid_idx on tnt_config.policyidentity (domainid);
create index policy_trustednetworkid_idx on tnt_config.policy (trustednetworkid);


-- ------------------------------------------------------------------ initial rows
-- the single appliance row; the options keys are those AbstractJdbcLicenseDaoImpl parses
insert into tnt_config.portalbase (id, schemaversion, creation_time, update_time) values (1, 0, now(), now());
insert into tnt_config.globaloptions (id, options, default_driver_options, collect_station_stat)
    values (1, hstore(array['concurrentLicenseViolationStage', 'concurrentLicenseViolationDays', 'concurrentLicenseValidDays'],
                      array['0', '0', '0']), ''::hstore, false);
select setval('tnt_config.portalbase_id_seq', 1);
