package com.bellator.identity.common.data;

import java.net.URI;
import java.util.Date;

/**
 * A URL seen by the hosts, with how often and when it was last seen. Its map form (the stored
 * details) holds its set properties.
 */
public class UrlDetails extends AbstractStringMappable {

	private Long id;

	private URI url;

	private Date creationTime;

	private Date lastSeenTime;

	private long timesSeen;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public URI getUrl() {
		return url;
	}

	public void setUrl(URI url) {
		this.url = url;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public Date getLastSeenTime() {
		return lastSeenTime;
	}

	public void setLasteSeenTime(Date lastSeenTime) {
		this.lastSeenTime = lastSeenTime;
	}

	public long getTimesSeen() {
		return timesSeen;
	}

	public void setTimesSeen(long timesSeen) {
		this.timesSeen = timesSeen;
	}
}
