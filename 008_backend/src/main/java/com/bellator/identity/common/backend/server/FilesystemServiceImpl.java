package com.bellator.identity.common.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.FilesystemDao;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.FileUpdateJob;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.dao.DataAccessException;

/**
 * Base of the services that receive files: writes the data of a {@link FileUpdateJob} to its
 * absolute path through the {@link FilesystemDao}, and holds the XFire pieces that its subclasses
 * use to reach their command services.
 */
public class FilesystemServiceImpl extends LoggingObject implements InitializingBean {

    protected XFireProxyFactory proxyFactory;

    private XFireUtil xfireUtil;

    private FilesystemDao filesystemDao;

    @Override
    public void afterPropertiesSet() throws Exception {
        proxyFactory = new XFireProxyFactory();
    }

    /**
     * Writes the job's data to the job's path, replacing what the file held.
     * 
     * @param updateJob
     *            the path and the data
     * @throws ServiceException
     *             1001 if the job, its path or its data is missing; 1002 if the file cannot be
     *             written
     */
    protected void writeFile(FileUpdateJob updateJob) throws ServiceException {
        if (updateJob == null || updateJob.getAbsolutePath() == null
                || updateJob.getDataHandler() == null) {
            throw new ServiceException(1001, new IllegalArgumentException("updateJob"));
        }

        if (isDebugEnabled()) {
            debug("Writing file: " + updateJob.getAbsolutePath());
        }

        InputStream in = null;
        try {
            in = updateJob.getDataHandler().getInputStream();
            getFilesystemDao().write(updateJob.getAbsolutePath(), in);
        } catch (IOException e) {
            error("Failed to read the data for " + updateJob.getAbsolutePath(), e);
            throw new ServiceException(1002, e);
        } catch (DataAccessException e) {
            error("Failed to write " + updateJob.getAbsolutePath(), e);
            throw new ServiceException(1002, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public XFireUtil getXfireUtil() {
        return xfireUtil;
    }

    public void setXfireUtil(XFireUtil xfireUtil) {
        this.xfireUtil = xfireUtil;
    }

    public FilesystemDao getFilesystemDao() {
        return filesystemDao;
    }

    public void setFilesystemDao(FilesystemDao filesystemDao) {
        this.filesystemDao = filesystemDao;
    }
}
