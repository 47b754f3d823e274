package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleGroupAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Encapsulates a group definition in a lighter weight object.
 */
@XmlJavaTypeAdapter(SimpleGroupAdapter.class)
public interface SimpleGroup extends SimpleDomainMember
{
	/**
	 * Adds a userId to this group.
	 * @param userId The user id to add.
	 */
	public void addUser(int userId);

	/**
	 * Removes a userId from this group.
	 * @param userId The user id to remove.
	 */
	public void removeUser(int userId);

	/**
	 * Gets an array of userIds for this group.
	 * @return An array of userIds for this group.
	 */
	public int[] getUserIds();

	/**
	 * Sets the userIds of this group.
	 * @param userIds The userIds to set.
	 */
	public void setUserIds(int[] userIds);

	/**
   * This method gets a hashCode for the userIds in a group.
   * @return The hashCode for the userIds in a group
   */
  public int getUserIdsHashCode();

}
