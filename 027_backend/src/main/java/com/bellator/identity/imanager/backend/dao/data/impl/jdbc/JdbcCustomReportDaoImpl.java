/*
 * Stores custom report definitions in one config table through Spring's JdbcTemplate, and rebuilds
 * them with a row mapper that loads the linked filter, category and schedule through three other
 * DAOs set by setters. save writes the dependent filter and schedule first, then inserts or
 * updates the report row. A newly inserted row is read back by name and category to learn its id,
 * and that id is stamped into the schedule's attributes before a save event is published. countAll
 * and getAll build the same optional category and text conditions, so a count matches the rows a
 * page query can return. The three DAOs must be set before any read or save, since the mapper and
 * save call them.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;

import com.bellator.common.util.CollectionUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.CustomReportParameter;
import com.bellator.identity.common.data.DefaultCustomReport;
import com.bellator.identity.common.data.ReportCategory;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.common.data.annotations.EnumIntegerIdUtil;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.imanager.backend.dao.data.CustomReportDao;
import com.bellator.identity.imanager.backend.dao.data.ReportCategoryDao;
import com.bellator.identity.imanager.backend.dao.data.ReportFilterDao;
import com.bellator.identity.imanager.backend.dao.data.StorableJobDao;
import com.bellator.identity.imanager.backend.event.ObjectSaveEvent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bushe.swing.event.EventBus;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Transactional;

/**
 * JDBC-based CustomReportDao implementation.
 */
