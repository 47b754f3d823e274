/*
 * Holds the schema-qualified table names, short table aliases and alias-qualified column names
 * from which the reporting DAO's JDBC queries are built, plus a few SQL keywords. Each table name
 * is a schema prefix, a dot and a table, and most column constants are an alias, a dot and a
 * column. A column constant therefore resolves only in a query that declares its table under that
 * exact alias, for example "tnt_audit.connectattempt ca" for the connect attempt columns. Every
 * value is a compile-time constant, so Java inlines it into the classes that use it, and those
 * classes must be recompiled when a value here changes.
 */
package com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc;

/**
 * This class contains Strings for table names, column names, SQL query parts, etc.
 */
public final class DatabaseConstants {

    /**
     * Every config table below is built on this prefix, so changing it renames all of them at
     * once.
     */
    public static final String CONFIG_SCHEMA_NAME = "tnt_config";
    /**
     * Prefix for both the connect attempt table and the authenticated sessions table.
     */
    public static final String AUDIT_SCHEMA_NAME = "tnt_audit";
    public static final String ROLLUP_SCHEMA_NAME = "lwl_rollup";

    /**
     * Connectattempt table.
     */
    public static final String CONNECT_ATTEMPT_TABLE_NAME = AUDIT_SCHEMA_NAME + ".connectattempt";
    /**
     * Every CONNECT_ATTEMPT_*_COLUMN constant below starts with this alias, e.g.
     * CONNECT_ATTEMPT_TIME_COLUMN is "ca.packet_time". Changing the alias keeps queries working
     * only if their FROM clause is also built from this constant.
     */
    public static final String CONNECT_ATTEMPT_TABLE_ALIAS = "ca";

    /**
     * Healthproductinfo table.
     */
    public static final String HEALTH_PRODUCT_INFO_TABLE_NAME = CONFIG_SCHEMA_NAME + ".healthproductinfo";
    /**
     * The HEALTH_PRODUCT_INFORMATION_*_COLUMN constants further down are built on this alias, e.g.
     * the type column resolves to "hpi.type".
     */
    public static final String HEALTH_PRODUCT_INFO_TABLE_ALIAS = "hpi";

    /**
     * Policynode table.
     */
    public static final String POLICY_NODE_TABLE_NAME = CONFIG_SCHEMA_NAME + ".policynode";
    /**
     * NODE_PRIORITY_COLUMN in the node section also refers to this alias, but as the literal "pn"
     * rather than through this constant.
     */
    public static final String POLICY_NODE_TABLE_ALIAS = "pn";

    /**
     * Host_application table.
     */
    public static final String HOSTED_APPLICATION_TABLE_NAME = CONFIG_SCHEMA_NAME + ".host_application";
    /**
     * The two column constants below resolve to "hostapp.nodeid" and "hostapp.applicationid".
     */
    public static final String HOSTED_APPLICATION_TABLE_ALIAS = "hostapp";
    public static final String HOSTED_APPLICATION_NODE_ID_COLUMN = HOSTED_APPLICATION_TABLE_ALIAS + ".nodeid";
    public static final String HOSTED_APPLICATION_APPLICATION_ID_COLUMN = HOSTED_APPLICATION_TABLE_ALIAS
            + ".applicationid";

    /**
     * Interface table.
     */
    public static final String INTERFACE_TABLE_NAME = CONFIG_SCHEMA_NAME + ".interface";
    public static final String INTERFACE_TABLE_ALIAS = "iface";
    public static final String INTERFACE_NODE_ID_COLUMN = INTERFACE_TABLE_ALIAS + ".nodeid";
    public static final String INTERFACE_ID_COLUMN = INTERFACE_TABLE_ALIAS + ".id";
    public static final String INTERFACE_IP_COLUMN = INTERFACE_TABLE_ALIAS + ".ip";

