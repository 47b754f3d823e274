package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.criterion;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Order;

/**
 * An order-by given as an SQL fragment (e.g. "lower(name) desc") that goes into the statement as
 * written; {alias} in it stands for the SQL alias of the criteria's root entity, as in
 * Restrictions.sqlRestriction.
 */
public class SqlFormulaOrder extends Order {

	private static final long serialVersionUID = -1906379426744137213L;

	private final String sqlFormula;

	public SqlFormulaOrder(String sqlFormula) {
		super(sqlFormula, true);
		this.sqlFormula = sqlFormula;
	}

	@Override
	public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
		return sqlFormula.replace("{alias}", criteriaQuery.getSQLAlias(criteria));
	}

	@Override
	public String toString() {
		return sqlFormula;
	}
}
