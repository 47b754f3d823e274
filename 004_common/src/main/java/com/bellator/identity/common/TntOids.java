package com.bellator.identity.common;

/**
 * Each constant appends one arc to its parent, so changing a parent changes every OID built from
 * it. For example, the audit timestamp object expands to 1.3.6.1.4.1.18956.1.1.2.1.1.1.1.
 */
public class TntOids {

	/**
	 * Products 
	 */
	public static final String TNT_PRODUCTS_OID = "1.3.6.1.4.1.18956.1";
	
	/** Identity.  Used to determine the source of traps from identity. */
	public static final String TNT_IDENTITY_OID = TNT_PRODUCTS_OID + ".1";
	
	/** Notification. Groups together all traps/notifications generated from identity. */
	public static final String TNT_NOTIFICATION_OID = TNT_IDENTITY_OID + ".2";						
	
	/** Identity Notification. Groups together all traps generated from identity. */
	public static final String TNT_IDENTITY_NOTIFICATION_OID = TNT_NOTIFICATION_OID + ".1";

	/** Identity Audit Notification. Groups together all audit traps generated from identity. */
	public static final String TNT_IDENTITY_AUDIT_NOTIFICATION_OID_PREFIX = TNT_IDENTITY_NOTIFICATION_OID + ".1";

	/** Audit notifications. */
	public static final String TNT_IDENTITY_AUDIT_NOTIFICATIONS_OID = TNT_IDENTITY_AUDIT_NOTIFICATION_OID_PREFIX + ".0";

	/** The audit notification objects that get sent as part of the notification. */
	public static final String TNT_IDENTITY_AUDIT_NOTIFICATION_OBJECTS_OID = TNT_IDENTITY_AUDIT_NOTIFICATION_OID_PREFIX + ".1";
	/**
	 * Audit objects are numbered .1 to .5 under the objects arc; receivers match on these numbers,
	 * so existing values should not be renumbered.
	 */
	public static final String TNT_IDENTITY_AUDIT_NOTIFICATION_OBJECT_TIMESTAMP_OID = TNT_IDENTITY_AUDIT_NOTIFICATION_OBJECTS_OID + ".1";
	public static final String TNT_IDENTITY_AUDIT_NOTIFICATION_OBJECT_USER_OID = TNT_IDENTITY_AUDIT_NOTIFICATION_OBJECTS_OID + ".2";
	public static final String TNT_IDENTITY_AUDIT_NOTIFICATION_OBJECT_LEVEL_OID = TNT_IDENTITY_AUDIT_NOTIFICATION_OBJECTS_OID + ".3";
	public static final String TNT_IDENTITY_AUDIT_NOTIFICATION_OBJECT_DETAIL_TYPE_OID = TNT_IDENTITY_AUDIT_NOTIFICATION_OBJECTS_OID + ".4";
	public static final String TNT_IDENTITY_AUDIT_NOTIFICATION_OBJECT_DETAIL_OID = TNT_IDENTITY_AUDIT_NOTIFICATION_OBJECTS_OID + ".5";	
	
	/** The audit notification events that can occur. */	
	public static final String TNT_IDENTITY_AUDIT_NOTIFICATIONS_EVENT_OID = TNT_IDENTITY_AUDIT_NOTIFICATIONS_OID + ".1";

	/** The alert notification objects that get sent as part of the notification. */	
	public static final String TNT_IDENTITY_ALERT_NOTIFICATION_OID_PREFIX = TNT_IDENTITY_NOTIFICATION_OID + ".2";
	/**
	 * Alert fields sit directly under the alert prefix, with no separate objects arc as audit
	 * uses.
	 */
	public static final String TNT_IDENTITY_ALERT_NOTIFICATION_DATE_OID = TNT_IDENTITY_ALERT_NOTIFICATION_OID_PREFIX + ".1";
	public static final String TNT_IDENTITY_ALERT_NOTIFICATION_CATEGORY_OID = TNT_IDENTITY_ALERT_NOTIFICATION_OID_PREFIX + ".2";
	public static final String TNT_IDENTITY_ALERT_NOTIFICATION_TYPE_OID = TNT_IDENTITY_ALERT_NOTIFICATION_OID_PREFIX + ".3";
	public static final String TNT_IDENTITY_ALERT_NOTIFICATION_MESSAGE_OID = TNT_IDENTITY_ALERT_NOTIFICATION_OID_PREFIX + ".4";	
	public static final String TNT_IDENTITY_ALERT_NOTIFICATION_REPORT_URL_OID = TNT_IDENTITY_ALERT_NOTIFICATION_OID_PREFIX + ".5";	
	
	
}