    /**
     * Policy node table.
     */
    public static final String POLICY_NODE_NAME_COLUMN = POLICY_NODE_TABLE_ALIAS + ".name";
    public static final String POLICY_NODE_ID_COLUMN = POLICY_NODE_TABLE_ALIAS + ".id";
    /**
     * One of four delete_time column constants in this class (policy node, policy identity,
     * identity group membership, node group membership), each qualified by its own table's alias.
     */
    public static final String POLICY_NODE_DELETE_TIME_COLUMN = POLICY_NODE_TABLE_ALIAS + ".delete_time";

    /**
     * Protocol table.
     */
    public static final String PROTOCOL_TABLE_NAME = CONFIG_SCHEMA_NAME + ".protocol";
    public static final String PROTOCOL_TABLE_ALIAS = "proto";
    public static final String PROTOCOL_ID_COLUMN = PROTOCOL_TABLE_ALIAS + ".id";
    public static final String PROTOCOL_NAME_COLUMN = PROTOCOL_TABLE_ALIAS + ".name";

    /**
     * Policyidentity table.
     */
    public static final String POLICY_IDENTITY_TABLE_NAME = CONFIG_SCHEMA_NAME + ".policyidentity";
    public static final String POLICY_IDENTITY_TABLE_ALIAS = "pi";
    public static final String POLICY_IDENTITY_ID_COLUMN = POLICY_IDENTITY_TABLE_ALIAS + ".id";
    public static final String POLICY_IDENTITY_DOMAIN_ID_COLUMN = POLICY_IDENTITY_TABLE_ALIAS + ".domainid";
    public static final String POLICY_IDENTITY_DELETE_TIME_COLUMN = POLICY_IDENTITY_TABLE_ALIAS + ".delete_time";

    /**
     * User table.
     */
    public static final String USER_TABLE_NAME = CONFIG_SCHEMA_NAME + ".identity";
    /**
     * The user table is the config table "identity" under alias "usr". Its id, uid and uniqueosid
     * columns use this alias, but its name column does not.
     */
    public static final String USER_TABLE_ALIAS = "usr";
    public static final String USER_ID_COLUMN = USER_TABLE_ALIAS + ".id";
    /**
     * Qualified with the policy identity alias, giving "pi.name" rather than "usr.name". A query
     * using it must therefore also declare tnt_config.policyidentity as "pi".
     */
    public static final String USER_NAME_COLUMN = POLICY_IDENTITY_TABLE_ALIAS + ".name";
    public static final String USER_UID_COLUMN = USER_TABLE_ALIAS + ".uid";
    public static final String USER_UNIQUEOSID_COLUMN = USER_TABLE_ALIAS + ".uniqueosid";

    /**
     * User group table.
     */
    public static final String USER_GROUP_TABLE_NAME = CONFIG_SCHEMA_NAME + ".identitygroup";
    public static final String USER_GROUP_TABLE_ALIAS = "usrgrp";
    public static final String USER_GROUP_ID_COLUMN = USER_GROUP_TABLE_ALIAS + ".id";
    /**
     * Resolves to "pi.name", the same string as USER_NAME_COLUMN. Both constants therefore read
     * the one name column of the single "pi" table in a query.
     */
    public static final String USER_GROUP_NAME_COLUMN = POLICY_IDENTITY_TABLE_ALIAS + ".name";

    /**
     * User groups users table.
     */
    public static final String USER_GROUP_USER_TABLE_NAME = CONFIG_SCHEMA_NAME + ".identitygroup_identity";
    public static final String USER_GROUP_USER_TABLE_ALIAS = "usrgrp_usr";
    /**
     * Resolves to "usrgrp_usr.uid", whereas USER_UID_COLUMN is "usr.uid". The two only match if
     * the query compares them explicitly.
     */
    public static final String USER_GROUP_USER_USER_ID_COLUMN = USER_GROUP_USER_TABLE_ALIAS + ".uid";
    public static final String USER_GROUP_USER_GROUP_ID_COLUMN = USER_GROUP_USER_TABLE_ALIAS + ".groupid";
    public static final String USER_GROUP_USER_DELETE_TIME_COLUMN = USER_GROUP_USER_TABLE_ALIAS + ".delete_time";

