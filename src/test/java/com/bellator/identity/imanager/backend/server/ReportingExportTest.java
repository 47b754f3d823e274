/*
 * Exports connection reports to PDF through the reporting service and checks the PDF's text. The
 * first test builds an ad-hoc ten-minute connections report and exports it directly. The second
 * finds the deployed "Recent connections" custom report, runs it, polls its archive entry until it
 * ends, and then fetches the result. Both tests seed the same three connection rows through
 * ReportingServiceTest.insertConnections. Both read the PDF with pdfText, which inflates each
 * stream and searches the result for literal strings.
 */
package com.bellator.identity.imanager.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.DefaultCustomReport;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.reporting.ExportableReport;
import com.bellator.identity.imanager.backend.service.ReportingService;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.activation.DataHandler;
import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Report export through BIRT in the running context: an ad-hoc report to PDF with the design of its
 * id (src/main/birt/designs), and the custom report whose design the start deployed
 * (src/main/birt/staging) run to PDF.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class ReportingExportTest {

	@Autowired
	private ReportingService reportingService;

	@Autowired
	private DataSource dataSource;

	@Test
	public void reportToPdf() throws Exception {
		// The returned array holds source, destination and an old source; only the old source's
		// record lies an hour back.
		String[] ips = ReportingServiceTest.insertConnections(dataSource, new Date());
		ExportableReport export = new ExportableReport();
		// connectionsReport bounds the time to the last ten minutes, so the hour-old record from
		// insertConnections falls outside it.
		export.setReport(ReportingServiceTest.connectionsReport("connections"));
		export.setExportFormat(ExportFormat.PDF);
		export.setReportTitle("Connections of the last ten minutes");
		DataHandler pdf = reportingService.exportReport(export);

		String text = pdfText(IOUtils.toByteArray(pdf.getInputStream()));
		assertTrue(text.contains("Connections of the last ten minutes"));
		// PDF literal strings are written between parentheses, so wrapping the address in them
		// matches it as a whole shown string.
		assertTrue("the recent source is listed", text.contains("(" + ips[0] + ")"));
		assertTrue("the hour-old source is not", !text.contains("(" + ips[2] + ")"));
	}

	@Test
	public void deployedCustomReportToPdf() throws Exception {
		String[] ips = ReportingServiceTest.insertConnections(dataSource, new Date());
		CustomReport deployed = null;
		// Every custom report is scanned; if several match the name and category, the last one
		// wins.
		for (CustomReport report : reportingService.getCustomReports().getCustomReports()) {
			if ("Recent connections".equals(report.getName()) && "Network".equals(report.getCategory().getName())) {
				deployed = report;
			}
		}
		assertNotNull("the start deployed the staged design", deployed);
		assertEquals(ExportFormat.PDF, deployed.getExportFormat());

		String runId = reportingService.runCustomReport((DefaultCustomReport) deployed);
		int archived = reportingService.getCustomReportStatus(runId).getArchivedReport().getId();
		long until = System.currentTimeMillis() + 120000;
		// Polls once a second for up to 120 s while the status is 3 or higher; the loop does not
		// fail on timeout, the assertion below does.
		while (reportingService.getArchivedReport(archived).getReportStatus() >= 3 && System.currentTimeMillis() < until) {
			Thread.sleep(1000);
		}
		// The archive is read again after the wait, so a report still unfinished at the deadline
		// fails here.
		assertEquals(1, reportingService.getArchivedReport(archived).getReportStatus());
		DataHandler pdf = reportingService.getReportResults(reportingService.getArchivedReport(archived));
		String text = pdfText(IOUtils.toByteArray(pdf.getInputStream()));
		assertTrue(text.contains("(Recent connections)"));
		assertTrue(text.contains("(" + ips[0] + ")"));
	}

	/** The PDF's header and its inflated content streams, as Latin-1 text. */
	static String pdfText(byte[] pdf) throws Exception {
		// ISO-8859-1 maps each byte to exactly one char, so string indexes equal byte offsets and
		// stream.end() can be passed to the Inflater as an offset into pdf.
		String raw = new String(pdf, "ISO-8859-1");
		assertTrue("a PDF", raw.startsWith("%PDF"));
		StringBuilder text = new StringBuilder();
		// The lookbehind keeps the "stream" inside "endstream" from matching; data starts after
		// the CR LF or LF that follows the keyword.
		Matcher stream = Pattern.compile("(?<!end)stream\r?\n").matcher(raw);
		while (stream.find()) {
			int end = raw.indexOf("endstream", stream.end());
			// A stream with no closing keyword ends the scan rather than reading past the file.
			if (end < 0) {
				break;
			}
			Inflater inflater = new Inflater();
			inflater.setInput(pdf, stream.end(), end - stream.end());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			try {
				while (!inflater.finished()) {
					int n = inflater.inflate(buf);
					// No output with more input or a dictionary needed means the data ran out
					// before the deflate end; breaking here avoids an endless loop.
					if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
						break;
					}
					out.write(buf, 0, n);
				}
			} catch (java.util.zip.DataFormatException notFlate) {
				// a stream that is not deflated (images, fonts) holds no text
			}
			// Whatever was inflated is kept, even when the stream stopped early or was not
			// deflated (then empty).
			text.append(out.toString("ISO-8859-1"));
		}
		return text.toString();
	}
}
