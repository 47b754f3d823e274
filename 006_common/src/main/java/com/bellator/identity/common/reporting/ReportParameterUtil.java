package com.bellator.identity.common.reporting;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.net.CidrBlock;
import com.bellator.common.net.IPUtil;
import com.bellator.common.util.DateUtil;
import com.bellator.common.util.StringUtil;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;

/**
 * Utility class for {@link ReportField report field}/value/operator operations.
 *
 */
public class ReportParameterUtil {

    /**
     * Logger object.
     */
    private static final LoggingObject LOG = LoggingObject.createLog(ReportParameterUtil.class);

    /**
     * Maximum value of a uid/sid.
     */
    private static final int UID_SID_MAX = 16777215;

    /**
     * Determine if the given value is valid for the given field.
     *
     * @param value
     *            the value
     * @param field
     *            the field
     * @return true if valid, false otherwise
     */
    public static boolean isValidValueForField(Serializable value, ReportField field) {

        // A null field throws NullPointerException here, before any type check.
        return isValidValueForFieldType(value, field.getType());
    }

    /**
     * Determine if the given value is valid for the given field type.
     *
     * @param value
     *            the value
     * @param type
     *            the field type
     * @return true if valid, false otherwise
     */
    public static boolean isValidValueForFieldType(Serializable value, ReportFieldDataType type) {

        // This check comes before the multi-value test, so a null type fails even when the value
        // is a collection.
        if (type == null) {
            throw new IllegalArgumentException("field must be specified");
        }

        // Collections and arrays are split first, and each element is checked on its own through
        // this same method. So an array never reaches the switch below, and the first bad element
        // makes the whole value invalid.
        if (isValueMultipleObjects(value)) {
            return isValidValuesForFieldType(value, type);
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Determining if value " + value +
                ", type " + (value != null ? value.getClass() : null) +
                " is valid for field type " + type);
        }

        boolean valid = true;

        switch (type) {
            case STRING:
                // Any value is accepted for STRING, including null.
                valid = true;
                break;
            case INTEGER:
                valid = isValidInteger(value);
                break;
            case LONG:
            case ID:
                valid = isValidLong(value);
                break;
            case INETADDRESS:
                valid = isValidInetAddress(value);
                break;
            case UIDSID:
                valid = isValidUidSid(value);
                break;
            case DATE:
                valid = isValidDate(value);
                break;
            case BOOLEAN:
                valid = isValidBoolean(value);
                break;
            case CIDR:
                valid = isValidCidr(value);
                break;
            case FLOAT:
                valid = isValidFloat(value);
                break;
            case BIGDECIMAL:
                valid = isValidBigDecimal(value);
                break;
            case DOUBLE:
                valid = isValidDouble(value);
                break;
            case INTARRAY:
                // Arrays were already split at the multi-value check above. Only a delimited
                // string or a single Integer element can arrive here.
                valid = isValidArray(value, Integer.class) || value instanceof Integer;
                break;
            case URL:
                valid = isValidUrl(value);
                break;
            default:
                throw new IllegalArgumentException("Do not know how to check field type " + type);
        }

