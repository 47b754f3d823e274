package com.bellator.identity.common.data;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * An {@link AsynchronousStatus} for data export operations.
 * This includes export related statistics and the export file.
 * 
 */
@XmlType(name="DataExportStatusType")
public class DataExportStatus extends AbstractAsynchronousStatus
	implements ScheduleableStatus{

	/**
	 * The counters stay 0 until they are set.
	 */
	private int connectionsExported;

	private int auditsExported;

	private int authRecordsExported;

	private DataHandler exportFile;

	/**
	 * Constructs a new export status.
	 */
	public DataExportStatus(){
		// JAXB needs this no-argument constructor to unmarshal. It starts in state 1, the same as
		// calling DataExportStatus(1).
		super(1);
	}

	/**
	 * Constructs a new export status with the given state.
	 * 
	 * @param state  The state of the operation.
	 */
	public DataExportStatus(int state){
		super(state);
	}
	/**
	 * Gets the number of audit records that were exported
	 * from the appliance.
	 * 
	 * @return  The number of audit records exported.
	 */
	public int getAuditsExported(){
		return auditsExported;
	}
	/**
	 * Sets the number of audit records that were exported
	 * from the appliance.
	 * 
	 * @param auditsExported  The number of audit records exported.
	 */
	public void setAuditsExported(int auditsExported){
		this.auditsExported = auditsExported;
	}
	/**
	 * Gets the number of UAC connections that were exported
	 * from the appliance.
	 * 
	 * @return  The number of UAC connections exported.
	 */
	public int getConnectionsExported(){
		return connectionsExported;
	}
	/**
	 * Sets the number of UAC connections that were exported
	 * from the appliance.
	 * 
	 * @param connectionsExported  The number of UAC connections exported.
	 */
	public void setConnectionsExported(int connectionsExported){
		this.connectionsExported = connectionsExported;
	}
	
	/**
	 * Kept out of the XML form, so the file can only be reached through this accessor and is not
	 * marshalled with the counts.
	 */
	@XmlTransient
	public DataHandler getExportFile(){
		return exportFile;
	}

	public void setExportFile(DataHandler exportFile){
		this.exportFile = exportFile;
	}
	/**
	 * Gets the number of test authentications logs that were exported
	 * from the appliance.
	 * 
	 * @return  The number of authentication records exported.
	 */
	public int getAuthRecordsExported(){
		return authRecordsExported;
	}
	/**
	 * Sets the number of test authentications logs that were exported
	 * from the appliance.
	 *
	 * @param authRecordsExported  The number of authentication records exported.
	 */
	public void setAuthRecordsExported(int authRecordsExported){
		this.authRecordsExported = authRecordsExported;
	}
}
