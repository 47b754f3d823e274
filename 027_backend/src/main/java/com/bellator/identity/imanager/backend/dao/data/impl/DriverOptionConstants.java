/*
 * Holds the string keys for driver options, grouped by driver kind: common, health check,
 * statistics collector, optimizer and health monitor. The class is final and holds only static
 * String constants, so it serves as one shared key set; the string values are the keys themselves,
 * so changing a value changes which stored option it names.
 */
package com.bellator.identity.imanager.backend.dao.data.impl;

/**
 * <p>Constants for driver option names.</p>
 *
 */
public final class DriverOptionConstants
{
	
    /* Common Driver Options */
    
	// Whitelist related 
    public static final String ADVANCED_WHITELIST_KEY = "advanced_whitelist";
    
	// Criteria related
    public static final String UPDATE_INTERVAL_KEY = "update_interval";
    
    /* Health Check Driver Options */
    
	// Criteria
    public static final String DRIVER_OPTIONS = "driver_options";
    
	// Retention related
    public static final String RETENTION_PERIOD = "report_retention_days";
    /**
     * This key caps report uploads; the retention key above counts days, as its value says.
     */
    public static final String MAX_UPLOAD_COUNT = "report_max_upload_count";
    
    /* Statistics Collector Driver Options */
    
	// Criteria
    public static final String STATISTICS_OPTIONS = "stat_options";
    /**
     * In the statistics collector keys the constant names and the string values differ, so search
     * by constant name, not by value.
     */
    public static final String HARDWARE_MATCH_PERCENT = "hwmatchpercentage";
    public static final String UNINSTALL_DAY_COUNT = "numautodeletedays";
    public static final String NETWORK_TEST_SERVERS = "net_test_servers";
    public static final String FILE_FOLDER_DIRECTORIES = "user_doc_dirs";
    public static final String FILE_FOLDER_EXTENSIONS = "user_doc_exts";
    public static final String TRACEROUTE_PORTS = "traceroute_ports";
    public static final String COLLECTOR_GROUP_ID = "collector_group";
    
    /* Optimizer Driver Options */
    
	// Criteria
    public static final String OPTIMIZATION_PROFILE_ID = "opt_profile_id";
    /**
     * Optimizer exclusion and process list keys; each value begins with opt_.
     */
    public static final String OPTIMIZATION_EXCLUSION_PATHS = "opt_exclude_paths";
    public static final String OPTIMIZATION_EXCLUSION_PROCS = "opt_exclude_procs";
    public static final String OPTIMIZATION_ACTIVITY_LOGGING = "opt_activity_log";
    public static final String OPTIMIZATION_RAISE_LIST = "opt_raise_list";
    public static final String OPTIMIZATION_LOWER_LIST = "opt_lower_list";
    public static final String OPTIMIZATION_TERMINATE_LIST = "opt_terminate_list";
    public static final String OPTIMIZATION_MEMORY_TRIM = "opt_memory_trim";
    
    /* Health Monitor Driver Options */
    
	// Criteria
    public static final String OS_LOG_LOGS = "event_log_logs";
    /**
     * OS log keys map to values that begin with event_log_.
     */
    public static final String OS_LOG_LEVELS = "event_log_levels";
    public static final String OS_LOG_IDS = "event_log_ids";
    
    /**
     * Health monitor filter keys; each value ends with _filter.
     */
    public static final String APP_PROCESS_FILTER = "app_process_filter";
    public static final String REMOTE_PORT_FILTER = "remote_port_filter";
    public static final String IP_ADDRESS_FILTER = "ip_address_filter";
    public static final String SUBNET_FILTER = "subnet_filter";
    public static final String DOMAIN_FILTER = "domain_filter";
}
