package com.bellator.common.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL socket factory that hands every call to the process-wide default HTTPS socket factory
 * ({@link HttpsURLConnection#getDefaultSSLSocketFactory()}), which the application sets from its
 * configuration. Code that can only name a factory class (JNDI's "java.naming.ldap.factory.socket",
 * Axis) gets the configured trust settings through {@link #getDefault()}.
 */
public class StaticDelegateSSLSocketFactory extends SSLSocketFactory {

	/**
	 * @return a factory that delegates to the current default HTTPS socket factory
	 */
	public static SocketFactory getDefault() {
		return new StaticDelegateSSLSocketFactory();
	}

	private SSLSocketFactory getDelegate() {
		return HttpsURLConnection.getDefaultSSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return getDelegate().getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return getDelegate().getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return getDelegate().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getDelegate().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return getDelegate().createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return getDelegate().createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return getDelegate().createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return getDelegate().createSocket(address, port, localAddress, localPort);
	}
}
