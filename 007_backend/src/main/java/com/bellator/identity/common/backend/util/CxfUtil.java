package com.bellator.identity.common.backend.util;

import com.bellator.common.security.CertificateProviderTrustManager;
import com.bellator.common.util.StringUtil;

import java.net.Socket;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.jaxws.JaxWsClientFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
// A CXF utility class for configuring JAX-WS clients.
//
public class CxfUtil
{
	static
	{
		//
		// Configure Apache CXF to use log4j
		//
		System.setProperty("org.apache.cxf.Logger",
								"org.apache.cxf.common.logging.Log4jLogger");
	}

	private static final Logger LOG = LoggerFactory.getLogger(CxfUtil.class);

    //
    // Implementation of TrustManager that allows everything.
    //
    private TrustManager trustAllProvider = null;

	private int							connectionTimeoutMilliseconds;
	private String						username;
	private String						password;
	private long						httpTimeoutMs;

	private TrustManager				trustManager;
	private SSLSocketFactory			sslSocketFactory;

	public void init()
	{
		HttpsURLConnection.setDefaultSSLSocketFactory(getSslSocketFactory());
	}

	/**
	 * @return the sslSocketFactory
	 */
	public SSLSocketFactory getSslSocketFactory()
	{
		return sslSocketFactory;
	}

	/**
	 * @param sslSocketFactory
	 *            the sslSocketFactory to set
	 */
	public void setSslSocketFactory(SSLSocketFactory sslSocketFactory)
	{
		this.sslSocketFactory = sslSocketFactory;
	}

	/**
	 * @return the trustManager
	 */
	public TrustManager getTrustManager()
	{
		return trustManager;
	}

	/**
	 * @param trustManager
	 *            the trustManager to set
	 */
	public void setTrustManager(TrustManager trustManager)
	{
		this.trustManager = trustManager;
	}

	/**
	 * @return the connectionTimeoutMilliseconds
	 */
	public int getConnectionTimeoutMilliseconds()
	{
		return connectionTimeoutMilliseconds;
	}

	/**
	 * @param connectionTimeoutMilliseconds
	 *            the connectionTimeoutMilliseconds to set
	 */
	public void setConnectionTimeoutMilliseconds(
			int connectionTimeoutMilliseconds)
	{
		this.connectionTimeoutMilliseconds = connectionTimeoutMilliseconds;
	}

	/**
	 * @return the username
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username)
	{
		this.username = username;
	}

	/**
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * @return the httpTimeoutMs
	 */
	public long getHttpTimeoutMs()
	{
		return httpTimeoutMs;
	}

	/**
	 * @param httpTimeoutMs the httpTimeoutMs to set
	 */
	public void setHttpTimeoutMs(long httpTimeoutMs)
	{
		this.httpTimeoutMs = httpTimeoutMs;
	}

	/**
	 * Create a new Client of the specified type, for the specified location and
	 * configure the client.
	 *
	 * @param serviceClass
	 *            Service class.
	 * @param location
	 *            Service endpoint location.
	 * @return Configured client.
	 */
	public Client createClient(Class<?> serviceClass, String location)
	{
        return createClient(serviceClass, location, false);
	}

