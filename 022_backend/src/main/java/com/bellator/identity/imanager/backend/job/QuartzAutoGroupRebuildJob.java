package com.bellator.identity.imanager.backend.job;

import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;

import org.quartz.StatefulJob;

/**
 * Quartz job for rebuilding automatic node groups.
 * 
 * 
 */
public class QuartzAutoGroupRebuildJob extends AbstractQuartzStorableJobExecutionAction implements StatefulJob {

	private NodeGroupDao nodeGroupDao;

	/**
	 * @return Returns the nodeGroupDao.
	 */
	public NodeGroupDao getNodeGroupDao() {
		return nodeGroupDao;
	}

	/**
	 * @param nodeGroupDao The nodeGroupDao to set.
	 */
	public void setNodeGroupDao(NodeGroupDao nodeGroupDao) {
		this.nodeGroupDao = nodeGroupDao;
	}

	/**
	 * Quartz never runs the same job detail concurrently for a StatefulJob, so rebuilds do not
	 * overlap. Returns no result text.
	 */
	@Override
	protected Object executeImpl() throws Exception {
		getNodeGroupDao().rebuildAutoGroups();
		return null;
	}
}
