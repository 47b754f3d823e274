package com.bellator.identity.imanager.backend.util;

import com.bellator.common.util.DateUtil;
import com.bellator.common.util.FileUtil;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.reporting.ExportableReport;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportParameter;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.imanager.backend.dao.reporting.ReportDao;
import com.bellator.identity.imanager.backend.dao.reporting.export.ReportExportDao;
import com.bellator.identity.imanager.backend.dao.reporting.export.ReportExportResult;

import java.io.File;
import java.util.Date;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Command-line tool that loads Spring contexts from files, starts a report export, polls until the
 * result is ready, and writes it to a file.
 */
public class ReportExportUtil {

	private static final String[] getConfigLocations(String configPaths) {
		String[] inArgs = configPaths.split(",");
		String[] outArgs = new String[inArgs.length];
		for(int i = 0 ; i < inArgs.length ; i++) {
			outArgs[i] = "file://" + inArgs[i];
		}
		return outArgs;
	}

	/**
	 * <pre>Run by executing:
	 * ReportExportUtil <configLocations> <reportId> <startTime> <endTime> <resultCount> <includeCharts> <exportFormat> <outputFile>
	 * Options:
	 * configLocations: A comma deliminated list of Spring configuration files to load from the file system
	 * reportId(String): The ID of the report to run
	 * startTime(String): The start time for the report as a timestamp string
	 * endTime(String): The end time for the report as a timestamp string
	 * resultCount(int): The number of results to return, -1 to return all
	 * includeCharts(boolean): If true, charts will be included in the export
	 * exportFormat(ExportFormat): Report export format
	 * outputFile(String): The file that the exported report should be written to.
	 * </pre>
	 * @param args Command line arguments detailed above.
	 * @throws Exception Thrown if there is a problem executing the report. 
	 */
	public static void main(String[] args) throws Exception {
		// Exactly eight positional arguments are required, in the order listed above.
		if(args.length != 8) {
			throw new IllegalArgumentException("Invalid number of arguments");
		}
		ApplicationContext context = new FileSystemXmlApplicationContext(getConfigLocations(args[0]));
		String reportId = args[1];
		Date startTime = DateUtil.parseTimestampString(args[2]);
		Date endTime = DateUtil.parseTimestampString(args[3]);
		int resultCount = Integer.parseInt(args[4]);
		boolean includeCharts = Boolean.parseBoolean(args[5]);
		// Upper-casing makes the format name case-insensitive. An unknown name throws
		// IllegalArgumentException from valueOf.
		ExportFormat format = ExportFormat.valueOf(args[6].toUpperCase());
		String outputFile = args[7];

		Report report = ((ReportDao)context.getBean("reportDao")).getReport(reportId);

		System.out.println("Exporting report '" + report.getName() + "' for dates between " + startTime + " and " + endTime);
		System.out.println("Format: " + format);
		System.out.println("Result count: " + (resultCount == -1 ? "All" : Integer.toString(resultCount)));
		System.out.println("Charts will" + (includeCharts ? " " : " not ") + "be included");
		System.out.println("Output file: " + outputFile);

		setReportStartEndTime(report.getParameters(),
				new Date[]{startTime, endTime});

		//Set the page size to the resultCount
		if(resultCount == -1) {
			// A value of -1 for both page and page size requests all results. Otherwise only the
			// first page of resultCount rows is exported.
			report.setPage(-1);
			report.setPageSize(-1);
		} else {
			report.setPage(1);
			report.setPageSize(resultCount);
		}

		ExportableReport expReport = new ExportableReport();
		expReport.setReport(report);
		expReport.setIncludeCharts(includeCharts);
		expReport.setExportFormat(format);
		expReport.setReportTitle(report.getName());

		//Start the report and get the handle
		String runningReportId = ((ReportExportDao)context.getBean("reportExportDao")).
				exportReport(expReport);
		
		ReportExportResult result = null;
		//Poll the report every 2 seconds until it is ready
		while(true) {
			result = ((ReportExportDao)context.getBean("reportExportDao")).getResult(runningReportId);
			if(result != null) {
				//Report is ready
				FileUtil.writeFile(new File(outputFile), result.getResult());
				break;
			} else {
				Thread.sleep(2000);
			}
		}
	}

	/**
	 * Walks the parameter tree recursively. Every TIME parameter receives the same two-element
	 * start/end array, other parameters are left unchanged, and any other Groupable type throws.
	 */
	private static void setReportStartEndTime(Groupable groupable, Date[] startEndTime) {
		if(groupable instanceof ReportParameterGroup) {
			for(Groupable g : ((ReportParameterGroup)groupable).getParameters()) {
				setReportStartEndTime(g, startEndTime);
			} 
		} else if(groupable instanceof ReportParameter) {
			if(((ReportParameter)groupable).getField() == ReportField.TIME) {
				((ReportParameter)groupable).setValue(startEndTime);
				return;
			} else {
				return;
			}
		} else {
			throw new IllegalArgumentException("Invalid groupable: " + groupable.getClass());
		}
	}
}
