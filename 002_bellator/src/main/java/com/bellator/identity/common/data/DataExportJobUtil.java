/*
 * Converts between a DataExportJob and the generic StorableJob used to persist scheduled jobs,
 * flattening the export settings into a string-keyed attribute map and parsing them back.
 * createDataExportJob reads the map, turning numbers, booleans and epoch-millisecond dates back
 * into typed values. createStorableJob writes the same keys, so the two methods must be changed
 * together for settings to survive a round trip. Both build objects through one shared
 * DefaultDataObjectFactory and keep no other state.
 */
package com.bellator.identity.common.data;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Static helpers only; the attribute key constants below are the contract between the write side
 * and the read side.
 */
public class DataExportJobUtil {

	/*
	 * Data Export Scheduled Job Constants
	 */
	public static final String DATA_EXPORT_JOB_NAME = "QuartzDataExportJob";

	/**
	 * Written as the command of every StorableJob this class produces, alongside
	 * DATA_EXPORT_JOB_NAME.
	 */
	private static final String DATA_EXPORT_JOB_COMMAND = "com.bellator.identity.imanager.backend.job.QuartzDataExportJob";
	
	/**
	 * Keys for the remote copy settings; the type key holds the numeric id of a RemoteCopyMethod,
	 * not its name.
	 */
	private static final String EXPORT_TYPE_ATTRIBUTE = "type";
	private static final String EXPORT_HOST_ATTRIBUTE = "host";
	private static final String EXPORT_USER_ATTRIBUTE = "username";
	private static final String EXPORT_PASS_ATTRIBUTE = "userpassword";	
	private static final String EXPORT_PATH_ATTRIBUTE = "path";

	private static final String EXPORT_DELETE_AFTER_ATTRIBUTE = "deleteafter";
	private static final String EXPORT_IGNORE_WARNINGS_ATTRIBUTE = "ignorewarnings";
	private static final String EXPORT_SIZE_LIMIT_ATTRIBUTE = "sizelimit";
	private static final String EXPORT_CUMULATIVE_ATTRIBUTE = "cumulative";
	private static final String EXPORT_AUDIT_DATA_ATTRIBUTE = "incauditdata";
	private static final String EXPORT_RETENTION_LENGTH_ATTRIBUTE = "retentionlength";
	private static final String EXPORT_START_DATE_ATTRIBUTE = "startdate";
	private static final String EXPORT_END_DATE_ATTRIBUTE = "enddate";
	/**
	 * Public so other code can update the last purge time and status on a stored job's attributes
	 * directly.
	 */
	public static final String EXPORT_LAST_PURGE_TIME_ATTRIBUTE_KEY = "LastPurgeTime";
	public static final String EXPORT_LAST_PURGE_STATUS_ATTRIBUTE_KEY = "LastPurgeStatus";

	/**
	 * Shared factory instance used by both conversion directions to create new job objects.
	 */
	private static final DataObjectFactory DATA_OBJECT_FACTORY = new DefaultDataObjectFactory();

