/*
 * Supplies the PostgreSQL-specific hooks that AbstractSqlQueryComponentGenerator calls while
 * building report SQL over the connection-attempt rows aliased ca. It emits ::inet and ::cidr
 * parameter casts, renders address values as text, builds protocol/port and subnet filters,
 * OFFSET/LIMIT text, and per-field column expressions. getColumnExpressionForField pairs each
 * expression with the static outer-join fragments it reads from, registers them through
 * appendJoinStatement, and falls back to the superclass when it sets no expression. Filter
 * builders append placeholders to a StringBuffer and add the bound values to args with their
 * java.sql.Types codes in argTypes, so both lists must grow in step with the placeholders.
 * Subnet-id filters also query tnt_config.network_addresses on the caller's connection while the
 * clause is being built.
 */
package com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc.postgresql;

import com.bellator.common.net.CidrBlock;
import com.bellator.identity.common.data.AuthenticationPrincipalType;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportFieldDataType;
import com.bellator.identity.common.reporting.ReportFieldOperator;
import com.bellator.identity.common.reporting.ReportParameter;
import com.bellator.identity.common.reporting.ReportParameterFactory;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc.AbstractSqlQueryComponentGenerator;
import com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc.DatabaseStrings;

import java.io.Serializable;
import java.net.InetAddress;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Join fragments are static strings built once at class load; several embed values from
 * DatabaseStrings and enum ordinals, so those must be available and stable when the class
 * initialises.
 */
public class PostgresqlSqlQueryComponentGenerator extends AbstractSqlQueryComponentGenerator {

	/**
	 * Alias prefixes combined with suffixes such as nde, pn and authmch, giving aliases like
	 * destnde, destpn, srcnde and srcauthmch that later join conditions and column expressions
	 * refer to by name.
	 */
	private static final String DESTINATION_ALIAS_PREFIX = "dest";
	private static final String SOURCE_ALIAS_PREFIX = "src";

	/**
	 * Alias of the per-IP interface subquery; DESTINATION_ASSET_NODE_JOIN reads destiface.nodeid,
	 * so this join has to be appended before that one.
	 */
	private static final String DESTINATION_ASSET_IFACE_TEMP_TABLE_NAME = "destiface";
	/**
	 * Groups non-deleted interfaces by ip and keeps min(nodeid), so each IP maps to at most one
	 * node and the join cannot multiply connection rows; it only matches when ca.dst_sid is null,
	 * and the ip text is cast to inet to compare with ca.dst_ip.
	 */
	private static final String DESTINATION_ASSET_IFACE_LIMIT_JOIN = "left outer join (select min(iface.nodeid) as nodeid, iface.ip from tnt_config.interface iface where iface.delete_time is null group by iface.ip) as " +
																	DESTINATION_ASSET_IFACE_TEMP_TABLE_NAME + " on ((ca.dst_sid is null) and (" +
																	DESTINATION_ASSET_IFACE_TEMP_TABLE_NAME + ".ip::inet = ca.dst_ip))";
	/**
	 * Finds the destination node two ways: by interface lookup when ca.dst_sid is null, or
	 * directly by sid when it is set. The ON clause refers to destiface, so it needs
	 * DESTINATION_ASSET_IFACE_LIMIT_JOIN earlier in the join list.
	 */
	private static final String DESTINATION_ASSET_NODE_JOIN =  createOuterJoinStatement("tnt_config.node",
																	 DESTINATION_ALIAS_PREFIX + "nde",
																	 "((ca.dst_sid is null) and (" + DESTINATION_ASSET_IFACE_TEMP_TABLE_NAME +
																	 ".nodeid = " + DESTINATION_ALIAS_PREFIX + "nde" +
																	 ".id)) or (ca.dst_sid = " + DESTINATION_ALIAS_PREFIX +
																	 "nde" + ".sid)");
	/**
	 * Links the destination node to its policynode row by shared id; depends on destnde being
	 * joined before it.
	 */
	private static final String DESTINATION_ASSET_POLICY_NODE_JOIN =  createOuterJoinStatement("tnt_config.policynode",
																				 DESTINATION_ALIAS_PREFIX + "pn",
																				 DESTINATION_ALIAS_PREFIX + "pn" + ".id = " +
																				 DESTINATION_ALIAS_PREFIX + "nde" + ".id");

	private static final String SOURCE_ASSET_IFACE_TEMP_TABLE_NAME = "srciface";
	/**
	 * Same per-IP min(nodeid) subquery as the destination variant, keyed on ca.src_ip, and only
	 * matching when the expression DatabaseStrings maps to ReportField.SOURCE_ASSET_SID is null.
	 */
	private static final String SOURCE_ASSET_IFACE_LIMIT_JOIN = "left outer join (select min(iface.nodeid) as nodeid, iface.ip from tnt_config.interface iface where iface.delete_time is null group by iface.ip) as " +
																	SOURCE_ASSET_IFACE_TEMP_TABLE_NAME + " on (" + DatabaseStrings.getInstance().getString("ReportField.SOURCE_ASSET_SID") + " is null and " +
																	SOURCE_ASSET_IFACE_TEMP_TABLE_NAME + ".ip::inet = " +
																	"ca.src_ip" + ")";
	/**
	 * Reads srcnde.id, so it must be appended after SOURCE_ASSET_NODE_JOIN even though it is
	 * declared first here; declaration order does not matter, append order does.
	 */
	private static final String SOURCE_ASSET_POLICY_NODE_JOIN =  createOuterJoinStatement("tnt_config.policynode",
																					SOURCE_ALIAS_PREFIX + "pn",
																					SOURCE_ALIAS_PREFIX + "pn" + ".id = srcnde.id");

