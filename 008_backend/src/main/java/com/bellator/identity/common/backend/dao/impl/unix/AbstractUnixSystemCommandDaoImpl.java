/*
 * Supplies Unix disk-space queries and reboot on top of the base command DAO. Each disk query goes
 * to a DiskspaceDao delegate when one is set; otherwise it runs df -P -k for the partition and
 * reads one column of the first data row. The delegate can be injected directly or created by
 * reflection from a class name, and the reboot command comes from the subclass.
 */
package com.bellator.identity.common.backend.dao.impl.unix;

import com.bellator.identity.common.backend.dao.DiskspaceDao;
import com.bellator.identity.common.backend.dao.impl.AbstractSystemCommandDaoImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

public abstract class AbstractUnixSystemCommandDaoImpl extends AbstractSystemCommandDaoImpl {

    /**
     * df -k reports 1024-byte blocks, so each column value is multiplied by this to give bytes.
     */
    private static final int KILOBYTE = 1024;
    private static final String DF_PART_TOKEN = "%PART%";
    private static final String DF_COMMAND_TEMPLATE = "df -P -k " + DF_PART_TOKEN;
    /**
     * Column positions after splitting the df data row on whitespace: the filesystem name is at 0,
     * followed by total, used and available blocks.
     */
    private static final int TOTAL_DF_INDEX = 1;
    private static final int USED_DF_INDEX = 2;
    private static final int FREE_DF_INDEX = 3;
    private String diskspaceDaoDelegateClassname;
    private DiskspaceDao diskspaceDaoDelegate;

    private String buildGetDiskFreeCommand(String diskDescription) {
        return DF_COMMAND_TEMPLATE.replaceAll(DF_PART_TOKEN, diskDescription);
    }

    /**
     * Runs df, skips the header line and splits the next line on whitespace; e.g. the row
     * "/dev/sda1 1000 400 600 40% /" gives 400 for index 2. A nonzero exit or a read failure
     * becomes DataRetrievalFailureException.
     */
    private long getDiskFreeComponent(int index, String diskDescription) throws DataAccessException {
        if (isDebugEnabled()) {
            debug("Getting df component " + index + " for partition: " + diskDescription);
        }

        StringBuffer out = new StringBuffer();
        int exitValue = executeCommand(buildGetDiskFreeCommand(diskDescription), out, null, true);
        if (exitValue == 0) {
            BufferedReader reader = new BufferedReader(new StringReader(out.toString()));
            try {
                reader.readLine(); // skip title line
                return Long.parseLong(reader.readLine().split("\\s+")[index]);
            } catch (IOException e) {
                throw new DataRetrievalFailureException("Failed to run df command", e);
            }
        } else {
            throw new DataRetrievalFailureException("Failed to run df command.  Invalid error code: " + exitValue);
        }
    }

    private long getDiskSpace(int dfIndex, String diskDescription) throws DataAccessException {
        // Continuing the example, 400 blocks become 409600 bytes.
        return getDiskFreeComponent(dfIndex, diskDescription) * KILOBYTE;
    }

    @Override
    public long getFreeDiskSpace(String diskDescription) throws DataAccessException {
        if (getDiskspaceDaoDelegate() != null) {
            return getDiskspaceDaoDelegate().getFreeDiskSpace(diskDescription);
        } else {
            return getDiskSpace(FREE_DF_INDEX, diskDescription);
        }
    }

    protected abstract String getRebootCommand();

    @Override
    public long getTotalDiskSpace(String diskDescription) throws DataAccessException {
        if (getDiskspaceDaoDelegate() != null) {
            return getDiskspaceDaoDelegate().getTotalDiskSpace(diskDescription);
        } else {
            // Without a delegate the total is used plus free, which runs df twice, once for each
            // figure.
            return getUsedDiskSpace(diskDescription) + getFreeDiskSpace(diskDescription);
        }
    }

    @Override
    public long getUsedDiskSpace(String diskDescription) throws DataAccessException {
        if (getDiskspaceDaoDelegate() != null) {
            return getDiskspaceDaoDelegate().getUsedDiskSpace(diskDescription);
        } else {
            return getDiskSpace(USED_DF_INDEX, diskDescription);
        }
    }

    @Override
    public void reboot(int wait) throws DataAccessException {
        if (isTraceEnabled()) {
            trace("Executing reboot command with wait time: " + wait);
        }

        // The subclass command must contain %TIMEWAIT% for the wait to take effect; every
        // occurrence is replaced with the wait value, e.g. 30.
        String rebootCommand = getRebootCommand().replace("%TIMEWAIT%", Integer.toString(wait));
        executeCommand(rebootCommand, null, null, false);
    }

    public String getDiskspaceDaoDelegateClassname() {
        return diskspaceDaoDelegateClassname;
    }

    /**
     * A non-null name instantiates that class through its public no-argument constructor and
     * installs it as the delegate, while null clears the delegate. A reflection failure is only
     * logged, leaving the earlier delegate in place even though the stored name already holds the
     * new value.
     */
    public void setDiskspaceDaoDelegateClassname(String diskspaceDaoDelegateClassname) {
        this.diskspaceDaoDelegateClassname = diskspaceDaoDelegateClassname;
        if (diskspaceDaoDelegateClassname != null) {
            try {
                Class dsDelegateClass = Class.forName(getDiskspaceDaoDelegateClassname());
                Constructor dsDelegateCons = dsDelegateClass.getConstructor(null);
                setDiskspaceDaoDelegate((DiskspaceDao) dsDelegateCons.newInstance(null));
            } catch (ClassNotFoundException e) {
                warn("Could not create DiskspaceDao delegate", e);
            } catch (NoSuchMethodException e) {
                warn("Could not create DiskspaceDao delegate", e);
            } catch (InstantiationException e) {
                warn("Could not create DiskspaceDao delegate", e);
            } catch (InvocationTargetException e) {
                warn("Could not create DiskspaceDao delegate", e);
            } catch (IllegalAccessException e) {
                warn("Could not create DiskspaceDao delegate", e);
            }
        } else {
            setDiskspaceDaoDelegate(null);
        }
    }

    public DiskspaceDao getDiskspaceDaoDelegate() {
        return diskspaceDaoDelegate;
    }

    public void setDiskspaceDaoDelegate(DiskspaceDao diskspaceDaoDelegate) {
        if (isTraceEnabled()) {
            trace("Setting DiskspaceDao delegate: " + diskspaceDaoDelegate);
        }
        this.diskspaceDaoDelegate = diskspaceDaoDelegate;
    }
}
