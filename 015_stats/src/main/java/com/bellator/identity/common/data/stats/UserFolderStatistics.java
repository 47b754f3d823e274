/*
 * Describes one folder as a tree: the folder's own name and config name, a breakdown by file
 * extension, and child folders of this same type. All four getters carry the `AffectsEquals` and
 * `AffectsHashCode` markers, so names, extensions and the whole child tree feed into equality and
 * hashing, whatever the parent class adds. Setters keep the caller's collections as they are.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;

import java.util.Collection;

public class UserFolderStatistics extends AbstractFolderStatistics {
	private static final long serialVersionUID = -4018159584977034290L;
	private String name;
	private String configName;
	private Collection<UserFolderExtensionStatistics> extensionStatistics;
	/**
	 * The element type is this class, so folders can nest to any depth, each level holding its own
	 * extension breakdown.
	 */
	private Collection<UserFolderStatistics> subFolderStatistics;

	public UserFolderStatistics() {
	}

	/**
	 * Because the child collection is marked, comparing two folders also compares their subfolder
	 * collections.
	 */
	@AffectsEquals
	@AffectsHashCode
	public Collection<UserFolderStatistics> getSubFolderStatistics() {
		return ( this.subFolderStatistics );
	}

	public void setSubFolderStatistics( final Collection<UserFolderStatistics> subFolderStatistics ) {
		this.subFolderStatistics = subFolderStatistics;
	}

	@AffectsEquals
	@AffectsHashCode
	public String getConfigName() {
		return ( this.configName );
	}

	public void setConfigName( final String configName ) {
		this.configName = configName;
	}

	/**
	 * Name of this folder.
	 *
	 * @return the name of the folder
	 */
	@AffectsEquals
	@AffectsHashCode
	public String getName() {
		return ( this.name );
	}

	public void setName( final String name ) {
		this.name = name;
	}

	@AffectsEquals
	@AffectsHashCode
	public Collection<UserFolderExtensionStatistics> getExtensionStatistics() {
		return ( this.extensionStatistics );
	}

	public void setExtensionStatistics( final Collection<UserFolderExtensionStatistics> extensionStatistics ) {
		this.extensionStatistics = extensionStatistics;
	}
}