    /**
     * Node table.
     */
    public static final String NODE_TABLE_NAME = CONFIG_SCHEMA_NAME + ".node";
    public static final String NODE_TABLE_ALIAS = "nde";
    public static final String NODE_ID_COLUMN = NODE_TABLE_ALIAS + ".id";
    public static final String NODE_SID_COLUMN = NODE_TABLE_ALIAS + ".sid";
    /**
     * Written as the literal "pn.priority", so it names a column of the policy node alias and not
     * of "nde". It will not follow a change to POLICY_NODE_TABLE_ALIAS.
     */
    public static final String NODE_PRIORITY_COLUMN = "pn.priority";
    public static final String NODE_HEALTH_STATUS_ID_COLUMN = NODE_TABLE_ALIAS + ".healthstatusid";
    /**
     * The constant name and the column name differ; this resolves to "nde.ihostversion".
     */
    public static final String NODE_DRIVER_VERSION_COLUMN = NODE_TABLE_ALIAS + ".ihostversion";

    /**
     * Nodegroup table.
     */
    public static final String NODE_GROUP_TABLE_NAME = CONFIG_SCHEMA_NAME + ".nodegroup";
    public static final String NODE_GROUP_TABLE_ALIAS = "ndegrp";
    public static final String NODE_GROUP_ID_COLUMN = NODE_GROUP_TABLE_ALIAS + ".id";

    /**
     * Nodegroup nodes table.
     */
    public static final String NODE_GROUP_NODE_TABLE_NAME = CONFIG_SCHEMA_NAME + ".nodegroup_node";
    public static final String NODE_GROUP_NODE_TABLE_ALIAS = "ndegrp_nde";
    /**
     * Resolves to "ndegrp_nde.nodegroupid". NODE_GROUP_ID_COLUMN, by contrast, is "ndegrp.id".
     */
    public static final String NODE_GROUP_NODE_NODE_GROUP_ID_COLUMN = NODE_GROUP_NODE_TABLE_ALIAS + ".nodegroupid";
    public static final String NODE_GROUP_NODE_NODE_ID_COLUMN = NODE_GROUP_NODE_TABLE_ALIAS + ".nodeid";
    public static final String NODE_GROUP_NODE_DELETE_TIME_COLUMN = NODE_GROUP_NODE_TABLE_ALIAS + ".delete_time";

    /**
     * Application table.
     */
    public static final String APPLICATION_TABLE_NAME = CONFIG_SCHEMA_NAME + ".application";
    public static final String APPLICATION_TABLE_ALIAS = "app";
    public static final String APPLICATION_ID_COLUMN = APPLICATION_TABLE_ALIAS + ".id";
    public static final String APPLICATION_SYSTEM_OBJECT_COLUMN = APPLICATION_TABLE_ALIAS + ".system_object";
    public static final String APPLICATION_NAME_COLUMN = APPLICATION_TABLE_ALIAS + ".name";
    public static final String APPLICATION_REPORTID_COLUMN = APPLICATION_TABLE_ALIAS + ".reportid";
    public static final String APPLICATION_MIN_PORT_COLUMN = APPLICATION_TABLE_ALIAS + ".defaultportmin";
    public static final String APPLICATION_MAX_PORT_COLUMN = APPLICATION_TABLE_ALIAS + ".defaultportmax";
    public static final String APPLICATION_PROTOCOL_COLUMN = APPLICATION_TABLE_ALIAS + ".defaultprotocol";
    /**
     * The ICMP type and code are columns named just "type" and "code", giving "app.type" and
     * "app.code".
     */
    public static final String APPLICATION_ICMP_TYPE_COLUMN = APPLICATION_TABLE_ALIAS + ".type";
    public static final String APPLICATION_ICMP_CODE_COLUMN = APPLICATION_TABLE_ALIAS + ".code";

