/*
 * Declares the reporting operations of the backend, published as a SOAP web service in
 * document/literal style with bare parameters. They look up, save and run reports; manage report
 * filters, categories and custom reports; and fetch archived reports, their results, counts and
 * map data. Paged lookups take sort columns and sort directions as separate arrays, plus a start
 * row and a row count. The "match" variants also take a text filter. A custom report run returns a
 * string under the result name reportId, and status lookup and one cancel overload take a string
 * reportId. Exports, templates and archived results travel as DataHandler payloads, and every
 * operation declares ServiceException.
 */
package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.AbstractDataObject;
import com.bellator.identity.common.data.ArchivedReportContainer;
import com.bellator.identity.common.data.CustomReportContainer;
import com.bellator.identity.common.data.CustomReportStatus;
import com.bellator.identity.common.data.DefaultArchivedReport;
import com.bellator.identity.common.data.DefaultCustomReport;
import com.bellator.identity.common.data.DefaultReportCategory;
import com.bellator.identity.common.data.DefaultReportFilter;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.LicensedProducts;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.Protocol;
import com.bellator.identity.common.data.ReportCategory;
import com.bellator.identity.common.data.ReportCategoryContainer;
import com.bellator.identity.common.data.ReportFilterContainer;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.reporting.ExportableReport;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportResult;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * The targetNamespace and name fix the WSDL namespace and port type that generated clients bind
 * to, so changing either breaks those clients. With BARE parameter style, each message part maps
 * straight to a parameter instead of being wrapped in an element named after the operation.
 */
@WebService(
	targetNamespace = "http://www.vendor.example/identity/imanager/backend",
	name = "ReportingService")
