package com.bellator.identity.imanager.backend.job;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.AbstractRemoteCopyable;
import com.bellator.identity.common.data.DataExportJob;
import com.bellator.identity.common.data.DataExportJobUtil;
import com.bellator.identity.common.data.StorableJob;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.quartz.StatefulJob;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Quartz job that exports data to a remote host, as set up by a {@link DataExportJob} stored
 * through {@link DataExportJobUtil}.
 * 
 * Each run writes the rows of the data tables (and, when audit data is included, of the audit
 * tables) whose time column falls in the export window to CSV files in the export directory,
 * starting a new file whenever the size limit is reached, and copies the files to the remote path
 * by secure copy or FTP. The window runs from the export start date, or else from the end of the
 * last successful export (unless the export is cumulative), to the export end date, or else to the
 * start of this run. After a successful copy the exported rows of the data tables are deleted when
 * "delete after" is set, and rows older than the retention length are purged from the data tables,
 * which is recorded in the job's purge attributes.
 */
public class QuartzDataExportJob extends AbstractQuartzStorableJobExecutionAction implements StatefulJob {

	/**
	 * Job attribute holding the end of the last successful export window, in epoch milliseconds.
	 * A job saved again through DataExportJobUtil loses it, and the previous run's start time is
	 * used instead.
	 */
	public static final String LAST_EXPORT_END_ATTRIBUTE_KEY = "LastExportEnd";

	private static final String FILE_TIME_FORMAT = "yyyyMMddHHmmss";
	private static final int SSH_PORT = 22;
	private static final int CONNECT_TIMEOUT_MS = 30000;

	private DataSource dataSource;
	/**
	 * Local folder where the export files are written before they are copied.
	 */
	private String exportDirectory;
	/**
	 * Table name to time column, for the data that is exported, deleted after export and purged.
	 */
	private Map<String, String> dataTables;
	/**
	 * Table name to time column, for the audit data exported in addition when the job asks for it.
	 */
	private Map<String, String> auditTables;

	@Override
	protected Object executeImpl() throws Exception {
		StorableJob storableJob = getStorableJob();
		DataExportJob exportJob = DataExportJobUtil.createDataExportJob(storableJob);

		Date windowStart = exportJob.getExportStartDate();
		if (windowStart == null && !exportJob.getExportCumulative()) {
			Object lastExportEnd = storableJob.getAttributes() != null ? storableJob.getAttributes().get(LAST_EXPORT_END_ATTRIBUTE_KEY) : null;
			windowStart = lastExportEnd != null ? new Date(Long.parseLong(lastExportEnd.toString())) : storableJob.getLastExecutionTime();
		}
		Date windowEnd = exportJob.getExportEndDate() != null ? exportJob.getExportEndDate() : getStartTime();

		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Exporting data from " + windowStart + " to " + windowEnd + " to " + exportJob.getRemoteHost());
		}

		File runDirectory = new File(getExportDirectory(), storableJob.getId() + "_" + new SimpleDateFormat(FILE_TIME_FORMAT).format(getStartTime()));
		if (!runDirectory.mkdirs()) {
			throw new IOException("Cannot create export directory " + runDirectory);
		}

		List<File> files = new ArrayList<File>();
		long rowCount = 0;
		try {
			long sizeLimitBytes = exportJob.getExportSizeLimit() > 0 ? exportJob.getExportSizeLimit() * 1024L * 1024L : 0;
			if (getDataTables() != null) {
				for (Map.Entry<String, String> table : getDataTables().entrySet()) {
					rowCount += exportTable(table.getKey(), table.getValue(), windowStart, windowEnd, runDirectory, sizeLimitBytes, files);
				}
			}
			if (exportJob.getExportAuditData() && getAuditTables() != null) {
				for (Map.Entry<String, String> table : getAuditTables().entrySet()) {
					rowCount += exportTable(table.getKey(), table.getValue(), windowStart, windowEnd, runDirectory, sizeLimitBytes, files);
				}
			}

			copyFiles(exportJob, files);
		} finally {
			// The files are copies of database rows, so they are removed whether or not the copy
			// succeeded; the window of a failed run is exported again by the next one.
			for (File file : files) {
				file.delete();
			}
			runDirectory.delete();
		}

		if (storableJob.getAttributes() == null) {
			storableJob.setAttributes(new HashMap<String, String>());
		}
		storableJob.getAttributes().put(LAST_EXPORT_END_ATTRIBUTE_KEY, Long.toString(windowEnd.getTime()));

