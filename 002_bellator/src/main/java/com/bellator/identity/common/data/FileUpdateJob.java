package com.bellator.identity.common.data;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlType;

/**
 * Update of the file at an absolute path with the data of a DataHandler.
 */
@XmlType(name = "FileUpdateJobType")
public class FileUpdateJob {
	//
	// The absolute path to the file that will be updated
	private String absolutePath;
	//
	// DataHandler of the update data
	private DataHandler dataHandler;
	/**
	 * Create an empty job.
	 */
	public FileUpdateJob() {
		// Leaves both the path and the handler null until the setters are called.
		super();
	}
	/**
	 * @param absolutePath The absolute path to the file that will be updated
	 * @param dataHandler The DataHandler of the update data
	 */
	public FileUpdateJob(String absolutePath, DataHandler dataHandler) {
		// Both values are stored as given. Nothing here checks that the path is absolute or that
		// the handler is non-null.
		setAbsolutePath(absolutePath);
		setDataHandler(dataHandler);
	}
	/**
	 * Returns the absolutePath.
	 * 
	 * @return String
	 */
	public String getAbsolutePath() {
		return absolutePath;
	}
	/**
	 * Sets the absolutePath.
	 * 
	 * @param absolutePath
	 *				The absolutePath to set
	 */
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}
	/**
	 * Returns the dataHandler.
	 * 
	 * @return DataHandler
	 */
	public DataHandler getDataHandler() {
		return dataHandler;
	}
	/**
	 * Sets the dataHandler.
	 * 
	 * @param dataHandler
	 *				The dataHandler to set
	 */
	public void setDataHandler(DataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}
}
