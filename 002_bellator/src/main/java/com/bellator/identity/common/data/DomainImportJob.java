package com.bellator.identity.common.data;

/** Storable object to track domain import job status.
 *
 */
public interface DomainImportJob {

    /**
     * Gets the id.
     *
     * @return the id
     */
    int getId();

    /**
     * Sets the id.
     *
     * @param id the id to set
     */
    void setId(int id);

    /**
     * Gets the num groups.
     *
     * @return the num groups
     */
    int getNumGroups();

    /**
     * Sets the num groups.
     *
     * @param numGroups the numGroups to set
     */
    void setNumGroups(int numGroups);

    /**
     * Gets the num groups imported.
     *
     * @return the num groups imported
     */
    int getNumGroupsImported();

    /**
     * Sets the num groups imported.
     *
     * @param numGroupsImported the numGroupsImported to set
     */
    void setNumGroupsImported(int numGroupsImported);

    /**
     * Gets the num users.
     *
     * @return the num users
     */
    int getNumUsers();

    /**
     * Sets the num users.
     *
     * @param numUsers the numUsers to set
     */
    void setNumUsers(int numUsers);

    /**
     * Gets the num users imported.
     *
     * @return the num users imported
     */
    int getNumUsersImported();

    /**
     * Sets the num users imported.
     *
     * @param numUsersImported the numUsersImported to set
     */
    void setNumUsersImported(int numUsersImported);

    /**
     * Checks if is done.
     *
     * @return true, if is done
     */
    boolean isDone();

    /**
     * Sets the done.
     *
     * @param done the done to set
     */
    void setDone(boolean done);

    /**
     * Checks if is error.
     *
     * @return true, if is error
     */
    boolean isError();

    /**
     * Sets the error.
     *
     * @param error the error to set
     */
    void setError(boolean error);

    /**
     * Gets the status.
     *
     * @return the status
     */
    String getStatus();

    /**
     * Sets the status.
     *
     * @param status the status to set
     */
    void setStatus(String status);

}
