package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.expression;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.IlikeExpression;

/**
 * Case-insensitive like that matches the value literally: the wildcards % and _ in it are escaped
 * with the LIKE escape character (backslash), so "a_b" does not match "axb". A backslash in the
 * value is left for the caller to escape (see escapeDn).
 */
public class NoWildcardLikeExpression extends IlikeExpression {

	private static final long serialVersionUID = 4279434962547131651L;

	protected NoWildcardLikeExpression(String propertyName, String value) {
		super(propertyName, value.replace("%", "\\%").replace("_", "\\_"));
	}

	public static Criterion ilike(String propertyName, String value) {
		return new NoWildcardLikeExpression(propertyName, value);
	}
}
