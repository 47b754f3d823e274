package com.bellator.identity.common.reporting;

import java.util.List;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The output from a {@link Report} query.
 * For JAXB (SOAP) the column types and reportResults, the old view of the result rows, are
 * transient: they have no XML binding.
 */
@XmlType(name = "ReportResultType", namespace = "http://www.bellator.com/identity/common/reporting")
public class ReportResult extends QueryResult<List<List>> {

    /** The report data. */
    private List<List> reportResults;
    /** The data column types. */
    private List<Class> columnTypes;
    /** The data column names. */
    private List<String> columnNames;

    /**
     * Get the report data column types.
     *
     * @return the column types
     */
    @XmlTransient
    public List<Class> getColumnTypes() {
        return columnTypes;
    }

    /**
     * Set the report data column types.
     *
     * @param columnTypes
     *            the types
     */
    public void setColumnTypes(List<Class> columnTypes) {
        this.columnTypes = columnTypes;
    }

    /**
     * Get the report data column names.
     *
     * @return the column names
     */
    public List<String> getColumnNames() {
        return columnNames;
    }

    /**
     * Set the report data column names.
     *
     * @param columnNames
     *            the names
     */
    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    /**
     * Get the report data.
     *
     * @return the report data
     * @deprecated use {@link #getResult()}
     */
    @Deprecated
    @XmlTransient
    public List<List> getReportResults() {
        return getResult();
    }

    /**
     * Set the report data.
     *
     * @param reportResults
     *            the report data
     * @deprecated use {@link #setResult(Object)}
     */
    @Deprecated
    public void setReportResults(List<List> reportResults) {
        setResult(reportResults);
    }

    /**
     * Get the result size.
     *
     * @return result size
     */
    public int getResultSize() {
        // A missing result reports size 0, not an exception.
        return getResult() != null ? getResult().size() : 0;
    }

    /**
     * Get a report value from the given row/col indexes.
     *
     * @param rowIndex
     *            the row index
     * @param columnIndex
     *            the column index
     * @return the value
     */
    public Object get(int rowIndex, int columnIndex) {
        // The row is looked up first and then the column within that row. Either index out of
        // range throws ArrayIndexOutOfBoundsException.
        return getValueAtIndex(getValueAtIndex(getResult(), rowIndex), columnIndex);
    }

    /**
     * Get value from a list at the given index.
     *
     * @param list
     *            the list
     * @param index
     *            the index
     * @param <T>
     *            the type
     * @return the the value
     */
    private <T> T getValueAtIndex(List<T> list, int index) {
        // Both a null list and an empty list reject every index. For an empty list, size - 1 is
        // -1.
        if (list == null || index < 0 || index > list.size() - 1) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return list.get(index);
    }

    /**
     * Get the index of the given value.
     *
     * @param list
     *            the list.
     * @param value
     *            the value
     * @return the index or -1 if not found
     *
     * @throws ArrayIndexOutOfBoundsException if the list is null
     */
    private <T> int getIndexOfValue(List<T> list, T value) {

        if (list == null) {
            throw new ArrayIndexOutOfBoundsException("List is null");
        }

        int index = -1;
        // String lookups ignore case and return the first match. Every element is cast to String.
        if (value instanceof String) {
            for (int i = 0; i < list.size(); i++) {
                if (((String) list.get(i)).equalsIgnoreCase((String) value)) {
                    index = i;
                    break;
                }
            }
        } else {
            // Non-string values fall back to List.indexOf, which uses equals.
            index = list.indexOf(value);
        }
        return index;
    }

    /**
     * Get the type from the given index.
     *
     * @param columnIndex
     *            the column index
     * @return the type
     * @throws ArrayIndexOutOfBoundsException if the index is out of range
     */
    public Class getType(int columnIndex) {
        Class type = getValueAtIndex(columnTypes, columnIndex);

        return type;
    }

    /**
     * Get the type from the given column name.
     *
     * @param columnName
     *            the column name
     * @return the <code>Class</code> associated with the column
     */
    public Class getType(String columnName) {
        // An unknown name gives index -1, so this throws ArrayIndexOutOfBoundsException rather
        // than returning null.
        Class type = getType(getIndexOfValue(columnNames, columnName));

        return type;
    }

    /**
     * Get the object associated with the given column name in the given row index.
     *
     * @param rowIndex
     *            the row index
     * @param columnName
     *            the column name
     *
     * @return the <code>Object</code>
     */
    public Object get(int rowIndex, String columnName) {
        // An unknown column name throws ArrayIndexOutOfBoundsException, just as a bad index does.
        Object value = get(rowIndex, getIndexOfValue(columnNames, columnName));

        return value;
    }
}