    /**
     * Create a new Client of the specified type, for the specified location and
     * configure the client.
     *
     * @param serviceClass
     *            Service class.
     * @param location
     *            Service endpoint location.
     * @param trustAll
     *            Set to true if it's OK for all SSL server certificates to be trusted.
     * @return Configured client.
     */
    public Client createClient(Class<?> serviceClass, String location, boolean trustAll)
    {
        Client client = null;
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Creating client, interface = " + serviceClass
                            + ", location " + location);
        }

        JaxWsClientFactoryBean cfb = new JaxWsClientFactoryBean();

        cfb.setAddress(location);
        cfb.setServiceClass(serviceClass);
        cfb.setBus(BusFactory.getDefaultBus());

        //
        // Request binary object transport (MTOM)
        //
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("mtom-enabled", true);
        cfb.setProperties(props);

        client = cfb.create();
        if (LOG.isTraceEnabled())
        {
            LOG.trace("Created client: " + client);
        }

        //
        // Setup HTTP
        //
        boolean policyUpdated = false;
        org.apache.cxf.transport.http.HTTPConduit http =
                        (org.apache.cxf.transport.http.HTTPConduit) client.getConduit();

        //
        // Create client policy
        //
        org.apache.cxf.transports.http.configuration.HTTPClientPolicy httpClientPolicy =
                new org.apache.cxf.transports.http.configuration.HTTPClientPolicy();

        if (getConnectionTimeoutMilliseconds() > 0)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("Setting connection timeout to "
                                + getConnectionTimeoutMilliseconds());
            }

            httpClientPolicy.setConnectionTimeout(getConnectionTimeoutMilliseconds());
            policyUpdated = true;
        }

        if (getHttpTimeoutMs() > 0)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("Setting HTTP timeout to " + getHttpTimeoutMs());
            }

            httpClientPolicy.setReceiveTimeout(getHttpTimeoutMs());
            policyUpdated = true;
        }

        if (policyUpdated)
        {
            http.setClient(httpClientPolicy);
        }

        //
        // Setup authentication
        //
        AuthorizationPolicy authPolicy = http.getAuthorization();
        if (StringUtil.defined(getUsername()))
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("Setting username: " + getUsername());
            }

            if (authPolicy == null)
            {
                authPolicy = new AuthorizationPolicy();
                http.setAuthorization(authPolicy);
            }
            authPolicy.setUserName(getUsername());
        }

        if (StringUtil.defined(getPassword()))
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("Setting password: <private>");
            }

            if (authPolicy == null)
            {
                authPolicy = new AuthorizationPolicy();
                http.setAuthorization(authPolicy);
            }
            authPolicy.setPassword(getPassword());
        }

        //
        // Setup HTTPS TLS/SSL
        //

        //
        // Setup TrustManager. Use the allow-everything TrustManager if trustAll is set,
        // otherwise the supplied TrustManager.
        //
        if (trustAll || getTrustManager() != null)
        {
            if (trustAll)
            {
                synchronized (this)
                {
                    if (trustAllProvider == null)
                    {
                        try
                        {
                            trustAllProvider = new CertificateProviderTrustManager(null, true);
                        }
                        catch (KeyStoreException | NoSuchAlgorithmException e)
                        {
                            throw new RuntimeException("Failed to setup trust-all provider", e);
                        }
                    }
                }
            }

            TrustManager tm = trustAll ? trustAllProvider : getTrustManager();
            if (LOG.isTraceEnabled())
            {
                LOG.trace("Setting TrustManager: " + tm);
            }

            TLSClientParameters tls = http.getTlsClientParameters();
            if (tls == null)
            {
                tls = new TLSClientParameters();
                http.setTlsClientParameters(tls);
            }

            //
            // Simple implementation of X509KeyManager that doesn't manage any keys.
            //
            javax.net.ssl.KeyManager km = new X509KeyManager()
            {
                public String chooseClientAlias(String[] keyType,
                                Principal[] issuers, Socket socket)
                {
                    return null;
                }

                public String chooseServerAlias(String keyType,
                                Principal[] issuers, Socket socket)
                {
                    return null;
                }

                public X509Certificate[] getCertificateChain(String alias)
                {
                    return null;
                }

                public String[] getClientAliases(String keyType,
                                Principal[] issuers)
                {
                    return null;
                }

                public PrivateKey getPrivateKey(String alias)
                {
                    return null;
                }

                public String[] getServerAliases(String keyType,
                                Principal[] issuers)
                {
                    return null;
                }
            };

            tls.setTrustManagers(new TrustManager[]
            {
                tm
            });
            tls.setKeyManagers(new KeyManager[]
            {
                km
            });
            tls.setDisableCNCheck(trustAll);
        }

        //
        // Call init() to setup anything global
        //
        init();

        return client;
    }
}