		int deletedCount = 0;
		if (exportJob.getExportDeleteAfter() && getDataTables() != null) {
			for (Map.Entry<String, String> table : getDataTables().entrySet()) {
				deletedCount += deleteRows(table.getKey(), table.getValue(), windowStart, windowEnd);
			}
		}

		if (exportJob.getExportRetentionLength() > 0 && getDataTables() != null) {
			Date purgeBefore = new Date(getStartTime().getTime() - TimeUnit.DAYS.toMillis(exportJob.getExportRetentionLength()));
			int purgedCount = 0;
			for (Map.Entry<String, String> table : getDataTables().entrySet()) {
				purgedCount += deleteRows(table.getKey(), table.getValue(), null, purgeBefore);
			}
			storableJob.getAttributes().put(DataExportJobUtil.EXPORT_LAST_PURGE_TIME_ATTRIBUTE_KEY, Long.toString(getStartTime().getTime()));
			storableJob.getAttributes().put(DataExportJobUtil.EXPORT_LAST_PURGE_STATUS_ATTRIBUTE_KEY,
					MessageFormat.format("{0,number,#} rows older than {1,date} purged", purgedCount, purgeBefore));
		}
		getStorableJobDao().save(storableJob);

		return MessageFormat.format("{0,number,#} rows exported in {1,number,#} files to {2}, {3,number,#} rows deleted after export", rowCount,
				files.size(), exportJob.getRemoteHost(), deletedCount);
	}

	/**
	 * Writes the table's rows in the window to CSV files named after the table, each beginning
	 * with a header line of column names, and returns the number of rows written.
	 */
	private long exportTable(final String tableName, String timeColumn, Date windowStart, Date windowEnd, final File runDirectory,
			final long sizeLimitBytes, final List<File> files) throws IOException {
		List<Object> args = new ArrayList<Object>();
		String sql = "select * from " + tableName + windowClause(timeColumn, windowStart, windowEnd, args) + " order by " + timeColumn;

		if (getLogger().isTraceEnabled()) {
			getLogger().trace("Exporting with query: " + sql);
		}

		CsvFileRowWriter rowWriter = new CsvFileRowWriter(tableName, runDirectory, sizeLimitBytes, files);
		try {
			new JdbcTemplate(getDataSource()).query(sql, args.toArray(), rowWriter);
		} finally {
			rowWriter.close();
		}
		return rowWriter.getRowCount();
	}

	private int deleteRows(String tableName, String timeColumn, Date windowStart, Date windowEnd) {
		List<Object> args = new ArrayList<Object>();
		String sql = "delete from " + tableName + windowClause(timeColumn, windowStart, windowEnd, args);
		return new JdbcTemplate(getDataSource()).update(sql, args.toArray());
	}

	/**
	 * The start is inclusive and the end exclusive, so consecutive windows do not overlap.
	 */
	private static String windowClause(String timeColumn, Date windowStart, Date windowEnd, List<Object> args) {
		StringBuilder clause = new StringBuilder(" where ").append(timeColumn).append(" < ?");
		args.add(new Timestamp(windowEnd.getTime()));
		if (windowStart != null) {
			clause.append(" and ").append(timeColumn).append(" >= ?");
			args.add(new Timestamp(windowStart.getTime()));
		}
		return clause.toString();
	}

	private void copyFiles(DataExportJob exportJob, List<File> files) throws Exception {
		if (!StringUtil.defined(exportJob.getRemoteHost())) {
			throw new IllegalArgumentException("Remote host not defined");
		}
		if (exportJob.getRemoteCopyMethod() == null) {
			throw new IllegalArgumentException("RemoteCopyMethod not defined");
		}

		if (exportJob.getRemoteCopyMethod().getId() == AbstractRemoteCopyable.SECURE_COPY.getId()) {
			copyFilesBySftp(exportJob, files);
		} else {
			for (File file : files) {
				copyFileByFtp(exportJob, file);
			}
		}
	}

	private void copyFilesBySftp(DataExportJob exportJob, List<File> files) throws Exception {
		Session session = new JSch().getSession(exportJob.getRemoteUser(), exportJob.getRemoteHost(), SSH_PORT);
		session.setPassword(exportJob.getRemotePassword());
		Properties config = new Properties();
		config.put("StrictHostKeyChecking", "no");
		session.setConfig(config);
		session.connect(CONNECT_TIMEOUT_MS);
		try {
			ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(CONNECT_TIMEOUT_MS);
			try {
				if (StringUtil.defined(exportJob.getRemotePath())) {
					channel.cd(exportJob.getRemotePath());
				}
				for (File file : files) {
					if (getLogger().isDebugEnabled()) {
						getLogger().debug("Copying " + file + " to " + exportJob.getRemoteHost());
					}
					channel.put(file.getPath(), file.getName());
				}
			} finally {
				channel.disconnect();
			}
		} finally {
			session.disconnect();
		}
	}

	/**
	 * Uploads in binary mode through the JDK's ftp URL handler, which opens the data connection
	 * passively and falls back to an active one.
	 */
	private void copyFileByFtp(DataExportJob exportJob, File file) throws IOException {
		StringBuilder url = new StringBuilder("ftp://");
		if (StringUtil.defined(exportJob.getRemoteUser())) {
			url.append(URLEncoder.encode(exportJob.getRemoteUser(), "UTF-8"));
			if (StringUtil.defined(exportJob.getRemotePassword())) {
				url.append(':').append(URLEncoder.encode(exportJob.getRemotePassword(), "UTF-8"));
			}
			url.append('@');
		}
		url.append(exportJob.getRemoteHost()).append('/');
		if (StringUtil.defined(exportJob.getRemotePath())) {
			url.append(exportJob.getRemotePath());
			if (!exportJob.getRemotePath().endsWith("/")) {
				url.append('/');
			}
		}
		url.append(file.getName()).append(";type=i");

		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Copying " + file + " to " + exportJob.getRemoteHost() + " by FTP");
		}

		URLConnection connection = new URL(url.toString()).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setDoOutput(true);
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = connection.getOutputStream();
			try {
				byte[] buffer = new byte[65536];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Writes each row as one CSV line, starting a new file once the current one has reached the
	 * size limit (0 for no limit).
	 */
	private static class CsvFileRowWriter implements RowCallbackHandler {
		private final String tableName;
		private final File directory;
		private final long sizeLimitBytes;
		private final List<File> files;
		private Writer writer;
		private CountingOutputStream counter;
		private String header;
		private long rowCount;

		CsvFileRowWriter(String tableName, File directory, long sizeLimitBytes, List<File> files) {
			this.tableName = tableName;
			this.directory = directory;
			this.sizeLimitBytes = sizeLimitBytes;
			this.files = files;
		}

		@Override
		public void processRow(ResultSet rs) throws SQLException {
			try {
				ResultSetMetaData meta = rs.getMetaData();
				if (header == null) {
					StringBuilder line = new StringBuilder();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						line.append(i > 1 ? "," : "").append(quote(meta.getColumnName(i)));
					}
					header = line.append("\n").toString();
				}
				if (writer == null || (sizeLimitBytes > 0 && counter.getCount() >= sizeLimitBytes)) {
					openNextFile();
				}
				StringBuilder line = new StringBuilder();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					line.append(i > 1 ? "," : "").append(value != null ? quote(value.toString()) : "");
				}
				writer.write(line.append("\n").toString());
				writer.flush();
				rowCount++;
			} catch (IOException e) {
				throw new SQLException("Failed to write export file for " + tableName, e);
			}
		}

		private void openNextFile() throws IOException {
			close();
			File file = new File(directory, tableName.replaceAll("[^\\w.-]", "_") + "_" + (files.size() + 1) + ".csv");
			files.add(file);
			counter = new CountingOutputStream(new FileOutputStream(file));
			writer = new OutputStreamWriter(counter, StandardCharsets.UTF_8);
			writer.write(header);
		}

		void close() throws IOException {
			if (writer != null) {
				writer.close();
				writer = null;
			}
		}

		long getRowCount() {
			return rowCount;
		}

		private static String quote(String value) {
			if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
				return value;
			}
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private long count;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count++;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			count += len;
		}

		long getCount() {
			return count;
		}
	}

	/**
	 * @return Returns the dataSource.
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * @param dataSource The dataSource to set.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String getExportDirectory() {
		return exportDirectory;
	}

	public void setExportDirectory(String exportDirectory) {
		this.exportDirectory = exportDirectory;
	}

	public Map<String, String> getDataTables() {
		return dataTables;
	}

	public void setDataTables(Map<String, String> dataTables) {
		this.dataTables = dataTables;
	}

	public Map<String, String> getAuditTables() {
		return auditTables;
	}

	public void setAuditTables(Map<String, String> auditTables) {
		this.auditTables = auditTables;
	}
}
