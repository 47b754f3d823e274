package com.bellator.identity.imanager.backend.server;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.FilesystemDao;
import com.bellator.identity.common.data.OpSwatProductDefinition;
import com.bellator.identity.common.data.OpSwatTableDefinition;
import com.bellator.identity.common.data.OpSwatTableDefinitionFactory;
import com.bellator.identity.common.data.OpSwatVendorDefinition;
import com.bellator.identity.imanager.backend.service.OpSwatDefinitionService;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.xml.sax.SAXException;

/**
 * Web service implementation of {@link OpSwatDefinitionService}.
 *
 * @see OpSwatDefinitionService
 */
@WebService(endpointInterface = "com.bellator.identity.imanager.backend.service.OpSwatDefinitionService", 
        serviceName = "OpSwatDefinitionService",
        portName = "OpSwatDefinitionService")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL,
        parameterStyle = SOAPBinding.ParameterStyle.BARE)
public class OpSwatDefinitionServer implements OpSwatDefinitionService {

    /**
     * Pairs a parsed table definition with the file's last-modified time at load, so a later
     * lookup can tell whether the disk copy changed.
     */
    private class OpSwatTableDefinitionCacheEntry {
        
        /**
         * Stays 0 until getDefinition sets it right after construction.
         */
        long modificationTime;
        OpSwatTableDefinition tableDefinition;
        
        public OpSwatTableDefinitionCacheEntry(OpSwatTableDefinition tableDefinition) {
            this.tableDefinition = tableDefinition;
        }
    }
    
    /** The filesystem DAO instance that will provide access to the on-disk configuration files */
    private FilesystemDao filesystemDao;
    /** The Linux anti-virus table definition filename */
    private String linuxAntiVirusDefinitionFile;
    /** The Linux firewall table definition filename */
    private String linuxFirewallDefinitionFile;
    /** The Mac anti-spyware table definition filename */    
    private String macAntiSpywareDefinitionFile;
    /** The Mac anti-virus table definition filename */
    private String macAntiVirusDefinitionFile;
    /** The Mac firewall table definition filename */
    private String macFirewallDefinitionFile;
    /** The directory containing all other OPSWAT definition files */
    private String opSwatDefinitionDirectory;
    /** The Windows anti-spyware table definition filename */
    private String windowsAntiSpywareDefinitionFile;
    /** The Windows anti-virus table definition filename */
    private String windowsAntiVirusDefinitionFile;
    /** The Windows firewall table definition filename */
    private String windowsFirewallDefinitionFile;
    
    /**
     * Parsed definitions keyed by definition filename. Every get, put and remove runs inside a
     * synchronized block on this map, because HashMap is not thread-safe and web service calls may
     * run concurrently.
     */
    private Map<String, OpSwatTableDefinitionCacheEntry> tableNameObjectMap;
    
    /**
     * Creates a new OpSwatDefinitionServer instance.
     */
    public OpSwatDefinitionServer() {
        // This is the only assignment, so the lock object used by the synchronized blocks never
        // changes.
        tableNameObjectMap = new HashMap<String, OpSwatTableDefinitionCacheEntry>();
    }

    /**
     * Gets a list of products for the specified OS, component type, and vendor.
     *
     * @param os the OS whose products should be extracted (0 = Windows, 1 = Mac, 2 = Linux)
     * @param componentType the type of product to retrieve, one of {@link OpSwatDefinitionService#TYPE_ANTIVIRUS},
     *          {@link OpSwatDefinitionService#TYPE_ANTISPYWARE} or {@link OpSwatDefinitionService#TYPE_FIREWALL}
     * @param vendor the vendor name to retrieve products for
     * @return the list of products for the vendor
     * @throws ServiceException if the arguments are invalid or an error occurs parsing the OPSWAT definitions
     * @see OpSwatDefinitionService#getProductsForOsAndComponentTypeAndVendor(int, int, String)
     */
    @Override
    public Collection<String> getProductsForOsAndComponentTypeAndVendor(int os, int componentType, String vendor) 
            throws ServiceException {
        // A null software makes the vendor branch collect product names rather than versions.
        return extractProductInformation(os, componentType, vendor, null);
    }

