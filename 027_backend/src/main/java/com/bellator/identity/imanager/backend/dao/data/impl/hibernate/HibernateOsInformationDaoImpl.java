/*
 * Returns the distinct OS records used by nodes of one policy node type. A native SQL join runs
 * from os through node to policynode, filtered on the type's database id, and each row is mapped
 * straight to an OsInformation entity.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.OsInformation;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.annotations.EnumIntegerIdUtil;
import com.bellator.identity.imanager.backend.dao.data.OsInformationDao;

import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Hibernate-specific implementation of {@code OsInformationDao} layer.
 */
public class HibernateOsInformationDaoImpl extends AbstractHibernateDaoImpl<OsInformation> implements OsInformationDao {

    @Override
    protected Class getDataObjectClass() {
        return OsInformation.class;
    }

    @Override
    public List<OsInformation> getAllByType(PolicyNodeType type) throws DataAccessException {
        List<OsInformation> osList = new ArrayList<OsInformation>();

        // Grouping on os.id collapses the repeats produced when many nodes share one OS.
        String query = "select os.* from tnt_config.os os join tnt_config.node nd on (nd.os_id = os.id) join tnt_config.policynode pn on (pn.id = nd.id) where pn.type = ? group by os.id";

        // The current session is used directly, so a session must already be bound when this runs;
        // the enum is converted to its stored integer id for the single parameter.
        List<OsInformation> temp = getHibernateTemplate().getSessionFactory().getCurrentSession().createSQLQuery(query).addEntity(OsInformation.class).setInteger(0, EnumIntegerIdUtil.getDatabaseId(type)).list();
        // The caller always gets a new list, which is empty when no rows match.
        if (temp != null && temp.size() > 0) {
            osList.addAll(temp);
        }

        return osList;
    }
}
