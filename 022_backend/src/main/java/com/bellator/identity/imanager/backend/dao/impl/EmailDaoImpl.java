/*
 * Sends a plain-text email, optionally with one attachment, through the SMTP relay configured on
 * the portal record. The three shorter sendEmail overloads fill the missing arguments with null
 * and pass through to the nine-argument version, which does all the work. That version reads the
 * relay settings through getMailRelayInfo, builds a commons-email MultiPartEmail, sends it, and
 * turns mail and I/O failures into Spring DataAccessExceptions.
 */
package com.bellator.identity.imanager.backend.dao.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.FileUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.SmtpEncryptionType;
import com.bellator.identity.imanager.backend.dao.EmailDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

import javax.activation.FileDataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.InvalidDataAccessResourceUsageException;

/**
 * Implementation of DAO for sending email.
 * 
 */
public class EmailDaoImpl extends LoggingObject implements EmailDao {

	/**
	 * Source of the Portal whose SMTP settings are read again on every send, so changes to the
	 * portal apply to the next message.
	 */
	private PortalDao portalDao;

	/**
	 * @return Returns the portalDao.
	 */
	public PortalDao getPortalDao() {
		return portalDao;
	}

	/**
	 * @param portalDao The portalDao to set.
	 */
	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendEmail(String fromAddress, String[] toAddresses, String subject, String body, boolean highPriority) throws DataAccessException {
		// No sender display name; the chain then adds no attachment and no reply-to.
		sendEmail(fromAddress, null, toAddresses, subject, body, highPriority);
	}

	/**
	 * Returns a positional array that the send method reads by index: host, port (boxed Integer),
	 * user, password, encryption type.
	 */
	private Object[] getMailRelayInfo() throws DataAccessException {

		if (isTraceEnabled()) {
			trace("Getting mail relay");
		}

		Portal portal = getPortalDao().getPortal();

		String mailRelay = portal.getSmtpServer();

		// Null and "" both count as undefined, so sending fails before any connection is tried.
		if (StringUtils.isEmpty(mailRelay)) {
			throw new DataAccessResourceFailureException("No mail relay defined");
		}

		// A port of zero or less falls back to 25, e.g. 0 gives 25 and 587 stays 587.
		int mailPort = portal.getSmtpPort() > 0 ? portal.getSmtpPort() : 25;

		String mailUser = portal.getSmtpUser();
		String mailPass = portal.getSmtpPassword();

		SmtpEncryptionType encType = portal.getSmtpEncryptionType();

		if (isTraceEnabled()) {
			trace("Mail relay is {}, port {}, user {}, pass {}, encryption {}", mailRelay, mailPort, mailUser, mailPass != null ? "not-displayed" : mailPass, encType);
		}
		return new Object[] { mailRelay, mailPort, mailUser, mailPass, encType };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendEmail(String fromAddress, String fromName, String[] toAddresses, String subject, String body, boolean highPriority) throws DataAccessException {
		sendEmail(fromAddress, fromName, toAddresses, subject, body, highPriority, null, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendEmail(String fromAddress, String fromName, String[] toAddresses, String subject, String body, boolean highPriority, ReadableByteChannel attachment, String attachmentName) throws DataAccessException {
		sendEmail(fromAddress, fromName, null, toAddresses, subject, body, highPriority, attachment, attachmentName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendEmail(String fromAddress, String fromName, String replyTo, String[] toAddresses, String subject, String body, boolean highPriority, ReadableByteChannel attachment, String attachmentName) throws DataAccessException {

		File fileAttachment = null;
		try {

			MultiPartEmail email = new MultiPartEmail();
			if (isTraceEnabled()) {
				// Debug output from the mail session is only switched on when trace logging is on.
				email.setDebug(true);
			}

			Object[] mailRelayAndPort = getMailRelayInfo();
			email.setHostName((String) mailRelayAndPort[0]);
			email.setSmtpPort(((Integer) mailRelayAndPort[1]).intValue());

			// Authentication is set up only when both user and password are non-null.
			if (mailRelayAndPort[2] != null && mailRelayAndPort[3] != null) {
				email.setAuthenticator(new DefaultAuthenticator((String) mailRelayAndPort[2], (String) mailRelayAndPort[3]));
			}

			if (mailRelayAndPort[4] != null) {
				switch ((SmtpEncryptionType) mailRelayAndPort[4]) {
					case SSL: {
						email.setSSLOnConnect(true);
						// For SSL the SSL port is the same configured port; encryption types other
						// than SSL and STARTTLS set nothing.
						email.setSslSmtpPort(((Integer) mailRelayAndPort[1]).toString());
						break;
					}
					case STARTTLS: {
						email.setStartTLSEnabled(true);
						break;
					}
				}
			}

			for (int i = 0; i < toAddresses.length; i++) {
				email.addTo(toAddresses[i]);
			}

			// With several recipients, partial sending lets the message still go to accepted
			// addresses when some are rejected. An empty array adds no recipient, and send then
			// fails with an EmailException.
			if (toAddresses.length > 1) {
				email.setSendPartial(true);
			}

			if (StringUtil.defined(fromName)) {
				email.setFrom(fromAddress, fromName);
			} else {
				email.setFrom(fromAddress);
			}

			email.setSubject(subject);
			email.setMsg(body);

			if (replyTo != null) {
				email.addReplyTo(replyTo);
			}

			if (highPriority) {
				email.addHeader("X-Priority", "1");
			}

			// A closed or null channel sends the email without an attachment; the channel is
			// copied to a temp file because FileDataSource reads from a file.
			if (attachment != null && attachment.isOpen()) {
				fileAttachment = File.createTempFile(getClass().getSimpleName(), "att");
				fileAttachment.deleteOnExit();
				FileUtil.writeFile(fileAttachment, attachment);
				email.attach(new FileDataSource(fileAttachment), attachmentName, null);
			}

			if (email.isSSLOnConnect() || email.isStartTLSEnabled()) {
				// Makes the mail session trust the certificate of the configured relay host when
				// SSL or STARTTLS is on.
				email.getMailSession().getProperties().put("mail.smtp.ssl.trust", email.getHostName());
			}

			email.send();

		} catch (EmailException e) {
			error("Failed to send email", e);
			throw new InvalidDataAccessResourceUsageException("Failed to send email", e);
		} catch (IOException e) {
			error("Failed to send email", e);
			throw new DataAccessResourceFailureException("Failed to send email", e);
		} finally {
			if (fileAttachment != null) {
				// Runs on every exit, including the DataAccessResourceFailureException from
				// getMailRelayInfo, which neither catch block handles.
				fileAttachment.delete();
			}
		}
	}
}