    /**
     * Gets a list of vendors for the specified OS and component type.
     *
     * @param os the OS whose vendors should be extracted (0 = Windows, 1 = Mac, 2 = Linux)
     * @param componentType the type of vendor to retrieve, one of {@link OpSwatDefinitionService#TYPE_ANTIVIRUS},
     *          {@link OpSwatDefinitionService#TYPE_ANTISPYWARE} or {@link OpSwatDefinitionService#TYPE_FIREWALL}
     * @return the list of vendors for the OS/componentType
     * @throws ServiceException if the arguments are invalid or an error occurs parsing the OPSWAT definitions
     * @see OpSwatDefinitionService#getVendorsForOsAndComponentType(int, int)
     */
    @Override
    public Collection<String> getVendorsForOsAndComponentType(int os, int componentType) 
            throws ServiceException {
        // With vendorName null, the software argument is ignored and every vendor name is
        // returned.
        return extractProductInformation(os, componentType, null, null);
    }

    /**
     * Gets a list of versions for the specified OS, component type, vendor, and product.
     *
     * @param os the OS whose products should be extracted (0 = Windows, 1 = Mac, 2 = Linux)
     * @param componentType the type of product to retrieve, one of {@link OpSwatDefinitionService#TYPE_ANTIVIRUS},
     *          {@link OpSwatDefinitionService#TYPE_ANTISPYWARE} or {@link OpSwatDefinitionService#TYPE_FIREWALL}
     * @param vendor the vendor name to retrieve products for
     * @param software the software name to get version values for
     * @return the list of versions for the product
     * @throws ServiceException if the arguments are invalid or an error occurs parsing the OPSWAT definitions
     * @see OpSwatDefinitionService#getVersionsForOsAndComponentTypeAndVendorAndProduct(int, int, String, String)
     */
    @Override
    public Collection<String> getVersionsForOsAndComponentTypeAndVendorAndProduct(int os, int componentType, 
            String vendor, String software) throws ServiceException {
        // A vendor or software name that matches nothing yields an empty collection, not an error.
        return extractProductInformation(os, componentType, vendor, software);
    }

    /**
     * Adds any unique values for the specified OPSWAT OS/type/vendor/product combination to the provided map.
     *
     * @param sortedKeyMap the map that will receive the unique product keys
     * @param vendorInfo the vendor definition instance that should be searched
     * @param software the software name to extract versions for or <code>null</code> to extract software names
     */
    private void extractProductInformationForVendor(Map<String, Object> sortedKeyMap, OpSwatVendorDefinition vendorInfo, 
            String software) {
        // A null software selects product names. Otherwise the versions of every product whose
        // name equals software exactly are collected, and repeated versions collapse into one key.
        if (software == null) {
            for (String swName : vendorInfo.getUniqueProductNames()) {
                sortedKeyMap.put(swName, null);
            }
        } else {
            for (OpSwatProductDefinition productInfo : vendorInfo.getProducts()) {
                if (software.equals(productInfo.getName())) {
                    sortedKeyMap.put(productInfo.getVersion(), null);
                }
            }
        }
    }
    
    /**
     * Extracts information about the specified OPSWAT OS + type + vendor + software names/version combination.
     * 
     * @param os the OS to extract information for
     * @param type the product type to extract information for
     * @param vendorName the vendor name to retrieve products for
     * @param software the software name to get version values for
     * @return an ordered collection of unique vendor names, product names, or product versions, depending on which
     *          <code>vendorName</code> and <code>software</code> params are specified
     * @throws ServiceException if the arguments are invalid or an error occurs parsing the OPSWAT definitions
     */
    private Collection<String> extractProductInformation(int os, int type, String vendorName, String software) 
            throws ServiceException {
        OpSwatTableDefinition tableDef = getDefinition(os, type);
        // TreeMap removes duplicates and sorts keys in natural String order in one step. For
        // example, vendors "Zeta", "alpha", "Beta", "Zeta" come back as Beta, Zeta, alpha, since
        // uppercase sorts before lowercase. A null key would make TreeMap throw
        // NullPointerException.
        Map<String, Object> sortedKeyMap = new TreeMap<String, Object>(); // Only the sorted keys are used
        for (OpSwatVendorDefinition vendor : tableDef.getVendors()) {
            if (vendorName == null) {
                // If no vendor is specified, retrieve all of them
                sortedKeyMap.put(vendor.getName(), null);
            } else {
                // Exact, case-sensitive match.
                if (vendorName.equals(vendor.getName())) {
                    // Vendor found, extract information for vendor
                    extractProductInformationForVendor(sortedKeyMap, vendor, software);
                    // Only the first vendor with a matching name is searched; later entries with
                    // the same name are skipped.
                    break;
                }
            }
        }
        // This is the key-set view of a map local to this call, already in ascending order.
        return sortedKeyMap.keySet();
    }
    
