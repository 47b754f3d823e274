/*
 * Reads an agent's XML update request, turns it into JSON with the org.json XML converter, and
 * keeps the "update" object for the getters to read on demand. parseUpdateRequest has to run
 * before any getter that reads the request. Most sections (OS, hardware, IP addresses, custom user
 * fields, server roles, reports) are parsed on first access and cached in Optional fields: null
 * means not parsed yet, and absent means parsed but not present in the request. JSON keys reach
 * bean properties through setValues, which applies per-key converter functions and then BeanUtils.
 * Repeated XML children go through parseNestedCommon, which calls a parse method by its name
 * through reflection; one report pass fills the report, desktop application, instance and service
 * caches together.
 */
package com.bellator.identity.imanager.backend.server.registration.util;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.bellator.common.io.ByteArraySerializableStringAdapter;
import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.CpuInformation;
import com.bellator.identity.common.data.DefaultDesktopApplication;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.DesktopApplicationType;
import com.bellator.identity.common.data.DisplayInformation;
import com.bellator.identity.common.data.ExternalDeviceInformation;
import com.bellator.identity.common.data.ExternalDeviceType;
import com.bellator.identity.common.data.GpuInformation;
import com.bellator.identity.common.data.HardwareInformation;
import com.bellator.identity.common.data.OsInformation;
import com.bellator.identity.common.data.PrinterDetails;
import com.bellator.identity.common.data.PrinterInformation;
import com.bellator.identity.common.data.PrinterType;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.Trend;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;

import java.awt.Dimension;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the parsed request and all caches as instance state. parseUpdateRequest replaces only
 * updateRequest and leaves the cached Optional fields as they are, so values already read stay
 * cached for the life of the instance.
 */
public class JsonUpdateRequestHandlerImpl extends AbstractUpdateRequestHandlerImpl {

    /**
     * Key under which the org.json XML converter stores an element's text when that element also
     * has attributes or children.
     */
    private static final String ELEMENT_CONTENT = "content";
    /**
     * These converters keep no per-request state, so one static instance of each serves every
     * parse.
     */
    private static final Function<String, PrinterType> PRINTER_TYPE_ENUM_FUNCTION =
            new StringEnumFunction<PrinterType>(PrinterType.class);
    private static final Function<String, ExternalDeviceType> EXTERNAL_DEVICE_TYPE_ENUM_FUNCTION =
            new StringEnumFunction<ExternalDeviceType>(ExternalDeviceType.class);
    private static final Function<String, Boolean> STRING_BOOLEAN_FUNCTION =
            new StringBooleanFunction();
    private static final Function<String, Date> XSD_DATE_TIME_STRING_DATE_FUNCTION =
            new XsdDateTimeStringDateFunction();

    /**
     * The "update" child of the converted document, set by parseUpdateRequest and read by nearly
     * every getter.
     */
    private JSONObject updateRequest;
    /**
     * Indent used only when the converted request is pretty-printed to the trace log.
     */
    private static int PRETTY_PRINT_INDENT_FACTOR = 4;

    // null until lazily initialized from the update request
    private Optional<Date> bootTime = null;
    private Optional<Date> biosDate = null;
    private Optional<OsInformation> osInfo = null;
    /**
     * Each element is a two-slot array; parseIpAddresses fills the first slot with the address and
     * leaves the second null.
     */
    private Optional<Collection<InetAddress[]>> ipAddresses = null;
    private Optional<HardwareInformation> hwInfo = null;
    private Optional<Map<String, String>> customUserFields = null;
    private Optional<Set<String>> serverRoles = null;
    /**
     * Filled as a side effect of parseReports, through parseReport, together with desktopApps,
     * desktopAppInstances and applicationServices.
     */
    private Optional<List<SummaryReport>> reports = null;
    private Optional<List<DesktopApplication>> desktopApps = null;
    private Optional<List<DesktopApplicationInstance>> desktopAppInstances = null;
    /**
     * parseReport sets this to absent when nothing has set it yet, so after a report parse
     * getApplicationServices returns null.
     */
    private Optional<List<ApplicationService>> applicationServices = null;

    /**
     * Used as the version of a desktop application whose JSON has no "version" key.
     */
    private String unknownApplicationVersionString;
    /**
     * MessageFormat pattern whose {0} receives the package name of an application flagged as a
     * virtualized ThinApp.
     */
    private String vmwareThinAppNameFormat;
    /**
     * Compiled from setVersionSeparationPatternStrings; each pattern must match a whole version
     * string and have exactly two groups (major, minor) to take effect.
     */
    private Collection<Pattern> versionSeparationPatterns;
    /**
     * Divisor for values in PERCENT units. With a divisor of 4, a reading of 250 becomes 62.5. A
     * divisor of 0 gives Infinity or NaN through double division, not an exception.
     */
    private int cpuPercentDivisor;
    /**
     * Passed to each trend function as extendMinuteSamples, which decides whether trend samples
     * are stretched to one value per minute.
     */
    private boolean forceMinuteSamples = false;
    /**
     * Must be set when the portal has user privacy enabled, or privatizeStringIfNecessary throws
     * on the first non-empty owner name.
     */
    private Transformer privacyNameTransformer = null;
    private PortalDao portalDao;
    private UserDao userDao;
    /**
     * Set to true by the "tuid" converter when a uid resolves to no user; nothing in this class
     * resets it.
     */
    private boolean containsInvalidUids = false;

    /**
     * Holds the bean being filled while setValues runs on the current thread; setValues removes it
     * in a finally block.
     */
    private ThreadLocal<Object> currentPropertyObject = new ThreadLocal<Object>();

    /**
     * Throws UnsupportedOperationException on every call, so callers never get a value from it.
     */
    public boolean isUnsupportedStats() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public PortalDao getPortalDao() {
        return portalDao;
    }

    public void setPortalDao(PortalDao portalDao) {
        this.portalDao = portalDao;
    }

    public Transformer getPrivacyNameTransformer() {
        return privacyNameTransformer;
    }

    public void setPrivacyNameTransformer(Transformer privacyNameTransformer) {
        this.privacyNameTransformer = privacyNameTransformer;
    }

    /**
     * The uid overload serves the "tuid" converter; the String overload below serves the "os_id"
     * converter.
     */
    private User getUser(Integer uid) {
        return getUserDao().getByUid(uid);
    }

    private User getUser(String osId) {
        return getUserDao().getByUniqueOsIdentifier(osId);
    }

    /**
     * Returns the transformer's output for a non-empty value when doPrivatize is true, and the
     * value itself otherwise. Empty input or output becomes null: ("", false) gives null, and
     * ("alice", false) gives "alice". With privatization on and no transformer set, it logs and
     * throws IllegalStateException, so a missing bean fails loudly and never stores the plain
     * name.
     */
    private String privatizeStringIfNecessary(String value, boolean doPrivatize) {
        String privateValue = value;
        if (StringUtils.isNotEmpty(value) && doPrivatize) {
            if (getPrivacyNameTransformer() == null) {
                getLog().error("User name privatization enabled but no transformer defined.  Failing");
                throw new IllegalStateException("User name privatization enabled "
                        + "but no transformer defined.");
            }
            // The transformer receives the value wrapped in a ByteArraySerializableStringAdapter,
            // and its result is cast to String, so it must return a String.
            privateValue = (String) getPrivacyNameTransformer().transform(
                    new ByteArraySerializableStringAdapter(value));
        }

        // Normalizes an empty transformer result to null too, so callers see null rather than ""
        // for a missing owner name.
        if (StringUtils.isEmpty(privateValue)) {
            privateValue = null;
        }
        return privateValue;
    }

    public boolean isForceMinuteSamples() {
        return forceMinuteSamples;
    }

    public void setForceMinuteSamples(boolean forceMinuteSamples) {
        this.forceMinuteSamples = forceMinuteSamples;
    }

    public int getCpuPercentDivisor() {
        return cpuPercentDivisor;
    }

    public void setCpuPercentDivisor(int cpuPercentDivisor) {
        this.cpuPercentDivisor = cpuPercentDivisor;
    }

    /**
     * Returns the source text of the compiled patterns in configuration order, or null when no
     * patterns are configured.
     */
    public List<String> getVersionSeparationPatternStrings() {
        List<String> versionSeparationPatternStrings = null;
        if (versionSeparationPatterns != null) {
            versionSeparationPatternStrings = new ArrayList<String>(
                    versionSeparationPatterns.size());
            for (Pattern versionSeparationPattern : versionSeparationPatterns) {
                versionSeparationPatternStrings.add(versionSeparationPattern.pattern());
            }
        }
        return versionSeparationPatternStrings;
    }

