package com.bellator.identity.imanager.backend.dao.reporting.export;

/**
 * String constants used in report export implementations.
 */
public class ReportExportConstants {
    /**
     * This is the report start time parameter name.
     */
    public static final String REPORT_START_TIME_PARAMETER_NAME = "StartTime";

    /**
     * This is the report end time parameter name.
     */
    public static final String REPORT_END_TIME_PARAMETER_NAME = "EndTime";

    /**
     * This is the report user group name parameter name.
     */
    public static final String USER_GROUP_NAME_PARAMETER_NAME = "UserGroup";

    /**
     * This is the report machine group name parameter name.
     */
    public static final String MACHINE_GROUP_NAME_PARAMETER_NAME = "MachineGroup";

    /**
     * This is the report machine group id parameter name.
     */
    public static final String MACHINE_GROUP_ID_PARAMETER_NAME = "MachineGroupId";

    /**
     * This is the report user id parameter name.
     */
    public static final String USER_ID_PARAMETER_NAME = "UserId";

    /**
     * This is the report user logged in parameter name.
     */
    public static final String USER_LOGGED_IN_PARAMETER_NAME = "UserLoggedIn";

    /**
     * This is the report user group id parameter name.
     */
    public static final String USER_GROUP_ID_PARAMETER_NAME = "UserGroupId";

    /**
     * This is the desktop application id parameter name.
     */
    public static final String DESKTOP_APPLICATION_ID_PARAMETER_NAME = "DesktopAppId";

    /**
     * This is the machine id parameter name.
     */
    public static final String MACHINE_ID_NAME_PARAMETER_NAME = "MachineId";

    /**
     * This is the report compare end time parameter name.
     */
    public static final String REPORT_COMPARE_END_TIME_PARAMETER_NAME = "CompEndTime";

    /**
     * This is the report compare start time parameter name.
     */
    public static final String REPORT_COMPARE_START_TIME_PARAMETER_NAME = "CompStartTime";

    /**
     * Application status mask parameter name.
     */
    public static final String APPLICATION_STATUS_MASK_PARAMTER_NAME = "AppStatusMask";

    /**
     * This is the station group name parameter name.
     */
    public static final String STATION_GROUP_NAME_PARAMETER_NAME = "StationGroup";

    /**
     * This is the threshold value parameter name.
     */
    public static final String THRESHOLD_PARAMETER_NAME = "ThresholdValue";

    /**
     * Application status (compare) mask parameter name.
     */
    public static final String APPLICATION_STATUS_MASK_RESULT_PARAMTER_NAME = "AppStatusCompareMask";

}
