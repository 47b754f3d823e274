/*
 * Brings the database schema up to date at startup by running SQL files from configured
 * directories, then signals completion and schedules deferred SQL. Inside one transaction,
 * onStartup reads the stored schema version and runs the numbered schema files newer than it,
 * recording each version. It then creates the change-tracking table, applies the listed pre-check
 * additions, and runs the upgrade files that are unrecorded or whose salted checksum changed,
 * recording each. Both passes go through upgradeDatabase, which lists, filters, sorts and executes
 * files and collects same-named files from an async directory into a shared list. After commit it
 * updates marker files, notifies qualifying gateways through an external command and schedules the
 * collected async files after a delay.
 */
package com.bellator.identity.imanager.backend.startup;

import com.google.common.io.Files;
import com.bellator.common.logging.LoggingObject;
import com.bellator.common.security.SecurityUtil;
import com.bellator.common.util.FileUtil;
import com.bellator.common.util.RuntimeUtil;
import com.bellator.identity.common.backend.startup.StartupAction;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Configured entirely through setters before onStartup runs. The state file, status file, gateway
 * DAO, collector command, pre-check additions and async directories are optional; each step that
 * uses them is skipped when they are null or empty.
 */
public class DatabaseUpgradeStartupAction extends LoggingObject implements StartupAction
{
	private DataSource dataSource;
	/**
	 * Must return an integer; a value above zero means the schemaversion column exists and can be
	 * read.
	 */
	private String schemaVersionExistsQuery;
	private String lockQuery;
	private String schemaDiffDirectory;
	private String asyncSchemaDiffDirectory;
	/**
	 * Regular expression that must match a whole schema file name, with group 1 holding its
	 * integer version.
	 */
	private String schemaFilenamePattern;
	private String updateSchemaVersionQuery;
	private PlatformTransactionManager transactionManager;
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Delay before the collected async files start, counted from the end of onStartup's
	 * synchronous work.
	 */
	private long asyncUpgradeDelayMs;
	private String upgradeDiffDirectory;
	private String asyncUpgradeDiffDirectory;
	private String checkSchemaChangesTableSql;
	private String insertSchemaChangesTableSql;
	/**
	 * Comma-separated file names, resolved against upgradeDiffDirectory and applied in their own
	 * committed transaction.
	 */
	private String preSchemaCheckAdditions;
	private String sqlChecksumAlgorithm;
	private String updateSchemaChangesChecksumSql;
	/**
	 * Appended to the file text before hashing, so changing it changes every checksum, and each
	 * recorded file that has a checksum is deleted from schema_changes and run again on the next
	 * start.
	 */
	private String sqlChecksumSalt;
	private String deleteSchemaChangesChecksumSql;
	private String dbStateFile;
	private GatewayDao<Gateway> gatewayDao;
	/**
	 * Command template run once per qualifying gateway, with every occurrence of
	 * collectorUnprepareCommandTargetReplace replaced by that gateway's IP address.
	 */
	private String collectorUnprepareCommand;
	private String collectorUnprepareCommandTargetReplace;
	/**
	 * Written only if the file already exists and is writable; it is deleted after a successful
	 * upgrade.
	 */
	private String upgradeStatusFile;
	private String createSchemaChangesTableSql;
	/**
	 * Regular expression an upgrade file name must fully match to be considered; names that fail
	 * it are never run or recorded.
	 */
	private String upgradeFilenamePattern;
	
	
	public String getUpgradeStatusFile()
	{
		return upgradeStatusFile;
	}

	public void setUpgradeStatusFile(String upgradeStatusFile)
	{
		this.upgradeStatusFile = upgradeStatusFile;
	}

	public String getCollectorUnprepareCommandTargetReplace()
	{
		return collectorUnprepareCommandTargetReplace;
	}

	public void setCollectorUnprepareCommandTargetReplace(String collectorUnprepareCommandTargetReplace)
	{
		this.collectorUnprepareCommandTargetReplace = collectorUnprepareCommandTargetReplace;
	}

	public String getCollectorUnprepareCommand()
	{
		return collectorUnprepareCommand;
	}

	public void setCollectorUnprepareCommand(String collectorUnprepareCommand)
	{
		this.collectorUnprepareCommand = collectorUnprepareCommand;
	}

	public GatewayDao<Gateway> getGatewayDao()
	{
		return gatewayDao;
	}

