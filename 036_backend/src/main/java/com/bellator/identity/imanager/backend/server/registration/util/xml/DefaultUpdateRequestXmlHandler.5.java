package com.bellator.identity.imanager.backend.server.registration.util.xml;
import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.CpuInformation;
import com.bellator.identity.common.data.DiskInformation;
import com.bellator.identity.common.data.DisplayInformation;
import com.bellator.identity.common.data.ExternalDeviceInformation;
import com.bellator.identity.common.data.GpuInformation;
import com.bellator.identity.common.data.HardwareInformation;
import com.bellator.identity.common.data.PrinterDetails;
import com.bellator.identity.common.data.PrinterType;
import com.bellator.identity.common.data.stats.DisplayProtocolStatistics;
import com.bellator.identity.common.data.stats.SessionStatistic;
import com.bellator.identity.common.data.stats.SummaryReport;

import java.awt.Dimension;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills report, hardware, health and NFS data from an update request. parseState
 * records which section is open. Each endElement method handles end tags for one state and moves
 * back to the enclosing state when that section's own tag closes. Names such as model, name, type
 * and Version recur in several sections, so the state alone decides which object a value goes to.
 * All progress lives in instance fields, so one instance can serve only one parse at a time.
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler implements UpdateRequestXmlHandler {
    private static final Logger LOG;

    private static final Set<String> DISPLAY_PROTO_MULTI_LEVEL_CHILDREN;
    private static final Set<String> DISPLAY_PROTO_CHILDREN;
    /**
     * Holds the health report XML as it is rebuilt from its child elements.
     */
    private final StringBuffer xmlBuffer = new StringBuffer();

    private SummaryReport      currentReport            = null;
    private SessionStatistic   curSessionStat;
    private XmlParseState      parseState               = XmlParseState.IN_UPDATE_XML;
    private HardwareInformation hardwareInformation;
    private String              healthReport;
    private String              hardwareType;
    /**
     * Each array holds one NFS entry: index 0 from local, index 1 from remote.
     */
    private List<String[]>            nfsFilesystems;
    /**
     * Non-null only while a multi-level stats element is open. It then collects one map per child
     * stats element.
     */
    private List<Map<String, String>> displayProtoMultiLevelStatMap;
    /**
     * Fields of the stats element currently being read.
     */
    private Map<String, String>       displayProtoStatMap;

    private void endElementDisplayProtocolSessionChild(String uri, String localName, String qName, String elementValue,
            final XmlParseState multiNextState, final XmlParseState singleNextState) throws SAXException {
        if (DISPLAY_PROTO_CHILDREN.contains(localName)) { // end of a stats element: store the collected stats map
            // A non-null list means this stats element sits inside a multi-level element such as
            // usbs. Its map then becomes one more entry of that list instead of being set on the
            // statistics object.
            if (displayProtoMultiLevelStatMap != null) {
                displayProtoMultiLevelStatMap.add(displayProtoStatMap);
            } else {
                // The target depends on the state to return to. In the session-stats state it is
                // curSessionStat; otherwise it is the last entry of the report's display protocol
                // statistics. That collection must be a List with at least one entry, or the cast
                // or get(size - 1) throws.
                Object statObj = (singleNextState == XmlParseState.IN_STATS_USER_SESSION_SESSION_STATS) ?
                        curSessionStat : ((List<?>) currentReport.getDisplayProtocolStatistics()).get(currentReport.getDisplayProtocolStatistics().size() - 1);
                switch (localName) {

                case "sessiondata":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setSessionDataStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setSessionDataStats(displayProtoStatMap);
                    }
                    break;

                case "client":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setClientStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setClientStats(displayProtoStatMap);
                    }
                    break;

                case "network":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setNetworkStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setNetworkStats(displayProtoStatMap);
                    }
                    break;

                case "branchRepeater":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setBranchRepeaterStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setBranchRepeaterStats(displayProtoStatMap);
                    }
                    break;

                case "mediaStream":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setMediaStreamStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setMediaStreamStats(displayProtoStatMap);
                    }
                    break;

                case "flash":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setFlashStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setFlashStats(displayProtoStatMap);
                    }
                    break;

                case "graphic":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setGraphicStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setGraphicStats(displayProtoStatMap);
                    }
                    break;

                case "D3D":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setD3dStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setD3dStats(displayProtoStatMap);
                    }
                    break;

                case "thinwire":
                    if (statObj instanceof SessionStatistic) {
                        ((SessionStatistic)statObj).setThinwireStats(displayProtoStatMap);
                    } else {
                        ((DisplayProtocolStatistics)statObj).setThinwireStats(displayProtoStatMap);
                    }
                    break;

                // The switch must list every name in DISPLAY_PROTO_CHILDREN. A name added to the
                // set without a case fails here at parse time.
                default:
                    throw new IllegalStateException("Unmapped nested display proto stat: " + localName);
                }
            }
            // Cleared so that fields read after this element cannot land in the map just stored.
            displayProtoStatMap = null;
            // Inside a multi-level element the state goes back to the multi-child state, so the
            // next sibling is collected into the same list. Otherwise it returns to the
            // single-level state.
            parseState = (displayProtoMultiLevelStatMap != null) ? multiNextState : singleNextState;
        } else if (elementValue != null) {
            // Any other element that ends with a value is one field of the stats map being built.
            // The map must already exist here, or this throws NullPointerException. Elements that
            // end with no value are skipped.
            displayProtoStatMap.put(localName, elementValue);
        }
    }

    private void endElementDisplayProtocolSessionMultiChild(String uri, String localName, String qName, String elementValue,
            final XmlParseState nextState) throws SAXException {
        if (DISPLAY_PROTO_MULTI_LEVEL_CHILDREN.contains(localName)) { // end of a multi-level stats element: store the collected list of stats maps
            Object statObj = (nextState == XmlParseState.IN_STATS_USER_SESSION_SESSION_STATS) ?
                    curSessionStat : ((List<?>) currentReport.getDisplayProtocolStatistics()).get(currentReport.getDisplayProtocolStatistics().size() - 1);
            switch (localName) {

            case "usbs":
                if (statObj instanceof SessionStatistic) {
                    ((SessionStatistic)statObj).setUsbStats(displayProtoMultiLevelStatMap);
                } else {
                    ((DisplayProtocolStatistics)statObj).setUsbStats(displayProtoMultiLevelStatMap);
                }
                break;

            case "printers":
                if (statObj instanceof SessionStatistic) {
                    ((SessionStatistic)statObj).setPrinterStats(displayProtoMultiLevelStatMap);
                } else {
                    ((DisplayProtocolStatistics)statObj).setPrinterStats(displayProtoMultiLevelStatMap);
                }
                break;

            case "smartcards":
                if (statObj instanceof SessionStatistic) {
                    ((SessionStatistic)statObj).setSmartCardStats(displayProtoMultiLevelStatMap);
                } else {
                    ((DisplayProtocolStatistics)statObj).setSmartCardStats(displayProtoMultiLevelStatMap);
                }
                break;

            case "scanners":
                if (statObj instanceof SessionStatistic) {
                    ((SessionStatistic)statObj).setScannerStats(displayProtoMultiLevelStatMap);
                } else {
                    ((DisplayProtocolStatistics)statObj).setScannerStats(displayProtoMultiLevelStatMap);
                }
                break;

            case "CDMs":
                if (statObj instanceof SessionStatistic) {
                    ((SessionStatistic)statObj).setCdmStats(displayProtoMultiLevelStatMap);
                } else {
                    ((DisplayProtocolStatistics)statObj).setCdmStats(displayProtoMultiLevelStatMap);
                }
                break;

            case "audioXAs":
                if (statObj instanceof SessionStatistic) {
                    ((SessionStatistic)statObj).setAudioXaStats(displayProtoMultiLevelStatMap);
                } else {
                    ((DisplayProtocolStatistics)statObj).setAudioXaStats(displayProtoMultiLevelStatMap);
                }
                break;

            // Same rule for DISPLAY_PROTO_MULTI_LEVEL_CHILDREN: every name in the set needs a case
            // here.
            default:
                throw new IllegalStateException("Unmapped nested display proto stat: " + localName);
            }
            // Cleared so that a later single-level stats element is set directly on its owner
            // rather than appended to this list.
            displayProtoMultiLevelStatMap = null;
            parseState = nextState;
        } else {
            // In this state only the closing tag of the multi-level element is expected, because
            // the children's own end tags are handled in the child state. Any other tag means the
            // state and the document disagree.
            throw new IllegalStateException("Invalid end-element " + localName + " found in display protocol multi-child stat");
        }
    }

    private void endElementHardwareBios(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("bios")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        } else if (localName.equals("Vendor")) {
            hardwareInformation.getBiosInformation().setVendor(elementValue);
        } else if (localName.equals("SMBBIOS")) {
            hardwareInformation.getBiosInformation().setSmbBios(elementValue);
        } else if (localName.equals("Version")) {
            hardwareInformation.getBiosInformation().setVersion(elementValue);
        } else if (localName.equals("Revision")) {
            hardwareInformation.getBiosInformation().setRevision(elementValue);
        } else if (localName.equals("releaseDate")) {
            hardwareInformation.getBiosInformation().setReleaseDate(DateUtil.parseXsdDateTimeType(elementValue));
        }
        else if (localName.equals("uefi_enabled")) {
            // Only the exact value 1 enables UEFI; any other text sets false. A missing value
            // throws NullPointerException.
            hardwareInformation.getBiosInformation().setUefiEnabled(elementValue.equals("1") ? Boolean.TRUE: Boolean.FALSE );
        }
    }

    /**
     * Each value goes to the last CpuInformation in the list, so a cpu entry must exist before its
     * children end. logicalcores is narrowed to short, so a count above 32767 wraps: 40000 becomes
     * -25536. A non-numeric speed throws NumberFormatException.
     */
    private void endElementHardwareCpu(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("cpu")) {
            parseState = XmlParseState.IN_CPU_LIST_XML;
        } else if (localName.equals("cores")) {
            ((List<CpuInformation>) hardwareInformation.getCpus()).get(hardwareInformation.getCpus().size() - 1).setCoreCount(
                    stringToInteger(elementValue, localName, true));
        } else if (localName.equals("logicalcores")) {
            ((List<CpuInformation>) hardwareInformation.getCpus()).get(hardwareInformation.getCpus().size() - 1).setLogicalCoreCount(
                    stringToInteger(elementValue, localName, true).shortValue());
        } else if (localName.equals("speed")) {
            ((List<CpuInformation>) hardwareInformation.getCpus()).get(hardwareInformation.getCpus().size() - 1).setSpeedMhz(new Float(elementValue));
        } else if (localName.equals("model")) {
            ((List<CpuInformation>) hardwareInformation.getCpus()).get(hardwareInformation.getCpus().size() - 1).setModel(elementValue);
        }
    }

    private void endElementHardwareCpus(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("cpus")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        }
    }

    private void endElementHardwareDevice(String uri, String localName, String qName, String elementValue) throws SAXException {
        // A device has no child fields. Its text content becomes the description of the last
        // device added, set when the device tag itself closes.
        if (localName.equals("device")) {
            ((List<ExternalDeviceInformation>) hardwareInformation.getExternalDevices()).get(hardwareInformation.getExternalDevices().size() - 1).setDescription(elementValue);
            parseState = XmlParseState.IN_DEVICES_LIST_XML;
        }
    }

    private void endElementHardwareDevices(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("devices")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        }
    }

    private void endElementHardwareDisk(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("disk")) {
            parseState = XmlParseState.IN_HARDWARE_DISKS;
        } else {
            // This is fetched for every child tag, so at least one disk must have been added
            // before its fields end. Numeric fields throw NumberFormatException on bad input,
            // while unknown tags are only logged.
            DiskInformation currentDisk = ((List<DiskInformation>) hardwareInformation.getDisks()).get(hardwareInformation.getDisks().size() - 1);
            if (localName.equals("name")) {
                currentDisk.setName(elementValue);
            } else if (localName.equals("make")) {
                currentDisk.setMake(elementValue);
            } else if (localName.equals("model")) {
                currentDisk.setModel(elementValue);
            } else if (localName.equals("serialNo")) {
                currentDisk.setSerialNumber(elementValue);
            } else if (localName.equals("interface")) {
                currentDisk.setInterfaceType(elementValue);
            } else if (localName.equals("type")) {
                currentDisk.setType(elementValue);
            } else if (localName.equals("capacity")) {
                currentDisk.setCapacityKb(Long.parseLong(elementValue));
            } else if (localName.equals("rpms")) {
                currentDisk.setRotationalSpeed(Integer.parseInt(elementValue));
            } else if (localName.equals("mediaType")) {
                currentDisk.setMediaType(elementValue);
            } else if (localName.equals("partitions")) {
                currentDisk.setPartitionCount(Integer.parseInt(elementValue));
            } else {
                LOG.warn("Unexpected disk element {}, value {}", localName, elementValue);
            }
        }
    }

    private void endElementHardwareDisks(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("disks")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        }
    }

    private void endElementHardwareDisplay(String uri, String localName, String qName, String elementValue) throws SAXException {
        // This is the last display in the list, or null when none has been added. Every field
        // setter below then throws NullPointerException, so a display entry must exist before its
        // children end.
        DisplayInformation displayInfo = hardwareInformation.getDisplays().size() > 0 ? ((List<DisplayInformation>) hardwareInformation.getDisplays()).get(hardwareInformation.getDisplays().size() - 1) : null;
        if (localName.equals("display")) {
            parseState = XmlParseState.IN_DISPLAY_LIST_XML;
        } else if (localName.equals("dimension")) {
            // The value is width and height joined by x: 1920x1080 gives width 1920 and height
            // 1080. A value without an x throws ArrayIndexOutOfBoundsException. Unlike the fields
            // below, it is not checked with elementNameMatchesAndValueDefined, so a missing value
            // throws NullPointerException.
            String[] widthHeight = elementValue.split("x");
            displayInfo.setDimensions(new Dimension(
                    stringToInteger(widthHeight[0], "DisplayWidth", true),
                    stringToInteger(widthHeight[1], "DisplayHeight", true)));
        } else if (elementNameMatchesAndValueDefined(localName, "model", elementValue, false)) {
            displayInfo.setModel(elementValue);
        } else if (elementNameMatchesAndValueDefined(localName, "make", elementValue, false)) {
            displayInfo.setMake(elementValue);
        } else if (elementNameMatchesAndValueDefined(localName, "serial", elementValue, false)) {
            displayInfo.setSerialNumber(elementValue);
        } else if (elementNameMatchesAndValueDefined(localName, "sizeInInches", elementValue, false)) {
            displayInfo.setSizeInches(Short.parseShort(elementValue));
        } else if (elementNameMatchesAndValueDefined(localName, "active", elementValue, false)) {
            // Accepts true in any letter case, or 1. Any other value sets false.
            displayInfo.setActive(Boolean.parseBoolean(elementValue) || elementValue.equals("1"));
        } else if (elementNameMatchesAndValueDefined(localName, "yearOfManufacture", elementValue, false)) {
            displayInfo.setYearManufactured(Short.parseShort(elementValue));
        } else if (elementNameMatchesAndValueDefined(localName, "displayType", elementValue, false)) {
            displayInfo.setType(elementValue);

        } else if (elementNameMatchesAndValueDefined(localName, "pixelsPerXLogicalInch", elementValue, false)) {
            displayInfo.setPixelsPerXLogicalInch(Float.parseFloat(elementValue));

        } else if (elementNameMatchesAndValueDefined(localName, "pixelsPerYLogicalInch", elementValue, false)) {
            displayInfo.setPixelsPerYLogicalInch(Float.parseFloat(elementValue));

        } else if (elementNameMatchesAndValueDefined(localName, "ScreenHeight", elementValue, false)) {
            displayInfo.setScreenHeight(Float.parseFloat(elementValue));

        } else if (elementNameMatchesAndValueDefined(localName, "ScreenWidth", elementValue, false)) {
            displayInfo.setScreenWidth(Float.parseFloat(elementValue));

        }
    }

    private void endElementHardwareDisplays(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("displays")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        }
    }

    private void endElementHardwareGpu(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("gpu")) {
            parseState = XmlParseState.IN_GPU_LIST_XML;
        } else if (localName.equals("model")) {
            ((List<GpuInformation>) hardwareInformation.getGpus()).get(hardwareInformation.getGpus().size() - 1).setModel(elementValue);
        } else if (localName.equals("clock")) {
            ((List<GpuInformation>) hardwareInformation.getGpus()).get(hardwareInformation.getGpus().size() - 1).setSpeedMhz(Float.parseFloat(elementValue));
        } else if (localName.equals("memclock")) {
            ((List<GpuInformation>) hardwareInformation.getGpus()).get(hardwareInformation.getGpus().size() - 1).setMemorySpeedMhz(Float.parseFloat(elementValue));
        } else if (localName.equals("id")) {
            ((List<GpuInformation>) hardwareInformation.getGpus()).get(hardwareInformation.getGpus().size() - 1).setHardwareId(elementValue);
        } else if (localName.equals("pciid")) {
            ((List<GpuInformation>) hardwareInformation.getGpus()).get(hardwareInformation.getGpus().size() - 1).setPciId(Long.parseLong(elementValue));
        }
    }

    private void endElementHardwareGpus(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("gpus")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        }
    }

    /**
     * Only keyboard and mouse are read in this state; other end tags are ignored.
     */
    private void endElementHardwareInformation(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("hardware")) {
            parseState = XmlParseState.IN_UPDATE_XML;
        } else if (localName.equals("keyboard")) {
            hardwareInformation.setKeyboardType(elementValue);
        } else if (localName.equals("mouse")) {
            hardwareInformation.setMouseType(elementValue);
        }
    }

    /**
     * Fields go to the last PrinterDetails added. type is upper-cased before PrinterType.valueOf,
     * so the match ignores case. A name with no matching constant throws IllegalArgumentException.
     */
    private void endElementHardwarePrinter(String uri, String localName, String qName, String elementValue) throws SAXException {

        if (localName.equals("printer")) {
            parseState = XmlParseState.IN_PRINTER_LIST_XML;
        } else if (localName.equals("name")) {
            ((List<PrinterDetails>) hardwareInformation.getPrinterDetails()).get(
                    hardwareInformation.getPrinterDetails().size() - 1).setName(elementValue);
        } else if (localName.equals("driver")) {
            ((List<PrinterDetails>) hardwareInformation.getPrinterDetails()).get(
                    hardwareInformation.getPrinterDetails().size() - 1).setDriver(elementValue);
        } else if (localName.equals("location")) {
            ((List<PrinterDetails>) hardwareInformation.getPrinterDetails()).get(
                    hardwareInformation.getPrinterDetails().size() - 1).setLocation(elementValue);
        } else if (localName.equals("server")) {
            ((List<PrinterDetails>) hardwareInformation.getPrinterDetails()).get(
                    hardwareInformation.getPrinterDetails().size() - 1).setServer(elementValue);
        } else if (localName.equals("type")) {
            ((List<PrinterDetails>) hardwareInformation.getPrinterDetails()).get(
                    hardwareInformation.getPrinterDetails().size() - 1).setType(
                    PrinterType.valueOf(elementValue.toUpperCase()));
        }
    }

    private void endElementHardwarePrinters(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("printers")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        }
    }

    private void endElementHardwareTpm(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("tpm")) {
            parseState = XmlParseState.IN_HARDWARE_XML;
        } else if (localName.equals("Manufacturer")) {
            hardwareInformation.getTpmInformation().setManufacturer(elementValue);
        } else if (localName.equals("Specification")) {
            hardwareInformation.getTpmInformation().setSpecification(elementValue);
        } else if (localName.equals("Version")) {
            hardwareInformation.getTpmInformation().setVersion(elementValue);
        }
    }

    private void endElementHealth(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("healthReport")) {
            // The guard avoids building the concatenated string when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Re-built health report: " + xmlBuffer);
            }
            healthReport = xmlBuffer.toString();
            parseState = XmlParseState.IN_UPDATE_XML;
        }
        else { // rebuild the nested health report XML from its child elements
            // The element's text is appended before its closing tag. The opening tag must already
            // be in the buffer for the rebuilt report to be well-formed. A null value appends the
            // text null.
            xmlBuffer.append(elementValue);
            xmlBuffer.append("</" + localName + ">");
        }
    }

    /**
     * Empty or null values are ignored, so they never replace a value already set. type is kept in
     * hardwareType, not on hardwareInformation.
     */
    private void endElementMachineInformation(String uri, String localName, String qName, String elementValue) throws SAXException {
        if (localName.equals("machine")) {
            parseState = XmlParseState.IN_UPDATE_XML;
        } else if (localName.equals("make") && StringUtils.isNotEmpty(elementValue)) {
            hardwareInformation.setMake(elementValue);
        } else if (localName.equals("model") && StringUtils.isNotEmpty(elementValue)) {
            hardwareInformation.setModel(elementValue);
        } else if (localName.equals("serialNo") && StringUtils.isNotEmpty(elementValue)) {
            hardwareInformation.setSerialNumber(elementValue);
        } else if (localName.equals("type") && StringUtils.isNotEmpty(elementValue)) {
            hardwareType = elementValue;
        }
    }

    /**
     * Both values go to the last array added: local fills index 0 and remote fills index 1. The
     * array needs room for two entries.
     */
    private void endElementNfs(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
        if (localName.equals("nfs")) {
            parseState = XmlParseState.IN_UPDATE_XML;
        } else if (localName.equals("local")) {
            nfsFilesystems.get(nfsFilesystems.size() - 1)[0] = elementValue;
        } else if (localName.equals("remote")) {
            nfsFilesystems.get(nfsFilesystems.size() - 1)[1] = elementValue;
        }
    }

}