public class JdbcCustomReportDaoImpl extends AbstractJdbcDataObjectDaoImpl<CustomReport>
    implements CustomReportDao {

    /**
     * RowMapper for generic properties
     */
    private final RowMapper ROW_MAPPER=new CustomReportRowMapper();

    /**
     * Schema-qualified table used by every query here and returned by getTableName.
     */
    private static final String TABLE_NAME="tnt_config.customreport";
    /**
     * Used by save to store the linked filter before the report, and by the row mapper to load it
     * again by reportfilterid.
     */
    private ReportFilterDao reportFilterDao;
    /**
     * Stores new schedules in save, re-saves them once the report id is known, and loads them in
     * the row mapper by scheduleid.
     */
    private StorableJobDao storableJobDao;
    /**
     * The row mapper calls it for every row to turn categoryid back into a category object.
     */
    private ReportCategoryDao reportCategoryDao;

    public ReportCategoryDao getReportCategoryDao() {
        return reportCategoryDao;
    }

    public void setReportCategoryDao(ReportCategoryDao reportCategoryDao) {
        this.reportCategoryDao = reportCategoryDao;
    }

    public StorableJobDao getStorableJobDao() {
        return storableJobDao;
    }

    public void setStorableJobDao(StorableJobDao storableJobDao) {
        this.storableJobDao = storableJobDao;
    }

    /**
     * Get the ReportFilterDao.
     */
    public ReportFilterDao getReportFilterDao() {
        return reportFilterDao;
    }

    /**
     * Set the ReportFilterDao.
     */
    public void setReportFilterDao(ReportFilterDao reportFilterDao) {
        this.reportFilterDao = reportFilterDao;
    }

    /**
     * Marked transactional so that, under Spring's default rollback on runtime exceptions, a
     * failure such as the category check below also undoes the filter and schedule writes made
     * earlier in this call.
     */
    @Override
    @Transactional
    public CustomReport save(CustomReport obj) throws DataAccessException {
        // Don't support saving approvers for now. So disallow it!
        if (obj.getReportApprovers()!=null&&obj.getReportApprovers().size()>0) {
            // A null or empty approver list passes; any non-empty list stops the save before
            // anything is written.
            throw new UnsupportedOperationException("Approvers not currently supported");
        }

        // Save the report filter first if necessary
        if (obj.getReportFilter()!=null) {
            // The filter is saved first so that its id can go into reportfilterid; the object
            // returned by the filter DAO replaces the one on the report.
            obj.setReportFilter(getReportFilterDao().save(obj.getReportFilter()));
        }

        // Update the creation/update times
        if (obj.getCreationTime()==null) {
            // Set only when absent; the update statement does not write creation_time, so the
            // stored value is kept on later saves.
            obj.setCreationTime(new Date());
        }
        // Refreshed on every save, for inserts and updates alike.
        obj.setUpdateTime(new Date());

        // A category id of 0 counts as unsaved; the row needs a real categoryid, which is also
        // used below to read a new row back.
        if (obj.getCategory()==null||obj.getCategory().getId()==0) {
            throw new IllegalArgumentException("Missing/invalid category");
        }

        // Save the schedule if necessary as well.
        if (obj.getSchedule()!=null&&obj.getSchedule().getId()==0) {
            // Only a schedule with id 0 is stored here; an existing schedule is left alone until
            // the attribute step after the report write.
            obj.setSchedule(getStorableJobDao().save(obj.getSchedule()));
        }

        // Id 0 marks a report not yet stored; any other id updates the row with that id.
        if (obj.getId()==0) {
            // The value and type arrays are positional and must match the column list one for one.
            // Export format goes in as its integer database id, and required parameters as one
            // comma-joined string, e.g. a set of a and b becomes "a,b", which the row mapper
            // splits and upper-cases again.
            this.getJdbcTemplate().update(
                "insert into "+
                    getTableName()+
                    " (reportfilterid, creation_time, name, description, categoryid, discardempty, "+
                    "sendreminders, templatefilename, approvalwaitinterval, "+
                    "replytoaddress, emailaddresses, exportformat, "+
                    "additional_filters, update_time, doalert, alert_msg, "+
                    "supports_time_filter, supports_tn_filter,"+
                    "supports_net_filter, minimum_hub_version, templatesize, required_parameters) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "+
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {
                    obj.getReportFilter()!=null?obj.getReportFilter().getId():null,
                    obj.getCreationTime(),
                    obj.getName(),
                    obj.getDescription(),
                    obj.getCategory().getId(),
                    obj.isDiscardIfEmpty(),
                    obj.isSendReminders(),
                    obj.getTemplateFilename(),
                    obj.getApprovalWaitInterval(),
                    obj.getReplyToAddress(),
                    obj.getEmailAddresses(),
                    EnumIntegerIdUtil.getDatabaseId(obj.getExportFormat()),
                    obj.getAdditionalFilters(),
                    obj.getUpdateTime(),
                    obj.isAlertIfNotEmpty(),
                    obj.getAlertMessage(),
                    obj.isTimeFilterSupported(),
                    obj.isTrustedNetworkFilterSupported(),
                    obj.isReportFilterSupported(),
                    obj.getMinimumHubVersion()!=null?obj.getMinimumHubVersion():null,
                    obj.getTemplateSize(),
                    obj.getRequiredParameters()!=null?CollectionUtil.join(obj.getRequiredParameters(), ","):null
                },
                new int[] {
                    Types.INTEGER,
                    Types.TIMESTAMP,
                    Types.VARCHAR,
                    Types.VARCHAR,
                    Types.INTEGER,
                    Types.BOOLEAN,
                    Types.BOOLEAN,
                    Types.VARCHAR,
                    Types.INTEGER,
                    Types.VARCHAR,
                    Types.VARCHAR,
                    Types.INTEGER,
                    Types.VARCHAR,
                    Types.TIMESTAMP,
                    Types.BOOLEAN,
                    Types.VARCHAR,
                    Types.BOOLEAN,
                    Types.BOOLEAN,
                    Types.BOOLEAN,
                    Types.FLOAT,
                    Types.BIGINT,
                    Types.VARCHAR
                });
            // The insert returns no generated key, so the stored row is read back by name and
            // category to get its id. Name must therefore be unique within a category; two matches
            // make queryForObject throw an incorrect result size exception.
            obj=getByNameAndCategory(obj.getName(),obj.getCategory());
        } else {
            // Writes every column except creation_time, keyed by id; the final value and its
            // INTEGER type bind the where clause.
            int updateCount=this.getJdbcTemplate().update(
                "update "+
                    getTableName()+
                    " set reportfilterid = ?,  "+
                    "name = ?, description = ?,  categoryid = ?, "+
                    "discardempty = ?, sendreminders = ?, "+
                    "templatefilename = ?, approvalwaitinterval = ?, "+
                    "replytoaddress = ?, "+
                    "emailaddresses = ?, exportformat = ?, "+
                    "additional_filters = ?, update_time = ?, "+
                    "doalert = ?, alert_msg = ?, "+
                    "supports_time_filter = ?, "+
                    "supports_tn_filter = ?, supports_net_filter = ?, "+
                    "minimum_hub_version = ?, templatesize = ?, required_parameters = ? "+
                    "where id = ?",
                new Object[] {
                    obj.getReportFilter()!=null?obj.getReportFilter().getId():null,
                    obj.getName(),
                    obj.getDescription(),
                    obj.getCategory().getId(),
                    obj.isDiscardIfEmpty(),
                    obj.isSendReminders(),
                    obj.getTemplateFilename(),
                    obj.getApprovalWaitInterval(),
                    obj.getReplyToAddress(),
                    obj.getEmailAddresses(),
                    EnumIntegerIdUtil.getDatabaseId(obj.getExportFormat()),
                    obj.getAdditionalFilters(),
                    obj.getUpdateTime(),
                    obj.isAlertIfNotEmpty(),
                    obj.getAlertMessage(),
                    obj.isTimeFilterSupported(),
                    obj.isTrustedNetworkFilterSupported(),
                    obj.isReportFilterSupported(),
                    obj.getMinimumHubVersion()!=null?obj.getMinimumHubVersion():null,
                    obj.getTemplateSize(),
                    obj.getRequiredParameters()!=null?CollectionUtil.join(obj.getRequiredParameters(), ","):null,
                    obj.getId()
                },
                new int[] {
                    Types.INTEGER,
                    Types.VARCHAR,
                    Types.VARCHAR,
                    Types.INTEGER,
                    Types.BOOLEAN,
                    Types.BOOLEAN,
                    Types.VARCHAR,
                    Types.INTEGER,
                    Types.VARCHAR,
                    Types.VARCHAR,
                    Types.INTEGER,
                    Types.VARCHAR,
                    Types.TIMESTAMP,
                    Types.BOOLEAN,
                    Types.VARCHAR,
                    Types.BOOLEAN,
                    Types.BOOLEAN,
                    Types.BOOLEAN,
                    Types.FLOAT,
                    Types.BIGINT,
                    Types.VARCHAR,
                    Types.INTEGER
                });
            // Zero rows updated means no row has this id, reported as expected 1, actual 0.
            if (updateCount==0) {
                throw new IncorrectResultSizeDataAccessException(
                    "No object updated for id "+obj.getId(),1,0);
            }
        }

        // Runs after the report has its id. When the schedule has no CUSTOM_REPORT_ID attribute, a
        // new map holding only that key is set on it and the schedule is saved again; a schedule
        // that already has the key is not saved a second time.
        if (obj.getSchedule()!=null&&
            (obj.getSchedule().getAttributes()==null||
             !obj.getSchedule().getAttributes().containsKey("CUSTOM_REPORT_ID"))) {
            Map<String,String> attributes=new HashMap<String,String>();
            attributes.put("CUSTOM_REPORT_ID",String.valueOf(obj.getId()));
            obj.getSchedule().setAttributes(attributes);
            getStorableJobDao().save(obj.getSchedule());
        }

        // Published after all writes. For an insert it carries the instance read back from the
        // table.
        EventBus.publish(new ObjectSaveEvent(this,obj));

        // For an insert this is the instance read back from the table, not the argument.
        return obj;
    }

    /**
     * Case-insensitive substring search (PostgreSQL ilike) on report name, description or category
     * name, with the same pattern bound three times. A null pattern makes each concatenation null,
     * so no row matches.
     */
    @Override
    @Transactional
    public List<CustomReport> quickSearch(String pattern, int maxCount) throws DataAccessException {
        List<CustomReport> results=
            getJdbcTemplate().query(
                "select * from "+
                    getTableName()+
                    " report join tnt_config.reportcategory category on (report.categoryid = category.id) "+
                    "where report.name ilike '%' || ? || '%' or report.description ilike '%' || ? || '%' or category.name ilike '%' || ? || '%'",
                new Object[] {
                    pattern,
                    pattern,
                    pattern
                },
                new int[] {
                    Types.VARCHAR,
                    Types.VARCHAR,
                    Types.VARCHAR
                },
                ROW_MAPPER);
        return results;
    }

    /**
     * Counts rows with the same join and conditions that getAll uses. With a null category and no
     * match it counts every report whose categoryid finds a category row, because the join is an
     * inner join.
     */
    @Override
    @Transactional
    public int countAll(ReportCategory category, String match) throws DataAccessException {
        int count=0;

        StringBuffer query=new StringBuffer("select count(*) from "+getTableName()+" report");
        StringBuffer whereClause = new StringBuffer();
        List<Object> args = new ArrayList<Object>();
        List<Integer> argTypes = new ArrayList<Integer>();

        // The first condition added gets WHERE and later ones AND. For example, category 5 with
        // match "net" gives WHERE report.categoryid = ? AND (…) with args [5, net, net, net].
        if (category!=null) {
            if(whereClause.length() >0) {
                whereClause.append(" AND ");
            } else {
                whereClause.append(" WHERE ");
            }
            whereClause.append("report.categoryid = ?");
            args.add(category.getId());
            argTypes.add(Types.INTEGER);
        }

        // The text condition is added only when StringUtil.defined accepts match; it binds the
        // value three times, once for each column searched.
        if (StringUtil.defined(match)) {
            if(whereClause.length() >0) {
                whereClause.append(" AND ");
            } else {
                whereClause.append(" WHERE ");
            }
            whereClause.append("(report.name ilike '%' || ? || '%' or report.description ilike '%' || ? || '%' or category.name ilike '%' || ? || '%')");
            args.add(match);
            args.add(match);
            args.add(match);
            argTypes.add(Types.VARCHAR);
            argTypes.add(Types.VARCHAR);
            argTypes.add(Types.VARCHAR);
        }
        // The join is built after the where clause but appended before it, because the text
        // condition refers to category.name.
        query.append(" join tnt_config.reportcategory category on (report.categoryid = category.id) ");
        query.append(whereClause);

        // Args and type codes were added in the same order, so the two arrays stay aligned.
        count=getJdbcTemplate().queryForInt(query.toString(),args.toArray(),toIntArray(argTypes));

        return count;
    }

    /**
     * Category must not be null, since its id is read directly; returns an empty list when nothing
     * matches.
     */
    @Override
    @Transactional
    public List<CustomReport> getByCategory(ReportCategory category) throws DataAccessException {
        List<CustomReport> results=
            getJdbcTemplate().query(
                "select * from "+
                    getTableName()+
                    " where categoryid = ?",
                new Object[] {
                    category.getId()
                },
                new int[] {
                    Types.INTEGER
                },
                ROW_MAPPER);
        return results;
    }

    /**
     * Exact name match within the category. No row gives null, because only the empty-result
     * exception is caught; more than one row still throws.
     */
    @Override
    @Transactional
    public CustomReport getByNameAndCategory(String name, ReportCategory category) throws DataAccessException {
        CustomReport report=null;
        try {
            report=(CustomReport)getJdbcTemplate().queryForObject(
                "select * from "+
                    getTableName()+
                    " where name = ? and categoryid = ?",
                new Object[] {
                    name,
                    category.getId()
                },
                new int[] {
                    Types.VARCHAR,
                    Types.INTEGER
                },
                ROW_MAPPER);
        } catch (EmptyResultDataAccessException e) {
            // Normal case if nothing is found!
        }
        return report;
    }

    /**
     * Unboxes the collected SQL type codes into the int array JdbcTemplate expects; a null element
     * would fail on unboxing.
     */
    private int[] toIntArray(List<Integer> intCol) {
        int[] array=new int[intCol.size()];
        for (int i=0; i<intCol.size(); i++) {
            array[i]=intCol.get(i);
        }
        return array;
    }

    /**
     * Filters like countAll, then adds ordering, offset and limit to the same query. The filter
     * arguments and their types are collected in matching order.
     */
    @Override
    @Transactional
    public List<CustomReport> getAll(boolean checkDirtyDeleted, ReportCategory category, String match,
                                     String[] orderByFieldNames, SortDirection[] orderByDirection, int offset,
                                     int limit) throws DataAccessException {


        StringBuffer query=new StringBuffer("select * from "+getTableName()+" report");
        StringBuffer whereClause = new StringBuffer();
        List<Object> args = new ArrayList<Object>();
        List<Integer> argTypes = new ArrayList<Integer>();

        if (category!=null) {
            if(whereClause.length() >0) {
                whereClause.append(" AND ");
            } else {
                whereClause.append(" WHERE ");
            }
            whereClause.append("report.categoryid = ?");
            args.add(category.getId());
            argTypes.add(Types.INTEGER);
        }

        if (StringUtil.defined(match)) {
            if(whereClause.length() >0) {
                whereClause.append(" AND ");
            } else {
                whereClause.append(" WHERE ");
            }
            whereClause.append("(report.name ilike '%' || ? || '%' or report.description ilike '%' || ? || '%' or category.name ilike '%' || ? || '%')");
            args.add(match);
            args.add(match);
            args.add(match);
            argTypes.add(Types.VARCHAR);
            argTypes.add(Types.VARCHAR);
            argTypes.add(Types.VARCHAR);
        }
        query.append(" join tnt_config.reportcategory category on (report.categoryid = category.id) ");
        query.append(whereClause);

        // Bare field names are qualified with "report." so they cannot clash with category columns
        // from the join. For example, "name" becomes "report.name" while "category.name" stays as
        // it is. The change is written into the caller's array.
        if (orderByFieldNames!=null) {
            for (int i = 0; i<orderByFieldNames.length; i++) {
                if (orderByFieldNames[i].indexOf('.')==-1) {
                    orderByFieldNames[i] = "report."+orderByFieldNames[i];
                }
            }
        }

        // Receives the qualified names built above.
        appendOrderBy(query, orderByFieldNames, orderByDirection);

        // Offset and limit are added only when positive, so 0 or a negative value means no offset
        // or no limit. For example, offset 20 and limit 10 append the offset term with 20 and then
        // the limit term with 10.
        if (offset>0) {
            query.append(" "+getOffsetTerm()+" "+offset);
        }
        if (limit>0) {
            query.append(" "+getLimitTerm()+" "+limit);
        }

        if (this.getLog().isTraceEnabled()) {
            this.getLog().trace("get-all query is "+query+", args "+args+", types "+argTypes);
        }

        List<CustomReport> results=null;
        // With no conditions there is nothing to bind, so the plain query overload is used.
        if (args.size()>0) {
            results=
                this.getJdbcTemplate().query(query.toString(),args.toArray(),toIntArray(argTypes),ROW_MAPPER);
        } else {
            results=
                this.getJdbcTemplate().query(query.toString(),ROW_MAPPER);
        }
        return results;
    }

    /**
     * This override and the next four tell the base class which optional features this table uses:
     * neither dirty-delete, soft-delete nor special objects, but both match modes.
     */
    @Override
    protected boolean supportsDirtyDeleted() {
        return false;
    }

    @Override
    protected boolean supportsSoftDeleted() {
        return false;
    }

    @Override
    protected boolean supportsSpecialObjects() {
        return false;
    }

    @Override
    protected boolean supportsMatch() {
        return true;
    }

    @Override
    protected boolean supportsCombinedMatch() {
        return true;
    }

    /**
     * Lets inherited base-class queries use the same table as the queries written here.
     */
    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected RowMapper getRowMapper() {
        return ROW_MAPPER;
    }

    /**
     * RowMapper implementation for custom reports.
     */
    private class CustomReportRowMapper implements RowMapper {
        /**
         * Each row triggers one to three more lookups, for category and, when set, filter and
         * schedule. A list of n reports can therefore cost up to 3n extra queries.
         */
        @Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The cast requires the factory to return a DefaultCustomReport; anything else throws
            // ClassCastException.
            DefaultCustomReport report=(DefaultCustomReport)getDataObjectFactory().createCustomReport();
            Object val=null;
            report.setId(rs.getInt("id"));
            // getObject tells SQL NULL apart from 0, which getInt would return for a null column.
            val=rs.getObject("reportfilterid");
            if (val!=null) {
                report.setReportFilter(getReportFilterDao().getById((Integer)val));
            }
            report.setCreationTime(rs.getTimestamp("creation_time"));
            report.setVersion(rs.getInt("version"));
            report.setSystemObject(rs.getBoolean("system_object"));
            report.setName(rs.getString("name"));
            report.setDescription(rs.getString("description"));
            report.setCategory(getReportCategoryDao().getById(rs.getInt("categoryid")));
            // A null scheduleid leaves the report without a schedule.
            val=rs.getObject("scheduleid");
            if (val!=null) {
                report.setSchedule(getStorableJobDao().getById((Integer)val));
            }
            report.setDiscardIfEmpty(rs.getBoolean("discardempty"));
            report.setSendReminders(rs.getBoolean("sendreminders"));
            report.setTemplateFilename(rs.getString("templatefilename"));
            // A null interval leaves the object's own default in place.
            val=rs.getObject("approvalwaitinterval");
            if (val!=null) {
                report.setApprovalWaitInterval((Integer)val);
            }
            report.setReplyToAddress(rs.getString("replytoaddress"));
            report.setEmailAddresses(rs.getString("emailaddresses"));
            // Maps the stored integer id back to the enum; for a null column getInt yields 0,
            // which is the id that gets looked up.
            report.setExportFormat((ExportFormat)EnumIntegerIdUtil.forDatabaseId(ExportFormat.class,rs.getInt("exportformat")));
            report.setAdditionalFilters(rs.getString("additional_filters"));
            report.setUpdateTime(rs.getTimestamp("update_time"));
            report.setAlertIfNotEmpty(rs.getBoolean("doalert"));
            report.setAlertMessage(rs.getString("alert_msg"));
            // The Number cast accepts whatever numeric type the driver returns for this column.
            val=rs.getObject("minimum_hub_version");
            if (val!=null) {
                report.setMinimumHubVersion(((Number)val).floatValue());
            }
            report.setTimeFilterSupported(rs.getBoolean("supports_time_filter"));
            report.setTrustedNetworkFilterSupported(rs.getBoolean("supports_tn_filter"));
            report.setReportFilterSupported(rs.getBoolean("supports_net_filter"));
            // For example, "a,b" splits into "a" and "b", each upper-cased and passed to valueOf.
            // An unknown name throws IllegalArgumentException, and so does an empty string, which
            // splits into one empty element.
            val=rs.getString("required_parameters");
            if (val!=null) {
                String[] paramStrings=val.toString().split("\\,");
                Set<CustomReportParameter> params=new HashSet<CustomReportParameter>(paramStrings.length);
                for (String param : paramStrings) {
                    params.add(CustomReportParameter.valueOf(param.toUpperCase()));
                }
                if (params.size()>0) {
                    report.setRequiredParameters(params);
                }
            }
            // A null size leaves the object's default in place.
            val=rs.getObject("templatesize");
            if (val!=null) {
                report.setTemplateSize(((Number)val).longValue());
            }
            return report;
        }
    }
}