	public void setGatewayDao(GatewayDao<Gateway> gatewayDao)
	{
		this.gatewayDao = gatewayDao;
	}

	public String getDbStateFile()
	{
		return dbStateFile;
	}

	public void setDbStateFile(String dbStateFile)
	{
		this.dbStateFile = dbStateFile;
	}

	public String getDeleteSchemaChangesChecksumSql()
	{
		return deleteSchemaChangesChecksumSql;
	}

	public void setDeleteSchemaChangesChecksumSql(String deleteSchemaChangesChecksumSql)
	{
		this.deleteSchemaChangesChecksumSql = deleteSchemaChangesChecksumSql;
	}

	public String getSqlChecksumSalt()
	{
		return sqlChecksumSalt;
	}

	public void setSqlChecksumSalt(String sqlChecksumSalt)
	{
		this.sqlChecksumSalt = sqlChecksumSalt;
	}

	public String getUpdateSchemaChangesChecksumSql()
	{
		return updateSchemaChangesChecksumSql;
	}

	public void setUpdateSchemaChangesChecksumSql(String updateSchemaChangesChecksumSql)
	{
		this.updateSchemaChangesChecksumSql = updateSchemaChangesChecksumSql;
	}

	public String getSqlChecksumAlgorithm()
	{
		return sqlChecksumAlgorithm;
	}

	public void setSqlChecksumAlgorithm(String sqlChecksumAlgorithm)
	{
		this.sqlChecksumAlgorithm = sqlChecksumAlgorithm;
	}

	public String getPreSchemaCheckAdditions()
	{
		return preSchemaCheckAdditions;
	}

	public void setPreSchemaCheckAdditions(String preSchemaCheckAdditions)
	{
		this.preSchemaCheckAdditions = preSchemaCheckAdditions;
	}

	public long getAsyncUpgradeDelayMs()
	{
		return asyncUpgradeDelayMs;
	}

	public void setAsyncUpgradeDelayMs(long asyncUpgradeDelayMs)
	{
		this.asyncUpgradeDelayMs = asyncUpgradeDelayMs;
	}

	public String getCheckSchemaChangesTableSql()
	{
		return checkSchemaChangesTableSql;
	}

	public void setCheckSchemaChangesTableSql(String checkSchemaChangesTableSql)
	{
		this.checkSchemaChangesTableSql = checkSchemaChangesTableSql;
	}

	public String getInsertSchemaChangesTableSql()
	{
		return insertSchemaChangesTableSql;
	}

	public void setInsertSchemaChangesTableSql(String insertSchemaChangesTableSql)
	{
		this.insertSchemaChangesTableSql = insertSchemaChangesTableSql;
	}

	public String getUpgradeFilenamePattern()
	{
		return upgradeFilenamePattern;
	}

	public void setUpgradeFilenamePattern(String upgradeFilenamePattern)
	{
		this.upgradeFilenamePattern = upgradeFilenamePattern;
	}

	public String getCreateSchemaChangesTableSql()
	{
		return createSchemaChangesTableSql;
	}

	public void setCreateSchemaChangesTableSql(String createSchemaChangesTableSql)
	{
		this.createSchemaChangesTableSql = createSchemaChangesTableSql;
	}

	public String getUpgradeDiffDirectory()
	{
		return upgradeDiffDirectory;
	}

	public void setUpgradeDiffDirectory(String upgradeDiffDirectory)
	{
		this.upgradeDiffDirectory = upgradeDiffDirectory;
	}

	public String getAsyncUpgradeDiffDirectory()
	{
		return asyncUpgradeDiffDirectory;
	}

	public void setAsyncUpgradeDiffDirectory(String asyncUpgradeDiffDirectory)
	{
		this.asyncUpgradeDiffDirectory = asyncUpgradeDiffDirectory;
	}

	public ScheduledExecutorService getScheduledExecutorService()
	{
		return scheduledExecutorService;
	}

