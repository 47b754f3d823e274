/*
 * Builds the parts of a parameterized SQL report query (select list, joins, WHERE/HAVING filter,
 * GROUP BY, ORDER BY and the FROM table) from a Report's columns, filter groups and sort
 * parameters. Column expressions, joins and operator text come from DatabaseStrings property keys,
 * while a fixed set of fields get hand-built subselects. Each placeholder "?" that is written has
 * its value and java.sql.Types code appended, in the same order, to a pair of parallel lists, and
 * join placeholders go to their own pair. The set of join aliases and the join list are threaded
 * through every call, so a join registered while building one clause is skipped when a later
 * clause asks for it. Filters are walked in two passes, plain fields for WHERE and aggregate
 * fields for HAVING, and each pass skips the other kind.
 */
package com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportFieldDataType;
import com.bellator.identity.common.reporting.ReportFieldOperator;
import com.bellator.identity.common.reporting.ReportParameter;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterGroupingOperator;
import com.bellator.identity.common.reporting.ReportParameterUtil;
import com.bellator.identity.common.reporting.ReportSortOrder;
import com.bellator.identity.common.reporting.ReportSortParameter;
import com.bellator.identity.common.reporting.ReportType;
import com.bellator.identity.imanager.backend.util.ReportUtil;

import java.io.Serializable;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared base for database-specific generators: subclasses supply array creation, the inet cast,
 * and the subnet, subnet-id and protocol/port filters, while LoggingObject supplies the
 * debug/trace/warn helpers and their level checks used throughout.
 */
