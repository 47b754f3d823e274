package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.common.data.User;

import java.util.Date;
import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * <p>
 * Interface for database access to {@link User}
 * </p>
 * 
 */
public interface UserDao extends
		DomainMemberDao<User>,
		DirtyStatusDao {	
	
	public static final int USER_ACTIVE = 4;

	public User getByUid(int uid) throws DataAccessException;
	
	public User getByUid(boolean includeDeleted, int uid) throws DataAccessException;
	
	public User getByUniqueOsIdentifier(String uniqueOsIdentifier) throws DataAccessException;

	public List<User> getByGroup(final Group group, final String[] orderFields, final SortDirection[] direction, final int start, final int count) throws DataAccessException;
	
	public List<User> getByGroup(final Group group, final String filterRegex, final String[] orderFields, final SortDirection[] direction, final int start, final int count) throws DataAccessException;
	
	public int countByGroup(final Group group) throws DataAccessException;
	
	/** 
	 * @return how many agents are logged in. 
	 */
	public int getLoggedInCount() throws DataAccessException;
	
	/**
	 * Finds the users that have not been seen since the given date.
	 * @param since the cut-off date
	 * @return the users not seen since the given date
	 * @throws DataAccessException if data access fails
	 */
	public List<User> getNotSeenSince(Date since) throws DataAccessException;
	
	public User getByPrincipalName(String principalName) throws DataAccessException;
	
	/**
	 * Clears the status of the users that have the specified bit set.
	 * @param whichBit the status bit
	 * @return the number of users that were updated.
	 * @throws DataAccessException if data access fails
	 */
	public int clearStatus(final int whichBit) throws DataAccessException;
	
}
