package com.bellator.identity.common.reporting;

/**
 * The output of a query: the result itself and, when the caller asked for it, the total number of
 * records the query matches (which can be more than the result holds when it is paged).
 *
 * @param <T> the type of the result
 */
public class QueryResult<T> {

    /** The result. */
    private T result;
    /** The total number of matching records; -1 when it was not counted. */
    private int totalCount = -1;

    /**
     * Get the result.
     *
     * @return the result
     */
    public T getResult() {
        return result;
    }

    /**
     * Set the result.
     *
     * @param result
     *            the result
     */
    public void setResult(T result) {
        this.result = result;
    }

    /**
     * Get the total number of matching records.
     *
     * @return the total count, or -1 when it was not counted
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Set the total number of matching records.
     *
     * @param totalCount
     *            the total count
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