public abstract class AbstractSqlQueryComponentGenerator extends LoggingObject implements
    SqlQueryComponentGenerator {

  /**
   * Appended to a field's property key to find its join statements, e.g.
   * "ReportField.USER_NAME.CONNECTION_RECORDS.joins", whose value may hold several statements
   * separated by ";".
   */
  private static final String PROPERTY_JOINS_SUFFIX = ".joins";

  /**
   * Captures the word just before "on (", which is the joined table's alias; e.g. "left outer join
   * tnt_config.node nde on (nde.id = ca.nodeid)" yields "nde". The whole statement must match, so
   * text without "join ... on (" gives no alias.
   */
  private static final Pattern JOIN_TABLE_PATTERN = Pattern.compile(
      ".*join.*\\s+(\\w+)\\s+on\\s*\\(.*", Pattern.CASE_INSENSITIVE);

  private ReportUtil reportUtil;

  /**
   * When true, each filter in the WHERE pass is followed by an ANDed copy for every hint field
   * recorded against its field; hints are still collected into the map when false, just not
   * applied.
   */
  private boolean applyJoinHints;
  /**
   * When true, the third "%%%" section of a join statement adds extra ON conditions bound to
   * filter values; when false that section is dropped.
   */
  private boolean applyJoinExtensions;

  public boolean isApplyJoinHints() {
    return applyJoinHints;
  }

  public void setApplyJoinHints(boolean applyJoinHints) {
    this.applyJoinHints = applyJoinHints;
  }

  public boolean isApplyJoinExtensions() {
    return applyJoinExtensions;
  }

  public void setApplyJoinExtensions(boolean applyJoinExtensions) {
    this.applyJoinExtensions = applyJoinExtensions;
  }

  /**
   * Fills the "SqlLeftOuterJoin" template with the table, its alias and the ON expression, in that
   * argument order.
   */
  protected static String createOuterJoinStatement(String table, String tableAlias,
      String joinExpression) {
    return DatabaseStrings.getInstance().getString("SqlLeftOuterJoin",
        new Object[] { table, tableAlias, joinExpression, });
  }

  public ReportUtil getReportUtil() {
    return reportUtil;
  }

  public void setReportUtil(ReportUtil reportUtil) {
    this.reportUtil = reportUtil;
  }

  // Restricts sessions to those overlapping the start/end range of the TIME filter.
  private void appendClientlessDataCriteria(//
      ReportParameterGroup parameters, //
      StringBuffer whereClause, //
      List<Object> args, List<Integer> argTypes) throws SQLException {

    // The TIME filter must hold a two-element array [start, end]; it is read from the group passed
    // in, which callers give as the report's base group so a TIME filter nested elsewhere is still
    // found.
    Serializable[] startEndTime = (Serializable[]) ReportParameterUtil.getParameterValue(
        parameters, ReportField.TIME);
    Object startTime = convertFieldTypeToSqlType(ReportField.TIME.getType(),
        startEndTime[0]);
    Object endTime = convertFieldTypeToSqlType(ReportField.TIME.getType(),
        startEndTime[1]);
    int timeType = ReportFieldSqlTypeMap
        .getSqlTypeForField(ReportField.TIME);

    // Worked case for a 10:00-11:00 window: a session 09:00-10:30 passes the first branch (starts
    // before 10:00, ends between 10:00 and 11:00); a session 10:30-10:45 fails it but passes the
    // second (starts inside, ends before 11:00); a session 10:30 with no end also passes the
    // second.
    whereClause.append(
        "(((start_time < ?) and ((end_time is null) or (end_time > ?) or (end_time between ? and ?)))"
            + " or ((start_time between ? and ?) and ((end_time is null) or (end_time < ?))))");

    // Seven values are bound in the order start, end, start, end, start, end, end, matching the
    // placeholders left to right; reordering either the SQL or these appends misaligns every later
    // argument in the statement.
    args.add(startTime);
    argTypes.add(timeType);
    args.add(endTime);
    argTypes.add(timeType);
    args.add(startTime);
    argTypes.add(timeType);
    args.add(endTime);
    argTypes.add(timeType);
    args.add(startTime);
    argTypes.add(timeType);
    args.add(endTime);
    argTypes.add(timeType);
    args.add(endTime);
    argTypes.add(timeType);
  }

  /**
   * Writes a placeholder list for a custom subselect and binds its values. A non-null array gives
   * "( ?, ?)" style output with one argument per element; a null array binds the parameter's own
   * value once with no parentheses. A null buffer still binds every value, which lets callers bind
   * a list a second time without writing it again.
   */
  protected void appendCustomWhereClauseValues(StringBuffer buffer, ReportParameter parameter,
          List<Object> args, List<Integer> argTypes, Serializable[] values)
              throws SQLException {

// The array is only non-null when the filter value held multiple objects, so parentheses here pair
// with the IN/NOT_IN operator the callers choose in that case.
if (values!= null) {
if (buffer!= null) {
buffer.append("(");
}
      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
if (buffer!= null) {
buffer.append(",");
}
        }
// appendParameter converts each element with the parameter field's type, so an element must suit
// that type (e.g. a Date for a DATE field).
appendParameter(buffer, parameter, values[i], args, argTypes);
      }
if (buffer!= null) {
      buffer.append(")");
      }
    } else {
      // Single-value path: the callers have written "=" (or the parameter's own operator) just
      // before, so one bare placeholder follows.
      appendParameter(buffer, parameter, parameter.getValue(), args, argTypes);
    }
  }

  /**
   * Filters on destination asset priority by matching ca.dst_ip against interface addresses whose
   * node has the wanted priority. Only EQUALS and NOT_EQUALS are accepted; any other operator
   * throws before anything is written.
   */
  private void appendDestinationAssetPriorityCustomWhereClause(StringBuffer whereClause,
      ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values)
          throws SQLException {
    // The check runs before any text is appended, so a rejected operator leaves the where-clause
    // buffer untouched.
    if (parameter.getOperator() != ReportFieldOperator.EQUALS &&
        parameter.getOperator() != ReportFieldOperator.NOT_EQUALS) {
      throw new IllegalArgumentException("EQUALS/NOT_EQUALS only valid operation for priority");
    }

    // With a value list the operator becomes IN for EQUALS or NOT_IN for NOT_EQUALS; with a single
    // value the EQUALS operator text is used for either operator. The interface address is wrapped
    // with the subclass's stringToInetType so it can be compared with ca.dst_ip.
    whereClause.append("ca."
			 .concat("dst_ip")
			 .concat(" in ")
			 .concat("(select ")
			 .concat(stringToInetType(
			 "iface.ip"))
			 .concat(" from ")
			 .concat("tnt_config.interface").concat(" ")
			 .concat("iface").concat(", ")
             .concat("tnt_config.node").concat(" ")
			 .concat("nde").concat(" where ").concat("pn.priority").concat(" ")
			  + getSqlOperatorForFieldOperator(values != null? (parameter.getOperator() ==
			               ReportFieldOperator.EQUALS ? ReportFieldOperator.IN : ReportFieldOperator.NOT_IN)
			      : ReportFieldOperator.EQUALS) + " ");

    appendCustomWhereClauseValues(whereClause, parameter, args, argTypes, values);

    // Joins each interface to its node and closes the subselect opened by "(select".
    whereClause.append(" and iface.nodeid = nde.id)");
  }

  /**
   * EQUALS filter on destination node group: ca.dst_ip must be an interface address of a node that
   * is a current member of one of the given groups. With a list the operator is IN, otherwise
   * EQUALS.
   */
  private void appendEqualsDestinationNodeGroupCustomWhereClause(StringBuffer whereClause,
      ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values)
          throws SQLException {

    whereClause.append("ca."
			 .concat("dst_ip")
			 .concat(" in ")
			 .concat("(select ")
			 .concat(stringToInetType(
			  "iface.ip"))
			 .concat(" from ")
			 .concat("tnt_config.interface").concat(" ")
			 .concat("iface").concat(", ")
			 .concat("tnt_config.nodegroup").concat(" ")
			 .concat("ndegrp").concat(", ")
			 .concat("tnt_config.node").concat(" ")
			 .concat("nde").concat(", ")
			 .concat("tnt_config.nodegroup_node").concat(" ")
			 .concat("ndegrp_nde").concat(" where ")
			 .concat("ndegrp.id").concat(" ")
			 + getSqlOperatorForFieldOperator(values != null? ReportFieldOperator.IN : ReportFieldOperator.EQUALS) + " ");

    appendCustomWhereClauseValues(whereClause, parameter, args, argTypes, values);

    // Membership rows whose delete_time is set are excluded, so only current node-group membership
    // counts.
    whereClause.append(" and ndegrp_nde.nodegroupid = ndegrp.id "
        + "and ndegrp_nde.nodeid = nde.id and iface.nodeid = nde.id "
        + "and ndegrp_nde.delete_time is null)");
  }

  /**
   * NOT_EQUALS filter on destination node group, written through the
   * "CustomWhereClause.NotEqualsDestinationNodeGroup" property template instead of inline SQL.
   */
  private void appendNotEqualsDestinationNodeGroupCustomWhereClause(StringBuffer whereClause,
      ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values)
          throws SQLException {
    // The operator and placeholder list are built in their own buffer so the whole text can be
    // passed as the template's single argument; the positive IN/EQUALS operator is chosen here and
    // the rest of the condition comes from the template text.
    StringBuffer paramString = new StringBuffer(getSqlOperatorForFieldOperator(values != null? ReportFieldOperator.IN : ReportFieldOperator.EQUALS) + " ");

    appendCustomWhereClauseValues(paramString, parameter, args, argTypes, values);

    // Values were bound once above, matching the one place the template argument is inserted.
    whereClause.append(DatabaseStrings.getInstance().getString("CustomWhereClause.NotEqualsDestinationNodeGroup",
        new Object[] { paramString.toString(), }));
  }

  /**
   * Routes a node-group filter by operator; anything other than EQUALS or NOT_EQUALS throws
   * IllegalArgumentException.
   */
  private void appendDestinationNodeGroupCustomWhereClause(StringBuffer whereClause,
      ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values)
          throws SQLException {
    switch (parameter.getOperator()) {
      case EQUALS:
        appendEqualsDestinationNodeGroupCustomWhereClause(whereClause, parameter, args, argTypes, values);
        break;
      case NOT_EQUALS:
        appendNotEqualsDestinationNodeGroupCustomWhereClause(whereClause, parameter, args, argTypes, values);
        break;
      default:
        throw new IllegalArgumentException(
        "EQUALS/NOT_EQUALS only valid operation source not group");
    }
  }

  /**
   * Convenience form that appends the join at the end of the list rather than first.
   */
  protected void appendJoinStatement(Set<String> joinTables, List<String> joinStatements,
      String statement, Map<ReportField, Collection<ReportField>> joinHints,
      ReportParameterGroup params, List<Object> joinArguments, List<Integer> joinSqlTypes) {
    appendJoinStatement(joinTables, joinStatements, statement, false, joinHints, params,
        joinArguments, joinSqlTypes);
  }

  /**
   * Adds filter conditions inside a join's ON clause. The declaration has the form
   * "FIELD:condition", several joined by "#"; for each field that has a filter value, the
   * condition is ANDed before the join's closing parenthesis and one argument is bound per "?" in
   * it. Fields without a filter value are skipped.
   */
  protected String extendJoinStatement(String statement, String extensionDecl,
      ReportParameterGroup params, List<Object> joinArguments, List<Integer> joinSqlTypes) {
    // A null argument list means the caller has nowhere to bind values, so the statement is
    // returned unchanged.
    if (joinArguments == null) {
      // Ignore extension if no where-clause parameter values are necessary
      return statement;
    }

    String newStatement = statement;

    if (isDebugEnabled()) {
      debug("Checking join extensions: " + extensionDecl);
    }

    // Each entry must contain a ":"; only the text between the first and any second colon is used
    // as the condition.
    String[] extensions = extensionDecl.split("#");
    String[] fieldExt = null;
    for (String ext : extensions) {
      if (isTraceEnabled()) {
        trace("Checking extension declaration: " + ext);
      }
      // Format is Fieldname:extension text
      // Also supports multiple extensions separated by #
      fieldExt = ext.split(":");
      if (isTraceEnabled()) {
        trace("Field = " + fieldExt[0] + ", extension = " + fieldExt[1]);
      }
      // Field names are upper-cased before lookup, so "time" and "TIME" both resolve; an unknown
      // name throws IllegalArgumentException out of this method.
      ReportField field = ReportField.valueOf(fieldExt[0].toUpperCase());
      Serializable paramValue =
       ReportParameterUtil.getParameterValue(params, field);
      // The filter value is looked up across the whole parameter group, so the extension applies
      // whatever operator that filter uses.
      if (paramValue != null) {
        // Example: "left join x xa on (xa.id = ca.id)" with "TIME:xa.t between ? and ?" becomes
        // "left join x xa on (xa.id = ca.id and xa.t between ? and ?)". The statement must end in
        // ")" for the condition to land inside the ON clause.
        newStatement = StringUtils.removeEnd(newStatement, ")") + " and " + fieldExt[1] + ")";
        int paramCount = StringUtils.countMatches(fieldExt[1], "?");
        if (isTraceEnabled()) {
          trace("Found parameter value " + paramValue + ", applying extension with " + paramCount
              + " parameters");
        }
        // An array value must have exactly as many elements as the condition has "?"; they are
        // bound in order, e.g. a [start, end] TIME pair for "between ? and ?". A mismatch throws
        // IllegalStateException.
        if (paramValue.getClass().isArray()) {
          Serializable[] paramValues = (Serializable[]) paramValue;
          if (paramValues.length != paramCount) {
            throw new IllegalStateException("Expected " + paramCount + " parameters but given "
                + paramValues.length);
          }
          for (int i = 0; i < paramCount; i++) {
            joinArguments.add(paramValues[i]);
            joinSqlTypes.add(ReportFieldSqlTypeMap.getSqlTypeForField(field));
          }
        } else {
          // A single value is bound once per "?", so "xa.a = ? or xa.b = ?" binds the same value
          // twice.
          for (int i = 0; i < paramCount; i++) {
            joinArguments.add(paramValue);
            joinSqlTypes.add(ReportFieldSqlTypeMap.getSqlTypeForField(field));
          }
        }
      }
      if (isTraceEnabled()) {
        trace("Join extended to " + newStatement);
      }
    }
    return newStatement;
  }

  /**
   * Registers one join statement unless a join with the same alias is already registered. The
   * statement may carry "%%%" sections: [0] the join SQL, [1] join hints, [2] join extensions. A
   * null join list means nothing is registered and the statement is only logged as ignored.
   */
  protected void appendJoinStatement(Set<String> joinTables, List<String> joinStatements,
      String statement, boolean makeFirst, Map<ReportField, Collection<ReportField>> joinHints,
      ReportParameterGroup params, List<Object> joinArguments, List<Integer> joinSqlTypes) {
    if (isTraceEnabled()) {
      trace("Appending join statment: " + statement);
    }

    // check for join hint/extensions
    String[] joinStatementHintsAndExtensions = statement.split("%%%");
    // From here on only the SQL part is used, both for alias detection and for the stored text.
    statement = joinStatementHintsAndExtensions[0];
    // A statement the alias pattern cannot match gets a null alias, so a second such statement is
    // then treated as a duplicate of the first.
    String joinTableAlias = getJoinTableAlias(statement);
    if (joinStatements != null && !joinTables.contains(joinTableAlias)) {
      // Extensions are applied before storing so the list holds the extended text, and their
      // arguments are bound only for the first occurrence of the alias.
      if (isApplyJoinExtensions()) {
        if (joinStatementHintsAndExtensions.length > 2 && joinStatementHintsAndExtensions[2] != null) {
          statement =
              extendJoinStatement(statement, joinStatementHintsAndExtensions[2], params, joinArguments, joinSqlTypes);
        }
      }
      // Prepending lets a join that others depend on, such as the join back to the report table,
      // come before joins added earlier.
      if (makeFirst) {
        joinStatements.add(0, statement);
      } else {
        joinStatements.add(statement);
      }
      joinTables.add(joinTableAlias);
      if (isDebugEnabled()) {
        debug("Added join statement alias = " + joinTableAlias + ", value = " + statement);
      }
      // Hints are recorded only when this alias is new, so a later duplicate's hint section is
      // never read.
      if (joinStatementHintsAndExtensions.length > 1 && joinStatementHintsAndExtensions[1] != null) {
        appendJoinStatementHints(joinStatementHintsAndExtensions[1], joinHints);
      }
    } else if (isDebugEnabled()) {
      debug("Ignoring join statement '" + statement
          + "' as a join with the same alias already exists");
    }
  }

  /**
   * Parses a hint declaration of the form "FIELD:HINT1,HINT2#FIELD2:HINT3" into the map from a
   * filter field to the fields its filter is copied onto. Names must match ReportField constants
   * exactly (no case change); unknown ones are logged and skipped rather than thrown.
   */
  protected void appendJoinStatementHints(String joinHintStatement,
      Map<ReportField, Collection<ReportField>> joinHints) {
    if (isDebugEnabled()) {
      debug("Processing join hint statement: " + joinHintStatement);
    }
    String[] fields = joinHintStatement.split("#");
    String[] fieldHints = null;
    String[] joinFields = null;
    ReportField paramField = null;
    ReportField hintField = null;
    Collection<ReportField> fieldHintCollection = null;

    for (String field : fields) {
      if (isTraceEnabled()) {
        trace("Processing field: " + field);
      }
      fieldHints = field.split(":");
      try {
        // An unknown filter field skips that whole "#" entry, including all its hint fields.
        paramField = ReportField.valueOf(fieldHints[0]);
        fieldHintCollection = joinHints.get(paramField);
        if (fieldHintCollection == null) {
          fieldHintCollection = new ArrayList<ReportField>();
          joinHints.put(paramField, fieldHintCollection);
        }
        // Each entry must contain a ":"; an entry without one fails when reading the hint list.
        joinFields = fieldHints[1].split(",");
        for (String joinField : joinFields) {
          try {
            hintField = ReportField.valueOf(joinField);
            // Keeps each hint field once per filter field, so the same hint arriving from several
            // joins adds only one copy.
            if (!fieldHintCollection.contains(hintField)) {
              fieldHintCollection.add(hintField);
              if (isTraceEnabled()) {
                trace("Hint fields for " + paramField + " is now " + fieldHintCollection);
              }
            }
          } catch (IllegalArgumentException e) {
            warn("Ignoring invalid hint field in join hint: " + joinField);
          }
        }
      } catch (IllegalArgumentException e) {
        warn("Ignoring invalid report field in join hint: " + field + " in " + joinHintStatement);
      }
    }
  }

  /**
   * Appends a placeholder for one value (unless the buffer is null) and binds the converted value
   * with the SQL type mapped for the parameter's field. The value and type lists grow together,
   * keeping them index-aligned.
   */
  protected void
      appendParameter(StringBuffer buffer, ReportParameter rp, Serializable value,
          List<Object> statementArguments, List<Integer> argumentSqlTypes) throws SQLException {
    if (buffer != null) {
      appendPreparedStatementTokenForParameter(buffer, rp);
    }

    // Conversion uses the field's declared data type, e.g. a DATE field turns a java.util.Date
    // into a Timestamp.
    statementArguments.add(convertFieldTypeToSqlType(rp.getField().getType(), value));
    argumentSqlTypes.add(ReportFieldSqlTypeMap.getSqlTypeForField(rp.getField()));
  }

  /**
   * Hook for subclasses that need a cast or other wrapper around the placeholder; it writes a
   * leading space, which the separators and parentheses around it rely on.
   */
  protected void appendPreparedStatementTokenForParameter(StringBuffer buffer, ReportParameter rp) {
    buffer.append(" ?");
  }

  /**
   * Filters on source asset priority with two ORed alternatives: the source asset SID is a node
   * with the wanted priority, or ca.src_ip is an interface address of such a node. The value list
   * is written and bound once per alternative, so its arguments appear twice in order.
   */
  private void appendSourceAssetPriorityCustomWhereClause(StringBuffer whereClause,
      ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values)
          throws SQLException {
    if (parameter.getOperator() != ReportFieldOperator.EQUALS &&
        parameter.getOperator() != ReportFieldOperator.NOT_EQUALS) {
      throw new IllegalArgumentException("EQUALS/NOT_EQUALS only valid operation for priority");
    }

    // The SID column expression is read from the "ReportField.SOURCE_ASSET_SID" property; two
    // parentheses open here, one for the whole OR and one for this alternative.
    whereClause.append("((")
        .append(DatabaseStrings.getInstance().getString("ReportField.SOURCE_ASSET_SID"))
        .append(" in ").append("(select ").append("nde.sid")
        .append(" from ").append("tnt_config.node").append(" ").append("nde").append(" where ")
        .append("pn.priority").append(" ")
        .append(getSqlOperatorForFieldOperator(values != null? (parameter.getOperator() ==
                   ReportFieldOperator.EQUALS ? ReportFieldOperator.IN : ReportFieldOperator.NOT_IN)
            : ReportFieldOperator.EQUALS)).append(" ");
    // First binding of the values, followed by the ")" closing the node subselect.
    appendCustomWhereClauseValues(whereClause, parameter, args, argTypes, values);
    whereClause.append(")");

    // Closes the first alternative and opens the address-based one; with a single value the
    // operator is written as a literal " = " rather than looked up.
    whereClause.append(") OR (ca."
			 .concat("src_ip")
			 .concat(" in ")
			 .concat("(select ")
			 .concat(stringToInetType(
			 "iface.ip"))
			 .concat(" from ")
			 .concat("tnt_config.interface").concat(" ")
			 .concat("iface").concat(", ")
			 .concat("tnt_config.node").concat(" ")
			 .concat("nde").concat(" where ")
			 .concat("pn.priority").concat(""
			  + 					(values!=null? " " + getSqlOperatorForFieldOperator(parameter.getOperator() ==
			                         ReportFieldOperator.EQUALS ? ReportFieldOperator.IN : ReportFieldOperator.NOT_IN) :
			                          " = ")));
    // Second binding of the same values, placed after the first so argument order matches the
    // placeholders.
    appendCustomWhereClauseValues(whereClause, parameter, args, argTypes, values);

    // Closes the interface subselect, the second alternative and the outer OR group.
    whereClause.append(" and iface.nodeid = nde.id)))");
  }

  /**
   * EQUALS filter on source node group: the source asset SID belongs to a current member node of
   * the given groups, or ca.src_ip is an interface address of such a node. Values are written and
   * bound once per alternative, so a list of n groups adds 2n arguments.
   */
  private void appendEqualsSourceNodeGroupCustomWhereClause(StringBuffer whereClause,
      ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values)
          throws SQLException {
    whereClause.append("((")
        .append(DatabaseStrings.getInstance().getString("ReportField.SOURCE_ASSET_SID"))
        .append(" in ").append("(select ").append("nde.sid").append(" from ")
        .append("tnt_config.nodegroup").append(" ").append("ndegrp").append(", ")
        .append("tnt_config.node").append(" ").append("nde").append(", ")
        .append("tnt_config.nodegroup_node").append(" ").append("ndegrp_nde")
        .append(" where ").append("ndegrp.id").append(" ")
        .append(getSqlOperatorForFieldOperator(values != null? ReportFieldOperator.IN : ReportFieldOperator.EQUALS)).append(" ");

    appendCustomWhereClauseValues(whereClause, parameter, args, argTypes, values);

    // Closes the SID alternative, keeps only current memberships (delete_time null), and opens the
    // address alternative built the same way through the interface table.
    whereClause
        .append(" and ndegrp_nde.nodegroupid = ndegrp.id and ndegrp_nde.nodeid = nde.id "
            + "and ndegrp_nde.delete_time is null)) OR (ca."
			 .concat("src_ip")
			 .concat(" in ")
			 .concat("(select ")
			 .concat(stringToInetType(
			 "iface.ip"))
			 .concat(" from ")
			 .concat("tnt_config.interface").concat(" ")
			 .concat("iface").concat(", ")
			 .concat("tnt_config.nodegroup").concat(" ")
			 .concat("ndegrp").concat(", ")
			 .concat("tnt_config.node").concat(" ")
			 .concat("nde").concat(", ")
			 .concat("tnt_config.nodegroup_node").concat(" ")
			 .concat("ndegrp_nde").concat(" where ")
			 .concat("ndegrp.id")
			 + (values != null ? " " + getSqlOperatorForFieldOperator(ReportFieldOperator.IN) : " = "));

    // Second binding of the group values for the address alternative.
    appendCustomWhereClauseValues(whereClause, parameter, args, argTypes, values);

    whereClause.append(" and ndegrp_nde.nodegroupid = ndegrp.id "
        + "and ndegrp_nde.nodeid = nde.id and iface.nodeid = nde.id "
        + "and ndegrp_nde.delete_time is null)))");
  }

  /**
   * NOT_EQUALS filter on source node group, written through the
   * "CustomWhereClause.NotEqualsSourceNodeGroup" template, which receives the same
   * operator-and-value text as both of its arguments.
   */
  private void appendNotEqualsSourceNodeGroupCustomWhereClause(StringBuffer whereClause,
      ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values)
          throws SQLException {
    StringBuffer paramString = new StringBuffer(getSqlOperatorForFieldOperator(values != null? ReportFieldOperator.IN : ReportFieldOperator.EQUALS) + " ");

    // First call writes the operator and placeholders into the text and binds the values.
    appendCustomWhereClauseValues(paramString, parameter, args, argTypes, values);

    // Second call, with no buffer, binds the same values again without writing, because the
    // template inserts the placeholder text twice.
    appendCustomWhereClauseValues(null, parameter, args, argTypes, values);

    whereClause.append(DatabaseStrings.getInstance().getString("CustomWhereClause.NotEqualsSourceNodeGroup",
        new Object[] { paramString.toString(), paramString.toString(), }));
  }

  /**
   * Routes a source node-group filter by operator; anything other than EQUALS or NOT_EQUALS throws
   * IllegalArgumentException.
   */
  private void appendSourceNodeGroupCustomWhereClause(StringBuffer whereClause,
      ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values)
          throws SQLException {
    switch (parameter.getOperator()) {
      case EQUALS:
        appendEqualsSourceNodeGroupCustomWhereClause(whereClause, parameter, args, argTypes, values);
        break;
      case NOT_EQUALS:
        appendNotEqualsSourceNodeGroupCustomWhereClause(whereClause, parameter, args, argTypes, values);
        break;
      default:
        throw new IllegalArgumentException(
        "EQUALS/NOT_EQUALS only valid operation source not group");
    }
  }

  /**
   * Subclass-built filter on whether the given IP column falls within the filter's subnet(s).
   */
  protected abstract void appendSubnetCustomWhereClause(String ipColumn, StringBuffer whereClause,
       ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values) throws SQLException;

  /**
   * Subclass-built filter on subnets given by id; the connection is passed so the implementation
   * can query the database while building it.
   */
  protected abstract void appendSubnetIdCustomWhereClause(Connection conn, String ipColumn, StringBuffer whereClause,
       ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values) throws SQLException;

  /**
   * Subclass-built filter on a protocol and port value against the given column.
   */
  protected abstract void appendProtocolPortWhereClause(String column, StringBuffer whereClause,
       ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values) throws SQLException;

  /**
   * Filters connection records by user group. A record matches when its source uid belongs to one
   * of the groups, or its source IP is the login IP of an auth session overlapping the TIME window
   * whose unique id matches a policy identity of a group member. Arguments are bound as: group
   * values, seven time values, group values again.
   */
  private void appendUserGroupCustomWhereClause(ReportParameterGroup baseGroup, ReportParameterGroup parameters,
      StringBuffer whereClause, ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values)
          throws SQLException {
    if ((parameter.getOperator() != ReportFieldOperator.EQUALS) &&
       (parameter.getOperator() != ReportFieldOperator.NOT_EQUALS)) {
      throw new IllegalArgumentException(
      "EQUALS/NOT_EQUALS only valid operation for user group");
    }
    // For NOT_EQUALS the list operator becomes NOT_IN; with a single value the parameter's own
    // operator is used in both subselects.
    boolean isNot = parameter.getOperator() == ReportFieldOperator.NOT_EQUALS;
    if (isNot) {
      // NOT_EQUALS wraps the whole match in an extra OR group whose first alternative tests
      // ca.status; the matching ")" is appended at the end.
      whereClause.append("((ca.status not in (32, 110)) or");
    }

    // First alternative: source uid membership through the identity/group link table; the values
    // are written right after the operator.
    whereClause.append("(ca."
			 .concat("src_uid")
			 .concat(" in ")
			 .concat("(select usr.uid from ")
    		 .concat("tnt_config.identity")
    		 .concat(" usr, ")
    		 .concat("tnt_config.identitygroup_identity")
    		 .concat(" usrgrp_usr where usrgrp_usr.groupid ")
        + getSqlOperatorForFieldOperator(values != null? (!isNot ? ReportFieldOperator.IN : ReportFieldOperator.NOT_IN)
            : parameter.getOperator()) + " ");

    appendCustomWhereClauseValues(whereClause, parameter, args, argTypes, values);

    // Only current group links count in the first alternative, which is then closed and the
    // session-based alternative opened.
    whereClause.append(" and usrgrp_usr.uid = usr.id "
        + "and usrgrp_usr.delete_time is null) or (ca."
			 .concat("src_ip")
			 .concat(" in ")
			 .concat("(select login_ip from ")
    		 .concat("tnt_audit")
    		 .concat(".")
    		 .concat("authsessions")
    		 .concat(" where "));

    // Time-window conditions and their seven arguments come next, so they sit between the two
    // bindings of the group values.
    appendClientlessDataCriteria(baseGroup, whereClause, args, argTypes);

    // Unique ids are compared in lower case on both sides; the nested selects resolve group
    // members to policy identities.
    whereClause.append("and (type = 0) and ( lower(unique_id) in ( "
        + "select lower(uniqueosid) from tnt_config.policyidentity pi where "
        + "pi.id in ( select usr.id from tnt_config.identity usr"
        + ", tnt_config.identitygroup_identity usrgrp_usr where"
        + " usrgrp_usr.groupid "
        + getSqlOperatorForFieldOperator(values != null? (!isNot ? ReportFieldOperator.IN : ReportFieldOperator.NOT_IN) : parameter.getOperator()) + " ");

    // Second binding of the group values, for the nested member lookup.
    appendCustomWhereClauseValues(whereClause, parameter, args, argTypes, values);

    // Closes the member select, policy-identity select, unique-id group, auth-session select, the
    // second alternative and the outer group.
    whereClause.append(" and usrgrp_usr.uid = usr.id))))))");

    if (isNot) {
      whereClause.append(")");
    }
  }

  /**
   * Filters connection records whose source IP is the login IP of an auth session overlapping the
   * TIME window and whose session unique id matches the given value(s), compared in lower case.
   * The seven time arguments are bound before the unique-id values.
   */
  private void appendUserUniqueIdWhereClause(ReportParameterGroup baseGroup, ReportParameterGroup parameters,
      StringBuffer whereClause, ReportParameter parameter, List<Object> args, List<Integer> argTypes, Serializable[] values) throws SQLException {
    whereClause
        .append("ca."
			 .concat("src_ip")
			 .concat(" in ")
			 .concat("(select login_ip from ")
    		 .concat("tnt_audit")
    		 .concat(".")
    		 .concat("authsessions")
    		 .concat(" where "));
    appendClientlessDataCriteria(baseGroup, whereClause, args, argTypes);

    whereClause
        .append(
            " and (type = 0) and ( lower(unique_id) ");

    // Only a list of two or more values uses the IN/NOT_IN form; each value gets its own
    // "lower(?)" so comparison ignores case.
    if(values!=null && values.length>1) {
    	whereClause.append(getSqlOperatorForFieldOperator(parameter.getOperator() == ReportFieldOperator.EQUALS ? ReportFieldOperator.IN : ReportFieldOperator.NOT_IN) + " (");
    	for (int i = 0; i < values.length; i++) {
    		if (i > 0) {
        		whereClause.append(", ");
    		}
        	whereClause.append("lower(?)");
        	args.add(convertFieldTypeToSqlType(parameter.getField().getType(), values[i]));
        	argTypes.add(ReportFieldSqlTypeMap.getSqlTypeForField(parameter.getField()));
    	}
    	whereClause.append(")");
    } else {
		// A single value, including a one-element list, is compared with "=", using the
		// parameter's raw value.
		whereClause.append(" = lower(?)");
		args.add(convertFieldTypeToSqlType(parameter.getField().getType(), parameter.getValue()));
		argTypes.add(ReportFieldSqlTypeMap.getSqlTypeForField(parameter.getField()));
    }

    whereClause.append("))");
  }

  /**
   * Repeats a filter on each hint field recorded for its field: every copy has the same operator
   * and value and is appended after the original, joined with AND.
   */
  @Deprecated
  private void appendJoinHints(Connection conn, Report report, StringBuffer buffer, Set<String> joinTables,
      List<String> joinStatements, ReportParameterGroup baseGroup, ReportParameterGroup rpg,
      ReportParameter rp, List<Object> statementArguments, List<Integer> argumentSqlTypes,
      List<Object> joinArguments, List<Integer> joinSqlTypes,
      boolean isOuterAggregateFilter, Map<ReportField, Collection<ReportField>> joinHints)
          throws SQLException {

    if (isTraceEnabled()) {
      trace("Checking for join hints for parameter: " + rp);
    }
    Collection<ReportField> hints = joinHints.get(rp.getField());

    if (hints != null) {
      if (isDebugEnabled()) {
        debug("Found " + hints + " join hints for parameter " + rp.getField());
      }
      ReportParameter hintParam = null;
      // A fresh AND group is used only for its operator, so each copy is written as " AND (...)".
      ReportParameterGroup andRpg = new ReportParameterGroup();
      andRpg.setGroupingOperator(ReportParameterGroupingOperator.AND);
      for (ReportField hintField : hints) {
        hintParam = new ReportParameter();
        hintParam.setField(hintField);
        hintParam.setOperator(rp.getOperator());
        hintParam.setValue(rp.getValue());
        // Passing null join hints stops the copies from producing further copies, and also makes
        // the column lookup skip the report-type support check for the hint field.
        appendWhereClauseForParameter(conn, report, buffer, joinTables, joinStatements,
            baseGroup, andRpg, hintParam, statementArguments, argumentSqlTypes,
            joinArguments, joinSqlTypes,
            isOuterAggregateFilter, null);
      }
    }
  }


  /**
   * Writes one filter as "(expression operator placeholders)" and binds its values, returning true
   * if anything was written. The caller uses the return value to decide whether later siblings
   * need a leading grouping operator.
   */
  private boolean appendWhereClauseForParameter(Connection conn, Report report, StringBuffer buffer, Set<String> joinTables,
      List<String> joinStatements, ReportParameterGroup baseGroup, ReportParameterGroup rpg,
      ReportParameter rp, List<Object> statementArguments, List<Integer> argumentSqlTypes,
      List<Object> joinArguments, List<Integer> joinSqlTypes,
      boolean isOuterAggregateFilter, Map<ReportField, Collection<ReportField>> joinHints)
          throws SQLException {
    if (isDebugEnabled()) {
      debug("Generating where clause for parameter: " + rp.getField() +
          ", operator: " + rp.getOperator() + ", value: " + rp.getValue());
    }

    // A null value only makes sense for IS_NULL and IS_NOT_NULL; for any other operator the filter
    // is dropped with a warning and nothing is bound.
    if (rp.getValue() == null &&
        rp.getOperator() != ReportFieldOperator.IS_NULL &&
        rp.getOperator() != ReportFieldOperator.IS_NOT_NULL) {
      warn("Filter value is null but operator not null compatible.  Ignoring");
      return false;
    }

    // Aggregate filters belong to the HAVING pass and plain ones to the WHERE pass; the filter is
    // skipped in the pass it does not belong to.
    if (isFieldAnAggregate(rp.getField()) != isOuterAggregateFilter) {
      return false;
    }

    // A non-null group is passed only for siblings after the first, so its operator goes between
    // filters, e.g. "(a) AND (b)".
    if (rpg != null) {
      buffer.append(" " + rpg.getGroupingOperator() + " ");
    }
    buffer.append("(");

    // Custom subselects take priority over the property-based column expression.
    if (hasCustomWhereClause(rp, report.getColumns())) {
      if (isDebugEnabled()) {
        debug("Field " + rp.getField() + " has custom where-clause handling");
      }
      buffer.append(getCustomWhereClause(conn, baseGroup, rpg, rp, statementArguments, argumentSqlTypes,
          isOuterAggregateFilter, joinTables));
    } else {
      // The filter's column expression may register joins as a side effect; it is built as a
      // filter (isFilter true) without rollup.
      buffer.append(getColumnExpressionForField(report, rp.getField(),
          joinTables, joinStatements, statementArguments, argumentSqlTypes, joinArguments,
          joinSqlTypes, true, baseGroup, joinHints, joinHints == null,false));
      buffer.append(" " + getSqlOperatorForFieldOperator(rp.getOperator()));

      if (rp.getValue() != null) {
        // Multiple values are joined by the operator's separator: IN gives "( ?,  ?)", BETWEEN
        // gives " ? AND  ?" without parentheses, and any other operator with several values throws
        // SQLException.
        if (ReportParameterUtil.isValueMultipleObjects(rp.getValue())) {
          if (groupParameterValues(rp.getOperator())) {
            buffer.append("(");
          }

          Serializable[] values = ReportParameterUtil.multipleValueToArray(rp.getValue());
          for (int i = 0; i < values.length; i++) {
            if (i > 0) {
              buffer.append(getMultipleValueSeparatorForOperator(rp.getOperator()));
            }
            appendParameter(buffer, rp, values[i], statementArguments, argumentSqlTypes);
          }

          if (groupParameterValues(rp.getOperator())) {
            buffer.append(")");
          }
        } else {
          appendParameter(buffer, rp, rp.getValue(), statementArguments, argumentSqlTypes);
        }
      }
    }

    buffer.append(")");

    // Hint copies are appended only in the WHERE pass, only when hints are enabled, and not for
    // calls that are themselves hint copies (which pass null hints).
    if (! isOuterAggregateFilter && isApplyJoinHints() && joinHints!=null) {
      appendJoinHints(conn, report, buffer, joinTables, joinStatements,
          baseGroup, rpg, rp, statementArguments, argumentSqlTypes,
          joinArguments, joinSqlTypes,
          isOuterAggregateFilter, joinHints);
    }

    if (isDebugEnabled()) {
      debug("Where-clause is now: " + buffer);
    }

    // Returns true even when a custom clause or hint copy wrote no placeholders, since text was
    // still added.
    return true;
  }

  /**
   * Writes a parameter group as a parenthesised, operator-joined list of its child filters and
   * subgroups, recursing into nested groups. Returns whether any child was written.
   */
  private boolean appendWhereClauseForParameterGroup(Connection conn, Report report, StringBuffer buffer, Set<String> joinTables,
      List<String> joinStatements, ReportParameterGroup baseGroup, ReportParameterGroup parentGroup,
      ReportParameterGroup rpg, List<Object> statementArguments, List<Integer> argumentSqlTypes,
      List<Object> joinArguments, List<Integer> joinSqlTypes,
      boolean isOuterAggregateFilter,
      Map<ReportField, Collection<ReportField>> joinHints) throws SQLException {
    if (isDebugEnabled()) {
      debug("Generating where clause for parameter group: " + rpg);
    }

    // The scan checks whether the group, including nested groups, holds at least one field of the
    // kind wanted in this pass; if not, nothing is written at all.
    boolean containsFilterableParameter = isOuterAggregateFilter
        ? containsAtLeastOneAggregateParameter(rpg, false)
        : containsAtLeastOneAggregateParameter(rpg, true);

    // Counts written children so the first gets no leading operator and every later one gets this
    // group's operator; skipped children do not count. A group whose matching filters are all
    // skipped still leaves "()" in the buffer while returning false.
    int paramCount = 0;
    if (containsFilterableParameter) {
      if (parentGroup != null) {
        buffer.append(" " + parentGroup.getGroupingOperator() + " ");
      }

      buffer.append("(");

      Collection<Groupable> parameters = rpg.getParameters();
      for (Groupable groupable : parameters) {
        if (groupable instanceof ReportParameterGroup) {
          if (appendWhereClauseForParameterGroup(conn, report, buffer, joinTables, joinStatements,
              baseGroup,
              paramCount > 0 ? rpg : null, (ReportParameterGroup) groupable,
                  statementArguments, argumentSqlTypes,
                  joinArguments, joinSqlTypes,
                  isOuterAggregateFilter, joinHints)) {
            paramCount++;
          }
        } else if (groupable instanceof ReportParameter) {
          if (appendWhereClauseForParameter(conn, report, buffer, joinTables, joinStatements,
              baseGroup,
              paramCount > 0 ? rpg : null, (ReportParameter) groupable,
                  statementArguments, argumentSqlTypes,
                  joinArguments, joinSqlTypes,
                  isOuterAggregateFilter, joinHints)) {
            paramCount++;
          }
        }
      }

      buffer.append(")");
    }

    if (isDebugEnabled()) {
      debug("Where-clause is now: " + buffer);
    }

    return paramCount > 0;
  }

  /**
   * True as soon as any column is an aggregate field; an empty array gives false, and a field
   * unknown to isFieldAnAggregate throws SQLException.
   */
  @Override
  public boolean containsAggregateColumns(ReportField[] columns) throws SQLException {
    for (ReportField rf : columns) {
      if (isFieldAnAggregate(rf)) {
        return true;
      }
    }
    return false;
  }

  /**
   * With inverse false, looks for an aggregate field anywhere in the group tree; with inverse
   * true, for a non-aggregate one. A null or empty group gives false.
   */
  @Override
  public boolean containsAtLeastOneAggregateParameter(ReportParameterGroup rpg, boolean inverse)
      throws SQLException {
    if (rpg == null) {
      return false;
    }

    boolean containsWanted = false;
    boolean fieldIsAggregate;
    for (Groupable g : rpg.getParameters()) {
      if (g instanceof ReportParameterGroup) {
        // The flag is overwritten for each child and the loop stops at the first match, so the
        // result reflects whether any child matched, not only the last one.
        containsWanted = containsAtLeastOneAggregateParameter((ReportParameterGroup) g, inverse);
      } else if (g instanceof ReportParameter) {
        fieldIsAggregate = isFieldAnAggregate(((ReportParameter) g).getField());
        containsWanted = inverse
          ? !fieldIsAggregate
          : fieldIsAggregate;
      }

      if (containsWanted) {
        break;
      }
    }

    return containsWanted;
  }

  /**
   * Turns a filter value into a JDBC-bindable value: DATE values must be non-null java.util.Date
   * instances and become Timestamps; INTARRAY values become a SQL int4 array via the subclass;
   * other types pass through unchanged.
   */
  protected Object convertFieldTypeToSqlType(ReportFieldDataType type, Serializable value)
      throws SQLException {
    Object sqlValue = null;
    switch (type) {
      case DATE:
        sqlValue = new Timestamp(((Date) value).getTime());
        break;
      case INTARRAY:
        sqlValue = createArray(value, Types.INTEGER, "int4");
        break;
      default:
        sqlValue = value;
        break;
    }
    return sqlValue;
  }

  /**
   * Fills the "SqlColumnAlias" template with an expression and the alias used later by GROUP BY
   * and ORDER BY.
   */
  private String generateAliasedColumn(String columnExpression, String alias) {
    return DatabaseStrings.getInstance().getString("SqlColumnAlias",
        new Object[] { columnExpression, alias, });
  }

  /**
   * Builds the comma-separated select list. Columns that the report's data-source query already
   * supplies are read from its alias; all others are built from properties and aliased. When any
   * data-source column is used, a join back to the report table on those columns is registered
   * first in the join list.
   */
  @Override
  public String generateColumnClause(Report report, Set<String> joinTables, List<String> joinList,
      List<Object> statementArguments, List<Integer> argumentSqlTypes,
      List<Object> joinArguments, List<Integer> joinSqlTypes,
      String innerColumnAlias, Map<ReportField, Collection<ReportField>> joinHints, boolean doRollup) throws SQLException {
    if (report.getColumns() == null) {
      throw new IllegalArgumentException("Columns cannot be null");
    }

    StringBuffer columnList = new StringBuffer();

    if (isDebugEnabled()) {
      debug("Appending columns to select query");
    }

    // With no data source, both lists stay null and every column uses its own expression.
    ReportField[] innerColumns =
        report.getDataSource() != null ? report.getDataSource().getColumns() : null;
    List<ReportField> innerColumnList =
        innerColumns != null ? Arrays.asList(innerColumns) : null;
    Collection<ReportField> innerColumnJoinList = innerColumns != null
        ? new ArrayList<ReportField>(innerColumnList.size())
        : null;
    String columnExpression = null;
    for (ReportField rf : report.getColumns()) {
      if (columnList.length() > 0) {
        columnList.append(", ");
      }

      columnExpression = null;
      // A column already computed by the data-source query is referenced as
      // "<innerColumnAlias>.<field alias>" and remembered for the join condition below.
      if (innerColumnList != null && innerColumnList.contains(rf)) {
        columnExpression = innerColumnAlias + "." + getFieldAlias(rf);
        innerColumnJoinList.add(rf);
      } else {
        // Columns are built without the filter flag, with the report's top-level parameters
        // available for join extensions, and with rollup as the caller asked.
        columnExpression = generateAliasedColumn(getColumnExpressionForField(report, rf, joinTables,
            joinList, statementArguments, argumentSqlTypes, joinArguments, joinSqlTypes, false,
            report.getParameters(), joinHints, false,doRollup), getFieldAlias(rf));
      }
      if (isDebugEnabled()) {
        debug("Found expression " + columnExpression + " for field " + rf);
      }
      columnList.append(columnExpression);
    }

    // If data source query columns were used, join the report table on them.
    if (innerColumnJoinList != null && innerColumnJoinList.size() > 0) {
      // The report table name has the form "<table> <alias>"; splitting on whitespace gives both,
      // e.g. "tnt_audit.connectattempt" and "ca".
      String[] reportTableAlias = getReportTableName(report.getType(), null, null).split("\\s+");
      StringBuffer innerQueryJoin =
          new StringBuffer("JOIN " + reportTableAlias[0] + " " + reportTableAlias[1] + " ON (");
      int i = 0;
      for (ReportField rf : innerColumnJoinList) {
        if (i > 0) {
          innerQueryJoin.append(" AND ");
        }
        innerQueryJoin.append("(");
        innerQueryJoin.append(innerColumnAlias + "." + getFieldAlias(rf));
        innerQueryJoin.append(" = ");
        innerQueryJoin.append(getColumnExpressionForField(report, rf, joinTables, joinList,
            statementArguments, argumentSqlTypes, joinArguments, joinSqlTypes, false,
            report.getParameters(), joinHints, false, doRollup));
        innerQueryJoin.append(")");
        i++;
      }
      innerQueryJoin.append(")");
      // Example: inner alias "iq" and column USER_NAME give "JOIN tnt_audit.connectattempt ca ON
      // ((iq.user_name = <expr>))". It is put first so joins that use the report table's alias
      // follow it, and it is skipped if that alias is already registered.
      appendJoinStatement(joinTables, joinList, innerQueryJoin.toString(), true, joinHints,
          report.getParameters(), joinArguments, joinSqlTypes);
    }

    return columnList.toString();
  }

  /**
   * Lists the aliases of every non-aggregate column after " group by ", e.g. " group by user_name,
   * time_by_day"; returns an empty string when all columns are aggregates.
   */
  @Override
  public String generateGroupByClause(ReportField[] columns) throws SQLException {
    if (isDebugEnabled()) {
      debug("Generated group-by clause");
    }

    StringBuffer groupByClause = new StringBuffer();
    for (ReportField rf : columns) {
      if (!isFieldAnAggregate(rf)) {
        if (groupByClause.length() > 0) {
          groupByClause.append(", ");
        } else {
          groupByClause.append(" group by ");
        }
        groupByClause.append(getFieldAlias(rf));
      }
    }
    if (isDebugEnabled()) {
      debug("Generated group-by clause: " + groupByClause);
    }
    return groupByClause.toString();
  }

  /**
   * Builds " order by ..." from the sort parameters. A sort field that is a selected column is
   * referred to by its alias; any other field is written as its full column expression, which may
   * add joins and arguments, and nonAliasesUsed is set so the caller knows. A null sort array
   * gives an empty string.
   */
  @Override
  public String generateOrderByClause(Report report, ReportField[] columns,
      ReportSortParameter[] sortParameters, Set<String> joinTables, List<String> joinStatements,
      List<Object> statementArguments, List<Integer> argumentSqlTypes, List<Object> joinArguments,
      List<Integer> joinSqlTypes,
      ReportParameterGroup parameters, Map<ReportField, Collection<ReportField>> joinHints,
      AtomicBoolean nonAliasesUsed) throws SQLException {
    if (isDebugEnabled()) {
      debug("Generting order-by clause");
    }

    StringBuffer strbf = new StringBuffer();
    if (sortParameters != null) {
      if (isTraceEnabled()) {
        trace(sortParameters.length + " report sort parameters to process: "
            + Arrays.asList(sortParameters));
      }

      for (ReportSortParameter rsp : sortParameters) {
        if (isTraceEnabled()) {
          trace("Processing sort parameter.  Field = " + rsp.getField()
              + ", order = " + rsp.getOrder());
        }

        if (strbf.length() > 0) {
          strbf.append(" ,");
        } else {
          strbf.append(" order by ");
        }
        // With a null or empty column array every sort field counts as a column and is sorted by
        // alias.
        if (isFieldAColumn(rsp.getField(), columns)) {
          strbf.append(getFieldAlias(rsp.getField()));
        } else {
          nonAliasesUsed.set(true);
          strbf.append(getColumnExpressionForField(report, rsp.getField(), joinTables,
              joinStatements, statementArguments, argumentSqlTypes, joinArguments, joinSqlTypes,
              false, parameters, joinHints));
        }
        strbf.append(" " + getOrderByString(rsp.getOrder()));
      }
      // The null-ordering text from "SqlNullOrder" is added once, after the last sort key.
      strbf.append(" " + DatabaseStrings.getInstance().getString("SqlNullOrder") + " ");
    }
    if (isDebugEnabled()) {
      debug("Generated order-by clause: " + strbf);
    }
    return strbf.toString();
  }

  /**
   * Returns the alias captured by JOIN_TABLE_PATTERN, or null when the statement does not match.
   */
  private String getJoinTableAlias(String joinStatement) {
    String joinTableAlias = null;
    Matcher m = JOIN_TABLE_PATTERN.matcher(joinStatement);
    if (m.matches()) {
      joinTableAlias = m.group(1);
    }
    return joinTableAlias;
  }

  /**
   * Returns " WHERE (...)" for the plain-field pass or " HAVING (...)" for the aggregate pass, or
   * an empty string when the report has no parameters. Joins needed by filter expressions are
   * added to the shared join set and list.
   */
  @Override
  public String generateWhereClause(Connection conn, Report report, List<Object> statementArguments,
      Set<String> joinTables, List<String> joinStatements, List<Integer> argumentSqlTypes,
      List<Object> joinArguments, List<Integer> joinSqlTypes,
      boolean isOuterAggregateFilter,
      Map<ReportField, Collection<ReportField>> joinHints) throws SQLException {
    if (isDebugEnabled()) {
      debug("Generating where-clause");
    }

    StringBuffer whereClause = new StringBuffer();
    if (report.getParameters() != null) {
      whereClause.append(isOuterAggregateFilter ? " HAVING " : " WHERE ");
      // The report's parameter group is both the base group (used for TIME lookups) and the top
      // group to write, with no parent so no leading operator.
      appendWhereClauseForParameterGroup(conn, report, whereClause, joinTables, joinStatements,
          report.getParameters(), null, report.getParameters(), statementArguments,
          argumentSqlTypes, joinArguments, joinSqlTypes,
          isOuterAggregateFilter, joinHints);
    }

    if (isDebugEnabled()) {
      debug("Where-clause is: " + whereClause);
    }

    return whereClause.toString();
  }

  /**
   * Looks up a property, returning null for a missing key unless errorIfMissing is set, in which
   * case the MissingResourceException is rethrown.
   */
  private String getPropertyValue(DatabaseStrings strings, String key, Object[] args,
      boolean errorIfMissing) {
    String value = null;
    try {
      value = strings.getString(key, args);
    } catch (MissingResourceException e) {
      if (errorIfMissing) {
        throw e;
      }
    }
    return value;
  }

  /**
   * Shorthand for the full lookup with the report-type support check on and rollup off.
   */
  protected String getColumnExpressionForField(Report report, ReportField field,
      Set<String> joinTables, List<String> joinStatements, List<Object> statementArguments,
      List<Integer> argumentSqlTypes, List<Object> joinArguments, List<Integer> joinSqlTypes,
      boolean isFilter, ReportParameterGroup parameters,
      Map<ReportField, Collection<ReportField>> joinHints) throws SQLException {
    return getColumnExpressionForField(report, field, joinTables, joinStatements, statementArguments,
        argumentSqlTypes, joinArguments, joinSqlTypes, isFilter, parameters, joinHints, false,false);
  }

  /**
   * Resolves a field to its SQL expression and registers the joins it needs. The expression comes
   * from a custom builder or from property keys tried from most to least specific; joins come from
   * a custom builder or from the ".joins" properties, split on ";" and registered one by one.
   */
  protected String getColumnExpressionForField(Report report, ReportField field,
      Set<String> joinTables, List<String> joinStatements, List<Object> statementArguments,
      List<Integer> argumentSqlTypes, List<Object> joinArguments, List<Integer> joinSqlTypes,
      boolean isFilter, ReportParameterGroup parameters,
      Map<ReportField, Collection<ReportField>> joinHints, boolean bypassSupportedCheck, boolean doRollup)
              throws SQLException {
    if (isDebugEnabled()) {
      debug("Getting column expression for field: " + field + ", type: " + report.getType());
    }

    // A field not supported by the report's type throws unless the check is bypassed, as it is for
    // join-hint copies.
    if (! bypassSupportedCheck && !field.supportsType(report.getType())) {
      throw new IllegalArgumentException("Field + " + field + " is not supported by type "
          + report.getType());
    }

    String columnExpression = null;
    String basePropKey = "ReportField." + field.toString();
    DatabaseStrings propInstance = DatabaseStrings.getInstance();
    // Only the display-session-time field has a custom expression; it also binds arguments into
    // the statement list.
    if (hasCustomColumnExpression(field)) {
      columnExpression =
          getCustomColumnExpression(report, field, joinTables, joinStatements, isFilter,
              statementArguments, argumentSqlTypes, parameters);
    } else {
      // first attempt to rollup, if that's asked for
      if (doRollup) {
// Example for USER_NAME in a CONNECTION_RECORDS report with rollup: try
// "ReportField.USER_NAME.CONNECTION_RECORDS.rollup", then
// "ReportField.USER_NAME.CONNECTION_RECORDS", then "ReportField.USER_NAME.rollup", then
// "ReportField.USER_NAME", which must exist. Without rollup the first key is skipped but the third
// is still tried.
columnExpression = getPropertyValue(propInstance,
        basePropKey + "." + report.getType().toString() + ".rollup", null, false);
      }

      // .rollup wasn't asked for or wasn't supported
      // ..report type attempt first
      if (columnExpression == null) {
        columnExpression = getPropertyValue(propInstance,
            basePropKey + "." + report.getType().toString(), null, false);

        // ..fall back to field default roll up
        if (columnExpression == null) {
          columnExpression =
              getPropertyValue(propInstance, basePropKey + ".rollup", null, false);

          // .. last chance: the field's base key
          if (columnExpression == null) {
            columnExpression = getPropertyValue(propInstance, basePropKey, null, true);
          }
        }
      }

      if (isDebugEnabled()) {
        debug("Column expression is: " + columnExpression);
      }
    }

    String joinValues = null;
    if (hasCustomJoin(field)) {
      // The custom join binds its arguments into the join argument lists, which are passed here as
      // its statement lists.
      appendCustomJoin(report, field, joinTables, joinStatements, joinArguments, joinSqlTypes);
    } else {
      String joinPropKey = basePropKey + "." + report.getType().toString() + PROPERTY_JOINS_SUFFIX;
      try {
        joinValues = getPropertyValue(propInstance, joinPropKey, null, true);
      } catch (MissingResourceException e) {
        // Only the requested key being missing is tolerated; a MissingResourceException naming any
        // other key, raised while formatting the property, is rethrown.
        if (!joinPropKey.equals(e.getKey())) {
          throw e;
        }
      }
      // The type-specific joins take priority; the field-wide ".joins" key is read only when there
      // is no type-specific one, and a field may have neither.
      if (joinValues == null) {
        try {
          joinPropKey = basePropKey + PROPERTY_JOINS_SUFFIX;
          joinValues = getPropertyValue(propInstance, joinPropKey, null, true);
        } catch (MissingResourceException e) {
          if (!joinPropKey.equals(e.getKey())) {
            throw e;
          }
        }
      }
    }

    if (joinValues != null) {
      if (isTraceEnabled()) {
        trace("Join statements: " + joinValues);
      }
      // Each piece goes through appendJoinStatement, so any "%%%" hint and extension sections are
      // processed and duplicate aliases dropped.
      String[] joinStmnts = joinValues.split(";");
      for (String joinStmnt : joinStmnts) {
        if (isTraceEnabled()) {
          trace("Join statement: " + joinStmnt);
        }
        appendJoinStatement(joinTables, joinStatements, joinStmnt,
            joinHints, parameters, joinArguments, joinSqlTypes);
      }
    }

    return columnExpression;
  }

  /**
   * Builds the hand-written SQL for a field whose filter cannot be expressed as "column operator
   * value", binding its arguments into the statement lists. Any field without a case here throws
   * SQLException.
   */
  private String getCustomWhereClause(Connection conn, ReportParameterGroup baseGroup, ReportParameterGroup parameters,
        ReportParameter parameter, List<Object> args, List<Integer> argTypes, boolean isOuterAggregateFilter, Set<String> joinTables)
      throws SQLException {

    StringBuffer whereClause = new StringBuffer();
    // The array is set only for multi-valued filters, and the branch builders use its presence to
    // choose IN/NOT_IN and parentheses.
    Serializable[] values = null;
    if (ReportParameterUtil.isValueMultipleObjects(parameter.getValue())) {
      values = ReportParameterUtil.multipleValueToArray(parameter.getValue());
    }

    switch (parameter.getField()) {
      case USER_GROUP_ID:
        appendUserGroupCustomWhereClause(baseGroup, parameters, whereClause, parameter, args, argTypes, values);
        break;
      case SOURCE_NODE_GROUP_ID:
        appendSourceNodeGroupCustomWhereClause(whereClause, parameter, args, argTypes, values);
        break;
      case DESTINATION_NODE_GROUP_ID:
        appendDestinationNodeGroupCustomWhereClause(whereClause, parameter, args, argTypes, values);
        break;
      case SOURCE_SUBNET:
        appendSubnetCustomWhereClause("ca.src_ip", whereClause, parameter, args, argTypes, values);
        break;
      case DESTINATION_SUBNET:
        appendSubnetCustomWhereClause("ca.dst_ip", whereClause, parameter, args, argTypes, values);
        break;
      case SOURCE_SUBNET_ID:
        appendSubnetIdCustomWhereClause(conn, "ca.src_ip", whereClause, parameter, args, argTypes, values);
        break;
      case DESTINATION_SUBNET_ID:
        appendSubnetIdCustomWhereClause(conn, "ca.dst_ip", whereClause, parameter, args, argTypes, values);
        break;
      case DESTINATION_ASSET_PRIORITY:
        appendDestinationAssetPriorityCustomWhereClause(whereClause, parameter, args, argTypes, values);
        break;
      case SOURCE_ASSET_PRIORITY:
        appendSourceAssetPriorityCustomWhereClause(whereClause, parameter, args, argTypes, values);
        break;
      case USER_UNIQUE_ID:
        appendUserUniqueIdWhereClause(baseGroup, parameters, whereClause, parameter, args, argTypes, values);
        break;
      case DESTINATION_PROTOCOL_AND_PORT:
		appendProtocolPortWhereClause("ca.dst_port_icmp_code", whereClause, parameter, args, argTypes, values);
        break;
      case USER_UID:
    	// Reached only for NOT_EQUALS; records with no source uid are kept as well as those with a
    	// different one.
    	whereClause.append("((ca.src_uid != ?) or (ca.src_uid is null))");
        args.add(convertFieldTypeToSqlType(parameter.getField().getType(),
            parameter.getValue()));
        argTypes.add(ReportFieldSqlTypeMap.getSqlTypeForField(parameter.getField()));
        break;

      case SUMMARY_REPORT_USER_ID:
    	  // Reads the shared join set, so the result depends on whether a "log_stats" join was
    	  // already registered by earlier column expressions; otherwise the value is tested
    	  // against the summary row's login id array.
    	  if (joinTables.contains("log_stats")) {
    		  whereClause.append("log_stats.user_id = ?");
    	  } else {
    		  whereClause.append("(? = ANY(sumrpt.login_ids))");
    	  }
    	  args.add(convertFieldTypeToSqlType(parameter.getField().getType(), parameter.getValue()));
          argTypes.add(ReportFieldSqlTypeMap.getSqlTypeForField(parameter.getField()));
    	  break;

      case SUMMARY_REPORT_DESKTOP_APPLICATION_ID:
    	  //If value is not null, use value
    	  if (parameter.getValue() != null) {
    		  // A non-null value is tested for membership in the row's desktop application id
    		  // array, whatever the operator.
    		  whereClause.append("(? = ANY(sumrpt.desktop_app_ids))");
    		  args.add(convertFieldTypeToSqlType(parameter.getField().getType(), parameter.getValue()));
    		  argTypes.add(ReportFieldSqlTypeMap.getSqlTypeForField(parameter.getField()));
    	  } else { // value is null, but IS/IS NOT NULL operator is really used
    		  // With a null value only IS_NULL and IS_NOT_NULL reach here; an empty array counts
    		  // as null, and any other operator adds no text.
    		  switch (parameter.getOperator()) {
		          case IS_NOT_NULL:
		        	  whereClause.append("(desktop_app_ids is not null and array_upper(desktop_app_ids, 1) > 0)");
		        	  break;
		    	  case IS_NULL:
		        	  whereClause.append("(desktop_app_ids is null or array_upper(desktop_app_ids, 1) = 0)");
		        	  break;
		    	  default:
		    		  break;
    		  }
    	  }
    	  break;

      case SUMMARY_REPORT_USER_GROUP_ID:
    	  if (joinTables.contains("log_stats")) {
    		  whereClause.append("(log_stats.user_id = ANY(select uid from " +
        		  "tnt_config.identitygroup_identity where groupid = ?))");
    	  } else {
    		  // "&&" is PostgreSQL array overlap, so a row matches when any of its login ids is a
    		  // member of the group.
    		  whereClause.append("(sumrpt.login_ids && array(select uid from " +
          		  "tnt_config.identitygroup_identity where groupid = ?))");
    	  }
          args.add(convertFieldTypeToSqlType(parameter.getField().getType(), parameter.getValue()));
          argTypes.add(ReportFieldSqlTypeMap.getSqlTypeForField(parameter.getField()));
          break;

      default:
        throw new SQLException("No custom-where clause for field: " + parameter.getField());
    }

    return whereClause.toString();
  }

  /**
   * Lower-cased enum name, e.g. USER_NAME becomes "user_name"; the select alias, GROUP BY, ORDER
   * BY and data-source join all rely on this same form.
   */
  private String getFieldAlias(ReportField field) {
    return field.toString().toLowerCase();
  }

  /**
   * Only BETWEEN and IN accept several values; any other operator with a multi-valued filter
   * throws SQLException.
   */
  private String getMultipleValueSeparatorForOperator(ReportFieldOperator op) throws SQLException {
    String separator = null;
    switch (op) {
      case BETWEEN:
        separator = " AND ";
        break;
      case IN:
        separator = ", ";
        break;
      default:
        throw new SQLException("No separator value specified for operator: " + op);
    }
    return separator;
  }

  /**
   * Maps the sort order to "asc" or "desc"; any other order throws SQLException.
   */
  private String getOrderByString(ReportSortOrder order) throws SQLException {
    String orderByString = null;
    switch (order) {
      case ASCENDING:
        orderByString = "asc";
        break;
      case DESCENDING:
        orderByString = "desc";
        break;
      default:
        throw new SQLException("Unhandled sort ordering: " + order);
    }
    return orderByString;
  }

  /**
   * Returns "<schema.table> <alias>" for a report type, e.g. CONNECTION_RECORDS gives
   * "tnt_audit.connectattempt ca", whose "ca" alias the custom filters assume. Interval and URL
   * reports also check and remove their mandatory parameters from the given group.
   */
  @Override
  public String getReportTableName( //
		  ReportType reportType, //
		  ReportParameterGroup parameters, //
		Connection connection) throws SQLException {

	  String tableName = null;
	  
    switch (reportType) {
    
    case INTERVAL_RECORDS:
    case URL_RECORDS:
      // Packet time and TN id are mandatory for these reports and are
      // consumed here, so they are removed from the filter parameters.
      Serializable date = ReportParameterUtil
          .getParameterValue(parameters, ReportField.TIME);
      Serializable tnId = ReportParameterUtil.getParameterValue(parameters,
          ReportField.TRUSTEDNETWORK_ID);

      // Both values are required: TIME as a single Date and TRUSTEDNETWORK_ID as a Long; a missing
      // or differently typed value throws IllegalArgumentException.
      if (date == null || !(date instanceof Date) || tnId == null ||
          !(tnId instanceof Long)) {
        throw new IllegalArgumentException(
            "To query inteval records, packet time and TN id must be supplied");
      }

      // Only direct children of the group are scanned and removed, and the caller's group is
      // changed in place so the later filter pass does not write them again.
      Iterator<Groupable> paramIterator = parameters.getParameters().iterator();

      Groupable groupable = null;
      while (paramIterator.hasNext()) {
        groupable = paramIterator.next();
        if (groupable instanceof ReportParameter &&
            (((ReportParameter)groupable).getField() == ReportField.TRUSTEDNETWORK_ID ||
                ((ReportParameter)groupable).getField() == ReportField.TIME
            )
            ) {
          paramIterator.remove();
        }
      }
      switch (reportType) {
        case INTERVAL_RECORDS:
          tableName = DatabaseStrings.getInstance().getString("AuditSchemaName")
                       .concat(".").concat("connectinterval").concat(" ") +
                       DatabaseStrings.getInstance().getString("IntervalTableNameAlias");
          break;
        case URL_RECORDS:
          tableName = DatabaseStrings.getInstance().getString("AuditSchemaName")
                       .concat(".").concat("connecturl").concat(" ") +
                       DatabaseStrings.getInstance().getString("UrlTableNameAlias");
          break;
        default:
          break;
      }
      break;

      
    case CONNECTION_RECORDS:
      tableName = "tnt_audit".concat(".").concat("connectattempt").concat(" ca");
      break;
    case HEALTH_PRODUCT_INFORMATION:
      tableName = "tnt_config".concat(".").concat("healthproductinfo").concat(" hpi");
      break;
    case ASSET_CONFIG:
      tableName = "tnt_config".concat(".").concat("node").concat(" nde");
      break;
    case DATASTORE_STATISTICS:
      tableName = DatabaseStrings.getInstance().getString("DatastoreStatisticsTableName") + " " +
          DatabaseStrings.getInstance().getString("DatastoreStatisticsTableAlias");
      break;
    case PROCESS_STATISTICS:
	  tableName = DatabaseStrings.getInstance().getString("ProcessStatisticsTableName") + " " +
	  DatabaseStrings.getInstance().getString("ProcessStatisticsTableAlias");
	  break;
    case PARTITION_STATISTICS:
	  tableName = DatabaseStrings.getInstance().getString("PartitionStatisticsTableName") + " " +
	  DatabaseStrings.getInstance().getString("PartitionStatisticsTableAlias");
	  break;
    case SUMMARY_REPORTS:
	  tableName = DatabaseStrings.getInstance().getString("SummaryReportTableName") + " " +
	  DatabaseStrings.getInstance().getString("SummaryReportTableAlias");
	  break;
    case LOGIN_STATISTICS:
  	  tableName = DatabaseStrings.getInstance().getString("LoginStatisticsTableName") + " " +
  	  DatabaseStrings.getInstance().getString("LoginStatisticsTableAlias");
  	  break;
    case HOST_STATISTICS:
  	  tableName = DatabaseStrings.getInstance().getString("HostStatisticsTableName") + " " +
  	  DatabaseStrings.getInstance().getString("HostStatisticsTableAlias");
  	  break;
    default:
      throw new IllegalArgumentException("Unknown/handled report type: " + reportType);
    }
    return tableName;
  }

  /**
   * Operator SQL comes from the property "ReportFieldOperator.<NAME>", e.g.
   * "ReportFieldOperator.IN".
   */
  protected String getSqlOperatorForFieldOperator(ReportFieldOperator op) throws SQLException {
	    return DatabaseStrings.getInstance().getString(
	    "ReportFieldOperator".concat(".").concat(op.toString()));

  }

  /**
   * Only IN wraps multiple values in parentheses; BETWEEN and any others leave them bare.
   */
  private boolean groupParameterValues(ReportFieldOperator op) {
    boolean groupValues = false;
    switch (op) {
      case IN:
        groupValues = true;
        break;
      default:
        break;
    }
    return groupValues;
  }

  /**
   * Builds the column expression for fields with custom handling; only the display-session-time
   * field has one, and it requires a SUMMARY_REPORT_START_TIME filter whose value is an array of
   * Dates.
   */
  private String getCustomColumnExpression(Report report, ReportField field,
      Set<String> joinTables, List<String> joinStatements, boolean isFilter,
      List<Object> statementArguments, List<Integer> argumentSqlTypes,
      ReportParameterGroup parameters) throws SQLException {
    String colExp = null;
    Serializable[] startTime = null;
    switch (field) {
      case SUMMARY_REPORT_TOTAL_DISPLAY_SESSION_TIME_IN_USE_MINUTES:
        startTime = (Serializable[]) ReportParameterUtil.getParameterValue(report,
            ReportField.SUMMARY_REPORT_START_TIME);
        if (startTime == null) {
          throw new IllegalStateException(
              "Start date filtering must be enabled to use SUMMARY_REPORT_AVERAGE_DISPLAY_SESSION_TIME_IN_USE_MINUTES field");
        }
        colExp = getPropertyValue(DatabaseStrings.getInstance(),
            "ReportField.SUMMARY_REPORT_TOTAL_DISPLAY_SESSION_TIME_IN_USE_MINUTES", null, true);
        // Two TIMESTAMP arguments, both the first element of the start-time range, go into the
        // statement lists, placing them at the point where this column is built.
        statementArguments.add(new Timestamp(((Date) startTime[0]).getTime()));
        statementArguments.add(new Timestamp(((Date) startTime[0]).getTime()));
        argumentSqlTypes.add(Types.TIMESTAMP);
        argumentSqlTypes.add(Types.TIMESTAMP);
        break;
      default:
        throw new SQLException("Field " + field + " does not hae a custom column expression");

      }
    return colExp;
  }

  /**
   * Registers the two joins needed by the display-session-time field, each skipped if its alias is
   * already present. Its argument lists are the caller's join lists.
   */
  private void appendCustomJoin(Report report, ReportField field,
      Set<String> joinTables, List<String> joinStatements, List<Object> statementArguments,
      List<Integer> argumentSqlTypes) throws SQLException {
    if (isDebugEnabled()) {
      debug("Getting custom join for field: " + field);
    }
    Serializable[] startTime = null;
    Serializable[] endTime = null;
    String join = null;
    String joinAlias = null;
    switch (field) {
      case SUMMARY_REPORT_TOTAL_DISPLAY_SESSION_TIME_IN_USE_MINUTES:

        // Start display Protocol Statistics Join
        join =
            getPropertyValue(DatabaseStrings.getInstance(), "SummaryReportDisplayProtocolStatisticsJoin", null,
                true);
        joinAlias = getJoinTableAlias(join);
        // The first join binds no arguments, so it only needs the alias check.
        if (!joinTables.contains(joinAlias)) {
          if (isTraceEnabled()) {
            trace("Adding join: " + join + ", alias " + joinAlias);
          }
          joinStatements.add(join);
          joinTables.add(joinAlias);
        }

        // Start Display Protocol End Statistics Join
        join =
            getPropertyValue(DatabaseStrings.getInstance(), "DisplayProtocolSessionEndJoin", null, true);
        joinAlias = getJoinTableAlias(join);
        // Arguments are bound only when the second join is newly added, so building the field
        // twice in one query binds them once.
        if (!joinTables.contains(joinAlias)) {
          if (isTraceEnabled()) {
            trace("Adding join: " + join + ", alias " + joinAlias);
          }
          joinStatements.add(join);
          joinTables.add(joinAlias);

          // For the end time statement, we need to filter by start time and end time
          startTime = (Serializable[]) ReportParameterUtil.getParameterValue(report,
              ReportField.SUMMARY_REPORT_START_TIME);
          endTime = (Serializable[]) ReportParameterUtil.getParameterValue(report,
              ReportField.SUMMARY_REPORT_END_TIME);

          // Both start and end time filters must be present, each as an array of two Dates, or
          // IllegalStateException is thrown after the join is already registered.
          if (startTime == null || endTime == null) {
            throw new IllegalStateException(
                "Start and end date filtering must be enabled to use SUMMARY_REPORT_AVERAGE_DISPLAY_SESSION_TIME_IN_USE_MINUTES field");
          }

          // Bound in the order start[0], start[1], end[0], end[1], all as TIMESTAMP.
          statementArguments.add(new Timestamp(((Date) startTime[0]).getTime()));
          statementArguments.add(new Timestamp(((Date) startTime[1]).getTime()));
          statementArguments.add(new Timestamp(((Date) endTime[0]).getTime()));
          statementArguments.add(new Timestamp(((Date) endTime[1]).getTime()));
          argumentSqlTypes.add(Types.TIMESTAMP);
          argumentSqlTypes.add(Types.TIMESTAMP);
          argumentSqlTypes.add(Types.TIMESTAMP);
          argumentSqlTypes.add(Types.TIMESTAMP);
        }
        break;
      default:
        throw new SQLException("Field " + field + " does not hae a custom join");
    }
  }

  /**
   * True only for the display-session-time field, keeping getColumnExpressionForField and
   * getCustomColumnExpression in step.
   */
  private boolean hasCustomColumnExpression(ReportField field) {
    boolean hasColExp = false;
    switch (field) {
      case SUMMARY_REPORT_TOTAL_DISPLAY_SESSION_TIME_IN_USE_MINUTES:
        hasColExp = true;
        break;
      default:
        break;
    }
    return hasColExp;
  }

  /**
   * True only for the display-session-time field, matching the single case in appendCustomJoin.
   */
  private boolean hasCustomJoin(ReportField field) {
    boolean hasCustomJoin = false;
    switch (field) {
      case SUMMARY_REPORT_TOTAL_DISPLAY_SESSION_TIME_IN_USE_MINUTES:
        hasCustomJoin = true;
        break;
      default:
        break;
    }
    return hasCustomJoin;
  }

  /**
   * Decides whether a filter goes to getCustomWhereClause; every field returning true here needs a
   * case there or that method throws.
   */
  private boolean hasCustomWhereClause(ReportParameter param, ReportField[] columns) {
    switch (param.getField()) {
      case USER_GROUP_ID:
      case SOURCE_NODE_GROUP_ID:
      case DESTINATION_NODE_GROUP_ID:
      case SOURCE_SUBNET:
      case DESTINATION_SUBNET:
      case SOURCE_SUBNET_ID:
      case DESTINATION_SUBNET_ID:
      case USER_UNIQUE_ID:
      case DESTINATION_PROTOCOL_AND_PORT:
      case SUMMARY_REPORT_USER_ID:
      case SUMMARY_REPORT_DESKTOP_APPLICATION_ID:
      case SUMMARY_REPORT_USER_GROUP_ID:

        return true;
      // With a null or empty column array isFieldAColumn is true, so the priority filters then use
      // the plain column expression.
      case DESTINATION_ASSET_PRIORITY:
      case SOURCE_ASSET_PRIORITY:
        // Custom sub-select only when the field is not one of the selected columns
        return !isFieldAColumn(param.getField(), columns);
      case USER_UID:
        // Only NOT_EQUALS takes the custom clause for USER_UID; other operators use the
        // property-based column.
        return (param.getOperator()==ReportFieldOperator.NOT_EQUALS);
      default:
        return false;
    }
  }

  /**
   * Classifies each field as aggregate (true, filtered in HAVING and left out of GROUP BY) or
   * plain (false); the lists are explicit, so a new field must be added to one of them.
   */
  private boolean isFieldAnAggregate(ReportField field) throws SQLException {
    switch (field) {
      case ACCEPTED_CONNECTION_COUNT:
      case CONNECTION_COUNT:
      case ENABLED_CONNECTION_COUNT:
      case HIGH_HEALTH_CONNECTION_COUNT:
      case LOW_HEALTH_CONNECTION_COUNT:
      case MEDIUM_HEALTH_CONNECTION_COUNT:
      case NONENABLED_CONNECTION_COUNT:
      case REJECTED_CONNECTION_COUNT:
      case UNKNOWN_HEALTH_CONNECTION_COUNT:
      case ENABLED_SOURCE_COUNT:
      case NONENABLED_SOURCE_COUNT:
      case HEALTH_PRODUCT_COUNT:
      case HEALTH_PRODUCT_ACTIVE_COUNT:
      case HEALTH_PRODUCT_REALTIME_ACTIVE_COUNT:
      case HIGH_HEALTH_ASSET_COUNT:
      case LOW_HEALTH_ASSET_COUNT:
      case MEDIUM_HEALTH_ASSET_COUNT:
      case UNKNOWN_HEALTH_ASSET_COUNT:
      case SERVICE_LEVEL_STATUS_FAILED_CONNECTION_COUNT:
      case SERVICE_LEVEL_STATUS_PASSED_CONNECTION_COUNT:
      case SERVICE_LEVEL_STATUS_NA_CONNECTION_COUNT:
      case AVERAGE_APPLICATION_RESPONSE_TIME:
      case AVERAGE_NETWORK_ROUND_TRIP_TIME:
      case TOTAL_BYTES_RECEIVED:
      case TOTAL_BYTES_SENT:
      case TOTAL_BYTES_SENT_AND_RECEIVED:
      case TOTAL_BASE_CHARGE:
      case INCOMPLETE_CONNECTION_COUNT:
      case PROBLEM_CONNECTION_COUNT:
      case SERVICE_PROBLEM_CONNECTION_COUNT:
      case DATASTORE_STATS_AVG_READ_IO:
      case DATASTORE_STATS_AVG_WRITE_IO:
      case DATASTORE_STATS_TOTAL_NUM_READS:
      case DATASTORE_STATS_TOTAL_NUM_WRITES:
      case DATASTORE_STATS_NODE_COUNT:
      case DATASTORE_STATS_AVERAGE_TOTAL_SIZE:
      case DATASTORE_STATS_AVERAGE_USED_SIZE:
      case DATASTORE_STATS_AVERAGE_USED_SIZE_PERCENT:
      case DATASTORE_STATS_DISTINCT_NODE_IDS:
      case PARTITION_STATS_TOTAL_AVG_READ_IO:
      case PARTITION_STATS_TOTAL_AVG_WRITE_IO:
      case PARTITION_STATS_TOTAL_SIZE:
      case PARTITION_STATS_AVG_DATASTORE_SIZE:
      case PARTITION_STATS_TOTAL_AVERAGE_PERCENT_USED:
      case PARTITION_STATS_TOTAL_AVERAGE_SIZE_USED:
      case PARTITION_STATS_AVERAGE_SIZE:
      case PARTITION_STATS_AVERAGE_PERCENT_USED:

      case DATASTORE_STATS_NODE_READ_COUNT:
      case DATASTORE_STATS_NODE_WRITE_COUNT:
      case DATASTORE_STATS_NODE_READ_IO:
      case DATASTORE_STATS_NODE_WRITE_IO:
      case DATASTORE_STATS_NODE_READ_KB:
      case DATASTORE_STATS_NODE_WRITE_KB:
      case SUMMARY_REPORT_AVERAGE_APP_LOAD_TIME:
      case SUMMARY_REPORT_MIN_AVERAGE_APP_LOAD_TIME:
      case SUMMARY_REPORT_MAX_AVERAGE_APP_LOAD_TIME:
      case SUMMARY_REPORT_AVERAGE_LOGIN_DELAY:
      case SUMMARY_REPORT_MIN_LOGIN_DELAY:
      case SUMMARY_REPORT_MAX_LOGIN_DELAY:
      case SUMMARY_REPORT_PAGE_FAULT_COUNT:
      case SUMMARY_REPORT_USER_COUNT:
      case SUMMARY_REPORT_TOTAL_PROCESS_CPU_TIME:
      case SUMMARY_REPORT_AVERAGE_PROCESS_IO_RATE:
      case PROCESS_STATS_TOTAL_CPU_TOTAL:
      case PARTITION_STATS_TOTAL_TOTAL_READS:
      case PARTITION_STATS_TOTAL_TOTAL_WRITES:
      case SUMMARY_REPORT_TOTAL_DISPLAY_SESSION_TIME_IN_USE_MINUTES:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_SYSTEM_CPU:
      case SUMMARY_REPORT_MIN_AVERAGE_SYSTEM_CPU:
      case SUMMARY_REPORT_MAX_AVERAGE_SYSTEM_CPU:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_USER_CPU:
      case SUMMARY_REPORT_MIN_AVERAGE_USER_CPU:
      case SUMMARY_REPORT_MAX_AVERAGE_USER_CPU:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_MEMORY_USED_PERCENT:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_TOTAL_MEMORY_USED_PERCENT:
      case SUMMARY_REPORT_AVERAGE_NETWORK_AVERAGE_BANDWIDTH_USED:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_GRAPHICS_INTENSITY:
      case SUMMARY_REPORT_MIN_AVERAGE_GRAPHICS_INTENSITY:
      case SUMMARY_REPORT_MAX_AVERAGE_GRAPHICS_INTENSITY:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_CENTER_LATENCY:
      case SUMMARY_REPORT_MIN_AVERAGE_CENTER_LATENCY:
      case SUMMARY_REPORT_MAX_AVERAGE_CENTER_LATENCY:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_CENTER_LATENCY_MILLISECONDS:
      case SUMMARY_REPORT_TOTAL_LOGIN_TIME_SECONDS:
      case PROCESS_STATS_AVERAGE_AVERAGE_MEMORY_USED:
      case PROCESS_STATS_AVERAGE_AVERAGE_IO:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_CPU:
	  case SUMMARY_REPORT_AVERAGE_VDI_FIT_X_AXIS:
	  case SUMMARY_REPORT_AVERAGE_VDI_FIT_Y_AXIS:
	  case SUMMARY_REPORT_AVERAGE_VDI_UX_X_AXIS:
	  case SUMMARY_REPORT_AVERAGE_VDI_UX_Y_AXIS:
	  case SUMMARY_REPORT_AVERAGE_VDI_FIT:
	  case SUMMARY_REPORT_MIN_VDI_FIT:
	  case SUMMARY_REPORT_MAX_VDI_FIT:
	  case SUMMARY_REPORT_AVERAGE_VDI_UX:
	  case SUMMARY_REPORT_MIN_VDI_UX:
  	  case SUMMARY_REPORT_MAX_VDI_UX:
      case SUMMARY_REPORT_UNIQUE_MACHINE_ID_COUNT:
	  case PARTITION_STATS_TOTAL_AVG_READ_IOPS:
	  case PARTITION_STATS_TOTAL_AVG_WRITE_IOPS:
	  case PARTITION_STATS_TOTAL_PEAK_IOPS:
      case SUMMARY_REPORT_AVERAGE_MEMORY_ALLOCATED_MB:
      case SUMMARY_REPORT_AVERAGE_MEMORY_ALLOCATED_GB:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_NETWORK_KB_SENT_AND_RECEIVED:
      case SUMMARY_REPORT_MIN_AVERAGE_NETWORK_KB_SENT_AND_RECEIVED:
      case SUMMARY_REPORT_MAX_AVERAGE_NETWORK_KB_SENT_AND_RECEIVED:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_MEMORY_USED:
      case SUMMARY_REPORT_MIN_AVERAGE_MEMORY_USED:
      case SUMMARY_REPORT_MAX_AVERAGE_MEMORY_USED:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_MEMORY_USED_MB:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_MEMORY_USED_GB:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_PARTITION_USED_GB:
      case SUMMARY_REPORT_TOTAL_AVERAGE_PARTITION_USED_GB:
      case SUMMARY_REPORT_TOTAL_AVERAGE_DISK_IO:
      case SUMMARY_REPORT_TOTAL_AVERAGE_DISK_IOPS:
      case SUMMARY_REPORT_MIN_AVERAGE_DISK_IOPS:
      case SUMMARY_REPORT_MAX_AVERAGE_DISK_IOPS:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_PROCESS_SYSTEM_CPU:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_PROCESS_USER_CPU:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_PROCESS_MEMORY_MB:
      case SUMMARY_REPORT_PROCESS_USER_COUNT:
      case SUMMARY_REPORT_TOTAL_PROCESS_RUN_TIME_SECONDS:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_PROCESS_MEMORY_USED_PERCENT:
      case SUMMARY_REPORT_AVERAGE_LOGIN_DELAY_SECONDS:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_INCOMING_LATENCY:
      case SUMMARY_REPORT_MIN_AVERAGE_INCOMING_LATENCY:
      case SUMMARY_REPORT_MAX_AVERAGE_INCOMING_LATENCY:
      case SUMMARY_REPORT_AVERAGE_PERCENT_TIME_USER_LOGGED_IN:
      case SUMMARY_REPORT_AVERAGE_PERCENT_TIME_PROCESS_RUNNING:
      case SUMMARY_REPORT_LOCAL_PRINTER_COUNT:
      case SUMMARY_REPORT_NETWORK_PRINTER_COUNT:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_PROCESS_MEMORY:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_CPU_QUEUE_LENGTH:
      case SUMMARY_REPORT_MIN_AVERAGE_CPU_QUEUE_LENGTH:
      case SUMMARY_REPORT_MAX_AVERAGE_CPU_QUEUE_LENGTH:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_PAGE_FAULT_COUNT:
      case SUMMARY_REPORT_MIN_AVERAGE_PAGE_FAULT_COUNT:
      case SUMMARY_REPORT_MAX_AVERAGE_PAGE_FAULT_COUNT:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_DISK_QUEUE_LENGTH:
      case SUMMARY_REPORT_AVERAGE_MIN_DISK_QUEUE_LENGTH:
      case SUMMARY_REPORT_AVERAGE_MAX_DISK_QUEUE_LENGTH:
      case SUMMARY_REPORT_TOTAL_INCOMPLETE_CONNECTION_COUNT :
      case SUMMARY_REPORT_MIN_AVERAGE_DISK_USED_GB:
      case SUMMARY_REPORT_MAX_AVERAGE_DISK_USED_GB:
      case SUMMARY_REPORT_UNIQUE_USER_NAME_COUNT:
      case SUMMARY_REPORT_MACHINE_CPU_COUNT:
      case SUMMARY_REPORT_MACHINE_DISPLAY_COUNT:
      case SUMMARY_REPORT_TOTAL_MACHINE_CPU_MHZ:
      case SUMMARY_REPORT_TOTAL_DISK_ALLOCATED:
      case SUMMARY_REPORT_MAX_AVERAGE_CPU:
      case SUMMARY_REPORT_TOTAL_MAX_PARTITION_USED_GB:
      case HOST_STATS_AVERAGE_AVERAGE_PERCENT_CPU_USED:
      case HOST_STATS_AVERAGE_AVERAGE_PERCENT_MEMORY_USED:
      case HOST_STATS_AVERAGE_AVERAGE_DISK_IO:
      case HOST_STATS_AVERAGE_AVERAGE_DISK_LATENCY_MS:
      case HOST_STATS_AVERAGE_AVERAGE_NETWORK_IO:
      case HOST_STATS_AVERAGE_TOTAL_PACKETS_RX:
      case HOST_STATS_AVERAGE_TOTAL_PACKETS_TX:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_CPU_CONTEXT_SWITCHES:
      case HOST_STATS_AVERAGE_AVERAGE_VM_READY_TIME_MS:
      case HOST_STATS_AVERAGE_AVERAGE_VM_READY_TIME_PERCENT:
      case HOST_STATS_AVERAGE_TOTAL_VM_READY_TIME_MS:
      case HOST_STATS_AVERAGE_ACTIVE_VM_COUNT:
      case HOST_STATS_TOTAL_TOTAL_VM_READY_TIME_MS:
      case HOST_STATS_AVERAGE_PERCENT_TIME_CPU_LIMITED:
      case HOST_STATS_AVERAGE_BALLOON_MEMORY_KB:
      case HOST_STATS_AVERAGE_DISK_READ_IOPS:
      case HOST_STATS_AVERAGE_DISK_WRITE_IOPS:
      case HOST_STATS_AVERAGE_SWAP_IN_KBPS:
      case HOST_STATS_AVERAGE_SWAP_OUT_KBPS:
      case HOST_STATS_AVERAGE_SWAP_USED_KB:
      case HOST_STATS_TOTAL_DISK_READ_COUNT:
      case HOST_STATS_TOTAL_DISK_WRITE_COUNT:
      case SUMMARY_REPORT_MIN_VDI_FIT_X_AXIS:
      case SUMMARY_REPORT_MIN_VDI_FIT_Y_AXIS:
      case SUMMARY_REPORT_MIN_VDI_UX_X_AXIS:
      case SUMMARY_REPORT_MIN_VDI_UX_Y_AXIS:
      case SUMMARY_REPORT_AVERAGE_TOTAL_PAGE_FAULT_COUNT:
      case SUMMARY_REPORT_MIN_TOTAL_PAGE_FAULT_COUNT:
      case SUMMARY_REPORT_MAX_TOTAL_PAGE_FAULT_COUNT:
      case HOST_STATS_AVERAGE_SWAP_USED_PERCENT:
      case SUMMARY_REPORT_PROCESS_NON_RESPONDING_COUNT:
      case SUMMARY_REPORT_AVERAGE_PROCESS_READ_IO_RATE:
      case SUMMARY_REPORT_AVERAGE_PROCESS_WRITE_IO_RATE:
      case SUMMARY_REPORT_AVERAGE_PROCESS_READ_IOPS_RATE:
      case SUMMARY_REPORT_AVERAGE_PROCESS_WRITE_IOPS_RATE:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_DISPLAY_SESSION_IMAGE_QUALITY_PERCENT:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_DISPLAY_SESSION_ROUND_TRIP_LATENCY_MS:
      case SUMMARY_REPORT_TOTAL_DISPLAY_SESSION_KBYTES:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_DISPLAY_SESSION_RATE_KBITS:
      case SUMMARY_REPORT_MAX_AVERAGE_DISPLAY_SESSION_RATE_KBITS:
      case SUMMARY_REPORT_TOTAL_DISPLAY_SESSION_IMG_KBYTES:
      case SUMMARY_REPORT_TOTAL_DISPLAY_SESSION_AUDIO_KBYTES:
      case SUMMARY_REPORT_TOTAL_DISPLAY_SESSION_USB_KBYTES:
      case SUMMARY_REPORT_AVERAGE_MAX_DISPLAY_SESSION_IMAGE_QUALITY_PERCENT:
      case SUMMARY_REPORT_AVERAGE_MAX_DISPLAY_SESSION_ROUND_TRIP_LATENCY_MS:
      case SUMMARY_REPORT_AVERAGE_AVERAGE_SWAP_USED_PERCENT:
      case PROCESS_STATS_AVERAGE_APP_LOAD_TIME:

        return true;

      // Non-aggregates
      case USER_GROUP_ID:
      case SOURCE_NODE_GROUP_ID:
      case DESTINATION_NODE_GROUP_ID:
      case SOURCE_SUBNET:
      case DESTINATION_SUBNET:
      case SOURCE_SUBNET_ID:
      case DESTINATION_SUBNET_ID:
      case DESTINATION_ASSET_PRIORITY:
      case SOURCE_ASSET_PRIORITY:
      case USER_UNIQUE_ID:
      case DESTINATION_PROTOCOL_AND_PORT:
      case USER_UID:
      case SUMMARY_REPORT_USER_ID:
      case SUMMARY_REPORT_DESKTOP_APPLICATION_ID:
      case SUMMARY_REPORT_USER_GROUP_ID:
      case SUMMARY_REPORT_TOTAL_DISPLAY_SESSION_PROTOCOL_TYPE:
      case SUMMARY_REPORT_NON_RESPONDING_COUNT:
      case HOST_STATS_END_TIME:
      case HOST_STATS_END_TIME_BY_DAY:
      case HOST_STATS_END_TIME_BY_HOUR:
      case HOST_STATS_END_TIME_BY_MINUTE:
      case HOST_STATS_END_TIME_BY_MONTH:
      case HOST_STATS_END_TIME_BY_WEEK:
      case SUMMARY_REPORT_UNIQUE_MACHINE_ID:
      case SUMMARY_REPORT_MACHINE_BIOS_AGE_SECONDS:
      case SOURCE_IP_ADDRESS_IF_NONENABLED:
      case TRUSTEDNETWORK_ID:
      case ACCEPTED:
      case APPLICATION_RESPONSE_TIME:
      case SERVICE_LEVEL_ACK_STATUS:
      case SERVICE_LEVEL_FIN_STATUS:
      case SERVICE_LEVEL_STATUS:
      case BASE_CHARGE:
      case BYTES_RECEIVED:
      case BYTES_SENT:
      case BYTES_SENT_AND_RECEIVED:
      case CHARGE_CURRENCY_CODE:
      case DESTINATION_APPLICATION_ID:
      case DESTINATION_APPLICATION_NAME:
      case DESTINATION_APPLICATION_WITH_HOSTED_ID:
      case DESTINATION_APPLICATION_WITH_HOSTED_NAME:
      case DESTINATION_ASSET_SID:
      case DESTINATION_IP_ADDRESS:
      case DESTINATION_ASSET_ID:
      case DESTINATION_ASSET_NAME:
      case DESTINATION_PORT_ICMP_CODE:
      case SOURCE_PORT_ICMP_TYPE:
      case ENABLED:
      case HEALTH_LEVEL:
      case INBOUND:
      case INCOMPLETE:
      case INSERT_TIME:
      case NETWORK_ROUND_TRIP_TIME:
      case PACKETS_RECEIVED:
      case PACKETS_SENT:
      case PACKETS_SENT_AND_RECEIVED:
      case PROTOCOL_ID:
      case PROTOCOL_NAME:
      case SOURCE_APPLICATION_ID:
      case SOURCE_APPLICATION_NAME:
      case SOURCE_ASSET_SID:
      case SOURCE_IP_ADDRESS:
      case SOURCE_ASSET_ID:
      case SOURCE_ASSET_NAME:
      case STATUS_CODE:
      case TIME_BY_HOUR:
      case TIME_BY_DAY:
      case TIME_BY_MONTH:
      case TIME_BY_WEEK:
      case TIME_BY_MINUTE:
      case TIME:
      case USER_ID:
      case USER_NAME:
      case USER_DOMAIN_NAME:
      case USER_GROUP_NAME:
      case USER_GROUP_DOMAIN_NAME:
      case SOURCE_NODE_GROUP_NAME:
      case DESTINATION_NODE_GROUP_NAME:
      case SOURCE_AUTHENTICATED_MACHINE_REALM:
      case IDENTITY_SOURCE:
      case ASSET_DRIVER_VERSION:
      case ASSET_HEALTH:
      case ASSET_IP_ADDRESS:
      case ASSET_NAME:
      case ASSET_DELETE_TIME:
      case ASSET_ID:
      case SOURCE_ASSET_DELETED:
      case USER_DELETED:
      case HEALTH_PRODUCT_NAME:
      case HEALTH_PRODUCT_TYPE:
      case HEALTH_PRODUCT_VENDOR:
      case HEALTH_PRODUCT_VERSION:
      case HAS_APP_DETAILS:
      case HAS_INTERVAL_DETAILS:
      case INTERVAL_TIME:
      case INTERVAL_CONNECTION_ID:
      case INTERVAL_RECEIVED_BYTES:
      case INTERVAL_RECEIVED_PACKETS:
      case INTERVAL_SENT_BYTES:
      case INTERVAL_SENT_PACKETS:
      case GATEWAY_ID:
      case REALM_ID:
      case DATASTORE_STATS_DATASTORE_ID :
      case DATASTORE_STATS_DATASTORE_NAME :
      case DATASTORE_STATS_DATE :
      case DATASTORE_STATS_NODE_IDS :
      case DATASTORE_STATS_NUM_READS :
      case DATASTORE_STATS_NUM_WRITES :
      case DATASTORE_STATS_READ_IO :
      case DATASTORE_STATS_WRITE_IO :
      case DATASTORE_STATS_TOTAL_SIZE :
      case DATASTORE_STATS_USED_SIZE :
      case DATASTORE_STATS_USED_SIZE_PERCENT:
      case PROCESS_STATS_LOGIN_USER_ID :
      case PROCESS_STATS_LOGIN_USER_GROUP_ID :
      case PROCESS_STATS_DESKTOP_APPLICATION_ID :
      case PROCESS_STATS_USER_LOGGED_IN :
      case PROCESS_STATS_DESKTOP_APPLICATION_NAME :
      case PROCESS_STATS_AVERAGE_PERCENT_CPU_USED :
      case PROCESS_STATS_NAME :
      case PROCESS_STATS_NODE_ID :
      case PROCESS_STATS_NODE_GROUP_ID :
      case PROCESS_STATS_NODE_NAME :
      case PROCESS_STATS_PID :
      case PROCESS_STATS_START_TIME :
      case PROCESS_STATS_AVERAGE_PERCENT_MEMORY_USED :
      case PROCESS_STATS_AVERAGE_PAGE_FAULTS :
      case PROCESS_STATS_OWNER_ID :
      case PROCESS_STATS_OWNER_GROUP_ID :
      case PROCESS_STATS_OWNER_NAME :
      case PROCESS_STATS_USER_NAME :
      case PROCESS_STATS_END_TIME :
      case PROCESS_STATS_END_TIME_BY_HOUR:
      case PROCESS_STATS_END_TIME_BY_DAY:
      case PROCESS_STATS_END_TIME_BY_MONTH:
      case PROCESS_STATS_END_TIME_BY_WEEK:
      case PROCESS_STATS_END_TIME_BY_MINUTE:
      case PARTITION_STATS_DATASTORE_ID :
	  case PARTITION_STATS_DATASTORE_NAME :
	  case PARTITION_STATS_DATASTORE_SIZE :
	  case PARTITION_STATS_END_TIME :
	  case PARTITION_STATS_START_TIME :
	  case PARTITION_STATS_NODE_ID :
	  case PARTITION_STATS_NODE_NAME :
      case PARTITION_STATS_AVG_READ_IO :
      case PARTITION_STATS_AVG_WRITE_IO :
      case PARTITION_STATS_SIZE :
      case PARTITION_STATS_NAME :
      case PARTITION_STATS_AVERAGE_SIZE_USED :
      case PARTITION_STATS_PEAK_DISK_QUEUE:
      case URL_CONNECTION_ID :
      case URL_DETAILS :
      case URL_HOST :
      case URL_DURATION_MS :
      case URL_END_TIME :
      case DATASTORE_STATS_DATASTORE_SYSTEM_OBJECT:
      case SUMMARY_REPORT_MACHINE_GROUP_ID:
      case SUMMARY_REPORT_MACHINE_ID:
      case SUMMARY_REPORT_START_TIME:
      case SUMMARY_REPORT_END_TIME:
      case SUMMARY_REPORT_END_TIME_BY_DAY:
      case SUMMARY_REPORT_END_TIME_BY_HOUR:
      case SUMMARY_REPORT_END_TIME_BY_MINUTE:
      case SUMMARY_REPORT_END_TIME_BY_MONTH:
      case SUMMARY_REPORT_END_TIME_BY_WEEK:
      case SUMMARY_REPORT_USER_NAME:
      case SUMMARY_REPORT_USER_DISTINGUISHED_NAME:
      case SUMMARY_REPORT_PROCESS_OWNER_ID:
      case SUMMARY_REPORT_PROCESS_OWNER_NAME:
      case SUMMARY_REPORT_PROCESS_USER_NAME:
      case SUMMARY_REPORT_PROCESS_NAME:
      case SUMMARY_REPORT_MACHINE_NAME:
      case SUMMARY_REPORT_MACHINE_HOSTNAME:
      case SUMMARY_REPORT_MACHINE_VMS_NAME:
      case SUMMARY_REPORT_MACHINE_IHOST_VERSION:
      case SUMMARY_REPORT_MACHINE_VMS_HOSTNAME:
      case PARTITION_STATS_TOTAL_READS:
      case PARTITION_STATS_TOTAL_WRITES:
      case LOGIN_STATS_END_TIME:
      case LOGIN_STATS_LOGIN_DELAY:
      case LOGIN_STATS_NAME:
      case LOGIN_STATS_NODE_ID:
      case LOGIN_STATS_NODE_NAME:
      case LOGIN_STATS_START_TIME:
      case LOGIN_STATS_USER_NAME:
      case LOGIN_STATS_LOGIN_TIME:
      case LOGIN_STATS_FIRST_RECORD:
      case SUMMARY_REPORT_MACHINE_OS_DESCRIPTION:
      case SUMMARY_REPORT_AVERAGE_CENTER_LATENCY:
      case SUMMARY_REPORT_MACHINE_CPU_SPEED_MHZ_ROUNDED:
      case SUMMARY_REPORT_MACHINE_CPU_MODEL:
      case SUMMARY_REPORT_MACHINE_DISPLAY_DIMENSION:
      case SUMMARY_REPORT_MACHINE_NIC_SPEED:
      case SUMMARY_REPORT_DESKTOP_APPLICATION_NAME:
      case SUMMARY_REPORT_DESKTOP_APPLICATION_PROCESS_NAME:
      case SUMMARY_REPORT_MEMORY_ALLOCATED_MB:
      case SUMMARY_REPORT_MEMORY_ALLOCATED_GB:
      case SUMMARY_REPORT_USER_LOGGED_IN:
      case SUMMARY_REPORT_MAX_CPU:
      case SUMMARY_REPORT_MAX_CPU_QUEUE_LENGTH:
      case SUMMARY_REPORT_MAX_MEMORY_USED_PERCENT:
      case SUMMARY_REPORT_USER_DOMAIN_NAME:
      case HOST_STATS_HOST_ID:
      case HOST_STATS_HOST_NAME:
      case HOST_STATS_NODE_GROUP_ID:
      case HOST_STATS_NODE_ID:
      case HOST_STATS_USER_GROUP_ID:
      case HOST_STATS_USER_ID:
      case HOST_STATS_MEMBER_GROUP_ID:
      case HOST_STATS_START_TIME:
      case NIC_STATS_END_TIME:
      case SUMMARY_REPORT_USER_DISTINGUISHED_NAME_DOMAIN:

        return false;

      default:
        // An unlisted field throws, which stops WHERE/HAVING generation, GROUP BY and the
        // aggregate checks that reach it.
        throw new SQLException("Do not know if field " + field + " is an aggregate");
    }
  }

  /**
   * A null or empty column array counts as "all fields are columns", so every field is then
   * treated as selected.
   */
  private boolean isFieldAColumn(ReportField field, ReportField[] columns) {
    if (columns == null || columns.length == 0) {
      return true;
    }
    for (ReportField columnField : columns) {
      if (field == columnField) {
        return true;
      }
    }
    return false;
  }

  /**
   * Subclass-built SQL array of the given element type and type name, used for INTARRAY filter
   * values.
   */
  protected abstract Array createArray(Object value, int sqlType, String typeName);
  /**
   * Wraps a SQL expression so it is compared as an inet address, used on the interface address in
   * the subselects above.
   */
  protected abstract String stringToInetType(String expression);

}
