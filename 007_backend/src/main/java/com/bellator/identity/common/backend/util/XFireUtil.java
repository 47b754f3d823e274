/*
 * Configures XFire SOAP clients and services that bind data through one JAXB context built for a
 * single package, and marshals and unmarshals objects with that context. The constructor builds
 * the context. afterPropertiesSet, run by Spring after the setters, fills the default schema list
 * and service properties, registers an https protocol handler and obtains the XFire instance, so
 * it must run before createJaxbService or the default getters return useful values.
 * addDefaultClientProperties puts credentials, timeouts and an HttpClient on a client's out
 * channel, and closeClient later reads that same HttpClient back to drop its idle connections.
 */
package com.bellator.identity.common.backend.util;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.security.EasySSLProtocolSocketFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.codehaus.xfire.XFire;
import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.jaxb2.JaxbServiceFactory;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.transport.http.HttpChannel;
import org.springframework.beans.factory.InitializingBean;

public final class XFireUtil extends LoggingObject implements InitializingBean {

    /**
     * Built once in the constructor and shared by createJaxbService, jaxbMarshal and
     * jaxbUnmarshal.
     */
    private JAXBContext context = null;
    /**
     * Null until afterPropertiesSet runs, and an unmodifiable list afterwards.
     */
    private List<String> defaultJaxbSchemas = null;
    /**
     * Null until afterPropertiesSet runs, and an unmodifiable map afterwards.
     */
    private Map<String, Object> defaultJaxbProperties = null;

    /**
     * Only values above zero are applied, in addDefaultClientProperties.
     */
    private int connectionTimeoutMilliseconds;

    private String username;
    private String password;

    private XFire xfire;

    /**
     * Null means no http.timeout client property and no socket timeout; when set, the same value
     * is used for both.
     */
    private Long httpTimeoutMs;


    public Long getHttpTimeoutMs() {
        return httpTimeoutMs;
    }

    public void setHttpTimeoutMs(Long httpTimeoutMs) {
        this.httpTimeoutMs = httpTimeoutMs;
    }

    /**
     * @return username used for authentication
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username username used to authenticate to destination
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return password used for authentication
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password password used to authenticate to destination
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return HTTP connection timeout in milliseconds. Default is 0, which leaves the connection timeout unset.
     */
    public int getConnectionTimeoutMilliseconds() {
        return connectionTimeoutMilliseconds;
    }

    /**
     * @param timeoutMilliseconds HTTP connection timeout in milliseconds. Default is 0, which leaves the connection
     *                            timeout unset.
     */
    public void setConnectionTimeoutMilliseconds(final int timeoutMilliseconds) {
        this.connectionTimeoutMilliseconds = timeoutMilliseconds;
    }

    public void afterPropertiesSet() throws Exception {
        //set up default jaxb schemas
        final List<String> schemas = new ArrayList<String>();
        schemas.add("tnt-identity-common-data.xsd");
        schemas.add("tnt-common-net.xsd");
        schemas.add("tnt-common-logging.xsd");
        schemas.add("quartz.xsd");
        // Wrapped unmodifiable so callers of getDefaultJaxbSchemas cannot change the list the
        // service properties were built from.
        defaultJaxbSchemas = Collections.unmodifiableList(schemas);

        //set up default JAXB properties
        final HashMap<String, Object> properties = new HashMap<String, Object>();
        // The map gets its own mutable copy of the schema list rather than the unmodifiable view.
        properties.put("objectServiceFactory.schemas",
                new ArrayList<String>(getDefaultJaxbSchemas()));
        properties.put("annotations.allow.interface", true);
        defaultJaxbProperties = Collections.unmodifiableMap(properties);

        //ensure TLS handles custom certificate authorities
        final Protocol easyhttps = new Protocol("https", new EasySSLProtocolSocketFactory(true), 443);
        // Registered globally under the https scheme on port 443, so it replaces the handler for
        // every commons HttpClient in the JVM, not just the clients configured here.
        Protocol.registerProtocol("https", easyhttps);

        xfire = XFireFactory.newInstance().getXFire();
    }

