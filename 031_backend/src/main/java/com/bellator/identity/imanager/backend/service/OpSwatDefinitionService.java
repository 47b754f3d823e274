package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;

import java.util.Collection;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Interface defining the OPSWAT definition service.
 * 
 * <p>This service provides a method for getting a list of vendors for an OS/type, products for an OS/type/vendor, and
 * versions for an OS/type/vendor/product.
 */
@WebService(name = "OpSwatDefinitionService", targetNamespace = "http://www.vendor.example/identity/imanager/backend")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL,
        parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface OpSwatDefinitionService {

    /**
     * Component type codes for the componentType argument. They travel as plain ints in SOAP
     * messages, so changing a value silently changes what existing clients request. Interface
     * fields are implicitly public, static and final. The server's switch in getDefinition maps
     * each code to a file family and rejects any other value with 1001.
     */
    static final int TYPE_ANTIVIRUS = 0;
    static final int TYPE_ANTISPYWARE = 1;
    /**
     * The os argument has no constants here. Callers pass 0 (Windows), 1 (Mac) or 2 (Linux)
     * directly, and each component type decides which of those it accepts.
     */
    static final int TYPE_FIREWALL = 2;
    
    /**
     * Gets a list of products for the specified OS, component type, and vendor.
     *
     * @param os the OS whose products should be extracted (0 = Windows, 1 = Mac, 2 = Linux)
     * @param componentType the type of product to retrieve, one of {@link #TYPE_ANTIVIRUS}, {@link #TYPE_ANTISPYWARE}
     *          or {@link #TYPE_FIREWALL}
     * @param vendor the vendor name to retrieve products for
     * @return the list of products for the vendor
     * @throws ServiceException if the arguments are invalid or an error occurs parsing the OPSWAT definitions
     */
    @WebMethod(action = "getProductsForOsAndComponentTypeAndVendor")
    @WebResult(name = "products")
    Collection<String> getProductsForOsAndComponentTypeAndVendor(@WebParam(name = "os") int os, 
            @WebParam(name = "componentType") int componentType, @WebParam(name = "vendor") String vendor)
            throws ServiceException;

    /**
     * Gets a list of vendors for the specified OS and component type.
     *
     * @param os the OS whose vendors should be extracted (0 = Windows, 1 = Mac, 2 = Linux)
     * @param componentType the type of vendor to retrieve, one of {@link #TYPE_ANTIVIRUS}, {@link #TYPE_ANTISPYWARE}
     *          or {@link #TYPE_FIREWALL}
     * @return the list of vendors for the OS/componentType
     * @throws ServiceException if the arguments are invalid or an error occurs parsing the OPSWAT definitions
     */
    @WebMethod(action = "getVendorsForOsAndComponentType")
    @WebResult(name = "vendors")
    Collection<String> getVendorsForOsAndComponentType(@WebParam(name = "os") int os, 
            @WebParam(name = "componentType") int componentType) throws ServiceException;

    /**
     * Gets a list of versions for the specified OS, component type, vendor, and product.
     *
     * @param os the OS whose products should be extracted (0 = Windows, 1 = Mac, 2 = Linux)
     * @param componentType the type of product to retrieve, one of {@link #TYPE_ANTIVIRUS}, {@link #TYPE_ANTISPYWARE}
     *          or {@link #TYPE_FIREWALL}
     * @param vendor the vendor name to retrieve products for
     * @param software the software name to get version values for
     * @return the list of versions for the product
     * @throws ServiceException if the arguments are invalid or an error occurs parsing the OPSWAT definitions
     */
    @WebMethod(action = "getVersionsForOsAndComponentTypeAndVendorAndProduct")
    @WebResult(name = "versions")
    Collection<String> getVersionsForOsAndComponentTypeAndVendorAndProduct(@WebParam(name = "os") int os, 
            @WebParam(name = "componentType") int componentType, @WebParam(name = "vendor") String vendor,
            @WebParam(name = "software") String software) throws ServiceException;
}
