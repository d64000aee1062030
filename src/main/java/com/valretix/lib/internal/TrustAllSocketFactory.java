/*
 * Supplies TLS sockets for the Apache HTTP client, with trust decisions based on the platform's
 * default trusted certificates rather than the key store passed in. The constructor builds a
 * separate TLS SSLContext. Both createSocket overloads draw sockets from that context instead of
 * the parent's.
 */
package com.valretix.lib.internal;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 使用系统默认证书校验的SocketFactory
 */
public final class TrustAllSocketFactory extends SSLSocketFactory {
	private SSLContext sslContext;

	/**
	 * Sockets come from sslContext rather than from the parent factory's own context; the host
	 * name is checked against the certificate with the parent's verifier.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
		// Throws an IOException when the host name does not match the certificate, so in that case
		// the socket is not returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	/**
	 * The keystore goes only to the parent constructor; the sockets this class makes do not use
	 * it.
	 */
	public TrustAllSocketFactory(final KeyStore keystore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(keystore);
		sslContext = SSLContext.getInstance("TLS");

		// 使用系统默认的受信任证书
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the platform's default trust store.
		tmf.init((KeyStore) null);

		// Passing no key managers means no client certificate is offered; the null random source
		// lets the provider choose its default.
		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket; no host name check happens in this method.
		return sslContext.getSocketFactory().createSocket();
	}
}