@SOAPBinding(
	style = SOAPBinding.Style.DOCUMENT,
	use = SOAPBinding.Use.LITERAL,
	parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface ReportingService {
    public Report getReport(String name) throws ServiceException;
    public Collection<Report> getReports() throws ServiceException;
    public void saveReport(Report report) throws ServiceException;
    public ReportResult runReport(final Report report) throws ServiceException;
    /**
     * Unlike the paged category and report lookups, this method takes a single int sort column and
     * an int sort direction instead of String and SortDirection arrays. The startRow and rowCount
     * arguments bound the page of rows returned.
     */
    public ReportResult getIntervalDetails(Gateway collector, 
        Date startTime, InetAddress sourceIp, int sourcePort, 
        InetAddress destinationIp, int destinationPort, 
	int startRow, int rowCount, int sortCol, int sortDir) 
	throws ServiceException;
    /**
     * Takes exactly the same connection key, paging and sort arguments as getIntervalDetails.
     */
    public ReportResult getUrlDetails(Gateway collector, 
        Date startTime, InetAddress sourceIp, int sourcePort, 
        InetAddress destinationIp, int destinationPort, 
	int startRow, int rowCount, int sortCol, int sortDir) 
	throws ServiceException;
    /**
     * Returns the exported content as a DataHandler rather than inline XML, so large exports can
     * travel as a binary payload.
     */
    public DataHandler exportReport(ExportableReport report) 
    	throws ServiceException;

    @WebMethod(action = "getAllReportFilters")
    @WebResult(name = "filters")
    public ReportFilterContainer getReportFilters() 
    	throws ServiceException;
    
    @WebMethod(action = "getReportFilterById")
    @WebResult(name = "filter")
    public DefaultReportFilter getReportFilter(
    	@WebParam(name="id") int id) 
	throws ServiceException;
    
    @WebMethod(action = "saveReportFilter")
    public DefaultReportFilter saveReportFilter(
    	@WebParam(name="filter") DefaultReportFilter filter) 
	throws ServiceException;

    @WebMethod(action = "deleteReportFilter")
    public void deleteReportFilter(
    	@WebParam(name="filter") DefaultReportFilter filter) 
	throws ServiceException;

    @WebMethod(action = "getAllReportCategories")
    @WebResult(name = "reportCategories")
    public ReportCategoryContainer getReportCategories(
        LicensedProducts products) throws ServiceException;

    @WebMethod(action = "getPagedReportCategories")
    @WebResult(name = "reportCategories")
    public ReportCategoryContainer getReportCategories(
        LicensedProducts products, String[] sortColumns, 
        SortDirection[] sortDirections, int startRow, int rowCount) 
        throws ServiceException;

    /**
     * Adds a text filter under the part name "match" to the paged listing; the other arguments
     * match the previous overload.
     */
    @WebMethod(action = "getMatchingPagedReportCategories")
    @WebResult(name = "reportCategories")
    public ReportCategoryContainer getReportCategories(
        LicensedProducts products, @WebParam(name="match") String filter, @WebParam(name="sortColumns") String[] sortColumns, 
        @WebParam(name="sortDirections") SortDirection[] sortDirections, @WebParam(name="startRow") int startRow, @WebParam(name="rowCount") int rowCount) 
        throws ServiceException;
        
    @WebMethod(action = "getReportCategoryById")
    @WebResult(name = "reportCategory")
    public DefaultReportCategory getReportCategory(
        @WebParam(name="id") int id) throws ServiceException;
        
    @WebMethod(action = "getAllCustomReports")
    @WebResult(name = "customReports")
    public CustomReportContainer getCustomReports() throws ServiceException;

    @WebMethod(action = "getPagedCustomReports")
    @WebResult(name = "customReports")
    public CustomReportContainer getCustomReports(
        String[] sortColumns, SortDirection[] sortDirections, 
        int startRow, int rowCount)
        throws ServiceException;

    /**
     * The category argument here is typed as the ReportCategory interface, while the archived
     * report lookups take DefaultReportCategory.
     */
    @WebMethod(action = "getMatchingPagedCustomReports")
    @WebResult(name = "customReports")
    public CustomReportContainer getCustomReports(
        @WebParam(name="match") String filter, @WebParam(name="customReportCategory") ReportCategory category, @WebParam(name="sortColumns") String[] sortColumns, 
        @WebParam(name="sortDirections") SortDirection[] sortDirections, @WebParam(name="startRow") int startRow, @WebParam(name="rowCount") int rowCount)
        throws ServiceException;

    @WebMethod(action = "getCustomReportById")
    @WebResult(name = "customReport")
    public DefaultCustomReport getCustomReport(
        @WebParam(name="id") int id)
        throws ServiceException;

    /**
     * Returns a String id, not a report, under the result name reportId.
     */
    @WebMethod(action = "runCustomReport")
    @WebResult(name = "reportId")
    public String runCustomReport(
    	@WebParam(name="customReport") DefaultCustomReport customReport)
	throws ServiceException;

    /**
     * Cancels by an int archivedReportId; the overload below cancels by a String reportId.
     */
    @WebMethod(action = "cancelRunningReport")
    @WebResult(name = "cancelResult")
    public boolean cancelRunningReport(
    	@WebParam(name="archivedReportId") int archivedReportId)
	throws ServiceException;

    @WebMethod(action = "cancelRunningReport")
    @WebResult(name = "cancelResult")
    public boolean cancelRunningReport(
    	@WebParam(name="reportId") String reportId)
	throws ServiceException;

    /**
     * Extends runCustomReport with a DefaultReportFilter and an ExportFormat, and still returns a
     * String reportId.
     */
    @WebMethod(action = "runCustomReport")
    @WebResult(name = "reportId")
    public String runCustomReport(
    	@WebParam(name="customReport") DefaultCustomReport customReport, 
	@WebParam(name="filter") DefaultReportFilter filter, 
	@WebParam(name="format") ExportFormat format)
	throws ServiceException;

    @WebMethod(action = "getCustomReportStatus")
    @WebResult(name = "status")
    public CustomReportStatus getCustomReportStatus(
    	@WebParam(name="reportId") String reportId)
	throws ServiceException;

    /**
     * The template goes out as a DataHandler, and saveReportTemplate takes the same kind of
     * payload back in.
     */
    @WebMethod(action = "getReportTemplate")
    @WebResult(name = "data")
    public DataHandler getReportTemplate(
    	@WebParam(name="customReport") DefaultCustomReport customReport)
	throws ServiceException;
        
    /**
     * Takes the report together with the template data and returns a DefaultCustomReport.
     */
    @WebMethod(action = "saveReportTemplate")
    @WebResult(name = "report")
    public DefaultCustomReport saveReportTemplate(
    	@WebParam(name="customReport") DefaultCustomReport customReport,
    	@WebParam(name="data") DataHandler dh) 
	throws ServiceException;
        
    @WebMethod(action = "getAllArchivedReports")
    @WebResult(name = "archivedReports")
    public ArchivedReportContainer getArchivedReports() 
        throws ServiceException;

    /**
     * Paged archived report lookups follow, scoped by category, by a start and end date range, and
     * by a "match" text filter. Each one takes the same sort arrays and paging arguments.
     */
    @WebMethod(action = "getPagedArchivedReports")
    @WebResult(name = "archivedReports")
    public ArchivedReportContainer getArchivedReports(
            DefaultReportCategory category, String[] sortColumns, 
            SortDirection[] sortDirections, int startRow, int rowCount)
    	throws ServiceException;

    @WebMethod(action = "getPagedArchivedReportsByDate")
    @WebResult(name = "archivedReports")
    public ArchivedReportContainer getArchivedReports(
            @WebParam(name="startDate") Date startDate, @WebParam(name="endDate") Date endDate, @WebParam(name="category") DefaultReportCategory category, 
            @WebParam(name="sortColumns") String[] sortColumns, @WebParam(name="sortDirections") SortDirection[] sortDirections, 
            @WebParam(name="startRow") int startRow, @WebParam(name="rowCount") int rowCount)
    	throws ServiceException;

    @WebMethod(action = "getMatchingPagedArchivedReportsByDate")
    @WebResult(name = "archivedReports")
    public ArchivedReportContainer getArchivedReports(
            @WebParam(name="category") DefaultReportCategory category, @WebParam(name="match") String filter, 
            @WebParam(name="startDate") Date startDate, @WebParam(name="endDate") Date endDate, @WebParam(name="sortColumns") String[] sortColumns, 
            @WebParam(name="sortDirections") SortDirection[] sortDirections, @WebParam(name="startRow") int startRow, @WebParam(name="rowCount") int rowCount)
    	throws ServiceException;

    /**
     * Looks up archived reports for one custom report, with no paging or sort arguments.
     */
    @WebMethod(action = "getArchivedReportsByCustomReport")
    @WebResult(name = "archivedReports")
    public ArchivedReportContainer getArchivedReports(
        @WebParam(name="customReport")DefaultCustomReport customReport) 
    	throws ServiceException;
        
    @WebMethod(action = "getArchivedReportsByReportCategory")
    @WebResult(name = "archivedReports")
    public ArchivedReportContainer getArchivedReports(
        @WebParam(name="category") DefaultReportCategory category) 
    	throws ServiceException;
        
    @WebMethod(action = "getArchivedReportById")
    @WebResult(name = "archivedReport")
    public DefaultArchivedReport getArchivedReport(@WebParam(name="id") int id) 
    	throws ServiceException;

    /**
     * Returns the stored results of an archived report as a DataHandler payload.
     */
    @WebMethod(action = "getReportResults")
    @WebResult(name = "data")
    public DataHandler getReportResults(
        @WebParam(name="archivedReport") DefaultArchivedReport archivedReport)
    	throws ServiceException;
        
    /**
     * Saves any AbstractDataObject through one operation under the action saveReportObject, and
     * returns the object under the result name reportObject.
     */
    @WebMethod(action = "saveReportObject")
    @WebResult(name = "reportObject")
    public AbstractDataObject save(@WebParam(name="reportObject")AbstractDataObject dataObject)
    	throws ServiceException;
		
    /**
     * The generic counterpart of save, exposed under the action deleteReportObject; it takes an
     * AbstractDataObject.
     */
    @WebMethod(action = "deleteReportObject")
    public void delete(@WebParam(name="reportObject")AbstractDataObject dataObject)
    	throws ServiceException;
    
    @WebMethod(action = "getArchivedReportCountByDate")
    @WebResult(name = "count")
    public int getArchivedReportCount(
            @WebParam(name="startDate")Date startDate, 
            @WebParam(name="endDate")Date endDate) 
    	throws ServiceException;

    @WebMethod(action = "getMatchingArchivedReportCountByDate")
    @WebResult(name = "count")
    public int getArchivedReportCount(
            @WebParam(name="criteria")String criteria, 
            @WebParam(name="startDate")Date startDate, 
            @WebParam(name="endDate")Date endDate, 
            DefaultReportCategory category) 
    	throws ServiceException;

    /**
     * Counts objects of the given class among the licensed products. Neither getCount is a SOAP
     * operation (exclude): a Class has no XML binding.
     */
    @WebMethod(action = "getCountByClass", exclude = true)
    @WebResult(name = "count")
    public int getCount(LicensedProducts products, 
    	@WebParam(name="type")Class type) 
    	throws ServiceException;

    @WebMethod(action = "getMatchingCountByClass", exclude = true)
    @WebResult(name = "count")
    public int getCount(LicensedProducts products, 
            @WebParam(name="criteria")String criteria, 
            @WebParam(name="type")Class type,
            DefaultReportCategory category) 
    	throws ServiceException;

    /**
     * Returns a boolean under the result name testSucceeded instead of a report id.
     */
    @WebMethod(action = "testCustomReportWithFilters")
    @WebResult(name = "testSucceeded")
    public boolean testCustomReportWithFilters(
    	@WebParam(name="customReport")DefaultCustomReport customReport) 
    	throws ServiceException;

    /**
     * Returns a list of ReportResult for one trusted network, machine and user over a date range,
     * limited to the given protocols. The maxNodes argument is passed as a plain int bound.
     */
    @WebMethod(action = "getMapData")
    @WebResult(name = "mapData")
    public List<ReportResult> getMapData(
    	@WebParam(name="trustedNetwork")TrustedNetwork trustedNetwork, 
    	@WebParam(name="machine")Node machine, 
    	@WebParam(name="user")User user, 
	@WebParam(name="startDate")Date startDate, 
	@WebParam(name="endDate")Date endDate, 
	@WebParam(name="protocols")Collection<Protocol> protocols, 
	@WebParam(name="maxNodes")int maxNodes)
    	throws ServiceException;
}