	/**
	 * Matches a source node either by the sid expression from DatabaseStrings or through
	 * srciface.nodeid, so SOURCE_ASSET_IFACE_LIMIT_JOIN must precede it.
	 */
	private static final String SOURCE_ASSET_NODE_JOIN =  createOuterJoinStatement("tnt_config.node",
																	SOURCE_ALIAS_PREFIX + "nde",
																	SOURCE_ALIAS_PREFIX + "nde" + ".sid = " + DatabaseStrings.getInstance().getString("ReportField.SOURCE_ASSET_SID") +
																	" or " + SOURCE_ASSET_IFACE_TEMP_TABLE_NAME +
																	".nodeid" + " = " + SOURCE_ALIAS_PREFIX + "nde" + ".id");

	/**
	 * Ignores deleted protocol rows so a deleted and a live row with the same id cannot both join.
	 */
	private static final String PROTOCOL_JOIN = createOuterJoinStatement("tnt_config.protocol", "proto",
								"((proto.id = ca.protocol) and (proto.delete_time is null))");

	private static final String USER_JOIN = createOuterJoinStatement("tnt_config.identity", "usr", "(usr.uid = ca.src_uid)");

	/**
	 * Alias shared by POLICY_IDENTITY_AUTH_UNIQUE_ID_JOIN and USER_GROUP_USER_JOIN's condition;
	 * renaming it here changes both.
	 */
	private static final String POLICY_IDENTITY_AUTH_UNIQUE_JOIN_ALIAS = "usr_pi";
	/**
	 * Matches a policy identity to the authenticated session's unique_id case-insensitively by
	 * lowering both sides; requires the authuser alias from AUTHENTICATED_USER_JOIN to be joined
	 * first.
	 */
	private static final String POLICY_IDENTITY_AUTH_UNIQUE_ID_JOIN = createOuterJoinStatement("tnt_config.policyidentity",
																											POLICY_IDENTITY_AUTH_UNIQUE_JOIN_ALIAS,
																											"(lower(" + POLICY_IDENTITY_AUTH_UNIQUE_JOIN_ALIAS + ".uniqueosid) = lower(authuser.unique_id))");

	/**
	 * Joins the policy identity for the directly recorded user (usr) under alias pi;
	 * USER_GROUP_POLICY_IDENTITY_JOIN uses the same alias with a different condition, so pi means
	 * the user's identity or the group's depending on which one a field registers.
	 */
	private static final String USER_POLICY_IDENTITY_JOIN = createOuterJoinStatement("tnt_config.policyidentity",
																																	 "pi",
																																	 "pi.id = usr.id");

	/**
	 * Depends on whichever pi join came before it and skips deleted domains.
	 */
	private static final String DOMAIN_JOIN = createOuterJoinStatement("tnt_config.domain",
							   "dom",
							   "((pi.domainid = dom.id) and (dom.delete_time is null))");

	/**
	 * Takes group memberships of either the recorded user (usr) or the session-matched identity
	 * (usr_pi), ignoring deleted memberships; both of those aliases must already be joined.
	 */
	private static final String USER_GROUP_USER_JOIN = createOuterJoinStatement("tnt_config.identitygroup_identity",
																				"usrgrp_usr",
																				"(((usr.id = usrgrp_usr.uid) or (" + POLICY_IDENTITY_AUTH_UNIQUE_JOIN_ALIAS +
																					".id = usrgrp_usr.uid)) and (usrgrp_usr.delete_time is null))");

	private static final String USER_GROUP_JOIN = createOuterJoinStatement("tnt_config.identitygroup",
																			"usrgrp",
																			"((usrgrp_usr.groupid = usrgrp.id))");

	/**
	 * Joins the policy recorded on the connection attempt; the application joins that test
	 * pol.applicationid rely on it being appended first.
	 */
	private static final String CONNECTATTEMPT_POLICY_JOIN = "left outer join tnt_config.policy pol on (pol.id = ca.policyid)";

	private static final String DESTINATION_APPLICATION_HOSTED_APP_JOIN_NAME = "destapphostapp";
	/**
	 * Two chained joins: policyapp is the policy's application when it is not a system object, and
	 * destapphostapp re-joins the same application row by id so later expressions can test
	 * destapphostapp.id for a hosted match.
	 */
	private static final String DESTINATION_APPLICATION_HOSTED_APP_JOIN = "left outer join tnt_config.application policyapp on " +
			"((pol.applicationid is not null) and (pol.applicationid = policyapp.id) and (policyapp.system_object is false)) " +
			"left outer join tnt_config.application " + DESTINATION_APPLICATION_HOSTED_APP_JOIN_NAME + " on " +
			"((policyapp.id is not null and policyapp.id = " + DESTINATION_APPLICATION_HOSTED_APP_JOIN_NAME  + ".id))";