    /**
     * Connectattempt columns.
     */
    public static final String CONNECT_ATTEMPT_INSERT_TIME_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS + ".insert_time";
    /**
     * Resolves to "ca.packet_time", a different column from the insert_time column above.
     */
    public static final String CONNECT_ATTEMPT_TIME_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS + ".packet_time";
    public static final String CONNECT_ATTEMPT_DESTINATION_ADDRESS_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS
            + ".dst_ip";
    public static final String CONNECT_ATTEMPT_DESTINATION_SID_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS + ".dst_sid";
    public static final String CONNECT_ATTEMPT_SOURCE_ADDRESS_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS + ".src_ip";
    /**
     * Resolves to "ca.healthlevel", exactly the same string as CONNECT_ATTEMPT_HEALTH_LEVEL_COLUMN
     * below, so both constants name one column.
     */
    public static final String CONNECT_ATTEMPT_HEALTH_STATUS_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS + ".healthlevel";
    public static final String CONNECT_ATTEMPT_TRUSTEDNETWORK_ID_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS + ".tn";
    public static final String CONNECT_ATTEMPT_INBOUND_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS + ".inbound";
    public static final String CONNECT_ATTEMPT_PROTOCOL_ID_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS + ".protocol";
    /**
     * The column name "src_port_icmp_type" covers both source port and ICMP type. Its destination
     * counterpart below is "dst_port_icmp_code".
     */
    public static final String CONNECT_ATTEMPT_SOURCE_PORT_ICMP_TYPE_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS
            + ".src_port_icmp_type";
    public static final String CONNECT_ATTEMPT_DESTINATION_PORT_ICMP_CODE_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS
            + ".dst_port_icmp_code";
    public static final String CONNECT_ATTEMPT_UID_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS + ".src_uid";
    public static final String CONNECT_ATTEMPT_HEALTH_LEVEL_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS + ".healthlevel";
    public static final String CONNECT_ATTEMPT_SENT_PACKETS_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS + ".sentpackets";
    /**
     * The column is spelled "receivepackets", unlike "sentpackets" above, and queries must use
     * this exact spelling.
     */
    public static final String CONNECT_ATTEMPT_RECEIVED_PACKETS_COLUMN = CONNECT_ATTEMPT_TABLE_ALIAS
            + ".receivepackets";

    /**
     * Domain table.
     */
    public static final String DOMAIN_TABLE_NAME = CONFIG_SCHEMA_NAME + ".domain";
    public static final String DOMAIN_TABLE_ALIAS = "dom";
    public static final String DOMAIN_ID_COLUMN = DOMAIN_TABLE_ALIAS + ".id";
    public static final String DOMAIN_NAME_COLUMN = DOMAIN_TABLE_ALIAS + ".name";

    /**
     * Query ordering constants.
     */
    public static final String ORDER_BY_ASCENDING = "asc";
    /**
     * These keywords carry no leading or trailing space, so callers must add spaces when
     * concatenating them into SQL.
     */
    public static final String ORDER_BY_DESCENDING = "desc";

    /**
     * No spaces on either side, as with the ordering keywords; "a" + LEFT_OUTER_JOIN + "b" would
     * run the words together.
     */
    public static final String LEFT_OUTER_JOIN = "left outer join";

    /**
     * Health product information column names.
     */
    public static final String HEALTH_PRODUCT_INFORMATION_TYPE_COLUMN = HEALTH_PRODUCT_INFO_TABLE_ALIAS
            + ".type";
    public static final String HEALTH_PRODUCT_INFORMATION_NAME_COLUMN = HEALTH_PRODUCT_INFO_TABLE_ALIAS
            + ".name";
    public static final String HEALTH_PRODUCT_INFORMATION_VENDOR_COLUMN = HEALTH_PRODUCT_INFO_TABLE_ALIAS
            + ".vendor";
    public static final String HEALTH_PRODUCT_INFORMATION_VERSION_COLUMN = HEALTH_PRODUCT_INFO_TABLE_ALIAS
            + ".version";
    public static final String HEALTH_PRODUCT_INFORMATION_ACTIVE_COLUMN = HEALTH_PRODUCT_INFO_TABLE_ALIAS
            + ".active";
    /**
     * Resolves to "hpi.rtpactive", a separate column from "hpi.active" above.
     */
    public static final String HEALTH_PRODUCT_INFORMATION_REALTIME_ACTIVE_COLUMN = HEALTH_PRODUCT_INFO_TABLE_ALIAS
            + ".rtpactive";

