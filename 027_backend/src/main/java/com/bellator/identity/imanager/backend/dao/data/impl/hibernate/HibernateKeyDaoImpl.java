/*
 * Hibernate DAO for keys that only validates and persists them. Quick search is unsupported, and
 * save refuses a live key being saved again, a missing type or a value of the wrong length before
 * handing the key to the superclass.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.DefaultKey;
import com.bellator.identity.common.data.Key;
import com.bellator.identity.imanager.backend.dao.data.KeyDao;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.transaction.annotation.Transactional;

public class HibernateKeyDaoImpl extends AbstractHibernateDataObjectDaoImpl<Key> implements KeyDao {

    @Override
    protected Class getDataObjectClass() {
        return DefaultKey.class;
    }

    @Override
    protected String getQuickSearchColumnName() {
        throw new UnsupportedOperationException("Quick-search not supported");
    }

    @Override
    @Transactional
    public Key save(Key dataObject) throws DataAccessException {

        // A key with a creation time and no delete time counts as existing and live, and saving it
        // again is refused. A new key, or one with a delete time, passes this check.
        if ((dataObject.getCreationTime() != null) && (dataObject.getDeleteTime() == null)) {
            throw new InvalidDataAccessResourceUsageException("Keys cannot be updated");
        }

        if (dataObject.getType() == null) {

            throw new InvalidDataAccessResourceUsageException("Key type must be defined");
        }

        int expectedSize = 0;

        // VERSION1 keys need a 128-byte value and every other type needs 20 bytes. A VERSION1 key
        // holding 20 bytes fails with Expected 128 but found 20, and a null value is reported as
        // null.
        switch (dataObject.getType()) {

            case VERSION1:

                expectedSize = 128;
                break;

            default:

                expectedSize = 20;
                break;
        }

        if (dataObject.getValue() == null || dataObject.getValue().length != expectedSize) {
            throw new InvalidDataAccessResourceUsageException("Invalid seed size for key of type: " + dataObject.getType()
                    + ".  Expected " + expectedSize + " but found "
                    + (dataObject.getValue() == null ? "null" : String.valueOf(dataObject.getValue().length)));
        }

        return super.save(dataObject);
    }


}