	private static final String DESTINATION_APPLICATION_LIMIT_TABLE_NAME = "destapp_limit";
	/**
	 * One row per reportid from non-deleted applications, matched against a key built from the
	 * connection. With ca.protocol 1, type 8 and code 0 the key is '1_8_0'; with protocol 6 and
	 * dst_port_icmp_code 443 it is '6_443'. DISTINCT ON keeps a single row per reportid so the
	 * join cannot fan out.
	 */
	private static final String DESTINATION_APPLICATION_LIMIT_JOIN = "left outer join (select distinct on (app.reportid) " +
																	"min(app.id) as id, app.name, app.reportid " +
																	"from tnt_config.application app " +
																	"where delete_time is null group by app.name, app.reportid) as " + DESTINATION_APPLICATION_LIMIT_TABLE_NAME + " " +
				"on (" + DESTINATION_APPLICATION_LIMIT_TABLE_NAME + ".reportid = " +
					"(case when ca.protocol = 1 " +
						"then (1 || '_' || ca.src_port_icmp_type || '_' || ca.dst_port_icmp_code) " +
						"else (ca.protocol || '_' || ca.dst_port_icmp_code) " +
					"end))";

	/**
	 * Same subquery and key as DESTINATION_APPLICATION_LIMIT_JOIN under the same alias
	 * destapp_limit, but it only matches when no hosted application was found, so at most one of
	 * destapphostapp and destapp_limit supplies a row.
	 */
	private static final String DESTINATION_APPLICATION_WITH_HOSTED_LIMIT_JOIN = "left outer join (select distinct on (app.reportid) " +
			"min(app.id) as id, app.name, app.reportid " +
			"from tnt_config.application app " +
			"where delete_time is null group by app.name, app.reportid) as " + DESTINATION_APPLICATION_LIMIT_TABLE_NAME + " " +
			"on ((" + DESTINATION_APPLICATION_HOSTED_APP_JOIN_NAME  + ".id is null) AND  " + DESTINATION_APPLICATION_LIMIT_TABLE_NAME + ".reportid = " +
			"(case when ca.protocol = 1 " +
			"then (1 || '_' || ca.src_port_icmp_type || '_' || ca.dst_port_icmp_code) " +
			"else (ca.protocol || '_' || ca.dst_port_icmp_code) " +
			"end))";

	private static final String SOURCE_APPLICATION_JOIN_TABLE_NAME = "srcapp";
	/**
	 * Source-side application lookup; the non-protocol-1 key uses the source port instead of the
	 * destination code, so protocol 6 with src_port_icmp_type 51000 gives '6_51000'.
	 */
	private static final String SOURCE_APPLICATION_JOIN = "left outer join (select distinct on (app.reportid) " +
																	"min(app.id) as id, app.name, app.reportid " +
																	"from tnt_config.application app " +
																	"where delete_time is null group by app.name, app.reportid) as " + SOURCE_APPLICATION_JOIN_TABLE_NAME + " " +
																"on (" + SOURCE_APPLICATION_JOIN_TABLE_NAME + ".reportid = " +
																"(case when ca.protocol = 1 " +
																"then (1 || '_' || ca.src_port_icmp_type || '_' || ca.dst_port_icmp_code) " +
																"else (ca.protocol || '_' || ca.src_port_icmp_type) " +
																"end))";

	/**
	 * Re-uses alias pi for the group's own policy identity, matched by group id and skipping
	 * deleted identities; needs usrgrp_usr joined first.
	 */
	private static final String USER_GROUP_POLICY_IDENTITY_JOIN = createOuterJoinStatement("tnt_config.policyidentity",
																			"pi",
																			"((usrgrp_usr.groupid = pi.id) and (pi.delete_time is null))");

	/**
	 * Finds a user authentication session only when the connection carries no src_uid, covering
	 * the packet time (an open session with null end_time matches any later packet) and logged in
	 * from the source IP. The USER ordinal is inlined as a number, so reordering
	 * AuthenticationPrincipalType constants changes which sessions match.
	 */
	private static final String AUTHENTICATED_USER_JOIN = createOuterJoinStatement("tnt_audit.authsessions",
																				  "authuser",
																				  "((ca.src_uid is null) and (ca.packet_time" +
																					  " >= authuser.start_time" +
																					  ") and ((authuser.end_time is null)" +
																					  " or (ca.packet_time <= authuser.end_time))" +
																					  " and (authuser.type" +
																					  " = " + AuthenticationPrincipalType.USER.ordinal() +
																					  ") and (authuser.login_ip = " +
																					  "ca.src_ip" +
																					  "))");

	/**
	 * Unprefixed aliases nde, pn and iface are used by asset-level fields; nde itself is not
	 * joined in this class.
	 */
	private static final String NODE_POLICY_NODE_JOIN = createOuterJoinStatement("tnt_config.policynode",
																			"pn",
																			"nde.id = pn.id");

	private static final String NODE_INTERFACE_JOIN = createOuterJoinStatement("tnt_config.interface",
																			"iface",
																			"nde.id = iface.nodeid");

	/**
	 * Machine counterpart of AUTHENTICATED_USER_JOIN under alias srcauthmch: applies only when the
	 * source sid expression is null, uses the MACHINE ordinal, and the same packet-time window and
	 * login_ip match.
	 */
	private static final String SOURCE_AUTHENTICATED_MACHINE_JOIN = createOuterJoinStatement("tnt_audit.authsessions",
																							SOURCE_ALIAS_PREFIX + "authmch",
																							"((" + DatabaseStrings.getInstance().getString("ReportField.SOURCE_ASSET_SID") + " is null) and (ca.packet_time" +
																								" >= " + SOURCE_ALIAS_PREFIX + "authmch.start_time" +
																								") and ((" + SOURCE_ALIAS_PREFIX + "authmch.end_time is null)" +
																								" or (ca.packet_time <= " + SOURCE_ALIAS_PREFIX + "authmch.end_time))" +
																								" and (" + SOURCE_ALIAS_PREFIX + "authmch.type" +
																								" = " + AuthenticationPrincipalType.MACHINE.ordinal() +
																								") and (" + SOURCE_ALIAS_PREFIX + "authmch.login_ip = " +
																								"ca.src_ip" +
																								"))");

