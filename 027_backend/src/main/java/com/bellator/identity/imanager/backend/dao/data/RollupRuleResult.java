package com.bellator.identity.imanager.backend.dao.data;

/**
 * What one rollup rule computed for a summary record: the result value and, for rules that record
 * a count, the count.
 */
public class RollupRuleResult {

	private Object result;

	private Number count;

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Number getCount() {
		return count;
	}

	public void setCount(Number count) {
		this.count = count;
	}
}