        return valid;
    }

    /**
     * Converts a delimited string of numbers into the given number array type.
     *
     * @param valueString
     *            The string value
     * @param numClass
     *            The number type
     * @return An array of the given number type
     */
    private static Object stringNumArrayToNumArray(String valueString, Class<? extends Number> numClass) {

        // The first character is the delimiter and the rest holds the numbers. For example
        // ",1,2,3" splits "1,2,3" on "," into Integer[] {1, 2, 3}. Anything shorter than two
        // characters cannot hold both a delimiter and a digit.
        if (!StringUtil.defined(valueString) || valueString.length() < 2) {
            throw new IllegalArgumentException("String must be at least size 2");
        } else {
            char delimChar = valueString.charAt(0);
            // A digit delimiter would split the numbers themselves, so it is rejected.
            if (Character.isDigit(delimChar)) {
                throw new IllegalArgumentException("Delimeter cannot be a number");
            } else {
                // The delimiter is passed to String.split as a regular expression. Trailing empty
                // tokens are dropped, but an inner empty token, as in ",1,,2", reaches the
                // constructor and fails.
                String[] numValues = valueString.substring(1).split(Character.toString(delimChar));
                Object objArray = Array.newInstance(numClass, numValues.length);
                try {
                    // Each token goes through the number class's String constructor. A non-numeric
                    // token raises NumberFormatException, which arrives wrapped in
                    // InvocationTargetException.
                    Constructor stringConstructor = numClass.getConstructor(new Class[] {String.class});
                    for (int i = 0; i < numValues.length; i++) {
                        Array.set(objArray, i, stringConstructor.newInstance(numValues[i]));
                    }
                    return objArray;
                } catch (NoSuchMethodException e) {
                    LOG.error("Error", e);
                    throw new IllegalArgumentException("Invalid Number class", e);
                } catch (InvocationTargetException e) {
                    LOG.error("Error", e);
                    throw new IllegalArgumentException("Error converting number string", e);
                } catch (IllegalAccessException e) {
                    LOG.error("Error", e);
                    throw new IllegalArgumentException("Error converting number string", e);
                } catch (InstantiationException e) {
                    LOG.error("Error", e);
                    throw new IllegalArgumentException("Error converting number string", e);
                }
            }
        }
    }

    /**
     * Converts an object to an {@link Integer} array.
     *
     * @param value
     *            The value
     * @return The converted array
     */
    private static Integer[] toIntArray(Object value) {
        // Only a String is converted. Any other input, including an Integer[], returns null.
        Integer[] intArray = null;

        if (!(value instanceof Integer[])) {
            if ((value instanceof String)) {
                intArray = (Integer[]) stringNumArrayToNumArray((String) value, Integer.class);
            }
        }

        return intArray;
    }

    /**
     * Determines if the given object is an array of the given component type or a string that can be converted to an
     * array.
     *
     * @param value
     *            The value
     * @param compType
     *            The component type
     * @return true if valid array or string, false otherwise
     */
    private static boolean isValidArray(Object value, Class compType) {
        if (value == null) {
            return false;
        } else if (value instanceof String && Number.class.isAssignableFrom(compType)) {
            try {
                // The parsed array is thrown away. Any IllegalArgumentException from the parse
                // makes the string invalid.
                stringNumArrayToNumArray((String) value, Integer.class);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else {
            // The component type must match exactly. An int[] has component int.class, so it does
            // not match Integer.class.
            return value.getClass().isArray() && (value.getClass().getComponentType() == compType);
        }
    }

    /**
     * Determine if the given object is a valid cidr value.
     *
     * @param value
     *            the value.
     * @return true if valid, false otherwise.
     */
    private static boolean isValidCidr(Serializable value) {

        if (value == null) {
            return false;
        }

        if (value instanceof CidrBlock) {
            return true;
        }

        try {
            // This conversion serves only as a parse test: toCidr throws IllegalArgumentException
            // when the text is not a valid block.
            toCidr(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Determine if the given object is a valid url value.
     *
     * @param value
     *            the value.
     * @return true if valid, false otherwise.
     */
    private static boolean isValidUrl(Serializable value) {

        if (value == null) {
            return false;
        }

        if (value instanceof URL) {
            return true;
        }

        try {
            toUrl(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Convert the given value to a cidr value.
     *
     * @param value
     *            the value
     * @return the cidr
     * @throws IllegalArgumentException
     *             if not a valid cidr value
     */
    private static CidrBlock toCidr(Serializable value) {
        CidrBlock cidr = null;
        if (value != null) {
            try {
                // Only an IllegalArgumentException from parsing is turned into the uniform
                // invalid-value error. A null value returns null.
                cidr = new CidrBlock(value.toString());
            } catch (IllegalArgumentException e) {
                handleInvalidFieldValue(value);
            }
        }
        return cidr;
    }

    /**
     * Determine if the given object is a valid boolean value.
     *
     * @param value
     *            the value.
     * @return true if valid, false otherwise.
     */
    private static boolean isValidBoolean(Serializable value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return true;
        }
        try {
            toBoolean(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Convert the given value to a boolean value.
     *
     * @param value
     *            the value.
     * @return the boolean.
     * @throws IllegalArgumentException
     *             if not valid.
     */
    private static boolean toBoolean(Serializable value) {
        boolean boolValue = false;

        if (value instanceof Boolean) {
            boolValue = (Boolean) value;
        } else if (value instanceof Number) {
            // Numbers are truncated to int first, so 1 or more is true. Zero, negatives and 0.9
            // (intValue 0) are false.
            boolValue = ((Number) value).intValue() >= 1;
        } else {
            try {
                // Boolean.parseBoolean never throws. Any text other than "true" in any case gives
                // false, so every non-null value counts as a valid boolean.
                boolValue = Boolean.parseBoolean(value.toString());
            } catch (IllegalArgumentException e) {
                handleInvalidFieldValue(value);
            }
        }
        return boolValue;
    }

    /**
     * Determine if the given object is a valid uid/sid value.
     *
     * @param value
     *            the value.
     * @return true if valid, false otherwise.
     */
    private static boolean isValidUidSid(Serializable value) {
        if (!isValidInteger(value)) {
            return false;
        }
        // isValidInteger has already passed, so this conversion cannot throw.
        int intValue = toInteger(value);
        // The accepted range is 0 to 16777215 inclusive, the largest value that fits in 24 bits.
        return intValue >= 0 && intValue <= UID_SID_MAX;
    }

    /**
     * Converts the given value to a serializable array. If the object is a {@link Collection} value, then its
     * {@link Collection#toArray(Object[])} method is called for the conversion.
     *
     * @param value
     *            the value
     * @return the array
     */
    public static Serializable[] multipleValueToArray(Serializable value) {
        // A Collection is copied into a new array in iteration order. Any other value must already
        // be an array of a reference type, or the cast fails. A null value comes back as null.
        return value instanceof Collection ? ((Collection<Serializable>) value).toArray(new Serializable[0])
            : (Serializable[]) value;
    }

    private static boolean isValidValuesForField(Serializable value, ReportField field) {

        return isValidValueForFieldType(value, field.getType());
    }

    private static boolean isValidValuesForFieldType(Serializable value, ReportFieldDataType type) {

        Serializable[] values = ReportParameterUtil.multipleValueToArray(value);

        boolean valid = true;

        // An empty collection or array is valid, because the loop never runs.
        for (Serializable ser : values) {
            valid = isValidValueForFieldType(ser, type);
            if (!valid) {
                break;
            }
        }

        return valid;
    }

    /**
     * Determine if the given value is a single value or a collection.
     *
     * @param value
     *            the report value
     * @return true if multiple objects.
     */
    public static boolean isValueMultipleObjects(Serializable value) {

        // A String is neither a Collection nor an array, so a delimited number string counts as a
        // single value.
        return value != null && (value instanceof Collection || value.getClass().isArray());
    }

    /**
     * Determine if the given value is valid for the given operator, i.e. multiple objects for example.
     *
     * @param value
     *            the value
     * @param operator
     *            the operator
     * @return true if valid, false otherwise
     */
    public static boolean isValidValueForOperator(Serializable value, ReportFieldOperator operator) {

        if (value == null) {
            // A null value is acceptable only for operators that can be empty.
            return operator.canBeEmpty();
        }

        boolean isMultiple = isValueMultipleObjects(value);
        // A single value always passes. Multiple values pass only if the operator allows them.
        return !(isMultiple && !operator.allowsMultiple());
    }

    /**
     * Get the array type for the given field type and size.
     *
     * @param type
     *            the field type
     * @param size
     *            the size of the array
     * @return an {@link Integer} array for int array fields, a {@link Serializable} array otherwise
     */
    private static Serializable[] getArrayTypeForFieldType(ReportFieldDataType type, int size) {
        Serializable[] array = null;

        // INTARRAY results are collected in an Integer[]. Every other type uses a plain
        // Serializable[].
        switch (type) {
            case INTARRAY:
                array = new Integer[size];
                break;
            default:
                array = new Serializable[size];
                break;
        }

        return array;
    }

    /**
     * Get the native ({@link Class} backing {@link ReportFieldDataType} type.
     *
     * @param field
     *            the field
     * @return the naitve type
     */
    public static Class getNativeTypeForField(ReportField field) {
        return getNativeTypeForFieldType(field.getType());
    }

    /**
     * Get the native ({@link Class} backing the given {@link ReportFieldDataType} type.
     *
     * @param type
     *            the field type
     * @return the naitve type
     */
    public static Class getNativeTypeForFieldType(ReportFieldDataType type) {
        Class clazz = null;

        // Enum switch on a null type throws NullPointerException before the default branch.
        switch (type) {
            case STRING:
                clazz = String.class;
                break;
            case INTEGER:
            case UIDSID:
                clazz = Integer.class;
                break;
            case LONG:
            case ID:
                clazz = Long.class;
                break;
            case INETADDRESS:
                clazz = InetAddress.class;
                break;
            case DATE:
                clazz = Date.class;
                break;
            case BOOLEAN:
                clazz = Boolean.class;
                break;
            case CIDR:
                clazz = CidrBlock.class;
                break;
            case FLOAT:
                clazz = Float.class;
                break;
            case BIGDECIMAL:
                clazz = BigDecimal.class;
                break;
            case DOUBLE:
                clazz = Double.class;
                break;
            case INTARRAY:
                clazz = int[].class;
                break;
            case URL:
                clazz = URL.class;
                break;
            default:
                throw new IllegalArgumentException("Do not know how to check field type " + type);
        }

        return clazz;
    }

    /**
     * Get the native values for a multiple valued type.
     *
     * @param value
     *            the report value
     * @param fieldType
     *            the field type
     * @return the multiple values
     */
    private static Serializable getNativeValuesForFieldType(Serializable value, ReportFieldDataType fieldType) {
        // The output has the same length and order as the input. Each element is converted by the
        // single-value path.
        Serializable[] inValues = multipleValueToArray(value);
        Serializable[] outValues = getArrayTypeForFieldType(fieldType, inValues.length);
        for (int i = 0; i < inValues.length; i++) {
            outValues[i] = getNativeValueForFieldType(inValues[i], fieldType);
        }

        return outValues;
    }

    /**
     * Get the native ({@link Class} backing) value of a {@link ReportField} field.
     *
     * @param value
     *            the type id value
     * @param field
     *            the field
     * @return the native value
     * @throws IllegalArgumentException
     *             if the value is invalid for the field type
     */
    public static Serializable getNativeValueForField(Serializable value, ReportField field) {
        return getNativeValueForFieldType(value, field.getType());
    }

    /**
     * Get the native ({@link Class} backing) value of a {@link ReportField} field type value.
     *
     * @param value
     *            the type id value
     * @param fieldType
     *            the field
     * @return the native value
     * @throws IllegalArgumentException
     *             if the value is invalid for the field type
     */
    public static Serializable getNativeValueForFieldType(Serializable value, ReportFieldDataType fieldType) {

        if (fieldType == null) {
            throw new IllegalArgumentException("field type must be specified");
        }

        // Validation runs before conversion, so the converters below mostly see values they can
        // handle. STRING is the exception: null passes validation and converts to null.
        if (!isValidValueForFieldType(value, fieldType)) {
            throw new IllegalArgumentException("Invalid value " + value + " for field type: " + fieldType);
        }

        Serializable translatedValue = null;
        if (isValueMultipleObjects(value)) {
            translatedValue = getNativeValuesForFieldType(value, fieldType);
        } else {
            switch (fieldType) {
                case STRING:
                    translatedValue = toString(value);
                    break;
                case INTEGER:
                case UIDSID:
                    translatedValue = toInteger(value);
                    break;
                case LONG:
                case ID:
                    translatedValue = toLong(value);
                    break;
                case INETADDRESS:
                    translatedValue = toInetAddress(value);
                    break;
                case DATE:
                    translatedValue = toDate(value);
                    break;
                case BOOLEAN:
                    translatedValue = toBoolean(value);
                    break;
                case CIDR:
                    translatedValue = toCidr(value);
                    break;
                case FLOAT:
                    translatedValue = toFloat(value);
                    break;
                case BIGDECIMAL:
                    translatedValue = toBigDecimal(value);
                    break;
                case DOUBLE:
                    translatedValue = toDouble(value);
                    break;
                case INTARRAY:
                    // A single Integer element is kept as is. A delimited string becomes an
                    // Integer[].
                    translatedValue = value instanceof Integer ? value : toIntArray(value);
                    break;
                case URL:
                    translatedValue = toUrl(value);
                    break;
                default:
                    throw new IllegalArgumentException("Do not know how to translate values for field type " +
                        fieldType);
            }
        }

        return translatedValue;
    }

    /**
     * Handle an invalid field type part value by throwing an {@link IllegalArgumentException} object.
     *
     * @param value
     *            the part value
     */
    private static void handleInvalidFieldValue(Serializable value) {
        // This method always throws. Callers that assign a result after calling it never return
        // that result.
        throw new IllegalArgumentException("Value " + value + " is invalid for field");
    }

    /**
     * Convert the given value to an {@link Integer}.
     *
     * @param value
     *            the value.
     * @return the Integer.
     * @throws IllegalArgumentException
     *             if not valid.
     */
    private static Integer toInteger(Serializable value) {

        Integer intValue = null;
        try {
            // Numbers are truncated, so a Double 2.9 becomes 2. The string "2.9" fails
            // Integer.valueOf and is invalid.
            intValue =
                value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString()).intValue();
        } catch (NumberFormatException nfe) {
            handleInvalidFieldValue(value);
        }

        return intValue;
    }

    /**
     * Convert the given value to an {@link Float}.
     *
     * @param value
     *            the value.
     * @return the Float.
     * @throws IllegalArgumentException
     *             if not valid.
     */
    private static Float toFloat(Serializable value) {

        Float floatValue = null;
        try {
            // A non-numeric string fails here. Float.valueOf accepts forms such as "1e3" and
            // "NaN".
            floatValue =
                value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString()).floatValue();
        } catch (NumberFormatException nfe) {
            handleInvalidFieldValue(value);
        }

        return floatValue;
    }

    /**
     * Convert the given value to an {@link URL}.
     *
     * @param value
     *            the value.
     * @return the URL.
     * @throws IllegalArgumentException
     *             if not valid.
     */
    private static URL toUrl(Serializable value) {

        URL url = null;
        try {
            // Only MalformedURLException is turned into the invalid-value error.
            url = (value instanceof URL) ? (URL) value : new URL(value.toString());
        } catch (MalformedURLException mue) {
            handleInvalidFieldValue(value);
        }

        return url;
    }

    /**
     * Convert the given value to an {@link Double}.
     *
     * @param value
     *            the value.
     * @return the Double.
     * @throws IllegalArgumentException
     *             if not valid.
     */
    private static Double toDouble(Serializable value) {

        Double doubleValue = null;
        try {
            // Double.valueOf accepts the same textual forms as Float.valueOf, such as "1e3".
            doubleValue = value instanceof Number ? ((Number) value).doubleValue()
                : Double.valueOf(value.toString()).doubleValue();
        } catch (NumberFormatException nfe) {
            handleInvalidFieldValue(value);
        }

        return doubleValue;
    }

    /**
     * Convert the given value to an {@link BigDecimal}.
     *
     * @param value
     *            the value.
     * @return the BigDecimal.
     * @throws IllegalArgumentException
     *             if not valid.
     */
    private static BigDecimal toBigDecimal(Serializable value) {

        BigDecimal bdValue = null;
        try {
            // Each numeric type is tested in turn, so the most exact conversion available is used.
            if (value instanceof BigDecimal) {
                bdValue = (BigDecimal) value;
            } else if (value instanceof BigInteger) {
                bdValue = new BigDecimal((BigInteger) value);
            } else if (value instanceof Float || (value.getClass() == float.class)) {
                // Going through Float.toString keeps the short decimal form. For example 0.1f
                // gives 0.1, not the binary expansion 0.100000001490116...
                bdValue = new BigDecimal(Float.toString((Float) value));
            } else if (value instanceof Double || (value.getClass() == double.class)) {
                bdValue = new BigDecimal(Double.toString((Double) value));
            } else if (value instanceof Number) {
                // Any other Number goes through longValue. Integer, Long, Short and Byte convert
                // exactly, and any fractional part of other Number types is dropped.
                bdValue = new BigDecimal(((Number) value).longValue());
            } else {
                // The text is parsed with its scale kept, so "1.50" keeps scale 2.
                bdValue = new BigDecimal(value.toString());
            }
        } catch (NumberFormatException nfe) {
            handleInvalidFieldValue(value);
        }

        return bdValue;
    }

    /**
     * Convert the given value to an {@link Long}.
     *
     * @param value
     *            the value.
     * @return the Long.
     * @throws IllegalArgumentException
     *             if not valid.
     */
    private static Long toLong(Serializable value) {

        Long longValue = null;
        try {
            // As with toInteger, Numbers are truncated. Text must be a plain integer such as "42";
            // "42.0" is invalid.
            longValue = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString()).longValue();
        } catch (NumberFormatException nfe) {
            handleInvalidFieldValue(value);
        }

        return longValue;
    }

    /**
     * Convert the given value to an {@link String}.
     *
     * @param value
     *            the value.
     * @return the String, or null if the value is null.
     */
    private static String toString(Serializable value) {

        // A null value converts to null.
        return value instanceof String ? (String) value : value != null ? value.toString() : null;
    }

    /**
     * Determine if the given object is a valid inet address value.
     *
     * @param value
     *            the value.
     * @return true if valid, false otherwise.
     */
    private static boolean isValidInetAddress(Serializable value) {

        if (value == null) {
            return false;
        }

        if (value instanceof InetAddress) {
            return true;
        }

        // Conversion through InetAddress.getByName is reached only after this check passes. For a
        // literal address, getByName only checks the format and does no lookup.
        return IPUtil.isValidIp(value.toString());
    }

    /**
     * Determine if the given object is a valid float value.
     *
     * @param value
     *            the value.
     * @return true if valid, false otherwise.
     */
    private static boolean isValidFloat(Serializable value) {

        if (value == null) {
            return false;
        }

        if (value instanceof Float || (value.getClass() == float.class)) {
            return true;
        }

        try {
            toFloat(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Determine if the given object is a valid double value.
     *
     * @param value
     *            the value.
     * @return true if valid, false otherwise.
     */
    private static boolean isValidDouble(Serializable value) {

        if (value == null) {
            return false;
        }

        if (value instanceof Double || (value.getClass() == double.class)) {
            return true;
        }

        try {
            toDouble(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Determine if the given object is a valid BigDecimal value.
     *
     * @param value
     *            the value.
     * @return true if valid, false otherwise.
     */
    private static boolean isValidBigDecimal(Serializable value) {

        if (value == null) {
            return false;
        }

        if (value instanceof BigDecimal) {
            return true;
        }

        try {
            toBigDecimal(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Determine if the given object is a valid integer value.
     *
     * @param value
     *            the value.
     * @return true if valid, false otherwise.
     */
    private static boolean isValidInteger(Serializable value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Integer || (value.getClass() == int.class)) {
            return true;
        }
        try {
            toInteger(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Convert the given value to an {@link InetAddress}.
     *
     * @param value
     *            the value.
     * @return the InetAddress.
     * @throws IllegalArgumentException
     *             if not valid.
     */
    private static InetAddress toInetAddress(Serializable value) {
        InetAddress inetAddress = null;
        try {
            // Only UnknownHostException is turned into the invalid-value error.
            inetAddress = value instanceof InetAddress ? (InetAddress) value : InetAddress.getByName(value.toString());
        } catch (UnknownHostException uhe) {
            handleInvalidFieldValue(value);
        }
        return inetAddress;
    }

    /**
     * Determine if the given object is a valid long value.
     *
     * @param value
     *            the value.
     * @return true if valid, false otherwise.
     */
    private static boolean isValidLong(Serializable value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Long || (value.getClass() == long.class)) {
            return true;
        }
        try {
            toLong(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Determine if the given object is a valid datetime value.
     *
     * @param value
     *            the value.
     * @return true if valid, false otherwise.
     */
    private static boolean isValidDate(Serializable value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Date) {
            return true;
        }
        try {
            toDate(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Convert the given value to a date value.
     *
     * @param value
     *            the value.
     * @return the date.
     * @throws IllegalArgumentException
     *             if not valid.
     */
    private static Date toDate(Serializable value) {
        Date date = null;
        // A Long is taken as milliseconds since the epoch. Other numbers, such as Integer, are
        // invalid.
        if (value instanceof Date) {
            date = (Date) value;
        } else if (value instanceof Timestamp) {
            date = new Date(((Timestamp) value).getTime());
        } else if (value instanceof Long) {
            date = new Date(((Long) (value)).longValue());
        } else if (value instanceof String) {
            try {
                // A null result from the parser is treated as invalid, the same as a
                // ParseException.
                date = DateUtil.parseTimestampString((String) value);
                if (date == null) {
                    handleInvalidFieldValue(value);
                }
            } catch (ParseException e) {
                handleInvalidFieldValue(value);
            }
        } else {
            handleInvalidFieldValue(value);
        }

        return date;
    }

    /**
     * Get the first parameter value associated with the given field or null if not found.
     *
     * @param report
     *            the report
     * @param field
     *            the field
     * @return the parameter value
     */
    public static Serializable getParameterValue(Report report, ReportField field) {
        // The report's top-level group is searched with the group overload below.
        return getParameterValue(report.getParameters(), field);
    }

    /**
     * Get the first parameter value associated with the given field or null if not found.
     *
     * @param paramGroup
     *            the paramGroup
     * @param field
     *            the field
     * @return the parameter value
     */
    public static Serializable getParameterValue(ReportParameterGroup paramGroup, ReportField field) {
        Serializable value = null;

        // The search is depth-first in parameter order, and the first non-null value wins. Fields
        // are compared by reference. A matching parameter whose value is null does not stop the
        // search.
        if (paramGroup.getParameters() != null) {
            for (Groupable groupable : paramGroup.getParameters()) {
                if ((groupable instanceof ReportParameter) && ((ReportParameter) groupable).getField() == field) {
                    value = ((ReportParameter) groupable).getValue();
                } else if (groupable instanceof ReportParameterGroup) {
                    value = ReportParameterUtil.getParameterValue((ReportParameterGroup) groupable, field);
                }

                if (value != null) {
                    break;
                }
            }
        }

        return value;
    }
}
