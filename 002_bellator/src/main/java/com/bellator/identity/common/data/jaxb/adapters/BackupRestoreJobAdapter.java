/*
 * Gives JAXB DefaultBackupRestoreJob as the concrete XML type for BackupRestoreJob, handing the
 * same object back in each direction.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.BackupRestoreJob;
import com.bellator.identity.common.data.DefaultBackupRestoreJob;

import javax.xml.bind.annotation.adapters.XmlAdapter;

//Adapter concrete implementation of POJO interface
public class BackupRestoreJobAdapter extends XmlAdapter<DefaultBackupRestoreJob, BackupRestoreJob> {

	@Override
	public BackupRestoreJob unmarshal(DefaultBackupRestoreJob val) throws Exception {
		return val;
	}

	/**
	 * Any other BackupRestoreJob implementation fails with ClassCastException here.
	 */
	@Override
	public DefaultBackupRestoreJob marshal(BackupRestoreJob val) throws Exception {
		return (DefaultBackupRestoreJob) val;
	}

}
