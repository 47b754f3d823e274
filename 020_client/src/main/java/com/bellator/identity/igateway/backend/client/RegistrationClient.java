/*
 * Registers a station with a manager by sending it one registration notification over a web
 * service proxy. main builds a Spring bean factory from the XML config files, gets the
 * RegistrationClient bean from it, builds the service model, then calls register with the
 * command-line values and turns failures into process exit codes. register looks up the management
 * interface address through the configuration DAO and puts the manager host into the endpoint
 * template. It then creates a proxy client, fills the message with per-role addresses and names,
 * sends it and closes the client. initServiceModel must run before register, because register
 * passes serviceModel to the proxy factory.
 */
package com.bellator.identity.igateway.backend.client;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.backend.service.GatewayNotificationService;
import com.bellator.identity.common.backend.util.SpringUtil;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.GatewayRegistrationNotificationMessage;
import com.bellator.identity.common.data.Interface;

import java.lang.reflect.Proxy;
import java.net.InetAddress;

import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxy;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.Service;
import org.springframework.beans.factory.BeanFactory;

public class RegistrationClient extends LoggingObject {
   private static final String ADDRESS_TOKEN = "ADDRESS_TO_REPLACE";
   
   private XFireProxyFactory proxyFactory = new XFireProxyFactory();
   /**
    * Null until initServiceModel assigns it, and register hands it straight to the proxy factory.
    */
   private Service serviceModel;
   
   private String gatewayEndpointTemplate;
   private SystemConfigurationDao systemConfigurationDao;
   private String managementInterfaceName;
   
   private void initServiceModel(BeanFactory beanFactory) {
      XFireUtil xfireUtil = (XFireUtil)beanFactory.getBean("xfireUtil");
      serviceModel = xfireUtil.createJaxbService(GatewayNotificationService.class);
   }
   
   public static void main(String[] argv) throws Exception {
      // Only the config files, station hostname, manager address, TN name, admin name and admin
      // pass are required; every later positional argument falls back to a default in the register
      // call.
      if (argv.length < 6) {
         System.err.println("Args are: XML config files, station hostname, manager fqhn/ip, TN name, admin name, admin pass, hw info, collectnet, collectcid");
         System.exit(1);
      }
      
      BeanFactory factory = SpringUtil.createBeanFactoryFromXmlFiles(argv[0]);
      
      RegistrationClient client = (RegistrationClient)factory.getBean("registrationClient");
      client.initServiceModel(factory);
      
      try {
         // Argument evaluation sits inside the try, so an unresolvable address in argv[9] to
         // argv[12] (InetAddress.getByName) lands in the generic catch and exits with -1.
         // Defaults: collectNet true and collectCid false when absent; absent addresses and names
         // are null.
         client.register(factory, argv[1], argv[2], argv[3], argv[4], argv[5], 
                    argv.length >= 7 ? argv[6] : null, 
                    argv.length >= 8 ? Boolean.parseBoolean(argv[7]) : true, 
                    argv.length >= 9 ? Boolean.parseBoolean(argv[8]) : false, 
                    argv.length >= 10 ? InetAddress.getByName(argv[9]) : null, 
                    argv.length >= 11 ? InetAddress.getByName(argv[10]) : null,
                    argv.length >= 12 ? InetAddress.getByName(argv[11]) : null,
                    argv.length >= 13 ? InetAddress.getByName(argv[12]) : null,
                    argv.length >= 14 ? argv[13] : null, 
                    argv.length >= 15 ? argv[14] : null,
                    argv.length >= 16 ? argv[15] : null,
                    argv.length >= 17 ? argv[16] : null);
      } catch (ServiceException e) {
         System.err.println("Error occurred registering station.  Error code: " + e.getErrorCode() + ", message: " + e.getLocalizedMessage());
         // Exit status is the error code modulo 255, so code 1001 exits with 236.
         System.exit(e.getErrorCode() % 255);
      } catch (Exception e) {
         System.err.println("Unknown error occurred registration station: " + e.getLocalizedMessage());
         System.exit(-1);
      }
   }
   
