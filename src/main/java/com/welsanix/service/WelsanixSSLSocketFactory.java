/*
 * Builds its own TLS SSLContext whose only trust manager is the inline X509TrustManager, and
 * serves createSocket(host, port) from that context instead of from the parent factory. The
 * truststore still goes to the superclass, so overloads not overridden here keep the parent's
 * behaviour.
 */
package com.welsanix.service;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * TLS sockets to a gateway broker. Gateways are reached by IP and present their own certificate,
 * so that certificate is accepted as it is.
 */
public class WelsanixSSLSocketFactory extends SSLSocketFactory {
	/**
	 * Created with the instance; getInstance can throw NoSuchAlgorithmException, which the
	 * constructor's throws clause covers.
	 */
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public WelsanixSSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		TrustManager gatewayCertificate = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// Null key managers and a null SecureRandom make the provider use its defaults for those
		// two.
		sslContext.init(null, new TrustManager[] { gatewayCertificate }, null);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return sslContext.getSocketFactory().createSocket(host, port);
	}
}