    /**
     * Compiles each string at once, so a bad regex fails here with PatternSyntaxException rather
     * than during parsing. A null list clears the patterns, and getAppVersion then returns the
     * whole version unchanged.
     */
    public void setVersionSeparationPatternStrings(List<String> patternStrings) {
        if (patternStrings != null) {
            versionSeparationPatterns = new ArrayList<Pattern>(patternStrings.size());
            for (String patternString : patternStrings) {
                versionSeparationPatterns.add(Pattern.compile(patternString));
            }
        } else {
            versionSeparationPatterns = null;
        }
    }

    public String getVmwareThinAppNameFormat() {
        return vmwareThinAppNameFormat;
    }

    public void setVmwareThinAppNameFormat(String vmwareThinAppNameFormat) {
        this.vmwareThinAppNameFormat = vmwareThinAppNameFormat;
    }

    public String getUnknownApplicationVersionString() {
        return unknownApplicationVersionString;
    }

    public void setUnknownApplicationVersionString(String unknownApplicationVersionString) {
        this.unknownApplicationVersionString = unknownApplicationVersionString;
    }

    /**
     * optString returns "" for a missing key, so both a missing key and an empty value come back
     * as null.
     */
    private String getOptionalString(JSONObject obj, String key) {
        String strVal = obj.optString(key);
        return StringUtils.isNotEmpty(strVal) ? strVal : null;
    }

    /**
     * With optional true, a missing key reads as "" and the converter turns it into null. With
     * optional false, getString throws JSONException for a missing key.
     */
    private Date getDate(JSONObject obj, String key, boolean optional) throws JSONException {
        String dateString = optional ? obj.optString(key) : obj.getString(key);
        return XSD_DATE_TIME_STRING_DATE_FUNCTION.apply(dateString);
    }

    /**
     * org.json optDouble returns NaN, not null, for a missing or non-numeric key, so the null
     * checks in the narrowing helpers below do not see missing optional values. The required form
     * throws JSONException instead.
     */
    private Double getDouble(JSONObject obj, String key, boolean optional) throws JSONException {
        return optional ? obj.optDouble(key) : obj.getDouble(key);
    }

    /**
     * The conversion from double to float can lose precision; a NaN from a missing optional key
     * stays NaN.
     */
    private Float getFloat(JSONObject obj, String key, boolean optional) throws JSONException {
        Double doubleValue = getDouble(obj, key, optional);
        return doubleValue != null ? new Float(doubleValue) : null;
    }

    /**
     * Truncates toward zero, and a NaN from a missing optional key becomes 0, so getUptime on a
     * request without "uptime" returns 0L.
     */
    private Long getLong(JSONObject obj, String key, boolean optional) throws JSONException {
        Double doubleValue = getDouble(obj, key, optional);
        return doubleValue != null ? doubleValue.longValue() : null;
    }

    /**
     * Truncates: 3.9 becomes 3, and a missing optional key (NaN) becomes 0.
     */
    private Integer getInt(JSONObject obj, String key, boolean optional) throws JSONException {
        Double doubleValue = getDouble(obj, key, optional);
        return doubleValue != null ? doubleValue.intValue() : null;
    }

    /**
     * Narrows through int, so values outside the short range wrap: 40000 becomes -25536.
     */
    private Short getShort(JSONObject obj, String key, boolean optional) throws JSONException {
        Double doubleValue = getDouble(obj, key, optional);
        return doubleValue != null ? doubleValue.shortValue() : null;
    }

    /**
     * Narrows through int, so values wrap modulo 256: 300 becomes 44.
     */
    private Byte getByte(JSONObject obj, String key, boolean optional) throws JSONException {
        Double doubleValue = getDouble(obj, key, optional);
        return doubleValue != null ? doubleValue.byteValue() : null;
    }

    /**
     * Goes through the string form so the same AdjustUnitFunction serves both BeanUtils mappings
     * and direct calls. A null unit returns the value unchanged; a null value returns null.
     */
    private Double adjustValueForUnit(Double value, StatisticUnit unit) {
        return getAdjustUnitFunction(unit).apply(value != null ? value.toString() : null);
    }

    /**
     * Required key: a missing or non-integer "sid" surfaces as IllegalArgumentException, not
     * JSONException.
     */
    public int getSid() {
        try {
            return updateRequest.getInt("sid");
        } catch (JSONException e) {
            throw new IllegalArgumentException("JSON error fetching SID", e);
        }
    }

    /**
     * Required key, wrapped into IllegalArgumentException the same way as the SID.
     */
    public String getDriverType() {
        try {
            return updateRequest.getString("driver");
        } catch (JSONException e) {
            throw new IllegalArgumentException("JSON error fetching driver type", e);
        }
    }