	@Override
	protected void appendPreparedStatementTokenForParameter(StringBuffer buffer, ReportParameter rp) {
		// INETADDRESS and CIDR placeholders get a server-side cast because
		// convertFieldTypeToSqlType binds those values as text; each appended token is still a
		// single ? so it pairs with one entry in args.
		switch (rp.getField().getType()) {
		case INETADDRESS:
			buffer.append(" ?::inet");
			break;
		case CIDR:
			buffer.append(" ?::cidr");
			break;
		default:
			super.appendPreparedStatementTokenForParameter(buffer, rp);
		}
	}

	@Override
	protected void appendProtocolPortWhereClause(String connectAttemptField, StringBuffer whereClause, ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values) throws SQLException {

		// A null values array appends nothing. Otherwise the parameter value must be an Integer[]
		// of at least two elements, protocol then port; for example {6, 443} with EQUALS binds 6
		// and 443 to ARRAY[ca.protocol, field] = ARRAY[?, ?], comparing both together.
		if (values != null) {
			whereClause.append("(ARRAY[ca.protocol, " + connectAttemptField + "] ");
			switch (parameter.getOperator()) {
				case EQUALS:
				case NOT_EQUALS:
					whereClause.append(getSqlOperatorForFieldOperator(parameter.getOperator()) + " ARRAY[?, ?]");
					args.add(((Integer[])parameter.getValue())[0]);
					args.add(((Integer[])parameter.getValue())[1]);
					argTypes.add(Types.INTEGER);
					argTypes.add(Types.INTEGER);
					whereClause.append(")");
					break;
				default:
					throw new IllegalArgumentException("Operator " + parameter.getOperator()
							+ " not supported - subnet id filtering only supports " + ReportFieldOperator.EQUALS + " and "
							+ ReportFieldOperator.NOT_EQUALS);
			}
		}
	}