	/**
	 * Builds a fresh DataExportJob each call; a key that is absent or null in the attributes
	 * leaves that property at the factory default, and malformed numeric or date text throws
	 * NumberFormatException from the parse call.
	 */
	public static final DataExportJob createDataExportJob(StorableJob storableJob) {
		DataExportJob exportJob = DATA_OBJECT_FACTORY.createDataExportJob();
		// With no stored job, the result is a new job whose only set value is the secure copy
		// method.
		if(storableJob == null){
			/*
			 * Create a default export job using secure copy.
			 */
			exportJob.setRemoteCopyMethod(AbstractRemoteCopyable.SECURE_COPY);
			
		}else{
			exportJob.setId(storableJob.getId());
			exportJob.setExportActive(storableJob.isActive());
			exportJob.setSchedule(storableJob.getSchedule());

			// The map is raw, so values are read through toString(); createStorableJob stores them
			// as strings, for example "true" or "1024".
			Map attributes = storableJob.getAttributes();
			if(attributes.get(EXPORT_TYPE_ATTRIBUTE) != null){
				int exportTypeId = Integer.parseInt(attributes.get(EXPORT_TYPE_ATTRIBUTE)
					.toString());
				RemoteCopyMethod rcm = null;
				// Linear search of the available methods by id; for an attribute of "2", the first
				// method whose getId() returns 2 is used.
				for( RemoteCopyMethod method : AbstractRemoteCopyable.AVAILABLE_METHODS){
					if(method.getId() == exportTypeId){
						rcm = method;
						break;
					}
				}
				// An id with no matching method fails the whole conversion instead of leaving the
				// copy method unset.
				if(rcm == null){
					throw new DataAccessResourceFailureException("No remote copy method found for id: "+exportTypeId);
				}
				exportJob.setRemoteCopyMethod(rcm);
			}
			if(attributes.get(EXPORT_HOST_ATTRIBUTE) != null){
				exportJob.setRemoteHost(attributes.get(EXPORT_HOST_ATTRIBUTE).toString());
			}
			if(attributes.get(EXPORT_USER_ATTRIBUTE) != null){
				exportJob.setRemoteUser(attributes.get(EXPORT_USER_ATTRIBUTE).toString());
			}
			if(attributes.get(EXPORT_PASS_ATTRIBUTE) != null){
				exportJob.setRemotePassword(attributes.get(EXPORT_PASS_ATTRIBUTE).toString());
			}
			if(attributes.get(EXPORT_PATH_ATTRIBUTE) != null){
				exportJob.setRemotePath(attributes.get(EXPORT_PATH_ATTRIBUTE).toString());
			}

			if(attributes.get(EXPORT_DELETE_AFTER_ATTRIBUTE) != null){
				exportJob.setExportDeleteAfter(
					Boolean.parseBoolean(attributes.get(EXPORT_DELETE_AFTER_ATTRIBUTE).toString()));
			}
			if(attributes.get(EXPORT_IGNORE_WARNINGS_ATTRIBUTE) != null){
				exportJob.setExportIgnoreWarnings(
					Boolean.parseBoolean(attributes.get(EXPORT_IGNORE_WARNINGS_ATTRIBUTE).toString()));
			}
			if(attributes.get(EXPORT_SIZE_LIMIT_ATTRIBUTE) != null){
				exportJob.setExportSizeLimit(
					Integer.parseInt(attributes.get(EXPORT_SIZE_LIMIT_ATTRIBUTE).toString()));
			}
			if(attributes.get(EXPORT_CUMULATIVE_ATTRIBUTE) != null){
				exportJob.setExportCumulative(
					Boolean.parseBoolean(attributes.get(EXPORT_CUMULATIVE_ATTRIBUTE).toString()));
			}
			if(attributes.get(EXPORT_AUDIT_DATA_ATTRIBUTE) != null){
				exportJob.setExportAuditData(
					Boolean.parseBoolean(attributes.get(EXPORT_AUDIT_DATA_ATTRIBUTE).toString()));
			}
			if(attributes.get(EXPORT_RETENTION_LENGTH_ATTRIBUTE) != null){
				exportJob.setExportRetentionLength(
					Integer.parseInt(attributes.get(EXPORT_RETENTION_LENGTH_ATTRIBUTE).toString()));
			}
			// Dates are stored as milliseconds since the epoch, so "1000" becomes new Date(1000).
			if(attributes.get(EXPORT_START_DATE_ATTRIBUTE) != null){
				exportJob.setExportStartDate(
					new Date(Long.parseLong(attributes.get(EXPORT_START_DATE_ATTRIBUTE).toString())));
			}
			if(attributes.get(EXPORT_END_DATE_ATTRIBUTE) != null){
				exportJob.setExportEndDate(
					new Date(Long.parseLong(attributes.get(EXPORT_END_DATE_ATTRIBUTE).toString())));
			}
			if(attributes.get(EXPORT_LAST_PURGE_TIME_ATTRIBUTE_KEY) != null){
				exportJob.setExportLastPurgeDate(
					new Date(Long.parseLong(attributes.get(EXPORT_LAST_PURGE_TIME_ATTRIBUTE_KEY).toString())));
			}
			if(attributes.get(EXPORT_LAST_PURGE_STATUS_ATTRIBUTE_KEY) != null){
				exportJob.setExportLastPurgeStatus(attributes.get(EXPORT_LAST_PURGE_STATUS_ATTRIBUTE_KEY).toString());
			}
			// Status and timing fields live on the StorableJob itself rather than in the attribute
			// map.
			exportJob.setExportLastUpdateStatus(storableJob.getLastStatus());
			exportJob.setExportLastUpdateTime(storableJob.getUpdateTime());
			exportJob.setLastExecutionTime(storableJob.getLastExecutionTime());
		}
		return exportJob;
	}

