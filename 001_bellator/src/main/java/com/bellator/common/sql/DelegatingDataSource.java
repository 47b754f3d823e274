package com.bellator.common.sql;

import javax.sql.DataSource;

/**
 * A data source that hands every call to another one; subclasses override the calls they need
 * to change. Built on Spring's DelegatingDataSource.
 */
public class DelegatingDataSource extends org.springframework.jdbc.datasource.DelegatingDataSource {

	/**
	 * @param delegate the data source the calls go to
	 */
	public DelegatingDataSource(DataSource delegate) {
		super(delegate);
	}
}