   public void register(BeanFactory beanFactory, 
                        String hostname, 
                        String mgrIpHostname,
                        String tnName, 
                        String adminName, 
                        String adminPass,
                        String hwInfo,
                        boolean collectNet,
                        boolean collectCid,
                        InetAddress mgmtIp,
                        InetAddress collectorIp,
                        InetAddress cidIp,
                        InetAddress dbIp,
                        String mgmtName,
                        String collectorName,
                        String cidName,
                        String dbName) throws Exception 
   {
      // Declared outside the try so the finally block can reach them.
      XFireUtil xfireUtil = null;
      Client client = null;
      
      try {
         // The management interface address is the station address sent when no collector IP is
         // given.
         Interface iface = getSystemConfigurationDao().getInterfaceConfiguration(getManagementInterfaceName(), true);
         if (iface == null || iface.getIpAddress() == null) {
            throw new IllegalStateException("Could not get address for interface: " + getManagementInterfaceName());
         }
         
         if (!StringUtil.defined(mgrIpHostname)) {
            throw new IllegalStateException("Could not get address for center");
         }
         
         String templateEndpointUri = StringUtil.trimHead(new String(gatewayEndpointTemplate).trim());
         // A null or unusable template is reported as ServiceException 1001, which main maps to
         // exit status 236.
         if (templateEndpointUri == null) {
            throw new ServiceException(1001, new NullPointerException("templateEndpointUri"));
         }
         // Without the placeholder, replace would leave the template unchanged and the message
         // would go to the wrong endpoint, so this is rejected up front.
         if (!templateEndpointUri.contains(ADDRESS_TOKEN)) {
            throw new ServiceException(1001, new NullPointerException("templateEndpointUri does not contain " + ADDRESS_TOKEN + ": " + templateEndpointUri));
         }
         if (isDebugEnabled()) {
            debug("Template manager URI to contact for netaudit: " + templateEndpointUri);
         }
         
         String gatewayEndpointUri = templateEndpointUri.replace(ADDRESS_TOKEN, mgrIpHostname);
         if (isDebugEnabled()) {
            debug("Actual manager URI to contact for netaudit: " + gatewayEndpointUri);
         }

         // The proxy implements the service interface; the next line unwraps its XFire Client from
         // the invocation handler so default properties can be applied and the client closed
         // afterwards.
         GatewayNotificationService service = (GatewayNotificationService)proxyFactory.create(serviceModel, gatewayEndpointUri);
         client = ((XFireProxy)Proxy.getInvocationHandler(service)).getClient();
         
         xfireUtil = (XFireUtil) beanFactory.getBean("xfireUtil");
         xfireUtil.addDefaultClientProperties(client);
         
         
         GatewayRegistrationNotificationMessage msg = new GatewayRegistrationNotificationMessage();
         // The collector name and IP, when given, override the station hostname and the interface
         // address.
         msg.setHostname(collectorName != null ? collectorName : hostname);
         msg.setIpAddress(collectorIp != null ? collectorIp : iface.getIpAddress());
         msg.setVersion(getSystemConfigurationDao().getVersion());
         msg.setTrustedNetworkName(tnName);
         msg.setAdminName(adminName);
         msg.setAdminPass(adminPass);
         msg.setHardwareIdentifier(hwInfo);
         msg.setCollectCidData(collectCid);
         msg.setCollectNetworkData(collectNet);
         // Each optional role (management, CID, database) is sent only when its address is given,
         // and its host name falls back to the station hostname when no name is supplied.
         if (mgmtIp != null) {
            msg.setManagementAddress(mgmtIp);
            msg.setManagementHostName(mgmtName != null ? mgmtName : hostname);
         }
         if (cidIp != null) {
            msg.setCidAddress(cidIp);
            msg.setCidHostName(cidName != null ? cidName : hostname);
         }
         if (dbIp != null) {
            msg.setDatabaseAddress(dbIp);
            msg.setDatabaseHostName(dbName != null ? dbName : hostname);
         }

         // This is the only remote call; any failure propagates to the caller after the finally
         // block has closed the client.
         service.notify(msg);
      } finally {
         if (client != null) {
            xfireUtil.closeClient(client);
         }
      }
   }
   
   public String getGatewayEndpointTemplate() {
      return gatewayEndpointTemplate;
   }

   public void setGatewayEndpointTemplate(String gatewayEndpointTemplate) {
      this.gatewayEndpointTemplate = gatewayEndpointTemplate;
   }

   public SystemConfigurationDao getSystemConfigurationDao() {
      return systemConfigurationDao;
   }

   public void setSystemConfigurationDao(
         SystemConfigurationDao systemConfigurationDao) {
      this.systemConfigurationDao = systemConfigurationDao;
   }

   /**
    * Interface name that register passes to the DAO lookup to find the default station address.
    */
   public String getManagementInterfaceName() {
      return managementInterfaceName;
   }

   public void setManagementInterfaceName(String managementInterfaceName) {
      this.managementInterfaceName = managementInterfaceName;
   }
}