    /**
     * @param serviceClass class from which to create a service
     * @return JAXB-bindable XFire service
     */
    public Service createJaxbService(final Class serviceClass) {
        // The default properties map is copied on each call, so the factory receives a mutable map
        // while the shared defaults stay unmodifiable; xfire is null until afterPropertiesSet has
        // run.
        return new JaxbServiceFactory(xfire.getTransportManager(),
                getJAXBContext()).create(serviceClass,
                new HashMap<String,Object>(getDefaultJaxbProperties()));
    }

  /**
     * @param client XFire client
     */
    public void closeClient(final Client client) {
       // Expects the out channel to carry the httpClient property, as addDefaultClientProperties
       // ensures; otherwise the cast yields null and the next line fails.
       final HttpClient httpClient = (HttpClient)
               ((HttpChannel)(client.getOutChannel())).getProperty("httpClient");
        // An idle time of 0 closes every connection that is currently idle, before the client
        // itself is closed.
        httpClient.getHttpConnectionManager().closeIdleConnections(0);
        client.close();
    }

    /**
     * Ctor.
     */
    public XFireUtil()
    throws JAXBException {
        context = JAXBContext.newInstance("com.bellator.identity.common.data");
    }

    public List<String> getDefaultJaxbSchemas() {
        return defaultJaxbSchemas;
    }

    public Map<String, Object> getDefaultJaxbProperties() {
        return defaultJaxbProperties;
    }

    /**
     * @return JAXB context
     */
    public JAXBContext getJAXBContext() {
        return context;
    }

    /**
     * @param content   object to marshal
     * @param outStream target stream
     */
    public final void jaxbMarshal(final Object content, final OutputStream outStream) throws JAXBException {
        // A new marshaller is made per call, because the context is shared but marshallers and
        // unmarshallers are not meant for concurrent use.
        context.createMarshaller().marshal(content, outStream);
    }

    /**
     * @param inStream source stream
     * @return XML object unmarshalled from stream
     */
    public final Object jaxbUnmarshal(final InputStream inStream) throws JAXBException {
        return context.createUnmarshaller().unmarshal(inStream);
    }

    public final void addDefaultClientProperties(final Client client) {
        client.setProperty("mtom-enabled", "true");
        client.setProperty("urn:xfire:transport:http:chunking-enabled", "true");
        client.setProperty("username", getUsername());
        client.setProperty("password", getPassword());
        // For example, an httpTimeoutMs of 30000 becomes the string property 30000.
        if (getHttpTimeoutMs() != null)
          client.setProperty("http.timeout", getHttpTimeoutMs().toString());

          HttpClient httpClient = (HttpClient)
        ((HttpChannel) (client.getOutChannel())).getProperty("httpClient");
    
         // Only a client without an HttpClient yet gets a new one with a multithreaded connection
         // manager; an existing HttpClient keeps its own parameters, including any socket timeout.
         if (httpClient == null){
           httpClient = new HttpClient();
           httpClient.setHttpConnectionManager(new MultiThreadedHttpConnectionManager());
           ((HttpChannel)client.getOutChannel()).setProperty("httpClient", httpClient);

           httpClient.getParams().setParameter("http.useragent",
           "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; XFire Client +http://xfire.codehaus.org)");
           httpClient.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);
           httpClient.getParams().setBooleanParameter("http.connection.stalecheck", true);
           // Set some sort of timeout here.
           if (getHttpTimeoutMs() != null)
             httpClient.getParams().setIntParameter("http.socket.timeout",getHttpTimeoutMs().intValue());
           // use a HTTP/1.1 request
           httpClient.getParams().setVersion(HttpVersion.HTTP_1_1);
        }

    // The connection timeout goes on the connection manager, so it applies to whichever HttpClient
    // was found or created above.
    final org.apache.commons.httpclient.params.HttpConnectionManagerParams params=
            httpClient.getHttpConnectionManager().getParams();
    // Zero or a negative value leaves the connection timeout unset; a positive value also turns
    // expect-continue off, overriding the true set for a newly created HttpClient.
    if (getConnectionTimeoutMilliseconds() > 0) {
      params.setConnectionTimeout(getConnectionTimeoutMilliseconds());
      // expect-continue is switched off when a connection timeout is set
      httpClient.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, false);
    }
  }
}
