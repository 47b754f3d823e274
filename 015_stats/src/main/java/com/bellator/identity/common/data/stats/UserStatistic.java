package com.bellator.identity.common.data.stats;

/**
 * Data describing the user who's related to this statistics.
 */
public interface UserStatistic {
	public String getUserName();

	/**
	 * Both numeric ids are boxed Integers and may be null. Unboxing them without a check throws
	 * NullPointerException.
	 */
	public Integer getUserUid();

	public Integer getUserId();

	/**
	 * The OS-ID of the user.
	 *
	 * @return the OS-ID of the user
	 */
	public String getUserOsId();

	/**
	 * The user data associated with this statistic.
	 *
	 * @param <T> the user type
	 * @return the user this data is related to
	 */
	public <T> T getUser();
}
