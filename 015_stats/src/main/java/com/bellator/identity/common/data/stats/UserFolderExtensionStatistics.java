package com.bellator.identity.common.data.stats;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;

/**
 * Extension-specific sub-metrics of a containing folder.
 */
public class UserFolderExtensionStatistics extends AbstractFolderStatistics {
	private static final long serialVersionUID = 743126047362663836L;
	private String extension;

	/**
	 * The extension is the only field added here and it takes part in equals and hash code, so
	 * entries for one folder differ by it.
	 */
	public UserFolderExtensionStatistics() {
	}

	/**
	 * File extension these metrics belong to.
	 *
	 * @return the extension
	 */
	@AffectsEquals
	@AffectsHashCode
	public String getExtension() {
		return ( this.extension );
	}

	public void setExtension( final String extension ) {
		this.extension = extension;
	}
}
