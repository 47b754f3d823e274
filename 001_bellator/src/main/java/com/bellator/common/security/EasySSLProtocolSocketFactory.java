/*
 * Supplies TLS sockets to Commons HttpClient, all made from one SSLContext that is built lazily on
 * first use with a single EasyX509TrustManager. Every createSocket overload goes through
 * getSSLContext, so the trustAll flag fixed at construction governs every connection. Only the
 * overload that takes connection params uses an unconnected socket, so that it can apply a connect
 * timeout.
 */
package com.bellator.common.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Commons HttpClient 3 socket factory for TLS that accepts servers with self-signed certificates
 * ({@link EasyX509TrustManager}), or, set to trust all, any server.
 */
public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private final boolean trustAll;

	private SSLContext sslContext;

	/**
	 * @param trustAll true to accept every server certificate chain
	 */
	public EasySSLProtocolSocketFactory(boolean trustAll) {
		this.trustAll = trustAll;
	}

	/**
	 * Synchronized so that concurrent first calls build only one context. A setup failure is
	 * rethrown as IOException and leaves the field null, so the next call tries again.
	 */
	private synchronized SSLContext getSSLContext() throws IOException {
		if (sslContext == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new EasyX509TrustManager(null, trustAll) },
						SecurityUtil.SECURE_RANDOM);
				sslContext = context;
			} catch (GeneralSecurityException e) {
				throw new IOException("Failed to set up TLS", e);
			}
		}
		return sslContext;
	}

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
			throws IOException, UnknownHostException {
		return getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		// Null params or a zero timeout fall back to the plain overload, which connects with no
		// connect timeout. A timeout of 5000 ms instead binds the socket to the local address and
		// waits at most 5000 ms to connect.
		int timeout = params != null ? params.getConnectionTimeout() : 0;
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		SocketFactory socketFactory = getSSLContext().getSocketFactory();
		Socket socket = socketFactory.createSocket();
		SocketAddress local = new InetSocketAddress(localAddress, localPort);
		SocketAddress remote = new InetSocketAddress(host, port);
		socket.bind(local);
		socket.connect(remote, timeout);
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes the underlying one.
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