	/**
	 * Builds a new StorableJob from the factory rather than updating an existing one.
	 */
	public static final StorableJob createStorableJob(DataExportJob dataExportJob) {
		return createStorableJob(dataExportJob, null);
	}

	/**
	 * Fills the given StorableJob, or a new one when null, and gives it a newly built attribute
	 * map, so attributes already on a supplied job are not carried over.
	 */
	public static final StorableJob createStorableJob(DataExportJob dataExportJob, StorableJob storableJob ) {
		if(storableJob == null){
			storableJob =  DATA_OBJECT_FACTORY.createStorableJob();
		}
		storableJob.setId(dataExportJob.getId());
		storableJob.setActive(dataExportJob.getExportActive());
		storableJob.setSchedule(dataExportJob.getSchedule());
		Map<String, String> attributes = new HashMap<String, String>();
		storableJob.setCommand(DATA_EXPORT_JOB_COMMAND);
		storableJob.setName(DATA_EXPORT_JOB_NAME);
		// The map is handed over before it is filled; every put below goes into this same map
		// instance.
		storableJob.setAttributes(attributes);
		
		if(dataExportJob.getRemoteCopyMethod() != null){
			attributes.put(EXPORT_TYPE_ATTRIBUTE, Integer.toString(dataExportJob
				.getRemoteCopyMethod().getId()));
		}
		if(dataExportJob.getRemoteHost() != null){
			attributes.put(EXPORT_HOST_ATTRIBUTE, dataExportJob.getRemoteHost());
		}
		if(dataExportJob.getRemoteUser() != null){
			attributes.put(EXPORT_USER_ATTRIBUTE, dataExportJob.getRemoteUser());
		}
		if(dataExportJob.getRemotePassword() != null){
			attributes.put(EXPORT_PASS_ATTRIBUTE, dataExportJob.getRemotePassword());
		}
		if(dataExportJob.getRemotePath() != null){
			attributes.put(EXPORT_PATH_ATTRIBUTE, dataExportJob.getRemotePath());
		}
		// A retention length of zero or less is not written, so reading the job back leaves the
		// retention length at the default of the new DataExportJob.
		if(dataExportJob.getExportRetentionLength() > 0){
			attributes.put(EXPORT_RETENTION_LENGTH_ATTRIBUTE, 
				Integer.toString(dataExportJob.getExportRetentionLength()));
		}
		if(dataExportJob.getExportStartDate() != null){
			attributes.put(EXPORT_START_DATE_ATTRIBUTE,
				Long.toString(dataExportJob.getExportStartDate().getTime()));
		}
		if(dataExportJob.getExportEndDate() != null){
			attributes.put(EXPORT_END_DATE_ATTRIBUTE,
				Long.toString(dataExportJob.getExportEndDate().getTime()));
		}
		
		if(dataExportJob.getExportLastPurgeDate() != null){
			attributes.put(EXPORT_LAST_PURGE_TIME_ATTRIBUTE_KEY,
				Long.toString(dataExportJob.getExportLastPurgeDate().getTime()));
		}
		if(dataExportJob.getExportLastPurgeStatus() != null){
			attributes.put(EXPORT_LAST_PURGE_STATUS_ATTRIBUTE_KEY,
				dataExportJob.getExportLastPurgeStatus());
		}

		// These five settings are written on every call, unlike the optional ones above, so a
		// false or zero value is stored explicitly and read back as such.
		attributes.put(EXPORT_DELETE_AFTER_ATTRIBUTE,Boolean.toString(dataExportJob.getExportDeleteAfter()));
		attributes.put(EXPORT_IGNORE_WARNINGS_ATTRIBUTE, Boolean.toString(dataExportJob.getExportIgnoreWarnings()));
		attributes.put(EXPORT_SIZE_LIMIT_ATTRIBUTE, Integer.toString(dataExportJob.getExportSizeLimit()));
		attributes.put(EXPORT_CUMULATIVE_ATTRIBUTE, Boolean.toString(dataExportJob.getExportCumulative()));
		attributes.put(EXPORT_AUDIT_DATA_ATTRIBUTE, Boolean.toString(dataExportJob.getExportAuditData()));
		
		// Copied straight across, mirroring the end of createDataExportJob.
		storableJob.setLastStatus(dataExportJob.getExportLastUpdateStatus());
		storableJob.setUpdateTime(dataExportJob.getExportLastUpdateTime());	
		storableJob.setLastExecutionTime(dataExportJob.getLastExecutionTime());
		return storableJob;
	}
}