    /** User session table. */
    public static final String AUTHENTICATED_SESSIONS_TABLE_NAME = AUDIT_SCHEMA_NAME + ".authsessions";

    /** User session aliases. */
    public static final String AUTHENTICATED_USER_TABLE_ALIAS = "authuser";

    /** Session column names. */
    public static final String AUTHENTICATED_SESSION_START_TIME_COLUMN_NAME = "start_time";
    /**
     * These names carry no alias prefix, so they resolve only where one table in scope has the
     * column, such as a query on tnt_audit.authsessions alone. The AUTHENTICATED_USER_* constants
     * below give the same column names qualified.
     */
    public static final String AUTHENTICATED_SESSION_END_TIME_COLUMN_NAME = "end_time";
    public static final String AUTHENTICATED_SESSION_NAME_COLUMN_NAME = "name";
    public static final String AUTHENTICATED_SESSION_REALM_COLUMN_NAME = "realm";
    public static final String AUTHENTICATED_SESSION_TYPE_COLUMN_NAME = "type";
    public static final String AUTHENTICATED_SESSION_LOGIN_IP_COLUMN_NAME = "login_ip";
    public static final String AUTHENTICATED_SESSION_UNIQUE_ID_COLUMN_NAME = "unique_id";

    /** Column names for user sessions. */
    public static final String AUTHENTICATED_USER_START_TIME = AUTHENTICATED_USER_TABLE_ALIAS + ".start_time";
    /**
     * Each constant in this group is "authuser." plus one of the bare column names above, e.g.
     * "authuser.login_ip". A query must declare the "authuser" alias for them to resolve.
     */
    public static final String AUTHENTICATED_USER_END_TIME = AUTHENTICATED_USER_TABLE_ALIAS + ".end_time";
    public static final String AUTHENTICATED_USER_NAME = AUTHENTICATED_USER_TABLE_ALIAS + ".name";
    public static final String AUTHENTICATED_USER_REALM = AUTHENTICATED_USER_TABLE_ALIAS + ".realm";
    public static final String AUTHENTICATED_USER_TYPE = AUTHENTICATED_USER_TABLE_ALIAS + ".type";
    public static final String AUTHENTICATED_USER_LOGIN_IP = AUTHENTICATED_USER_TABLE_ALIAS + ".login_ip";
    public static final String AUTHENTICATED_USER_UNIQUE_ID = AUTHENTICATED_USER_TABLE_ALIAS + ".unique_id";

    /**
     * Machine session aliases.
     */
    public static final String AUTHENTICATED_MACHINE_TABLE_ALIAS = "authmch";

    /** Column names for machine sessions. */
    public static final String AUTHENTICATED_MACHINE_START_TIME = AUTHENTICATED_MACHINE_TABLE_ALIAS
            + ".start_time";
    /**
     * The machine session columns use the same column names as the user session ones, but under
     * alias "authmch", e.g. "authmch.end_time".
     */
    public static final String AUTHENTICATED_MACHINE_END_TIME = AUTHENTICATED_MACHINE_TABLE_ALIAS + ".end_time";
    public static final String AUTHENTICATED_MACHINE_NAME = AUTHENTICATED_MACHINE_TABLE_ALIAS + ".name";
    public static final String AUTHENTICATED_MACHINE_REALM = AUTHENTICATED_MACHINE_TABLE_ALIAS + ".realm";
    public static final String AUTHENTICATED_MACHINE_TYPE = AUTHENTICATED_MACHINE_TABLE_ALIAS + ".type";
    /**
     * Resolves to "authmch.login_ip". A query selecting both user and machine sessions tells the
     * two apart only by the alias.
     */
    public static final String AUTHENTICATED_MACHINE_LOGIN_IP = AUTHENTICATED_MACHINE_TABLE_ALIAS + ".login_ip";

}