	public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService)
	{
		this.scheduledExecutorService = scheduledExecutorService;
	}

	public String getAsyncSchemaDiffDirectory()
	{
		return asyncSchemaDiffDirectory;
	}

	public void setAsyncSchemaDiffDirectory(String asyncSchemaDiffDirectory)
	{
		this.asyncSchemaDiffDirectory = asyncSchemaDiffDirectory;
	}

	public PlatformTransactionManager getTransactionManager()
	{
		return transactionManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager)
	{
		this.transactionManager = transactionManager;
	}

	public String getUpdateSchemaVersionQuery()
	{
		return updateSchemaVersionQuery;
	}

	public void setUpdateSchemaVersionQuery(String updateSchemaVersionQuery)
	{
		this.updateSchemaVersionQuery = updateSchemaVersionQuery;
	}

	public String getSchemaFilenamePattern()
	{
		return schemaFilenamePattern;
	}

	public void setSchemaFilenamePattern(String schemaFilenamePattern)
	{
		this.schemaFilenamePattern = schemaFilenamePattern;
	}

	public String getLockQuery()
	{
		return lockQuery;
	}

	public void setLockQuery(String lockQuery)
	{
		this.lockQuery = lockQuery;
	}

	public String getSchemaVersionExistsQuery()
	{
		return schemaVersionExistsQuery;
	}

	public void setSchemaVersionExistsQuery(String schemaVersionExistsQuery)
	{
		this.schemaVersionExistsQuery = schemaVersionExistsQuery;
	}

	public DataSource getDataSource()
	{
		return dataSource;
	}

	public void setDataSource(DataSource dataSource)
	{
		this.dataSource = dataSource;
	}
	
	/**
	 * Replaces the whole content of the status file with the message. It never creates the file,
	 * and an IOException is only logged, so status reporting cannot abort the upgrade. A null or
	 * empty path makes this a no-op.
	 */
	private void updateUpgradeStatus(String message)
	{
		try
		{
			if (StringUtils.isNotEmpty(getUpgradeStatusFile()))
			{
				File upgradeStatusFile = new File(getUpgradeStatusFile());
				
				if (upgradeStatusFile.exists())
				{
					// Check that we can write before continuing
					if (upgradeStatusFile.canWrite())
					{
						FileUtils.write(upgradeStatusFile, message);
					}
					else
					{
						warn("Upgrade status file {} is not writable, cannot log message: {}", upgradeStatusFile, message);
					}
				}
				else
				{
					warn("Upgrade status file {} does not exist, cannot log message: {}", upgradeStatusFile, message);
				}
			}
		}
		catch (IOException e)
		{
			error("Cannot write update message", e);
		}

		
	}
	
	/**
	 * Returns 0 when the version column is absent, -1 when portalbase does not hold exactly one
	 * row, and the stored version otherwise.
	 */
	private int getCurrentDatabaseVersion(JdbcTemplate jdbcTemplate)
	{
		int curVersion = 0;
		if (this.isTraceEnabled())
		{
			trace("Checking current database version");
		}
		if (jdbcTemplate.queryForInt(getSchemaVersionExistsQuery()) > 0)
		{
			try
			{
				// queryForInt requires exactly one row; zero or several rows raise
				// IncorrectResultSizeDataAccessException, whose empty-result subclass is caught
				// here too.
				curVersion = jdbcTemplate.queryForInt("select schemaversion from tnt_config.portalbase");
			}
			catch (IncorrectResultSizeDataAccessException e)
			{
				warn("No entry in portalbase.  Is the database initialized?");
				// onStartup treats -1 as a signal to skip both upgrade passes.
				curVersion = -1;
			}
		}
		else
		{
			info("Schema version column does not exist yet.  Starting at schema version 0");
		}
		
		return curVersion;
	}
	
	/**
	 * Returns every entry, subdirectories included; the caller filters. An empty directory yields
	 * an empty array, while a missing directory or a failed listing yields null.
	 */
	private File[] getUpgradeFiles(String directory)
	{
		if (isDebugEnabled())
		{
			debug("Locating schema upgrades in directory " + directory);
		}
		File parentDir = new File(directory);
		
		if (!parentDir.exists())
		{
			warn("Upgrade directory " + directory + " does not exist");
			return null;
		}
		
		File[] children = parentDir.listFiles();
		
		if (children == null)
		{
			info("No files found in " + directory);
			return null;
		}
		
		return children;
	}
	
	/**
	 * Never returns null, so a missing directory gives an empty list and the pass runs no files.
	 * With a null predicate every regular file is kept; with a null comparator the order is
	 * whatever listFiles returned.
	 */
	private List<File> getUpgradeFiles(String directory, Comparator<File> fileComparator, Predicate filePredicate)
	{
		File[] children = getUpgradeFiles(directory);
		
		if (children == null)
		{
			return new ArrayList<File>();
		}
		
		if (isTraceEnabled())
		{
			trace(children.length + " possible files found");
		}

		List<File> fileList = new ArrayList<File>(children.length);

		for (File file : children)
		{
			// The predicate receives the bare file name, not the File. It is evaluated exactly
			// once per file here, before sorting, so any database side effects of the predicate
			// happen while listing, before any file executes.
			if (file.isFile() && (filePredicate == null || filePredicate.evaluate(file.getName())))
			{
				if (isDebugEnabled())
				{
					debug("Will process upgrade file: " + file);
				}
				fileList.add(file);
			}
		}
		
		if (fileComparator != null)
		{
			Collections.sort(fileList, fileComparator);
		}
		
		return fileList;
	}

	/**
	 * Executes the selected files in sorted order and calls postActionPerformer after each
	 * success, so each file is recorded inside the caller's transaction. Any exception leaves the
	 * loop, skips the remaining files and propagates out of the transaction callback, so the
	 * template rolls back. For each executed file, a same-named file in the async directory is
	 * appended to asyncUpgradeFiles.
	 */
	private void upgradeDatabase(JdbcTemplate jdbcTemplate, String upgradeFileDir, String asyncUpgradeFileDir, Comparator<File> fileComparator, Predicate filePredicate, ActionPerformer<File> postActionPerformer, List<File> asyncUpgradeFiles) throws DataAccessException
	{
		if (isDebugEnabled())
		{
			debug("Upgrading database with SQL files in directory " + upgradeFileDir + ", async dir " + asyncUpgradeFileDir + ", file comparator " + fileComparator + ", predicate " + filePredicate + ", post-actionperformer " + postActionPerformer);
		}
		
		updateUpgradeStatus("Updating database schema");
			
		List<File> upgradeFiles = getUpgradeFiles(upgradeFileDir, fileComparator, filePredicate);
		
		if (isDebugEnabled())
		{
			debug("Found " + upgradeFiles.size() + " to process: " + upgradeFiles);
		}
		
		// When no async directory is set the parent is null, and new File(null, name) resolves the
		// bare name against the working directory.
		File asyncUpgradeDir = StringUtils.isNotEmpty(asyncUpgradeFileDir) ? new File(asyncUpgradeFileDir) : null;
		File asyncUpgradeFile = null;
		
		if (upgradeFiles != null)
		{
			// Runs once per pass before the first file, even when the list is empty.
			jdbcTemplate.execute("set deadlock_timeout = 30000;");
			
			for (File file : upgradeFiles)
			{
				if (isWarnEnabled())
				{
					warn("Upgrading schema with file: " + file);
				}
				
				
				try
				{
					// The whole file is sent in a single execute call, so a file holding several
					// statements relies on the driver accepting them together.
					jdbcTemplate.execute(new String(FileUtil.readFile(file)));
					
					// The async counterpart is queued only after its synchronous file ran without
					// error.
					asyncUpgradeFile = new File(asyncUpgradeDir, file.getName());
					
					if (asyncUpgradeFiles != null && asyncUpgradeFile.exists())
					{
						if (isInfoEnabled())
						{
							info("Adding async upgrade component for file: " + file);
						}

						asyncUpgradeFiles.add(asyncUpgradeFile);
					}
		
				}
				catch (IOException e)
				{
					// Wrapped in an unchecked DataAccessException so it can leave the transaction
					// callback and trigger rollback.
					throw new DataAccessResourceFailureException("Failed to read SQL file  " + file, e);
				}
				catch (DataAccessException e)
				{
					error("Failed to apply SQL upgrade file " + file, e);
					throw(e);
				}
				
				// Runs only after a successful execute; a throw here also aborts the remaining
				// files.
				if (postActionPerformer != null)
				{
					postActionPerformer.performAction(file);
				}
			}
		}
	}
	
	/**
	 * Looks up the schema_changes row for a file and returns columns 1 and 2 as name and checksum.
	 * No row yields {null, null}: the caller reads a null first element as "not applied" and a
	 * null second element as "applied without checksum". Several rows raise
	 * IncorrectResultSizeDataAccessException, which is not caught.
	 */
	private String[] getFilenameAndChecksum(JdbcTemplate jdbcTemplate, String filename)
	{
		String[] fileAndChecksum = null;
		
		try
		{
			fileAndChecksum = jdbcTemplate.queryForObject(getCheckSchemaChangesTableSql(), new Object[] { filename }, new int[] { Types.VARCHAR }, new RowMapper<String[]>(){

				@Override
				public String[] mapRow(ResultSet resultSet, int rowNum) throws SQLException
				{
					return new String[] { resultSet.getString(1), resultSet.getString(2) };
				}});
		}
		catch (EmptyResultDataAccessException e)
		{
			if (this.isTraceEnabled())
			{
				trace("No entry found for file: " + filename);
			}
			fileAndChecksum = new String[] { null, null };
		}
		
		return fileAndChecksum;
	}
	
	private void applyPreSchemaCheckAdditions(final JdbcTemplate jdbcTemplate)
	{
		if (isDebugEnabled())
		{
			debug("Applying pre-schema additions: " + getPreSchemaCheckAdditions());
		}
		
		// REQUIRES_NEW suspends the startup transaction, so the additions commit on their own and
		// stay even if a later upgrade file fails and the outer work rolls back.
		TransactionDefinition td = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		TransactionTemplate tt = new TransactionTemplate(getTransactionManager(), td);
		tt.execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status)
			{
				// Names are not trimmed, so "a.sql, b.sql" yields "a.sql" and " b.sql" with a
				// leading space.
				for (String addition : getPreSchemaCheckAdditions().split("\\,"))
				{
					try
					{
						// Check to see if this one has been done
						if (isTraceEnabled())
						{
							trace("Checking addition: " + addition);
						}
					
						// An addition counts as applied when any schema_changes row has its name,
						// whether or not it has a checksum.
						int count = jdbcTemplate.queryForInt("select count(filename) from tnt_config.schema_changes where filename = ?", new Object[] { addition }, new int[] { Types.VARCHAR });
					
						if (count == 0)
						{
							if (isTraceEnabled())
							{
								trace("Applying addition: " + addition);
							}
						
							jdbcTemplate.execute(new String(FileUtil.readFile(new File(getUpgradeDiffDirectory(), addition))));
							// Recorded with a null checksum; if the name also matches
							// upgradeFilenamePattern, the upgrade pass later fills in the checksum
							// instead of running it again.
							jdbcTemplate.update(getInsertSchemaChangesTableSql(), new Object[] { addition, null }, new int[] { Types.VARCHAR, Types.NULL });
						}
						else if (isTraceEnabled())
						{
							trace("Addition already applied");
						}
					}
					catch (IOException e)
					{
						// Rolls back this inner transaction and then propagates into onStartup's
						// callback, aborting the outer one too.
						throw new DataAccessResourceFailureException("Failed to read addition file: " + addition, e);
					}
				}
			}});
		
		
	}
	
	/**
	 * Everything up to the completion message runs in one transaction; if the callback throws,
	 * onStartup throws and none of the later steps run. When the version is -1 the callback just
	 * returns, so the marker files and notifications still run, but nothing is scheduled because
	 * the async list stays empty.
	 */
	public void onStartup() throws Exception
	{
		final JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSource());
		
		final List<File> asyncUpgradeFiles = new ArrayList<File>();
		
		TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
		// Timeout in seconds, 30 minutes in total, covering both passes and the additions step.
		tt.setTimeout(1800);
		tt.execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status)
			{
				int curVersion = getCurrentDatabaseVersion(jdbcTemplate);
				
				if (isDebugEnabled())
				{
					debug("Current schema version is " + curVersion);
				}
				
				if (curVersion == -1)
				{
					warn("Database version could not be determined.  Doing nothing.");
					return;
				}
				
				// Apply the version files newer than the current schema version, in version order
				final Pattern versionFilePattern = Pattern.compile(getSchemaFilenamePattern());
				
				// Orders by the integer in group 1 rather than by name, so 10 sorts after 9
				// although "10" < "9" as strings. Only files that passed the predicate are sorted,
				// so the match checks here should always succeed.
				upgradeDatabase(jdbcTemplate, getSchemaDiffDirectory(), getAsyncSchemaDiffDirectory(), new Comparator<File>(){

					@Override
					public int compare(File first, File second)
					{
						if (isTraceEnabled()) trace("Comparing file " + first + " to " + second);
						
						Matcher m1 = versionFilePattern.matcher(first.getName());
						
						if (!m1.matches())
						{
							throw new IllegalStateException("Invalid schema file: " + first);
						}
						
						Matcher m2 = versionFilePattern.matcher(second.getName());
						
						if (!m2.matches())
						{
							throw new IllegalStateException("Invalid schema file: " + first);
						}
						
						Integer firstVersion = Integer.parseInt(m1.group(1));
						Integer secondVersion = Integer.parseInt(m2.group(1));
						
						if (isTraceEnabled())
						{
							trace("Comparing int " + firstVersion + " to " + secondVersion);
						}
						
						return firstVersion.compareTo(secondVersion);
					}},
					new Predicate() {
						@Override
						public boolean evaluate(Object fileName)
						{
							boolean process = false;
							if (isTraceEnabled())
							{
								trace("Checking file: " + fileName);
							}
							
							Matcher m = versionFilePattern.matcher(fileName.toString());
							
							if (!m.matches())
							{
								if (isTraceEnabled())
								{
									trace("Not processing file " + fileName + " as does not match pattern");
								}
								return false;
							}

							// parseInt throws NumberFormatException for a group that is not a
							// valid int, and that aborts the whole transaction.
							process = (Integer.parseInt(m.group(1)) > curVersion);

							if (isTraceEnabled())
							{
								trace("Will procss file: " + process);
							}
							return process;
						}
					},
					new ActionPerformer<File>(){
			
						@Override
						public void performAction(File obj)
						{
							if (isTraceEnabled())
							{
								trace("Post-action for file: " + obj);
							}
							
							Matcher m = versionFilePattern.matcher(obj.getName().toString());
			
							if (!m.matches())
							{
								throw new IllegalStateException("Invalid file: " + obj);
							}
					
							int upgradeVersion = Integer.parseInt(m.group(1));
							if (isTraceEnabled())
							{
								trace("Setting new schema version: " + upgradeVersion);
							}
					
							jdbcTemplate.update(getUpdateSchemaVersionQuery(), new Object[] { upgradeVersion });
						}
					
					},
					asyncUpgradeFiles);
				
				// Create the table recording applied upgrade files
				jdbcTemplate.execute(getCreateSchemaChangesTableSql());
				
				// Additions run after the tracking table is created and before the upgrade pass,
				// which sees their rows as already applied.
				if (getPreSchemaCheckAdditions() != null)
				{
					applyPreSchemaCheckAdditions(jdbcTemplate);
				}
				
				
				// Compiled here so that an invalid pattern fails before any upgrade file is
				// listed.
				final Pattern upgradeFilePattern = Pattern.compile(getUpgradeFilenamePattern());

				// Numbered names ("^(\d+)(.*)\.sql$") compare by number, then by the rest as a
				// string: "2_b.sql" precedes "10_a.sql", "5a.sql" precedes "5b.sql", and "5.sql"
				// precedes "5a.sql" because "" sorts before "a". A number too large for int is
				// caught and the file is treated as unnumbered.
				upgradeDatabase(jdbcTemplate, getUpgradeDiffDirectory(), getAsyncUpgradeDiffDirectory(), new Comparator<File>(){
					private Pattern numPattern = Pattern.compile("^(\\d+)(.*)\\.sql$");
						
					@Override
					public int compare(File first, File second)
					{
						Integer firstNum = null;
						String firstExtra = null;
						Integer secondNum = null;
						String secondExtra = null;
						
						Matcher m = numPattern.matcher(first.getName());
						if (m.matches())
						{
							try
							{
								firstNum = Integer.parseInt(m.group(1));
								firstExtra = m.group(2);
							}
							catch (NumberFormatException e)
							{
								// Ignore
							}
						}
						
						m = numPattern.matcher(second.getName());
						if (m.matches())
						{
							try
							{
								secondNum = Integer.parseInt(m.group(1));
								secondExtra = m.group(2);
							}
							catch (NumberFormatException e)
							{
								// Ignore
							}
						}
						
						int result = 0;
						if (firstNum != null && secondNum != null)
						{
							if (isTraceEnabled())
							{
								trace("Comparing numbered version " + firstNum + " to " + secondNum);
							}
							
							result = firstNum.compareTo(secondNum);
							
							// Compare the latter part, if need be
							if (result == 0)
							{
								if (isTraceEnabled())
								{
									trace("Same base version, comparing " + firstExtra + " to " + secondExtra);
								}
								
								// firstExtra and secondExtra are non-null here, because each is
								// set together with its number and group 2 may match an empty
								// string.
								result = firstExtra.compareTo(secondExtra);
							}
						}
						else
						{
							if (isTraceEnabled())
							{
								trace("At least one file isn't numbered..");
							}
							if (firstNum == null && secondNum == null)
							{
								result = first.getName().compareTo(second.getName());
							}
							else
							{
								// Numbered files always sort before unnumbered ones; two
								// unnumbered files compare by full name.
								return firstNum == null ? 1 : -1;
							}
						}
					
					
					
						if (isTraceEnabled())
						{
							trace("Compare of " + first + " to " + second + " = " + result);
						}
						return result;
					}
				}, new Predicate(){

					// Reads and hashes every regular file before the pattern check, so unreadable
					// files fail the pass even when their names would be ignored. Outcomes: an
					// unrecorded file runs; a file recorded without a checksum is skipped and gets
					// its checksum stored; a file recorded with a different checksum has its row
					// deleted and runs again; a file with a matching checksum is skipped.
					@Override
					public boolean evaluate(Object fileName)
					{
						if (isTraceEnabled())
						{
							trace("Checking file: " + fileName);
						}
						
						boolean matches = false;
						

						try
						{
							// First pull out the checksum
							byte[] fileContents = FileUtil.readFile(new File(getUpgradeDiffDirectory(), fileName.toString()));
							String checksum = getChecksum(fileContents);
						
							matches = upgradeFilePattern.matcher(fileName.toString()).matches();
						
							if (matches)
							{
								String[] nameAndChecksum = getFilenameAndChecksum(jdbcTemplate, fileName.toString());
								
								if (nameAndChecksum[0] == null) // No entry
								{
									matches = true;
								}
								else
								{
									if (isTraceEnabled())
									{
										trace("Upgrade has already been applied");
									}
									matches = false;
									
									if (nameAndChecksum[1] == null)
									{
										// No checksum, update now for future runs
										if (isTraceEnabled())
										{
											trace("Checksum does not exist yet, will calculate");
										}

										// These writes happen during listing, inside the outer
										// transaction, so they roll back if a later file fails.
										jdbcTemplate.update(getUpdateSchemaChangesChecksumSql(), new Object[] { checksum, fileName.toString() }, new int[] { Types.VARCHAR, Types.VARCHAR });
									}
									// Checksum does exist.. but does it match?
									else if (!nameAndChecksum[1].equals(checksum))
									{
										// No match, re-apply
										if (isTraceEnabled())
										{
											trace("Checksum changed for file from " + nameAndChecksum[1] + " to " + checksum + ", will re-apply");
										}
										
										// The post-action re-inserts the row with the new checksum
										// once the file has run.
										jdbcTemplate.update(getDeleteSchemaChangesChecksumSql(), new Object[] { fileName.toString() }, new int[] { Types.VARCHAR });
										
										matches = true;
									}							
								}
							}
							else if (isTraceEnabled())
							{
								trace("Ignoring as file does not match pattern");
							}
							return matches;
						}
						catch (Exception e)
						{
							// Wraps every failure, including DataAccessException and
							// NoSuchAlgorithmException, so the whole pass aborts.
							throw new DataAccessResourceFailureException("Error processing file: " + fileName, e);
						}
					}
												
					},
				new ActionPerformer<File>(){

					@Override
					public void performAction(File obj)
					{
						if (isTraceEnabled())
						{
							// Records the file name with a checksum recomputed from a fresh read
							// of the file.
							trace("Adding file " + obj + " to schema changes table");
						}
						
						try
						{
							jdbcTemplate.update(getInsertSchemaChangesTableSql(), new Object[] { obj.getName(), getChecksum(obj) }, new int[] { Types.VARCHAR, Types.VARCHAR });
						}
						catch (Exception e)
						{
							throw new DataAccessResourceFailureException("Failed to record application of file: " + obj, e);
						}
					}}, asyncUpgradeFiles);

			}});
		
		// The completion message reaches the status file only when warn logging is enabled.
		if (isWarnEnabled())
		{
			warn("Schema upgrade complete");
			updateUpgradeStatus("Schema upgrade complete, UI should be available in several minutes");
		}
		
		// Guava's touch creates an empty file if none exists, otherwise it updates the
		// modification time.
		if (StringUtils.isNotEmpty(getDbStateFile()))
		{
			// Touch the database state file
			Files.touch(new File(getDbStateFile()));
		}
		
		if (StringUtils.isNotEmpty(getUpgradeStatusFile()))
		{
			// Remove the upgrade status file
			File upgradeStatusFile = new File(getUpgradeStatusFile());
			if (upgradeStatusFile.exists())
			{
				// If deletion fails the file still exists, so updateUpgradeStatus overwrites it
				// with this message.
				if (!upgradeStatusFile.delete())
				{
					updateUpgradeStatus("Update status could not be determined.  Please contact support");
				}
			}
		}
		
		// All three settings are required; without any one of them no gateway is notified.
		if (getGatewayDao() != null && StringUtils.isNotEmpty(getCollectorUnprepareCommandTargetReplace()) && StringUtils.isNotEmpty(getCollectorUnprepareCommand()))
		{
			// Notify all collectors
			tt.execute(new TransactionCallbackWithoutResult() {
				protected void doInTransactionWithoutResult(TransactionStatus status)
				{
					getGatewayDao().getAll().stream().filter(gw -> gw.isCollectCidData() && !gw.isSystemObject() && gw.getManagementInterface() != null).forEach(gw -> {
						if (isDebugEnabled())
						{
							debug("Notifying collector " + gw.getName() + " to unprepare upgrade");
						}
						
						updateUpgradeStatus("Notifying collector " + gw.getName() + " to resume data collection");
						
						try
						{
							RuntimeUtil.executeCommand(DatabaseUpgradeStartupAction.this.getCollectorUnprepareCommand().replace(DatabaseUpgradeStartupAction.this.getCollectorUnprepareCommandTargetReplace(), gw.getManagementInterface().getIpAddress().getHostAddress()), null, null, null, false, DatabaseUpgradeStartupAction.this.getScheduledExecutorService());						
						}
						catch (IOException | InterruptedException e)
						{
							warn("Failed to notify collector " + gw.getName() + " of complete schema upgrade");
						}
					});
				}});
		}
		
		// See if there are any async upgrade files to execute
		if (asyncUpgradeFiles.size() > 0)
		{
			getScheduledExecutorService().schedule(new Runnable() {
				@Override
				public void run()
				{
					for (final File asyncUpgradeFile : asyncUpgradeFiles)
					{
						if (isInfoEnabled())
						{
							info("Executing async upgrade: " + asyncUpgradeFile);
						}
						
						// NOT_SUPPORTED runs each file with no active transaction; a failure is
						// logged and the next file still runs. Async files are not recorded, but a
						// later start does not queue them again because their synchronous
						// counterparts are already recorded.
						TransactionTemplate tt = new TransactionTemplate(getTransactionManager(), new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_NOT_SUPPORTED));
						tt.setTimeout(1800);
						try
						{
							tt.execute(new TransactionCallbackWithoutResult() {
								protected void doInTransactionWithoutResult(TransactionStatus status)
								{
									try
									{
										jdbcTemplate.execute(new String(FileUtil.readFile(asyncUpgradeFile)));
									}
									catch (IOException e)
									{
										throw new DataAccessResourceFailureException("File read failed", e);
									}
									
									if (isInfoEnabled())
									{
										info("Async upgrade file " + asyncUpgradeFile + " complete");
									}
								}});
						}
						catch (Exception e)
						{
							warn("Async upgrade file " + asyncUpgradeFile + " failed.", e);
						}
					}
				}}, getAsyncUpgradeDelayMs(), TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Reads the file again instead of reusing contents hashed earlier.
	 */
	private String getChecksum(File file) throws NoSuchAlgorithmException, IOException
	{
		return getChecksum(FileUtil.readFile(file));
	}
	
	private String getChecksum(byte[] fileContents) throws NoSuchAlgorithmException
	{
		// Both string conversions use the platform default charset, and the checksum stays stable
		// only while the salt and algorithm are unchanged.
		return SecurityUtil.hashString((new String(fileContents) + getSqlChecksumSalt()).getBytes(), getSqlChecksumAlgorithm());
	}

	public String getSchemaDiffDirectory()
	{
		return schemaDiffDirectory;
	}

	public void setSchemaDiffDirectory(String schemaDiffDirectory)
	{
		this.schemaDiffDirectory = schemaDiffDirectory;
	}

	/**
	 * Callback run after each successfully executed file, used to store the schema version or
	 * insert the schema_changes row.
	 */
	private static interface ActionPerformer<T>
	{
		void performAction(T obj);
	}
}