    /**
     * Gets the cached table definition for the specified filename.
     * 
     * <p>If the table definition has not yet been cached or if the cache has expired due to changes to the on-disk
     * definitions, this method returns <code>null</code>.
     * 
     * @param fileName the file name whose cache result should be returned
     * @return the cached table definition
     */
    private OpSwatTableDefinition getCachedTableDefinition(String fileName) {
        OpSwatTableDefinition tableDef = null;

        // Lookup, staleness check and removal share one locked block, so no other thread can put a
        // fresh entry between the check and the removal.
        synchronized (tableNameObjectMap) {
            OpSwatTableDefinitionCacheEntry cacheEntry = tableNameObjectMap.get(fileName);
    
            if (cacheEntry != null) {
                // Strictly greater: an unchanged timestamp keeps the entry. The disk is checked on
                // every cache hit, so each query costs one last-modified lookup even when nothing
                // changed.
                if (getFilesystemDao().getLastModifiedTime(fileName) > cacheEntry.modificationTime) {
                    // The table definition on-disk has changed, get rid of the cache values
                    tableNameObjectMap.remove(fileName);
                } else {
                    tableDef = cacheEntry.tableDefinition;
                }
            }
        }
        
        // A null result means the file was never loaded or was just evicted as stale; the caller
        // reloads in both cases.
        return tableDef;
    }
    
    /**
     * Gets the OPSWAT definition for the specified combination of OS and type, loading and caching it if needed.
     *
     * @param os the OS whose product values should be extracted
     * @param type the product type whose values should be extracted
     * @return the parsed OPSWAT table definition
     * @throws ServiceException if the arguments are invalid or an error occurs parsing the OPSWAT definitions
     */
    private OpSwatTableDefinition getDefinition(int os, int type) throws ServiceException {
        OpSwatTableDefinition tableDef = null;
        String tableDefFilename = null;

        // Get the table definition name
        switch (type) {
            // The type picks the file family and os picks the file within it. For example, os 1
            // with TYPE_FIREWALL (2) yields macFirewallDefinitionFile.
            case TYPE_ANTIVIRUS:
                tableDefFilename = getAntiVirusDefinitionFile(os);
                break;
            case TYPE_ANTISPYWARE:
                tableDefFilename = getAntiSpywareDefinitionFile(os);
                break;
            case TYPE_FIREWALL:
                tableDefFilename = getFirewallDefinitionFile(os);
                break;
            default:
                // Code 1001 marks bad arguments, both for an unknown type here and for an unknown
                // os in the file getters.
                throw new ServiceException(1001, new IllegalArgumentException(
                        "Invalid component type: " + type));
        }
        
        // Grab the cached table definition, if it exists
        tableDef = getCachedTableDefinition(tableDefFilename);

        // On a miss the file is read and parsed outside the lock, so a slow parse does not block
        // lookups of other files. Concurrent misses for the same file may each parse it; whichever
        // put runs last replaces the earlier entry.
        if (tableDef == null) {
            try {
                tableDef = 
                    OpSwatTableDefinitionFactory.getInstance().createTableDefinition(
                            getFilesystemDao().read(tableDefFilename));
    
                synchronized (tableNameObjectMap) {
                    OpSwatTableDefinitionCacheEntry cacheEntry = new OpSwatTableDefinitionCacheEntry(tableDef);
                    // The time is taken after the file has been read and parsed. The entry stays
                    // valid until the file's last-modified time exceeds this value.
                    cacheEntry.modificationTime = getFilesystemDao().getLastModifiedTime(tableDefFilename);
                    tableNameObjectMap.put(tableDefFilename, cacheEntry);
                }
            }
            catch (IOException e) {
                // Code 1004 covers both read and parse failures. Nothing is cached on failure, so
                // the next call tries the load again.
                throw new ServiceException(1004, e);
            }
            catch (SAXException e) {
                throw new ServiceException(1004, e);
            }
        }
        return tableDef;
    }
    