    /**
     * Pairs properties[i] with jsonKeys[i] and, when given, required[i]; a null required array
     * makes every key optional. A required array shorter than properties throws
     * ArrayIndexOutOfBoundsException while the mappings are built.
     */
    @Deprecated
    private void setValues(final JSONObject jsonObj, final Object statObj,
            final String[] properties, final String[] jsonKeys, boolean[] required,
            StatisticUnit[] units)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        if (jsonObj == null || statObj == null || properties == null || jsonKeys == null
                || properties.length != jsonKeys.length) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        PropertyJsonMapping[] mappings = new PropertyJsonMapping[properties.length];
        for (int i = 0; i < properties.length; i++) {
            mappings[i] = new PropertyJsonMapping(properties[i], jsonKeys[i],
                    required != null && required[i], null);
        }
        setValues(jsonObj, statObj, mappings);
    }

    /**
     * Applies the mappings in order, so a converter can read bean properties set by earlier
     * mappings. A converter also runs when an optional key is absent, receiving null, so every
     * converter on an optional mapping has to cope with null; a required key that is missing
     * throws IllegalArgumentException before its converter runs. BeanUtils.setProperty converts
     * the final value to the property's type.
     */
    private void setValues(final JSONObject jsonObj, final Object statObj,
            final PropertyJsonMapping... mappings)
            throws InvocationTargetException, IllegalAccessException {

        try {
            // Publishes the target bean for the whole loop; the finally block clears it even when
            // a mapping throws, so the thread does not keep a reference to the bean.
            currentPropertyObject.set(statObj);
            for (PropertyJsonMapping mapping : mappings) {
                Object value = jsonObj.opt(mapping.jsonKeyName);
                if (value == null && mapping.required) {
                    throw new IllegalArgumentException("Property "
                            + mapping.propertyName + " required but not found");
                }
                if (mapping.converterFunction != null) {
                    value = mapping.converterFunction.apply(value);
                }

                BeanUtils.setProperty(statObj, mapping.propertyName, value);
            }
        } finally {
            currentPropertyObject.remove();
        }

    }

    /**
     * Reads the optional "os" object; "details" takes the element text stored under "content".
     * Reflection failures from BeanUtils become IllegalArgumentException.
     */
    public OsInformation getOsInformation() {
        if (this.osInfo == null) {
            OsInformation osInfo = null;
            try {
                JSONObject osObj = updateRequest.optJSONObject("os");

                if (osObj != null) {
                    osInfo = new OsInformation();
                    setValues(osObj,
                            osInfo,
                            new String[]{
                                "patchLevel",
                                "name",
                                "description",
                                "version",
                                "details"
                            },
                            new String[]{
                                "patch_level",
                                "name",
                                "description",
                                "version",
                                "content"
                            }, null, null);
                }
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Initialized OS info: {}", osInfo);
                }
            } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
                throw new IllegalArgumentException("Failed to read OS information", e);
            }
            // Caches absent when "os" is missing, so later calls return null without reading the
            // request again.
            this.osInfo = Optional.fromNullable(osInfo);
        }
        return this.osInfo.orNull();
    }

    /**
     * Builds one HardwareInformation from three places: keyboard and mouse from "hardware", make,
     * model and serial number from the top-level "machine" object, and then the CPU, GPU, display,
     * printer and device collections. Any JSON or reflection failure along the way becomes
     * IllegalArgumentException, and nothing is cached in that case.
     */
    public HardwareInformation getHardwareInformation() {
        if (this.hwInfo == null) {
            HardwareInformation hwInfo = null;
            JSONObject hwObj = updateRequest.optJSONObject("hardware");
            if (hwObj != null) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Initializing HW info from object: {}", hwObj);
                }

                hwInfo = new HardwareInformation();
                try {
                    setValues(hwObj, hwInfo,
                            new String[]{
                                "keyboardType",
                                "mouseType"
                            },
                            new String[]{
                                "keyboard",
                                "mouse"
                            }, null, null);

                    // "machine" is read only inside this branch, so a request with "machine" but
                    // no "hardware" yields null hardware information.
                    if (updateRequest.has("machine")) {
                        setValues(updateRequest.getJSONObject("machine"), hwInfo,
                                new String[]{
                                    "make",
                                    "model",
                                    "serialNumber"
                                },
                                new String[]{
                                    "make",
                                    "model",
                                    "serialNo"
                                }, null, null);
                    }
                    parseHardwareCpus(hwObj, hwInfo);
                    parseHardwareGpus(hwObj, hwInfo);
                    parseHardwareDisplays(hwObj, hwInfo);
                    parseHardwarePrinters(hwObj, hwInfo);
                    parseHardwareExternalDevices(hwObj, hwInfo);
                } catch (JSONException | IllegalAccessException
                        | InvocationTargetException | NoSuchMethodException e) {
                    throw new IllegalArgumentException("Failed to parse hardware JSON", e);
                }
            }
            if (getLog().isTraceEnabled()) {
                getLog().trace("Initialized hw info: {}", hwInfo);
            }
            this.hwInfo = Optional.fromNullable(hwInfo);
        }
        return this.hwInfo.orNull();
    }

    /**
     * Every method reached through parseNestedCommon takes the container object first and the
     * child second, followed by any extra arguments, even when it reads only the child. All three
     * CPU keys are required.
     */
    private CpuInformation parseHardwareCpu(JSONObject parentObj, JSONObject cpuObj)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing CPU info from object: {}", cpuObj);
        }
        CpuInformation cpuInfo = new CpuInformation();
        setValues(cpuObj, cpuInfo,
                new String[]{
                    "coreCount",
                    "model",
                    "speedMhz"
                },
                new String[]{
                    "cores",
                    "model",
                    "speed"
                },
                new boolean[]{true,
                    true,
                    true
                }, null);
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initialized CPU info {}", cpuInfo);
        }
        return cpuInfo;
    }

    /**
     * Only the hardware id is optional; memory clock, model and clock must be present.
     */
    private GpuInformation parseHardwareGpu(JSONObject parentObj, JSONObject gpuObj)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing GPU info from object: {}", gpuObj);
        }
        GpuInformation gpuInfo = new GpuInformation();
        setValues(gpuObj, gpuInfo,
                new String[]{
                    "hardwareId",
                    "memorySpeedMhz",
                    "model",
                    "speedMhz"
                },
                new String[]{
                    "id",
                    "memclock",
                    "model",
                    "clock"
                }, new boolean[]{false, true, true, true}, null);
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initialized GPU info {}", gpuInfo);
        }
        return gpuInfo;
    }

    /**
     * The required "dimension" text is split on a lowercase x, so "1920x1080" becomes
     * Dimension(1920, 1080). Text without that separator, or with parts that are not integers,
     * throws.
     */
    private DisplayInformation parseHardwareDisplay(JSONObject parentObj, JSONObject dispObj)
            throws JSONException, IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing display info from object: {}", dispObj);
        }
        DisplayInformation dispInfo = new DisplayInformation();

        setValues(dispObj, dispInfo,
                new PropertyJsonMapping("dimensions", "dimension", true, new Function<String, Dimension>() {
                    public Dimension apply(String input) {
                        String[] widthHeight = input.toString().split("x");

                        return new Dimension(Integer.parseInt(widthHeight[0]),
                                Integer.parseInt(widthHeight[1]));
                    }
                }), PropertyJsonMapping.mapping("model", "model")
        );

        if (getLog().isTraceEnabled()) {
            getLog().trace("Initialized display info {}", dispInfo);
        }

        return dispInfo;
    }

    /**
     * Driver, location, name and server are optional. "type" is required and is upper-cased before
     * the PrinterType lookup, so an unknown name throws IllegalArgumentException.
     */
    private PrinterDetails parseHardwarePrinter(JSONObject parentObj, JSONObject printerObj)
            throws IllegalAccessException, InvocationTargetException, JSONException,
            NoSuchMethodException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing printer info from object: {}", printerObj);
        }
        PrinterDetails printer = new PrinterDetails();

        setValues(printerObj, printer,
                PropertyJsonMapping.mapping("driver", "driver"),
                PropertyJsonMapping.mapping("location", "location"),
                PropertyJsonMapping.mapping("name", "name"),
                PropertyJsonMapping.mapping("server", "server"),
                new PropertyJsonMapping("type", "type", true, PRINTER_TYPE_ENUM_FUNCTION)
        );

        if (getLog().isTraceEnabled()) {
            getLog().trace("Initialized printer info {}", printer);
        }

        return printer;
    }

    /**
     * The description comes from the device element's text under "content"; the required "type"
     * goes through the same upper-case enum lookup as printers.
     */
    private ExternalDeviceInformation parseHardwareExternalDevice(JSONObject parentObj, JSONObject edObj)
            throws JSONException, IllegalAccessException, InvocationTargetException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initializing external device info from object: {}", edObj);
        }

        ExternalDeviceInformation edInfo = new ExternalDeviceInformation();
        setValues(edObj, edInfo,
                PropertyJsonMapping.mapping("description", ELEMENT_CONTENT),
                new PropertyJsonMapping("type", "type", true, EXTERNAL_DEVICE_TYPE_ENUM_FUNCTION));
        if (getLog().isTraceEnabled()) {
            getLog().trace("Initialized external device info {}", edInfo);
        }

        return edInfo;
    }

    /**
     * The XML converter yields a single value for one element and a JSONArray for repeated
     * elements, and this method turns both into a list. Two <cpu> children give a list of two, one
     * gives a list of one, and null gives null. The element cast is unchecked, so a wrong element
     * type shows up later as ClassCastException where the list is used.
     */
    private <T> List<T> getAllObjects(Object obj) throws JSONException {
        List<T> objects = null;
        if (obj != null) {
            if (obj instanceof JSONArray) {
                objects = new ArrayList<T>(((JSONArray) obj).length());
                for (int i = 0; i < ((JSONArray) obj).length(); i++) {
                    objects.add((T)((JSONArray) obj).get(i));
                }
            } else {
                objects = new ArrayList<T>(1);
                objects.add((T) obj);
            }
        }
        return objects;
    }

    /**
     * Searches only the methods declared on the runtime class, so the named method must be
     * declared there exactly once. Overloading a parse method, or renaming it without updating the
     * string that names it, fails at run time with IllegalStateException rather than at compile
     * time.
     */
    private Method getUniqueMethod(String methodName) {
        Set<Method> namedMethods = new HashSet<Method>(1);
        for (Method m : getClass().getDeclaredMethods()) {
            if (m.getName().equals(methodName)) {
                namedMethods.add(m);
            }
        }

        if (namedMethods.size() != 1) {
            throw new IllegalStateException(
                    "Either no method found with name " + methodName + " or more than one found");
        }

        return namedMethods.iterator().next();
    }

    // Invokes the named parse method reflectively for each child element
    private <T> Collection<T> parseNestedCommon(JSONObject rootObj, String childRoot, String childName,
            String parseMethodName, Object... extraArgs)
            throws JSONException, InvocationTargetException, IllegalAccessException {
        // A missing child root gives a null collection. Once the root exists, get throws
        // JSONException if the child key is absent; for example, a "printers" object without any
        // "printer" child fails the hardware parse.
        JSONObject childJsonObjs = rootObj.optJSONObject(childRoot);
        Collection<T> childCol = null;
        if (childJsonObjs != null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Initializing hardware component from JSON {}", childJsonObjs);
            }
            Object childObj = childJsonObjs.get(childName);
            List<JSONObject> childObjs = getAllObjects(childObj);

            childCol = new ArrayList<T>(childObjs.size());
            // The method is looked up once per call and reused for every child.
            Method parseMethod = getUniqueMethod(parseMethodName);
            for (JSONObject cObj : childObjs) {
                // The container passed is the child-root object, not rootObj, which is why parse
                // methods read shared settings such as "sizeUnit" or "cpuUnit" from their first
                // argument.
                List<Object> args = new ArrayList<Object>();
                args.add(childJsonObjs);
                args.add(cObj);
                if (extraArgs != null) {
                    args.addAll(Arrays.asList(extraArgs));
                }
                // Void parse methods add null entries; callers that need only side effects discard
                // the collection. An exception from a parse method arrives wrapped in
                // InvocationTargetException.
                childCol.add((T) parseMethod.invoke(this, args.toArray()));
            }
        }
        return childCol;
    }

    private void parseHardwareCpus(JSONObject hwObj, HardwareInformation hwInfo)
            throws JSONException, InvocationTargetException, IllegalAccessException {
        hwInfo.setCpus(parseNestedCommon(hwObj, "cpus", "cpu", "parseHardwareCpu"));
    }

    private void parseHardwareGpus(JSONObject hwObj, HardwareInformation hwInfo)
            throws JSONException, InvocationTargetException, IllegalAccessException {
        hwInfo.setGpus(parseNestedCommon(hwObj, "gpus", "gpu", "parseHardwareGpu"));
    }

    private void parseHardwareDisplays(JSONObject hwObj, HardwareInformation hwInfo)
            throws JSONException, InvocationTargetException, IllegalAccessException {
        hwInfo.setDisplays(parseNestedCommon(hwObj, "displays", "display", "parseHardwareDisplay"));
    }

    private void parseHardwarePrinters(JSONObject hwObj, HardwareInformation hwInfo)
            throws JSONException, InvocationTargetException, IllegalAccessException {
        // The same "printers" object holds the local and network counts and the repeated "printer"
        // details, so it is read twice: here for the counts and below for the details.
        JSONObject printerObj = hwObj.optJSONObject("printers");
        if (printerObj != null) {
            PrinterInformation printerInfo = new PrinterInformation();
            if (printerObj.has("local")) {
                printerInfo.setLocalCount(printerObj.getInt("local"));
            }
            if (printerObj.has("network")) {
                printerInfo.setNetworkCount(printerObj.getInt("network"));
            }
            hwInfo.setPrinterInformation(printerInfo);
        }
        hwInfo.setPrinterDetails(parseNestedCommon(hwObj, "printers", "printer", "parseHardwarePrinter"));
    }

    private void parseHardwareExternalDevices(JSONObject hwObj, HardwareInformation hwInfo)
            throws JSONException, InvocationTargetException, IllegalAccessException {
        hwInfo.setExternalDevices(parseNestedCommon(hwObj, "devices", "device", "parseHardwareExternalDevice"));
    }

    private Collection<InetAddress[]> parseIpAddresses(String str) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Parsing IP string {}", str);
        }
        Collection<InetAddress[]> ipAddresses = null;
        String[] ipAddressAry = StringUtils.split(str, ":");
        ipAddresses = new ArrayList<InetAddress[]>(ipAddressAry.length);
        for (String ipAddStr : ipAddressAry) {
            try {
                ipAddresses.add(new InetAddress[]{InetAddress.getByName(ipAddStr), null});
            } catch (UnknownHostException e) {
                getLog().warn("Failed to parse IP address {}", ipAddStr);
            }
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Parsed addresses {}", ipAddresses);
        }

        return ipAddresses;
    }

    public Collection<InetAddress[]> getIpAddresses() {
        if (this.ipAddresses == null) {
            Collection<InetAddress[]> ipAddresses = null;
            // "ips" is read before "ipv6", and both add to one list. The result is null only when
            // neither key is present.
            for (String ipToken : new String[]{"ips", "ipv6"}) {
                Object ipObj = updateRequest.opt(ipToken);
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Fetched JSON object {} for token {}", ipObj, ipToken);
                }
                if (ipObj != null) {
                    if (ipAddresses == null) {
                        ipAddresses = new ArrayList<InetAddress[]>();
                    }
                    // A plain string value is the text of an element without attributes. Otherwise
                    // the elements are objects whose address text sits under "content".
                    if (ipObj instanceof String) {
                        ipAddresses.addAll(parseIpAddresses((String) ipObj));
                    } else {
                        try {
                            List<JSONObject> ipObjs = getAllObjects(ipObj);
                            for (JSONObject ipJObj : ipObjs) {
                                ipAddresses.addAll(parseIpAddresses(ipJObj.getString("content")));
                            }
                        } catch (JSONException e) {
                            throw new IllegalArgumentException("Invalid IP address JSON: " + ipObj);
                        }
                    }
                }
            }
            if (getLog().isTraceEnabled()) {
                getLog().trace("Initialized IP addresses: {}", ipAddresses);
            }
            this.ipAddresses = Optional.fromNullable(ipAddresses);
        }
        return this.ipAddresses.orNull();
    }

    public String getHostname() {
        try {
            return updateRequest.getString("hostname");
        } catch (JSONException e) {
            throw new IllegalArgumentException("JSON error fetching hostname", e);
        }
    }

    /**
     * Required key; a missing or non-numeric value becomes IllegalArgumentException.
     */
    public long getKeyTableVersion() {
        try {
            return updateRequest.getLong("keytableVersion");
        } catch (JSONException e) {
            throw new IllegalArgumentException("JSON error fetching keytable version", e);
        }
    }

    /**
     * A missing key gives 0, and optInt also gives 0 for a value that is not numeric.
     */
    public int getHealthLevel() {
        return updateRequest.has("lastKnownHealth") ? updateRequest.optInt("lastKnownHealth") : 0;
    }

    /**
     * "btime" is optional and parsed as an XSD dateTime; a missing value is cached as absent and
     * returned as null.
     */
    public Date getBootTime() {
        if (this.bootTime == null) {
            try {
                Date bootTime = getDate(updateRequest, "btime", true);
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Initialized boot time: {}", bootTime);
                }
                this.bootTime = Optional.fromNullable(bootTime);
            } catch (JSONException e) {
                throw new IllegalStateException("Failed to get boot time", e);
            }

        }
        return this.bootTime.orNull();
    }

    /**
     * Returns the raw "HWInfo" value, with a missing or empty value as null; it is separate from
     * the structured getHardwareInformation.
     */
    public String getHardwareInfo() {
        return getOptionalString(updateRequest, "HWInfo");
    }

    public String getVmInfo() {
        return getOptionalString(updateRequest, "VMInfo");
    }

    /**
     * Returns null on every call; the trace message is the only effect.
     */
    public String getHealthReportXml() {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Health report parsing not implemented");
        }
        return null;
    }

    /**
     * Triggers the shared report parse when no report has been recorded yet; that pass also fills
     * the desktop application, instance and service caches.
     */
    public Collection<SummaryReport> getStatisticsReports() {
        if (reports == null) {
            parseReports();
        }
        return reports.get();
    }

    /**
     * "bios_date" is optional and handled the same way as the boot time.
     */
    public Date getBiosDate() {
        if (this.biosDate == null) {
            try {
                Date biosDate = getDate(updateRequest, "bios_date", true);
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Initialized bios date: {}", biosDate);
                }
                this.biosDate = Optional.fromNullable(biosDate);
            } catch (JSONException e) {
                throw new IllegalStateException("Failed to get bios date", e);
            }
        }

        return this.biosDate.orNull();
    }

    /**
     * Read on every call, with no caching. Through getLong, a missing "uptime" yields 0 rather
     * than null.
     */
    public Long getUptime() {
        try {
            Long uptime = getLong(updateRequest, "uptime", true);
            if (getLog().isTraceEnabled()) {
                getLog().trace("Read uptime: {}", uptime);
            }
            return uptime;
        } catch (JSONException e) {
            throw new IllegalStateException("Failed to read uptime", e);
        }
    }

    /**
     * Same handling as the uptime, for the "bootDelay" key.
     */
    public Long getBootDelayMs() {
        try {
            Long bootTime = getLong(updateRequest, "bootDelay", true);
            if (getLog().isTraceEnabled()) {
                getLog().trace("Read boot delay: {}", bootTime);
            }
            return bootTime;
        } catch (JSONException e) {
            throw new IllegalStateException("Failed to read boot delay", e);
        }
    }

    /**
     * Shares parseReports with the other report getters; the list is filled only by
     * parseDesktopApplication and parseDesktopApplicationPatch.
     */
    public Collection<DesktopApplication> getDesktopApplications() {
        if (desktopApps == null) {
            parseReports();
        }
        return desktopApps.orNull();
    }

    /**
     * Parses every "summaryReport" child of "monitorAgentDescriptor" through parseReport, which
     * records results in the shared caches. Any JSON or reflection failure is rethrown as
     * IllegalArgumentException.
     */
    private void parseReports() {
        try {
            parseNestedCommon(updateRequest, "monitorAgentDescriptor", "summaryReport", "parseReport");
        } catch (JSONException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Failed to parse reports", e);
        }
    }

    /**
     * Builds a fresh function that captures the divisor in effect at the time of the call.
     */
    private AdjustUnitFunction getAdjustUnitFunction(final StatisticUnit unit) {
        return new AdjustUnitFunction(unit, getCpuPercentDivisor());
    }

    /**
     * "KB" and "kb" are compared case-sensitively to tell kilobytes from kilobits, and "MB"
     * matches any case. "ms" or "millisec" in any case mean milliseconds. Anything else is
     * upper-cased and looked up as a StatisticUnit name, so an unknown unit throws
     * IllegalArgumentException. Null gives null.
     */
    private StatisticUnit getUnit(String unitStrValue) {
        StatisticUnit unit = null;
        if (unitStrValue != null) {
            if (unitStrValue.equals("KB")) {
                unit = StatisticUnit.KILOBYTES;
            } else if (unitStrValue.equals("kb")) {
                unit = StatisticUnit.KILOBITS;
            } else if (unitStrValue.equalsIgnoreCase("MB")) {
                unit = StatisticUnit.MEGABYTES;
            } else if (unitStrValue.equalsIgnoreCase("MS")
                    || unitStrValue.equalsIgnoreCase("millisec")) {
                unit = StatisticUnit.MILLISECONDS;
            } else {
                unit = StatisticUnit.valueOf(unitStrValue.toUpperCase());
            }
        }
        return unit;
    }

    /**
     * Returns {version, major, minor}. Every pattern is tried against the whole string and the
     * loop does not stop at a match, so the last matching two-group pattern wins. With a pattern
     * such as (\d+\.\d+)\.(.*), "10.2.3" gives {"10.2", "10.2", "3"}. With no match the result is
     * {"10.2.3", null, null}.
     */
    private String[] getAppVersion(String wholeVersion) {
        String version = wholeVersion;
        String appVersionMajorString = null;
        String appVersionMinorString = null;
        if (versionSeparationPatterns != null && version != null) {
            Matcher m = null;
            for (Pattern versionSeparationPattern : versionSeparationPatterns) {
                m = versionSeparationPattern.matcher(wholeVersion);
                if (m.matches()) {
                    if (m.groupCount() == 2) {
                        appVersionMajorString = m.group(1);
                        version = appVersionMajorString;
                        appVersionMinorString = m.group(2);
                    } else {
                        getLog().warn("Invalid group count match for version pattern: " + versionSeparationPattern);
                    }
                }
            }
        }
        return new String[]{version, appVersionMajorString, appVersionMinorString};
    }

    /**
     * Runs once per "application" under "apInventory"; parentObj is that inventory object. The
     * application is added to desktopApps before its fields are read, so an exception later in the
     * method still leaves it in the list. An instance is created only when the inventory declares
     * a "sizeUnit".
     */
    private void parseDesktopApplication(JSONObject parentObj, JSONObject daObj)
            throws JSONException, IllegalAccessException, InvocationTargetException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Processing desktop application {}", daObj);
        }
        DefaultDesktopApplication deskApp = new DefaultDesktopApplication();

        if (desktopApps == null) {
            desktopApps = Optional.fromNullable(new ArrayList<DesktopApplication>());
        }
        desktopApps.get().add(deskApp);

        DesktopApplicationInstance deskAppInstance = null;

        StatisticUnit unit = parentObj.has("sizeUnit") ? getUnit(parentObj.getString("sizeUnit")) : null;
        if (unit != null) {
            if (desktopAppInstances == null) {
                desktopAppInstances = Optional.fromNullable(new ArrayList<DesktopApplicationInstance>());
            }

            deskAppInstance = new DesktopApplicationInstance();
            deskAppInstance.setDesktopApplication(deskApp);
            desktopAppInstances.get().add(deskAppInstance);
        }

        if (daObj.has("apName")) {
            // The single "apName" becomes a one-element set of process names.
            deskApp.setProcessNames(Sets.newHashSet(daObj.getString("apName")));
        }
        deskApp.setPublisher(getOptionalString(daObj, "publisher"));
        // Flags such as "thinap", "shellExts" and "DCOM" count as true only for the exact text
        // "1"; a missing key reads as "" and so as false.
        if (daObj.optString("thinap").equals("1")) {
            deskApp.setType(DesktopApplicationType.VMWARE_THINAPP);
        }
        deskApp.setInstallsShellExtensions(daObj.optString("shellExts").equals("1"));
        deskApp.setUsesDcom(daObj.optString("DCOM").equals("1"));
        if (daObj.has("package")) {
            String packageName = daObj.getString("package");
            // The type check must come after the "thinap" flag is applied, because only ThinApp
            // packages get their name through the configured format. With a format of "{0}
            // (virtual)", package "Editor" becomes "Editor (virtual)".
            if (deskApp.getType() == DesktopApplicationType.VMWARE_THINAPP) {
                packageName = MessageFormat.format(getVmwareThinAppNameFormat(), packageName);
            }
            deskApp.setName(packageName);
        }
        deskApp.setDescription(getOptionalString(daObj, "description"));

        String[] appVersion = null;
        if (daObj.has("version")) {
            // The application keeps the major part (or the whole string when no pattern matches),
            // and the instance gets the minor part.
            appVersion = getAppVersion(daObj.getString("version"));
            deskApp.setAppVersion(appVersion[0]);
            if (desktopAppInstances.get().size() > 0) {
                deskAppInstance.setMinorVersionDetails(appVersion[2]);
            }
        } else {
            deskApp.setAppVersion(getUnknownApplicationVersionString());
        }
        // "size" and "installTime" are optional. Through getInt, a missing size becomes 0 rather
        // than null.
        deskAppInstance.setSize(getInt(daObj, "size", true));
        deskAppInstance.setInstallDate(getDate(daObj, "installTime", true));
        deskApp.setSystemApplication(daObj.optString("systemProduct").equals("1"));
        if (daObj.has("services")) {
            // The count text must parse as a short; "40000" or a non-number throws
            // NumberFormatException.
            deskAppInstance.setNumberServicesProvided(new Short(daObj.getString("services")));
        }
        if (daObj.has("dependServices")) {
            deskAppInstance.setNumberServicesRequired(new Short(daObj.getString("dependServices")));
        }
        if (daObj.has("appSrc")) {
            deskAppInstance.setSource(new Short(daObj.getString("appSrc")));
        }
        if (daObj.has("drivers")) {
            deskAppInstance.setNumberDriversProvided(new Short(daObj.getString("drivers")));
        }

        // Passes the application and its instance as extra arguments, so
        // parseDesktopApplicationPatch must keep that four-argument signature.
        parseNestedCommon(daObj, "patches", "patch", "parseDesktopApplicationPatch", deskApp, deskAppInstance);
    }

    /**
     * Each patch becomes its own application, flagged as a patch and linked to its parent, with
     * its own instance. Both go into the shared lists, which the parent's parse must have created.
     * "patchName" is required; "installTime" is optional.
     */
    private void parseDesktopApplicationPatch(JSONObject parentObj, JSONObject patchObj,
            DesktopApplication patchParent, DesktopApplicationInstance patchParentInstance)
            throws JSONException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Processing desktop application patch {}", patchObj);
        }
        DesktopApplication patchApp = new DefaultDesktopApplication();
        patchApp.setPatch(true);
        patchApp.setParent(patchParent);
        desktopApps.get().add(patchApp);

        DesktopApplicationInstance patchAppInstance = new DesktopApplicationInstance();
        patchAppInstance.setDesktopApplication(patchApp);
        desktopAppInstances.get().add(patchAppInstance);

        patchApp.setName(patchObj.getString("patchName"));
        if (patchObj.has("installTime")) {
            patchAppInstance.setInstallDate(DateUtil.parseXsdDateTimeType(
                    patchObj.getString("installTime")));
        }

        // A patch with no version of its own inherits the parent's version and minor version
        // details.
        if (StringUtils.isEmpty(patchApp.getAppVersion())) {
            patchApp.setAppVersion(patchParent.getAppVersion());
            patchAppInstance.setMinorVersionDetails(patchParentInstance.getMinorVersionDetails());
        }

    }

    /**
     * Builds one optional mapping per entry: unit-adjusted values, plain values, normalized trends
     * and raw trends, in that order. Both trend kinds write into the single Trend created here, so
     * a property mapped to both "trend" and "trend_raw" ends up holding one Trend with both lists.
     * A null unit leaves the statistic values unconverted. The shared Trend is returned, or null
     * when neither trend list is given.
     */
    private Trend setCommonStatValues(SummaryReport report, final JSONObject jsonObj,
            final Object statObj,
            final List<Entry<String, String>> unitModifiedMappings,
            final List<Entry<String, String>> unmodifiedMappings,
            final List<Entry<String, String>> normTrendMappings,
            final List<Entry<String, String>> rawTrendMappings,
            StatisticUnit unit)
            throws IllegalAccessException, InvocationTargetException {
        Trend tempTrend = null;
        if (normTrendMappings != null || rawTrendMappings != null) {
            tempTrend = new Trend();
        }

        // One adjusting function serves all unit-modified mappings of this call.
        Function<String, Double> unitAdjustFunction = unit != null ? getAdjustUnitFunction(unit) : null;

        List<PropertyJsonMapping> mappings = new ArrayList<PropertyJsonMapping>();
        if (unitModifiedMappings != null) {
            for (Entry<String, String> entry : unitModifiedMappings) {
                mappings.add(new PropertyJsonMapping(entry.getKey(), entry.getValue(), false, 
                        unitAdjustFunction));
            }
        }

        if (unmodifiedMappings != null) {
            for (Entry<String, String> entry : unmodifiedMappings) {
                mappings.add(new PropertyJsonMapping(entry.getKey(), entry.getValue(), false, null));
            }
        }

        if (normTrendMappings != null) {
            for (Entry<String, String> entry : normTrendMappings) {
                mappings.add(new PropertyJsonMapping(entry.getKey(), entry.getValue(),
                        false, new NormalizedTrendFunction(report, tempTrend, isForceMinuteSamples())));
            }
        }

        if (rawTrendMappings != null) {
            for (Entry<String, String> entry : rawTrendMappings) {
                mappings.add(new PropertyJsonMapping(entry.getKey(), entry.getValue(), false,
                        new RawTrendFunction(report, tempTrend, isForceMinuteSamples(), unit)));
            }
        }

        setValues(jsonObj, statObj, mappings.toArray(new PropertyJsonMapping[0]));

        return tempTrend;
    }

    /**
     * Units come from the "processStats" container and are all required, since getString throws
     * when one is missing. Identity, timing and path fields come from the application object;
     * memory, CPU, I/O, page-fault and graphics figures come from its nested objects, and each is
     * scaled by its unit where a unit applies.
     */
    private ApplicationStatistics parseApplicationStatistic(JSONObject parentObj,
            JSONObject appStatObj, SummaryReport report)
            throws JSONException, InvocationTargetException, IllegalAccessException,
            NoSuchMethodException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Parsing process stat {}", appStatObj);
        }
        ApplicationStatistics appStat = new ApplicationStatistics();

        StatisticUnit cpuUnit = getUnit(parentObj.getString("cpuUnit"));
        StatisticUnit memoryUnit = getUnit(parentObj.getString("memoryUnit"));
        StatisticUnit ioUnit = getUnit(parentObj.getString("ioUnit"));
        StatisticUnit cpuTimeUnit = getUnit(parentObj.getString("cpuAvgUnit"));

        appStat.setCpuUnit(cpuUnit);
        appStat.setMemoryUnit(memoryUnit);
        appStat.setIoUnit(ioUnit);
        appStat.setCpuTimeUnit(cpuTimeUnit);

        // The "owner" mapping must stay before "userOsId": the os_id converter falls back to
        // looking the user up by OS identifier only when the uid lookup has left the owner null.
        setValues(appStatObj, appStat,
                PropertyJsonMapping.mapping("name", "apName"),
                PropertyJsonMapping.mapping("windowTitle", "windowTitle"),
                PropertyJsonMapping.mapping("arguments", "args"),
                PropertyJsonMapping.mapping("pid", "Id"),
                new PropertyJsonMapping("ownerName", "userName", true,
                        new Function<String, String>() {
                    // Looks up the portal's privacy setting for every application parsed, so
                    // privatization follows the current portal configuration.
                    public String apply(String source) {
                        return privatizeStringIfNecessary(source, getPortalDao().getPortal().isUserPrivacyEnabled());
                    }
                }),
                new PropertyJsonMapping("owner", "tuid", false,
                        new Function<String, User>() {
                    public User apply(String input) {
                        User user = getUser(Integer.parseInt(input));
                        if (user == null) {
                            containsInvalidUids = true;
                        }
                        return user;
                    }
                }),
                new PropertyJsonMapping("userOsId", "os_id", false,
                        new Function<String, String>() {
                    public String apply(String input) {
                        String osId = input;
                        if (StringUtils.isNotEmpty(osId) && appStat.getOwner() == null) {
                            appStat.setOwner(getUser(osId));
                        }
                        return osId;
                    }
                }),
                new PropertyJsonMapping("nonResponsive", "non_responsive", false, STRING_BOOLEAN_FUNCTION),
                new PropertyJsonMapping("startTime", "startTime", false, XSD_DATE_TIME_STRING_DATE_FUNCTION),
                new PropertyJsonMapping("endTime", "endTime", false, XSD_DATE_TIME_STRING_DATE_FUNCTION),
                PropertyJsonMapping.mapping("launchDelayMs", "launchDelay"),
                new PropertyJsonMapping("path", "path", true, new Function<String, String>() {
                    // "path" is required, and backslashes become forward slashes:
                    // "C:\Apps\tool.exe" becomes "C:/Apps/tool.exe". An empty path becomes null.
                    public String apply(String input) {
                        return StringUtils.isNotEmpty(input) ? input.replace('\\', '/') : null;
                    }
                })
        );
        
        JSONObject memStats = appStatObj.getJSONObject("memory");
        Map<String, String> stdStats = new HashMap<String, String>();
        stdStats.put("averageMemory", "memAvg");
        stdStats.put("peakMemory", "memPeak");
        stdStats.put("minMemory", "memMin");

        // The memory average, peak and minimum are scaled by the memory unit, and both trend keys
        // feed the single memoryTrends property.
        setCommonStatValues(report, memStats, appStat, Lists.newArrayList(
                Maps.immutableEntry("averageMemory", "memAvg"),
                Maps.immutableEntry("peakMemory", "memPeak"),
                Maps.immutableEntry("minMemory", "memMin")),
                null,
                Lists.newArrayList(Maps.immutableEntry("memoryTrends", "trend")),
                Lists.newArrayList(Maps.immutableEntry("memoryTrends", "trend_raw")),
                memoryUnit);

        // The "cpu" object and its "user" and "system" children are required. The total CPU value
        // is stored without unit scaling, while average, peak and minimum go through the CPU unit.
        JSONObject userCpuStats = appStatObj.getJSONObject("cpu").getJSONObject("user");
        setCommonStatValues(report, userCpuStats, appStat, Lists.newArrayList(
                Maps.immutableEntry("userAverageCpu", "cpuAvg"),
                Maps.immutableEntry("userPeakCpu", "cpuPeak"),
                Maps.immutableEntry("userMinCpu", "cpuMin")),
                Lists.newArrayList(
                Maps.immutableEntry("userTotalCpu", "cpuTotal")),
                Lists.newArrayList(
                Maps.immutableEntry("userCpuTrends", "trend")),
                Lists.newArrayList(
                Maps.immutableEntry("userCpuTrends", "trend_raw")),
                cpuUnit);


        JSONObject systemCpuStats = appStatObj.getJSONObject("cpu").getJSONObject("system");
        setCommonStatValues(report, systemCpuStats, appStat, Lists.newArrayList(
                Maps.immutableEntry("systemAverageCpu", "cpuAvg"),
                Maps.immutableEntry("systemPeakCpu", "cpuPeak"),
                Maps.immutableEntry("systemMinCpu", "cpuMin")),
                Lists.newArrayList(
                Maps.immutableEntry("systemTotalCpu", "cpuTotal")),
                Lists.newArrayList(
                Maps.immutableEntry("systemCpuTrends", "trend")),
                Lists.newArrayList(
                Maps.immutableEntry("systemCpuTrends", "trend_raw")),
                cpuUnit);

        // The overall I/O average, peak and minimum are required, since getDouble is called with
        // optional false.
        appStat.setAverageIo(adjustValueForUnit(getDouble(
                appStatObj.getJSONObject("io"), "ioAvg", false), ioUnit));
        appStat.setPeakIo(adjustValueForUnit(getDouble(
                appStatObj.getJSONObject("io"), "ioPeak", false), ioUnit));
        appStat.setMinIo(adjustValueForUnit(getDouble(
                appStatObj.getJSONObject("io"), "ioMin", false), ioUnit));


        // Read and write I/O groups are optional as a group, keyed on their average. Once the
        // average is present, the peak and minimum must be present too.
        if (appStatObj.getJSONObject("io").has("rdIoAvg")) {
            appStat.setAverageReadIo(adjustValueForUnit(getDouble(
                    appStatObj.getJSONObject("io"), "rdIoAvg", false), ioUnit));
            appStat.setPeakReadIo(adjustValueForUnit(getDouble(
                    appStatObj.getJSONObject("io"), "rdIoPeak", false), ioUnit));
            appStat.setMinReadIo(adjustValueForUnit(getDouble(
                    appStatObj.getJSONObject("io"), "rdIoMin", false), ioUnit));
        }

        // IOPS values pass a null unit, so they are stored as they arrive.
        if (appStatObj.getJSONObject("io").has("rdIopsAvg")) {
            appStat.setAverageReadIops(adjustValueForUnit(getDouble(
                    appStatObj.getJSONObject("io"), "rdIopsAvg", false), null));
            appStat.setPeakReadIops(adjustValueForUnit(getDouble(
                    appStatObj.getJSONObject("io"), "rdIopsPeak", false), null));
            appStat.setMinReadIops(adjustValueForUnit(getDouble(
                    appStatObj.getJSONObject("io"), "rdIopsMin", false), null));
        }

        if (appStatObj.getJSONObject("io").has("wrIoAvg")) {
            appStat.setAverageWriteIo(adjustValueForUnit(getDouble(
                    appStatObj.getJSONObject("io"), "wrIoAvg", false), ioUnit));
            appStat.setPeakWriteIo(adjustValueForUnit(getDouble(
                    appStatObj.getJSONObject("io"), "wrIoPeak", false), ioUnit));
            appStat.setMinWriteIo(adjustValueForUnit(getDouble(
                    appStatObj.getJSONObject("io"), "wrIoMin", false), ioUnit));
        }

        if (appStatObj.getJSONObject("io").has("wrIopsAvg")) {
            appStat.setAverageWriteIops(adjustValueForUnit(getDouble(
                    appStatObj.getJSONObject("io"), "wrIopsAvg", false), null));
            appStat.setPeakWriteIops(adjustValueForUnit(getDouble(
                    appStatObj.getJSONObject("io"), "wrIopsPeak", false), null));
            appStat.setMinWriteIops(adjustValueForUnit(getDouble(
                    appStatObj.getJSONObject("io"), "wrIopsMin", false), null));
        }

        // Page-fault figures are required and scaled with the I/O unit; the graphics ("gdi")
        // figures below are required and unscaled.
        appStat.setAveragePageFault(adjustValueForUnit(getDouble(
                appStatObj.getJSONObject("pagefault"), "pageFaultAvg", false), ioUnit));
        appStat.setPeakPageFault(adjustValueForUnit(getDouble(
                appStatObj.getJSONObject("pagefault"), "pageFaultPeak", false), ioUnit));
        appStat.setMinPageFault(adjustValueForUnit(getDouble(
                appStatObj.getJSONObject("pagefault"), "pageFaultMin", false), ioUnit));
        appStat.setGraphicsIntensityAverage(adjustValueForUnit(getDouble(
                appStatObj.getJSONObject("gdi"), "gdiAvg", false), null));
        appStat.setGraphicsIntensityPeak(adjustValueForUnit(getDouble(
                appStatObj.getJSONObject("gdi"), "gdiPeak", false), null));
        appStat.setGraphicsIntensityMin(adjustValueForUnit(getDouble(
                appStatObj.getJSONObject("gdi"), "gdiMin", false), null));

        return appStat;
    }

    /**
     * parentObj is the "monitorAgentDescriptor" object. The start and end dates must be set before
     * the process statistics are parsed, because the trend functions read them to stretch samples
     * to one per minute.
     */
    private void parseReport(JSONObject parentObj, JSONObject reportObj)
            throws JSONException, IllegalAccessException, InvocationTargetException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Processing report: {}", reportObj);
        }

        if (reports == null) {
            reports = Optional.fromNullable(new ArrayList<SummaryReport>());
        }

        SummaryReport report = new SummaryReport();
        reports.get().add(report);

        report.setStartDate(DateUtil.parseXsdDateTimeType(reportObj.getString("startTime")));
        report.setEndDate(DateUtil.parseXsdDateTimeType(reportObj.getString("endTime")));
        // "statsError" may be absent (null list), a single entry or repeated entries.
        report.setErrors(this.<String>getAllObjects(reportObj.opt("statsError")));

        // The inventory pass runs only for its side effects on the desktop application lists.
        parseNestedCommon(reportObj, "apInventory", "application", "parseDesktopApplication");
        
        // The report is passed as an extra argument so each statistic's trend functions can read
        // its dates.
        report.setApplicationStatistics(parseNestedCommon(reportObj, "processStats", "application",
                "parseApplicationStatistic", report));

        // Marks services as parsed-but-absent only when nothing has set them yet.
        if (applicationServices == null) {
            applicationServices = Optional.fromNullable(null);
        }
    }

    /**
     * Shares parseReports; the instances are filled only by the desktop application and patch
     * parses.
     */
    public Collection<DesktopApplicationInstance> getDesktopApplicationInstances() {
        if (desktopAppInstances == null) {
            parseReports();
        }
        return desktopAppInstances.orNull();
    }

    /**
     * After a report pass this field holds absent, so this getter returns null.
     */
    public Collection<ApplicationService> getApplicationServices() {
        if (applicationServices == null) {
            parseReports();
        }
        return applicationServices.orNull();
    }

    /**
     * Reports whether any parsed "tuid" failed to resolve to a user.
     */
    public boolean containsInvalidUids() {
        return containsInvalidUids;
    }

    /**
     * "keyword" and "value" are both required, and a missing one becomes IllegalArgumentException.
     * A repeated keyword overwrites the earlier value, and a null object is skipped.
     */
    private void parseCustomUserField(final JSONObject obj,
            final Map<String, String> customUserFields) {
        if (obj != null) {
            try {
                customUserFields.put(obj.getString("keyword"), obj.getString("value"));
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid custom-user-field: " + obj, e);
            }
        }
    }

    public Map<String, String> getCustomUserFields() {
        if (this.customUserFields == null) {
            Map<String, String> customUserFields = null;
            JSONObject userObj = updateRequest.optJSONObject("user");
            if (userObj != null) {
                // "ClientData" may be a single element or repeated elements, and getAllObjects
                // turns both into a list.
                Object obj = userObj.opt("ClientData");
                try {
                    List<JSONObject> cufObjs = getAllObjects(obj);
                    customUserFields = new HashMap<String, String>(cufObjs.size());
                    for (JSONObject cufObj : cufObjs) {
                        parseCustomUserField(cufObj, customUserFields);
                    }
                } catch (JSONException e) {
                    throw new IllegalArgumentException("Invalid custom-user-field JSON", e);
                }
            }
            this.customUserFields = Optional.fromNullable(customUserFields);
        }

        return this.customUserFields.orNull();
    }

    /**
     * Returns null when there is no "machine" object, but "" when "machine" exists without a
     * "type", because optString uses an empty default.
     */
    public String getHardwareType() {
        return updateRequest.has("machine")
                ? updateRequest.optJSONObject("machine").optString("type")
                : null;
    }

    private String parseServerRole(JSONObject obj) throws JSONException {
        return obj.getString("content");
    }

    /**
     * "role" may be a single element or repeated elements; duplicates collapse in the set. A
     * "server_roles" object without "role" throws IllegalArgumentException.
     */
    public Set<String> getServerRoles() {
        if (this.serverRoles == null) {
            Set<String> serverRoles = null;
            JSONObject serverRolesObj = updateRequest.optJSONObject("server_roles");
            if (serverRolesObj != null) {
                try {
                    serverRoles = new HashSet<String>(getAllObjects(
                            serverRolesObj.get("role")));
                } catch (JSONException e) {
                    throw new IllegalArgumentException("Invalid server-role JSON", e);
                }
            }
            this.serverRoles = Optional.fromNullable(serverRoles);
        }

        return this.serverRoles.orNull();
    }

    /**
     * The root element of the XML must be "update", otherwise getJSONObject throws and the failure
     * is rethrown as IOException. The XML converter also turns numeric-looking text into numbers,
     * which is why the getters read values through the numeric accessors.
     */
    public void parseUpdateRequest(String updateRequest) throws IOException {
        try {
            this.updateRequest = XML.toJSONObject(
                    updateRequest).getJSONObject("update");
            if (getLog().isTraceEnabled()) {
                getLog().trace(this.updateRequest.toString(PRETTY_PRINT_INDENT_FACTOR));
            }
        } catch (JSONException e) {
            throw new IOException("Error in XML->JSON conversion", e);
        }
    }

    /**
     * Links one bean property path to one JSON key. It also records whether that key is required
     * and an optional converter for the raw value before BeanUtils assigns it.
     */
    private static class PropertyJsonMapping<B, A> {

        private String propertyName;
        private String jsonKeyName;
        private boolean required;
        /**
         * Protected so StatisticMapping can choose a converter after the super constructor has
         * run.
         */
        protected Function<B, A> converterFunction;

        PropertyJsonMapping(String propertyName, String jsonKeyName, boolean required, Function<B, A> converterFunction) {
            this.propertyName = propertyName;
            this.jsonKeyName = jsonKeyName;
            this.required = required;
            this.converterFunction = converterFunction;
        }

        /**
         * An optional mapping with no converter; the raw JSON value goes straight to BeanUtils.
         */
        static PropertyJsonMapping mapping(String propertyName, String jsonKeyName) {
            return new PropertyJsonMapping(propertyName, jsonKeyName, false, null);
        }

        /**
         * A required mapping with no converter, so setValues throws when the key is missing.
         */
        static PropertyJsonMapping requiredMapping(String propertyName, String jsonKeyName) {
            return new PropertyJsonMapping(propertyName, jsonKeyName, true, null);
        }
    }

    /**
     * Upper-cases the input before Enum.valueOf, so "network" is looked up as NETWORK. Null input
     * throws NullPointerException, and an unknown name throws IllegalArgumentException, which is
     * why the mappings that use it are required.
     */
    private static class StringEnumFunction<T extends Enum<T>>
            implements Function<String, T> {

        private Class<T> enumClass;

        private StringEnumFunction(Class<T> enumClass) {
            this.enumClass = enumClass;
        }

        public T apply(String input) {
            return Enum.valueOf(enumClass, input.toUpperCase());
        }
    }

    private static class StringBooleanFunction
            implements Function<String, Boolean> {

        /**
         * Only the exact text "1" is true; "true", "0", "" and null are all false.
         */
        public Boolean apply(String input) {
            return StringUtils.isNotEmpty(input) && input.equals("1");
        }
    }

    private static class XsdDateTimeStringDateFunction
            implements Function<String, Date> {

        /**
         * Null or empty input gives null, which makes this converter usable on optional keys.
         */
        public Date apply(String input) {
            return StringUtils.isNotEmpty(input) ? DateUtil.parseXsdDateTimeType(input) : null;
        }
    }

    /**
     * Parses the text as a Double and rescales it by unit: PERCENT divides by the configured
     * divisor, HUNDREDTHS by 100 and MILLISECONDS by 1000, and every other unit keeps the value.
     * "1500" in MILLISECONDS gives 1.5, and "75" in HUNDREDTHS gives 0.75. Empty input gives null;
     * text that is not a number throws NumberFormatException.
     */
    private static class AdjustUnitFunction
            implements Function<String, Double> {

        private StatisticUnit unit;
        private int cpuPercentDivisor;

        private AdjustUnitFunction(StatisticUnit unit, int cpuPercentDivisor) {
            this.unit = unit;
            this.cpuPercentDivisor = cpuPercentDivisor;
        }

        public Double apply(String input) {
            Double newValue = null;
            if (StringUtils.isNotEmpty(input)) {
                Double value = new Double(input);
                newValue = value;
                if (unit != null) {
                    switch (unit) {
                        case PERCENT:
                            newValue = new Double(value / cpuPercentDivisor);
                            break;
                        case HUNDREDTHS:
                            newValue = new Double(value / 100.0);
                            break;
                        case MILLISECONDS:
                            newValue = new Double(value / 1000.0);
                            break;
                    }
                }
            }

            return newValue;
        }
    }

    /**
     * Each instance is bound to the report whose dates set the sample length and to the Trend it
     * fills, which setCommonStatValues shares between the normalized and raw mappings.
     */
    private static abstract class AbstractTrendFunction
            implements Function<String, Trend> {

        private SummaryReport currentReport;
        private Trend currentTrend;
        private boolean extendMinuteSamples;
        private Logger log = LoggerFactory.getLogger(getClass());

        private AbstractTrendFunction(SummaryReport currentReport, Trend currentTrend,
                boolean extendMinuteSamples) {
            this.currentReport = currentReport;
            this.currentTrend = currentTrend;
            this.extendMinuteSamples = extendMinuteSamples;
        }

        protected Trend getCurrentTrend() {
            return currentTrend;
        }

        /**
         * When extension is on, it repeats each sample so the list approaches one value per minute
         * of the report. Take a 58-minute report with 12 values: the sample length is round(58/12)
         * = 5 and the full samples are 58/5 = 11, leaving 12 - 11 = 1. The first 11 values are
         * each repeated 5 times (55 entries), then the last value is added once, giving 56. A
         * sample length of 1 or less returns the list unchanged.
         */
        private List<Double> extendTrendValues(List<Double> currentValues) {
            List<Double> newValues = currentValues;
            if (extendMinuteSamples
                    && currentValues != null) {
                float reportLengthMin = Math.round(((currentReport.getEndDate().getTime()
                        - currentReport.getStartDate().getTime()) / 60000F));
                int sampleLengthMin = Math.round(reportLengthMin / currentValues.size());
                int fullSamples = (int)reportLengthMin / sampleLengthMin;
                int sampleRemainMin = currentValues.size() - fullSamples;
                if (log.isDebugEnabled()) {
                    log.debug("Attempting to extend trend values.  Report start {}, end {}, "
                            + " length {}, # samples {}, sample length min {}, sample remainder {}",
                            currentReport.getStartDate().getTime(), currentReport.getEndDate().getTime(), reportLengthMin,
                            currentValues.size(), sampleLengthMin, sampleRemainMin);
                }

                if (sampleLengthMin > 1) {
                    // Iterates over a copy, so removing through the iterator does not touch the
                    // caller's list.
                    currentValues = new ArrayList<Double>(currentValues);
                    newValues = new ArrayList<Double>(currentValues.size() * sampleLengthMin);
                    Iterator<Double> cvIt = currentValues.iterator();
                    Double sample = null;
                    while (cvIt.hasNext()) {
                        sample = cvIt.next();
                        for (int i = 0; i < sampleLengthMin; i++) {
                            newValues.add(sample);
                        }
                        cvIt.remove();
                        // Stops once the full samples are written, so the leftover values are
                        // handled by the remainder step below.
                        if (newValues.size() == (sampleLengthMin * fullSamples)) {
                            // All full samples processed
                            break;
                        }
                    }

                    if (sampleRemainMin > 0) {
                        sample = cvIt.next();
                        for (int i = 0; i < sampleRemainMin; i++) {
                            newValues.add(sample);
                        }

                        cvIt.remove();
                        if (cvIt.hasNext()) {
                            // not expected
                            log.warn("Excessive short samples found");
                            return newValues;
                        }
                    }
                }
            }
            return newValues;
        }

        /**
         * Each character is one decimal digit, so "0379" becomes [0, 3, 7, 9]. Character.digit
         * gives -1 for a character that is not a digit.
         */
        protected List<Double> normalizedTrendStringToList(String trendString) {
            List<Double> trendList = new ArrayList<Double>(trendString.length());
            for (int i = 0; i < trendString.length(); i++) {
                trendList.add(new Double(Character.digit(trendString.charAt(i), 10)));
            }
            return extendTrendValues(trendList);
        }

        /**
         * Splits on commas, with empty tokens stored as null: "1.5,,2" gives [1.5, null, 2.0].
         * String.split drops trailing empty tokens, so "1,2," gives two values.
         */
        protected List<Double> rawTrendStringToList(String trendString, StatisticUnit adjUnit) {
            String[] values = trendString.split(",");
            List<Double> trendList = new ArrayList<Double>(values.length);
            for (int i = 0; i < values.length; i++) {
                Double value = StringUtils.isNotEmpty(values[i])
                        ? Double.valueOf(values[i]) : null;
                trendList.add(value);
            }
            return extendTrendValues(trendList);
        }
    }

    private static class NormalizedTrendFunction
            extends AbstractTrendFunction {

        private NormalizedTrendFunction(SummaryReport currentReport, Trend currentTrend,
                boolean extendMinuteSamples) {
            super(currentReport, currentTrend, extendMinuteSamples);
        }

        /**
         * Sets the normalized list on the shared Trend and returns that same Trend, so BeanUtils
         * assigns one object per statistic. Empty input leaves the Trend untouched but still
         * returns it.
         */
        public Trend apply(String input) {
            Trend currentTrend = getCurrentTrend();
            if (StringUtils.isNotEmpty(input)) {
                currentTrend.setNormalized(normalizedTrendStringToList(input));
            }
            return currentTrend;
        }
    }

    private class RawTrendFunction
            extends AbstractTrendFunction {

        private StatisticUnit unit;

        private RawTrendFunction(SummaryReport currentReport, Trend currentTrend,
                boolean extendMinuteSamples, StatisticUnit unit) {
            super(currentReport, currentTrend, extendMinuteSamples);
            this.unit = unit;
        }

        /**
         * Same as the normalized function, but it fills the raw list.
         */
        public Trend apply(String input) {
            Trend currentTrend = getCurrentTrend();
            if (StringUtils.isNotEmpty(input)) {
                currentTrend.setRaw(rawTrendStringToList(input, unit));
            }
            return currentTrend;
        }
    }

    /**
     * Chooses the converter from the statistic type and unit, instead of taking one from the
     * caller.
     */
    private static class StatisticMapping
            extends PropertyJsonMapping {

        /**
         * Kinds of statistic value a StatisticMapping can convert.
         */
        enum Type {

            STANDARD,
            TREND_NORMALIZED,
            TREND_RAW;
        }

        public StatisticMapping(SummaryReport report, String propertyName,
                String jsonKeyName, boolean required, Type statType, StatisticUnit unit,
                Trend currentTrend, int cpuPercentDivisor, boolean extendMinuteSamples) {
            super(propertyName, jsonKeyName, required, null);
            switch (statType) {
                case STANDARD:
                    // A STANDARD statistic without a unit keeps a null converter, so its raw value
                    // is assigned directly.
                    if (unit != null) {
                        converterFunction = new AdjustUnitFunction(unit, cpuPercentDivisor);
                    }
                    break;
                case TREND_NORMALIZED:
                    converterFunction = new NormalizedTrendFunction(report, currentTrend, extendMinuteSamples);
                    break;
            }
        }
    }

    /**
     * This and the getters below return null whatever the request holds.
     */
    public Collection<String[]> getNfsFilesystems() {
        return null;
    }

    public Collection<InetAddress> getDefaultRoutes() {
        return null;
    }

    public Collection<String> getDnsServers() {
        return null;
    }

    public Collection<String> getNtpServers() {
        return null;
    }

    public Collection<String> getSsids() {
        return null;
    }
}
