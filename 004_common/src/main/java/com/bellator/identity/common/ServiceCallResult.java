/*
 * Wraps the outcome of one service call: a result object or a Throwable, tagged with the source
 * that produced it, plus nested sub-results that form a tree. The two factory methods set the
 * source and exactly one of result or error, and addSubResult grows the tree. The error queries
 * walk the tree, so a failure in any descendant marks the whole call as failed.
 */
package com.bellator.identity.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ServiceCallResult implements Serializable {
	private Object result;
	private List subResults = new ArrayList();
	private Throwable error;
	private Object source;
	
	public void addSubResult(ServiceCallResult result) {
		subResults.add(result);
	}
	
	public static ServiceCallResult createErrorResult(Object source, Throwable t) {
		ServiceCallResult result = new ServiceCallResult();
		result.setSource(source);
		result.setError(t);
		return result;
	}
	
	public static ServiceCallResult createSuccessResult(Object source, Object obj) {
		ServiceCallResult result = new ServiceCallResult();
		result.setSource(source);
		result.setResult(obj);
		return result;
	}
	
	/**
	 * Checks this node's own error first, then recurses into each sub-result, so an error at any
	 * depth returns true.
	 */
	public boolean errorOccurred() {
		if (error != null) {
			return true;
		} else {
			if (subResults != null) {
				for (int i = 0; i < subResults.size(); i++) {
					if (((ServiceCallResult) subResults.get(i)).errorOccurred()) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Sub-results are searched before this node's own error, and the recursive getError means a
	 * child's or grandchild's error wins over this one. Returns null when no node in the tree
	 * holds an error.
	 */
	public Throwable getError() {
		if (subResults != null) {

			for (int i = 0; i < subResults.size(); i++) {

				if (((ServiceCallResult) subResults.get(i)).getError() != null) {
					return ((ServiceCallResult) subResults.get(i)).getError();
				}
			}
		}
		
		return (error != null) ? (Throwable) error : null;
	}

	/**
	 * A leaf always returns itself, even with no error. Otherwise the first child whose subtree
	 * holds an error is returned, which may be an intermediate node rather than the node that
	 * actually failed. Failing that, this node is returned if it has its own error, else null.
	 */
	public ServiceCallResult getFailedResult() {
		if (subResults.size() == 0) {
			return this;
		}
		
		for (int i = 0; i < subResults.size(); i++) {
			if (((ServiceCallResult) subResults.get(i)).getError() != null) {
				return (ServiceCallResult) subResults.get(i);
			}
		}
		
		return (error != null) ? (ServiceCallResult) this : null;
	}

	public Object getResult() {
		return result;
	}

	public Object getSource() {
		return source;
	}

	public List getSubResults() {
		return subResults;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public void setResult(Object result) {
		this.result = result;
	}
	
	public void setSource(Object source) {
		this.source = source;
	}
	
	public void setSubResults(List subResults) {
		this.subResults = subResults;
	}
}