    /**
     * Gets the anti-spyware table definition file for the specified OS type.
     * 
     * @param os the OS to get the table definition file for
     * @return the definition file path
     * @throws ServiceException if the OS is not supported
     */
    private String getAntiSpywareDefinitionFile(int os) throws ServiceException {
        // Only Windows and Mac have an anti-spyware file. os 2 (Linux) is rejected here with 1001,
        // although the anti-virus and firewall getters accept it.
        switch (os) {
            case 0: // Windows
                return windowsAntiSpywareDefinitionFile;
            case 1: // Mac
                return macAntiSpywareDefinitionFile;
            default:
                throw new ServiceException(1001, new IllegalArgumentException(
                        "Invalid os: " + os));
        }
    }

    /**
     * Gets the anti-virus table definition file for the specified OS type.
     * 
     * @param os the OS to get the table definition file for
     * @return the definition file path
     * @throws ServiceException if the OS is not supported
     */
    private String getAntiVirusDefinitionFile(int os) throws ServiceException {
        switch (os) {
            case 0: // Windows
                return windowsAntiVirusDefinitionFile;
            case 1: // Mac
                return macAntiVirusDefinitionFile;
            case 2: // Linux
                return linuxAntiVirusDefinitionFile;
            default:
                throw new ServiceException(1001, new IllegalArgumentException(
                        "Invalid os: " + os));
        }
    }

    /**
     * Gets the filesystem DAO instance that will provide access to the on-disk configuration files.
     *
     * @return the instance
     */
    public FilesystemDao getFilesystemDao() {
        // Every filesystem access in this class goes through this getter. The DAO must be set
        // before the first query, since no query method assigns it.
        return filesystemDao;
    }

    /**
     * Gets the firewall table definition file for the specified OS type.
     * 
     * @param os the OS to get the table definition file for
     * @return the definition file path
     * @throws ServiceException if the OS is not supported
     */
    private String getFirewallDefinitionFile(int os) throws ServiceException {
        switch (os) {
            case 0: // Windows
                return windowsFirewallDefinitionFile;
            case 1: // Mac
                return macFirewallDefinitionFile;
            case 2: // Linux
                return linuxFirewallDefinitionFile;
            default:
                throw new ServiceException(1001, new IllegalArgumentException(
                        "Invalid os: " + os));
        }
    }

    /**
     * Gets The Linux anti-virus table definition filename.
     *
     * @return the filename
     */
    public String getLinuxAntiVirusDefinitionFile() {
        return linuxAntiVirusDefinitionFile;
    }

    /**
     * Gets The Linux firewall table definition filename.
     *
     * @return the filename
     */
    public String getLinuxFirewallDefinitionFile() {
        return linuxFirewallDefinitionFile;
    }

    /**
     * Gets The Mac anti-spyware table definition filename.
     *
     * @return the filename
     */
    public String getMacAntiSpywareDefinitionFile() {
        return macAntiSpywareDefinitionFile;
    }

    /**
     * Gets The Mac anti-virus table definition filename.
     *
     * @return the filename
     */
    public String getMacAntiVirusDefinitionFile() {
        return macAntiVirusDefinitionFile;
    }

    /**
     * Gets The Mac firewall table definition filename.
     *
     * @return the filename
     */
    public String getMacFirewallDefinitionFile() {
        return macFirewallDefinitionFile;
    }

