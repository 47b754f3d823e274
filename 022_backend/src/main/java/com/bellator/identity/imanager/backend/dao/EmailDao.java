package com.bellator.identity.imanager.backend.dao;

import java.nio.channels.ReadableByteChannel;

import org.springframework.dao.DataAccessException;

/**
 * DAO for sending email.
 * 
 */
public interface EmailDao {

	/**
	 * Send email.
	 * 
	 * @param fromAddress from address
	 * @param toAddresses to addresses
	 * @param subject email subject
	 * @param body email body
	 * @param highPriority high priority
	 * @throws DataAccessException
	 */
	public void sendEmail(String fromAddress, String[] toAddresses, String subject, String body, boolean highPriority) throws DataAccessException;

	/**
	 * Send email.
	 * 
	 * @param fromAddress from address
	 * @param fromName from name
	 * @param toAddresses to addresses
	 * @param subject email subject
	 * @param body email body
	 * @param highPriority high priority
	 * @throws DataAccessException
	 */
	public void sendEmail(String fromAddress, String fromName, String[] toAddresses, String subject, String body, boolean highPriority) throws DataAccessException;

	/**
	 * Send email.
	 * 
	 * @param fromAddress from address
	 * @param fromName from name
	 * @param toAddresses to addresses
	 * @param subject email subject
	 * @param body email body
	 * @param highPriority high priority
	 * @param attachment attachment
	 * @param attachmentName name to display for attachment
	 * @throws DataAccessException
	 */
	public void sendEmail(String fromAddress, String fromName, String[] toAddresses, String subject, String body, boolean highPriority, ReadableByteChannel attachment, String attachmentName) throws DataAccessException;

	/**
	 * Send email.
	 * 
	 * @param fromAddress from address
	 * @param fromName from name
	 * @param replyTo reply-to address
	 * @param toAddresses to addresses
	 * @param subject email subject
	 * @param body email body
	 * @param highPriority high priority
	 * @param attachment attachment
	 * @param attachmentName name to display for attachment
	 * @throws DataAccessException
	 */
	public void sendEmail(String fromAddress, String fromName, String replyTo, String[] toAddresses, String subject, String body, boolean highPriority, ReadableByteChannel attachment, String attachmentName) throws DataAccessException;

}