	/**
	 * Runs the caller's prepared statement for one network id and turns each row's first column
	 * into a CidrBlock; returns an empty list when the network has no rows. Only the ResultSet is
	 * closed here, because the caller reuses and closes the statement.
	 */
	private List<CidrBlock> getCidrAddressesForSubnetId(PreparedStatement ps, Long subnetId) throws SQLException {

		ResultSet rs = null;
		List<CidrBlock> cidrs = new ArrayList<CidrBlock>();

		try {
			if (isDebugEnabled()) {
				debug("Getting CIDRs for subnet " + subnetId);
			}
			ps.setLong(1, subnetId);
			rs = ps.executeQuery();
			while (rs.next()) {
				cidrs.add(new CidrBlock(rs.getString(1)));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		return cidrs;
	}

	@Override
	protected void appendSubnetIdCustomWhereClause(Connection conn, String connectAttemptField, StringBuffer whereClause, ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values) throws SQLException {

		PreparedStatement ps = null;

		// A single-valued parameter arrives with values null, so its value is wrapped into a
		// one-element array to share the loop below; only when both are null does the method fail.
		if (values == null && parameter.getValue() != null) {
			values = new Serializable[] { parameter.getValue() };
		}

		try {

			if (values == null) {
				throw new SQLException("Subnet id filter cannot have null value");
			}

			// Template parameter on SOURCE_SUBNET with no value of its own; appendParameter
			// receives it with each CIDR as the value to bind.
			ReportParameter cidrParam = ReportParameterFactory.createEqualsReportParameter(ReportField.SOURCE_SUBNET, null);

			whereClause.append("(");
			for (int i = 0; i < values.length; i++) {

				// The lookup statement is prepared lazily, once, and reused for every network id;
				// the finally block closes it even when a lookup or operator check throws.
				if (ps == null) {
					ps = conn.prepareStatement("select address_space from tnt_config.network_addresses where network_id = ?");
				}

				// Each entry is cast to Long, so non-Long ids fail with ClassCastException here.
				List<CidrBlock> networkCidrs = getCidrAddressesForSubnetId(ps, (Long) values[i]);
				if (isDebugEnabled()) {
					debug(networkCidrs.size() + " CIDRs read for network " + values[i]);
				}

				// Networks with no CIDRs contribute nothing. For EQUALS, ids 5 and 7 with 5 owning
				// two CIDRs give (((f << ?) OR (f << ?)) OR ((f << ?))), binding one CIDR per
				// placeholder; << is PostgreSQL's strictly-contained-within test.
				if (networkCidrs.size() > 0) {

					if (i > 0) {
						whereClause.append(" OR ");
					}

					whereClause.append("(");
					for (int j = 0; j < networkCidrs.size(); j++) {
						// The operator is checked per CIDR, so an unsupported operator only throws
						// once some network yields at least one CIDR.
						switch (parameter.getOperator()) {
						case EQUALS:
							if (j > 0) {
								whereClause.append(" OR ");
							}
							whereClause.append("(");
							whereClause.append(connectAttemptField + " << ");
							appendParameter(whereClause, cidrParam, networkCidrs.get(j), args, argTypes);
							whereClause.append(")");
							break;
						// NOT_EQUALS inverts each containment and joins them with AND, so the
						// address must lie outside every CIDR of the network.
						case NOT_EQUALS:
							if (j > 0) {
								whereClause.append(" AND ");
							}
							whereClause.append("((");
							whereClause.append(connectAttemptField + " << ");
							appendParameter(whereClause, cidrParam, networkCidrs.get(j), args, argTypes);
							whereClause.append(") is false)");
							break;
						default:
							throw new IllegalArgumentException("Operator " + parameter.getOperator()
									+ " not supported - subnet id filtering only supports " + ReportFieldOperator.EQUALS + " and "
									+ ReportFieldOperator.NOT_EQUALS);
						}
					}
					whereClause.append(")");
				}
			}
			whereClause.append(")");

		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	@Override
	protected void appendSubnetCustomWhereClause(String connectAttemptField, StringBuffer whereClause, ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values)
			throws SQLException {

		// Appends one containment test per entry of values, joined with OR inside an outer pair of
		// parentheses; a null values array is rejected with SQLException rather than producing an
		// empty clause.
		if (values != null) {

			whereClause.append("(");
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					whereClause.append(" OR ");
				}
				whereClause.append("(");
				whereClause.append(connectAttemptField + " << ");
				appendParameter(whereClause, parameter, parameter.getValue(), args, argTypes);
				whereClause.append(")");
			}
			whereClause.append(")");

		} else {
			throw new SQLException("Subnet filter cannot have null value");
		}
	}

	@Override
	protected Object convertFieldTypeToSqlType(ReportFieldDataType type, Serializable value) throws SQLException {
		Object sqlValue = null;

		// INETADDRESS becomes its textual host address and CIDR its string form, matching the
		// ?::inet and ?::cidr tokens so PostgreSQL parses the text; all other types use the
		// superclass conversion.
		switch (type) {
		case INETADDRESS:
			sqlValue = ((InetAddress) value).getHostAddress();
			break;
		case CIDR:
			sqlValue = ((CidrBlock) value).getStrValue();
			break;
		default:
			sqlValue = super.convertFieldTypeToSqlType(type, value);
			break;
		}
		return sqlValue;
	}

	@Override
	public String generateOffsetLimitClause(int offset, int limit) throws SQLException {

		StringBuffer strbf = new StringBuffer();
		if (offset > 0) {
			strbf.append(" OFFSET " + offset);
		}
		if (limit > 0) {
			strbf.append(" LIMIT " + limit);
		}

		if (isDebugEnabled()) {
			debug("Offset/Limit clause is: " + strbf.toString());
		}

		return strbf.toString();
	}

	@Override
	protected String getColumnExpressionForField(Report report, ReportField field, Set<String> joinTables,
			List<String> joinStatements, List<Object> statementArguments, List<Integer> argumentSqlTypes,
			List<Object> joinArguments, List<Integer> joinSqlTypes, boolean isFilter, ReportParameterGroup parameters,
			Map<ReportField, Collection<ReportField>> joinHints, boolean bypassSupportedCheck, boolean doRollup)
			throws SQLException {

		String columnExpression = null;

		// Cases either set columnExpression or leave it null to fall back to the superclass; some,
		// such as ASSET_NAME, only add a join and still take the expression from the superclass.
		// Join calls inside a case are ordered so that each ON clause only names aliases joined
		// earlier.
		switch (field) {

			case HEALTH_LEVEL:
				// Maps a missing health level to 0, so null and 0 read the same in results and
				// sorting.
				columnExpression = "case when ca.healthlevel is not null then ca.healthlevel else 0 end";
				break;
			case HIGH_HEALTH_CONNECTION_COUNT:
				// count() skips nulls, so mapping matching rows to true and others to null counts
				// rows with healthlevel 3; the following cases do the same for 2, 1 and 0-or-null.
				columnExpression = "count(case when ca.healthlevel = 3 then true else null end)";
				break;
			case MEDIUM_HEALTH_CONNECTION_COUNT:
				columnExpression = "count(case when ca.healthlevel = 2 then true else null end)";
				break;
			case LOW_HEALTH_CONNECTION_COUNT:
				columnExpression = "count(case when ca.healthlevel = 1 then true else null end)";
				break;
			case UNKNOWN_HEALTH_CONNECTION_COUNT:
				columnExpression = "count(case when ((ca.healthlevel = 0) or (ca.healthlevel is null)) then true else null end)";
				break;
			case ENABLED_CONNECTION_COUNT:
				// Counts rows whose status expression, looked up from DatabaseStrings, falls in
				// the fixed list of codes; IDENTITY_SOURCE tests the same list.
				columnExpression = "count(case when " + DatabaseStrings.getInstance().getString("ReportField.STATUS_CODE") + " in (32, 110, 160, 161) then true else null end)";
				break;
			case IDENTITY_SOURCE:
				// Yields 2 for that status list, otherwise 1 when a user or machine session name
				// was found, otherwise 0; both session joins are therefore registered.
				columnExpression = "case when " + DatabaseStrings.getInstance().getString("ReportField.STATUS_CODE") + " in (32, 110, 160, 161) " +
							"then 2 " +
							"else (case when ((authuser.name is not null) or " +
							"(" + SOURCE_ALIAS_PREFIX + "authmch.name is not null)) " +
							"then 1 else 0 end) end";
				appendJoinStatement(joinTables, joinStatements, AUTHENTICATED_USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_AUTHENTICATED_MACHINE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case NONENABLED_CONNECTION_COUNT:
				columnExpression = "count(case when " + DatabaseStrings.getInstance().getString("ReportField.STATUS_CODE") + " in (64, 130) then true else null end)";
				break;
			case NONENABLED_SOURCE_COUNT:
				// Counts distinct source IPs among rows where the source sid expression is null;
				// rows with a sid contribute null and are ignored by count.
				columnExpression = "count(distinct(case when " + DatabaseStrings.getInstance().getString("ReportField.SOURCE_ASSET_SID") + " is null then ca.src_ip else null end))";
				break;
			case DESTINATION_ASSET_ID:
				// The three destination asset fields share the same three joins in the same order:
				// interface subquery, node, policynode.
				columnExpression = DESTINATION_ALIAS_PREFIX + "pn.id";
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_IFACE_LIMIT_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_POLICY_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case DESTINATION_ASSET_NAME:
				columnExpression = DESTINATION_ALIAS_PREFIX + "pn.name";
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_IFACE_LIMIT_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_POLICY_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case DESTINATION_ASSET_PRIORITY:
				columnExpression = "(case when " + DESTINATION_ALIAS_PREFIX + "pn.priority is not null then " +
						DESTINATION_ALIAS_PREFIX + "pn.priority else 0 end)";
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_IFACE_LIMIT_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_POLICY_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case TIME_BY_MINUTE:
				// Filters compare against the raw packet_time so timestamp bounds stay exact;
				// output columns are truncated, so with TIME_BY_HOUR a packet at 10:47:13 falls in
				// the 10:00:00 bucket.
				if (isFilter) {
					columnExpression = "ca.packet_time";
				} else {
					columnExpression = "date_trunc('minute', ca.packet_time)";
				}
				break;
			case TIME_BY_HOUR:
				if (isFilter) {
					columnExpression = "ca.packet_time";
				} else {
					columnExpression = "date_trunc('hour', ca.packet_time)";
				}
				break;
			case TIME_BY_DAY:
				if (isFilter) {
					columnExpression = "ca.packet_time";
				} else {
					columnExpression = "date_trunc('day', ca.packet_time)";
				}
				break;
			case TIME_BY_WEEK:
				if (isFilter) {
					columnExpression = "ca.packet_time";
				} else {
					columnExpression = "date_trunc('week', ca.packet_time)";
				}
				break;
			case TIME_BY_MONTH:
				if (isFilter) {
					columnExpression = "ca.packet_time";
				} else {
					columnExpression = "date_trunc('month', ca.packet_time)";
				}
				break;
			case PROTOCOL_NAME:
				columnExpression = "proto.name";
				appendJoinStatement(joinTables, joinStatements, PROTOCOL_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case USER_ID:
				columnExpression = "usr.id";
				appendJoinStatement(joinTables, joinStatements, USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case USER_NAME:
				// Prefers the policy identity name when the recorded uid matched a user, otherwise
				// the authenticated session's name; USER_JOIN precedes USER_POLICY_IDENTITY_JOIN
				// because pi is joined on usr.id.
				columnExpression = "(case when " +
								   "usr.id is not null then " +
								   "pi.name " +
								   "else authuser.name end)";
				appendJoinStatement(joinTables, joinStatements, USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, USER_POLICY_IDENTITY_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, AUTHENTICATED_USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case USER_UNIQUE_ID:
				columnExpression = "usr.uniqueosid";
				appendJoinStatement(joinTables, joinStatements, USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, USER_POLICY_IDENTITY_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case USER_DELETED:
				// True only when the identity was deleted before the packet time; a later
				// deletion, or no identity, gives false.
				columnExpression = "(case when ((" +
								   "pi.delete_time is not null) and (" +
								   "pi.delete_time < " +
								   "ca.packet_time))" +
								   " then true else false end)";
				appendJoinStatement(joinTables, joinStatements, USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, USER_POLICY_IDENTITY_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case USER_DOMAIN_NAME:
				// Falls back to the session realm when no domain row was joined through the user's
				// policy identity.
				columnExpression = "(case when dom.name is not null then " +
								   "dom.name " +
								   "else authuser.realm end)";
				appendJoinStatement(joinTables, joinStatements, USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, USER_POLICY_IDENTITY_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DOMAIN_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, AUTHENTICATED_USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case DESTINATION_APPLICATION_ID:
				// Prefers the application joined through the connection's policy (papp) and falls
				// back to the port-derived match in destapp_limit; the papp join string appears
				// inline in both this case and DESTINATION_APPLICATION_NAME.
				columnExpression = "(case when papp is not null then papp.id else " + DESTINATION_APPLICATION_LIMIT_TABLE_NAME + ".id end)";
				appendJoinStatement(joinTables, joinStatements, CONNECTATTEMPT_POLICY_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, "left outer join tnt_config.application papp on (pol.applicationid = papp.id)", joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_APPLICATION_LIMIT_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case DESTINATION_APPLICATION_WITH_HOSTED_ID:
				// Picks the hosted application when destapphostapp matched, otherwise the
				// port-derived destapp_limit row, which by its join condition only exists when no
				// hosted match was found.
				columnExpression = "(case when " + DESTINATION_APPLICATION_HOSTED_APP_JOIN_NAME  + ".id is not null then " +
						DESTINATION_APPLICATION_HOSTED_APP_JOIN_NAME + ".id " +
						"else " + DESTINATION_APPLICATION_LIMIT_TABLE_NAME + ".id end)";
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_IFACE_LIMIT_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_POLICY_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, CONNECTATTEMPT_POLICY_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_APPLICATION_HOSTED_APP_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_APPLICATION_WITH_HOSTED_LIMIT_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case DESTINATION_APPLICATION_NAME:
				columnExpression = "(case when papp is not null then papp.name else " + DESTINATION_APPLICATION_LIMIT_TABLE_NAME + ".name end)";
				appendJoinStatement(joinTables, joinStatements, CONNECTATTEMPT_POLICY_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, "left outer join tnt_config.application papp on (pol.applicationid = papp.id)", joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_APPLICATION_LIMIT_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case DESTINATION_APPLICATION_WITH_HOSTED_NAME:
				columnExpression = "(case when " + DESTINATION_APPLICATION_HOSTED_APP_JOIN_NAME  + ".id is not null then " +
						DESTINATION_APPLICATION_HOSTED_APP_JOIN_NAME + ".name " +
						"else " + DESTINATION_APPLICATION_LIMIT_TABLE_NAME + ".name end)";
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_IFACE_LIMIT_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_ASSET_POLICY_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_APPLICATION_HOSTED_APP_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DESTINATION_APPLICATION_WITH_HOSTED_LIMIT_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case SOURCE_APPLICATION_ID:
				columnExpression = SOURCE_APPLICATION_JOIN_TABLE_NAME + ".id";
				appendJoinStatement(joinTables, joinStatements, SOURCE_APPLICATION_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case SOURCE_APPLICATION_NAME:
				columnExpression = SOURCE_APPLICATION_JOIN_TABLE_NAME + ".name";
				appendJoinStatement(joinTables, joinStatements, SOURCE_APPLICATION_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case SOURCE_ASSET_ID:
				// Source asset fields register the machine session join first, then the interface
				// subquery, node and policynode joins in dependency order.
				columnExpression = SOURCE_ALIAS_PREFIX + "pn.id";
				appendJoinStatement(joinTables, joinStatements, SOURCE_AUTHENTICATED_MACHINE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_ASSET_IFACE_LIMIT_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_ASSET_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_ASSET_POLICY_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case SOURCE_ASSET_DELETED:
				columnExpression = "(case when ((" + SOURCE_ALIAS_PREFIX + "pn.delete_time is not null) and (" +
								   SOURCE_ALIAS_PREFIX + "pn.delete_time < " +
								   "ca.packet_time))" +
								   " then true else false end)";
				appendJoinStatement(joinTables, joinStatements, SOURCE_AUTHENTICATED_MACHINE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_ASSET_IFACE_LIMIT_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_ASSET_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_ASSET_POLICY_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case SOURCE_ASSET_NAME:
				// Uses the policynode name when a source node was found, otherwise the name from
				// the authenticated machine session.
				columnExpression = "(case when " + SOURCE_ALIAS_PREFIX + "pn.id is not null then " +
						SOURCE_ALIAS_PREFIX + "pn.name else " +
						SOURCE_ALIAS_PREFIX + "authmch.name end)";
				appendJoinStatement(joinTables, joinStatements, SOURCE_AUTHENTICATED_MACHINE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_ASSET_IFACE_LIMIT_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_ASSET_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_ASSET_POLICY_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_AUTHENTICATED_MACHINE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case SOURCE_ASSET_PRIORITY:
				columnExpression = "(case when " + SOURCE_ALIAS_PREFIX + "pn.priority is not null then " +
						SOURCE_ALIAS_PREFIX + "pn.priority else 0 end)";
				appendJoinStatement(joinTables, joinStatements, SOURCE_AUTHENTICATED_MACHINE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_ASSET_IFACE_LIMIT_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_ASSET_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, SOURCE_ASSET_POLICY_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case SOURCE_AUTHENTICATED_MACHINE_REALM:
				columnExpression = SOURCE_ALIAS_PREFIX + "authmch.realm";
				appendJoinStatement(joinTables, joinStatements, SOURCE_AUTHENTICATED_MACHINE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case USER_GROUP_ID:
				// The chain runs from session user to usr_pi, then usr, then memberships of either
				// one, then the group row; reordering breaks the alias references in the ON
				// clauses.
				columnExpression = "usrgrp.id";
				appendJoinStatement(joinTables, joinStatements, AUTHENTICATED_USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, POLICY_IDENTITY_AUTH_UNIQUE_ID_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, USER_GROUP_USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, USER_GROUP_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case USER_GROUP_NAME:
				// Reads pi.name where pi is the group's policy identity joined by
				// USER_GROUP_POLICY_IDENTITY_JOIN, not the user's.
				columnExpression = "pi.name";
				appendJoinStatement(joinTables, joinStatements, AUTHENTICATED_USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, POLICY_IDENTITY_AUTH_UNIQUE_ID_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, USER_GROUP_USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, USER_GROUP_POLICY_IDENTITY_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case USER_GROUP_DOMAIN_NAME:
				columnExpression = "dom.name";
				appendJoinStatement(joinTables, joinStatements, AUTHENTICATED_USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, POLICY_IDENTITY_AUTH_UNIQUE_ID_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, USER_GROUP_USER_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, USER_GROUP_POLICY_IDENTITY_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				appendJoinStatement(joinTables, joinStatements, DOMAIN_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case HIGH_HEALTH_ASSET_COUNT:
				columnExpression = "count(case when nde.healthstatusid = 3 then true else null end)";
				break;
			case MEDIUM_HEALTH_ASSET_COUNT:
				columnExpression = "count(case when nde.healthstatusid = 2 then true else null end)";
				break;
			case LOW_HEALTH_ASSET_COUNT:
				columnExpression = "count(case when nde.healthstatusid = 1 then true else null end)";
				break;
			case UNKNOWN_HEALTH_ASSET_COUNT:
				columnExpression = "count(case when ((nde.healthstatusid = 0) or (nde.healthstatusid is null)) then true else null end)";
				break;
			case HEALTH_PRODUCT_ACTIVE_COUNT:
				columnExpression = "count(case when hpi.active is true then true else null end)";
				break;
			case HEALTH_PRODUCT_REALTIME_ACTIVE_COUNT:
				columnExpression = "count(case when hpi.rtpactive is true then true else null end)";
				break;
			case ASSET_NAME:
				appendJoinStatement(joinTables, joinStatements, NODE_POLICY_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case ASSET_DELETE_TIME:
				columnExpression = "pn.delete_time";
				appendJoinStatement(joinTables, joinStatements, NODE_POLICY_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case ASSET_IP_ADDRESS:
				columnExpression = "iface.ip";
				appendJoinStatement(joinTables, joinStatements, NODE_INTERFACE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			case SOURCE_IP_ADDRESS_IF_NONENABLED:
				// Gives null when both the source sid expression and the joined srcnde.sid are
				// present, otherwise the source IP, so only connections without a matched source
				// asset report an address.
				columnExpression = "(case when ((" + DatabaseStrings.getInstance().getString("ReportField.SOURCE_ASSET_SID") + " is not null) and (" + SOURCE_ALIAS_PREFIX + "nde.sid is not null)) " +
							   "then null else ca.src_ip end)";
				appendJoinStatement(joinTables, joinStatements, SOURCE_ASSET_NODE_JOIN, joinHints, parameters, joinArguments, joinSqlTypes);
				break;
			default:
				break;

		}

		// Reached for fields without a case above and for cases that only register joins.
		if (columnExpression == null) {
			columnExpression = super.getColumnExpressionForField(report, field, joinTables, joinStatements, statementArguments,
					argumentSqlTypes, joinArguments, joinSqlTypes, isFilter, parameters, joinHints, bypassSupportedCheck, doRollup);
		}

		return columnExpression;
	}

	@Override
	protected String stringToInetType(String field) {
		// Adds a PostgreSQL cast to the given expression, so "ca.src_ip" becomes
		// "ca.src_ip::inet".
		return field + "::inet";
	}

	@Override
	protected Array createArray(Object array, int sqlType, String sqlTypeName) {
		// Wraps the values in PostgresArray, which holds the declared element type and renders a
		// literal only on request.
		return new PostgresArray(array, sqlType, sqlTypeName);
	}

	/**
	 * Keeps the element array and declared SQL type as given; free() has nothing to release
	 * because no driver resources are held.
	 */
	private class PostgresArray implements Array {

		private Object array;
		private int sqlType;
		private String sqlTypeName;

		private PostgresArray(Object array, int sqlType, String sqlTypeName) {
			this.array = array;
			this.sqlType = sqlType;
			this.sqlTypeName = sqlTypeName;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.sql.Array#free()
		 */
		@Override
		public void free() throws SQLException {
		}

		/*
		 * Returns the elements as a PostgreSQL array literal, e.g. {'a','b'}.
		 *
		 * @see java.sql.Array#getArray()
		 */
		@Override
		public Object getArray() throws SQLException {
			StringBuffer strbf = new StringBuffer("{");
			// Uses reflection so primitive and object arrays both work; an empty array gives "{}",
			// and each element is written through its string form, so a null element appears as
			// null inside quotes.
			for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
				if (i > 0) {
					strbf.append(",");
				}
				strbf.append("'");
				strbf.append(java.lang.reflect.Array.get(array, i));
				strbf.append("'");
			}
			strbf.append("}");

			if (isTraceEnabled()) {
				trace("Array value: " + strbf);
			}

			return strbf.toString();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.sql.Array#getArray(long, int, java.util.Map)
		 */
		@Override
		public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
			// Returns null for this variant; only the no-argument getArray builds a value.
			return null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.sql.Array#getArray(long, int)
		 */
		@Override
		public Object getArray(long index, int count) throws SQLException {
			return null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.sql.Array#getArray(java.util.Map)
		 */
		@Override
		public Object getArray(Map<String, Class<?>> map) throws SQLException {
			return null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.sql.Array#getBaseType()
		 */
		@Override
		public int getBaseType() throws SQLException {
			// Returns the type code passed to createArray unchanged.
			return sqlType;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.sql.Array#getBaseTypeName()
		 */
		@Override
		public String getBaseTypeName() throws SQLException {
			// Returns the type name passed to createArray unchanged.
			return sqlTypeName;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.sql.Array#getResultSet()
		 */
		@Override
		public ResultSet getResultSet() throws SQLException {
			return null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.sql.Array#getResultSet(long, int, java.util.Map)
		 */
		@Override
		public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
			return null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.sql.Array#getResultSet(long, int)
		 */
		@Override
		public ResultSet getResultSet(long index, int count) throws SQLException {
			return null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.sql.Array#getResultSet(java.util.Map)
		 */
		@Override
		public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
			return null;
		}

	}

}