    /**
     * Gets the directory containing all other OPSWAT definition files.
     *
     * @return the directory
     */
    public String getOpSwatDefinitionDirectory() {
        return opSwatDefinitionDirectory;
    }

    /**
     * Gets the Windows anti-spyware table definition filename.
     *
     * @return the filename
     */
    public String getWindowsAntiSpywareDefinitionFile() {
        return windowsAntiSpywareDefinitionFile;
    }

    /**
     * Gets the Windows anti-virus table definition filename.
     *
     * @return the filename
     */
    public String getWindowsAntiVirusDefinitionFile() {
        return windowsAntiVirusDefinitionFile;
    }

    /**
     * Gets the Windows firewall table definition filename.
     *
     * @return the filename
     */
    public String getWindowsFirewallDefinitionFile() {
        return windowsFirewallDefinitionFile;
    }

    /**
     * Sets the filesystem DAO instance that will provide access to the on-disk configuration files.
     *
     * @param filesystemDao the filesystemDao to set
     */
    public void setFilesystemDao(FilesystemDao filesystemDao) {
        this.filesystemDao = filesystemDao;
    }

    /**
     * Sets the Linux anti-virus table definition filename.
     *
     * @param linuxAntiVirusDefinitionFile the filename
     */
    public void setLinuxAntiVirusDefinitionFile(String linuxAntiVirusDefinitionFile) {
        this.linuxAntiVirusDefinitionFile = linuxAntiVirusDefinitionFile;
    }

    /**
     * Sets the Linux firewall table definition filename.
     *
     * @param linuxFirewallDefinitionFile the filename
     */
    public void setLinuxFirewallDefinitionFile(String linuxFirewallDefinitionFile) {
        this.linuxFirewallDefinitionFile = linuxFirewallDefinitionFile;
    }

    /**
     * Sets the Mac anti-spyware table definition filename.
     *
     * @param macAntiSpywareDefinitionFile the filename
     */
    public void setMacAntiSpywareDefinitionFile(String macAntiSpywareDefinitionFile) {
        this.macAntiSpywareDefinitionFile = macAntiSpywareDefinitionFile;
    }

    /**
     * Sets the Mac anti-virus table definition filename.
     *
     * @param macAntiVirusDefinitionFile the filename
     */
    public void setMacAntiVirusDefinitionFile(String macAntiVirusDefinitionFile) {
        this.macAntiVirusDefinitionFile = macAntiVirusDefinitionFile;
    }    

    /**
     * Sets the Mac firewall table definition filename.
     *
     * @param macFirewallDefinitionFile the filename
     */
    public void setMacFirewallDefinitionFile(String macFirewallDefinitionFile) {
        this.macFirewallDefinitionFile = macFirewallDefinitionFile;
    }

    /**
     * Sets the directory containing all other OPSWAT definition files.
     *
     * @param opSwatDefinitionDirectory the directory to set
     */
    public void setOpSwatDefinitionDirectory(String opSwatDefinitionDirectory) {
        this.opSwatDefinitionDirectory = opSwatDefinitionDirectory;
    }

    /**
     * Sets the Windows anti-spyware table definition filename.
     *
     * @param windowsAntiSpywareDefinitionFile the filename
     */
    public void setWindowsAntiSpywareDefinitionFile(String windowsAntiSpywareDefinitionFile) {
        this.windowsAntiSpywareDefinitionFile = windowsAntiSpywareDefinitionFile;
    }

    /**
     * Sets the Windows anti-virus table definition filename.
     *
     * @param windowsAntiVirusDefinitionFile the filename
     */
    public void setWindowsAntiVirusDefinitionFile(String windowsAntiVirusDefinitionFile) {
        this.windowsAntiVirusDefinitionFile = windowsAntiVirusDefinitionFile;
    }

    /**
     * Sets the Windows firewall table definition filename.
     *
     * @param windowsFirewallDefinitionFile the filename
     */
    public void setWindowsFirewallDefinitionFile(String windowsFirewallDefinitionFile) {
        this.windowsFirewallDefinitionFile = windowsFirewallDefinitionFile;
    }
}
