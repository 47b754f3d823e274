package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * Defines the contract for transferring files that transfer to a remote host.
 * <p/>
 * The ability for all error events to have the ability to report their system generated details
 * to a remote host. The setting supports sending these details using
 * FTP/SFTP/SCP, etc, similar to the setting for CID.
 */
public interface RemoteCopyable extends Serializable {
    /**
     * Returns the remote host.
     *
     * @return the remote host.
     */
    public String getRemoteHost();

    /**
     * Sets the remote host.
     * @param remoteHost The remote host.
     */
    public void setRemoteHost(final String remoteHost);

    /**
     * Returns the remote user.
     *
     * @return the remote user.
     */
    public String getRemoteUser();

    /**
     * Sets the remote user.
     * @param remoteUser The remote user.
     */
    public void setRemoteUser(final String remoteUser);

    /**
     * Returns the remote password.
     *
     * @return the remote password.
     */
    public String getRemotePassword();

    /**
     * Sets the remote password.
     * @param remotePassword The remote password.
     */
    public void setRemotePassword(final String remotePassword);

    /**
     * Returns the remote path.
     *
     * @return the remote path.
     */
    public String getRemotePath();

    /**
     * Sets the remote path.
     * @param remotePath The remote path.
     */
    public void setRemotePath(final String remotePath);

    /**
     * Returns the remote copy method.
     *
     * @return the remote copy method.
     */
    public RemoteCopyMethod getRemoteCopyMethod();

    /**
     * Sets the remote copy method.
     * @param remoteCopyMethod The remote copy method.
     */
    public void setRemoteCopyMethod(final RemoteCopyMethod remoteCopyMethod);
}
